/*
 * Describes one variable assignment: a source given by inNodeId and inVarName, a target given by
 * outNodeId and outVarName, and an optional constant string. On their first call, the two path
 * getters build a NodeParamPath from the node id as text and the name passed through
 * LegacyMigrationHelper.migrateParamName, then cache it. After that, changing the id or name
 * doesn't alter a path already built. The path setters replace the cached value directly.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.bos.dataentity.utils.StringUtils;

public class SetVarMapper implements Serializable {

    /**
     * Returns null while no path is set and inVarName is null or empty. If inNodeId is still at
     * its default, the path's node part is "-1".
     */
    public NodeParamPath getInParamPath() {
        if (inParamPath == null && StringUtils.isNotEmpty(inVarName)) {
            inParamPath = new NodeParamPath(String.valueOf(inNodeId), LegacyMigrationHelper.migrateParamName(inVarName));
        }
        return inParamPath;
    }

    /**
     * Works the same way as the input side, except that outNodeId defaults to 0, so the node part
     * is "0" when it was never set.
     */
    public NodeParamPath getOutParamPath() {
        if (outParamPath == null && StringUtils.isNotEmpty(outVarName)) {
            outParamPath = new NodeParamPath(String.valueOf(outNodeId), LegacyMigrationHelper.migrateParamName(outVarName));
        }
        return outParamPath;
    }

    public void setInParamPath(NodeParamPath inParamPath) {
        this.inParamPath = inParamPath;
    }

    public void setOutParamPath(NodeParamPath outParamPath) {
        this.outParamPath = outParamPath;
    }

    private NodeParamPath inParamPath;

    private NodeParamPath outParamPath;

    private int inNodeId = -1;
    private String inVarName;
    private int outNodeId;
    private String outVarName;
    private String contantValue;

    public int getInNodeId() {
        return inNodeId;
    }

    public void setInNodeId(int inNodeId) {
        this.inNodeId = inNodeId;
    }

    public String getInVarName() {
        return inVarName;
    }

    public void setInVarName(String inVarName) {
        this.inVarName = inVarName;
    }

    public int getOutNodeId() {
        return outNodeId;
    }

    public void setOutNodeId(int outNodeId) {
        this.outNodeId = outNodeId;
    }

    public String getOutVarName() {
        return outVarName;
    }

    public void setOutVarName(String outVarName) {
        this.outVarName = outVarName;
    }
    public String getContantValue() {
        return contantValue;
    }
    public void setContantValue(String contantValue) {
        this.contantValue = contantValue;
    }
}
