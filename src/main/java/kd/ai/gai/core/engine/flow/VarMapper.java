/*
 * Mutable bean for one input mapping: the flow stepper reads the cached output outVarName of node
 * outNodeId and, only when a value is present, stores it as this node's inVarName.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * A mapping of the older flow format: the variable inVarName of this node takes the value of the
 * variable outVarName of node outNodeId.
 * <p>
 * Stored field names: inVarName, outNodeId, outVarName.
 */
public class VarMapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String inVarName;
    private int outNodeId;
    private String outVarName;

    /**
     * Empty constructor for frameworks that build the bean field by field; outNodeId stays 0 until
     * it is set.
     */
    public VarMapper() {
    }

    public VarMapper(String inVarName, int outNodeId, String outVarName) {
        this.inVarName = inVarName;
        this.outNodeId = outNodeId;
        this.outVarName = outVarName;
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

    @Override
    public String toString() {
        // Example: (q, 3, answer) prints "q <- 3.answer"; names that were never set print as null.
        return inVarName + " <- " + outNodeId + "." + outVarName;
    }
}
