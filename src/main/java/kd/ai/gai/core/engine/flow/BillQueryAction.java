/*
 * Plain holder for a bill query action's settings: input and output variable lists, metadata and
 * bill id strings, a filter string and a permission flag, with no behaviour beyond getters and
 * setters.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class BillQueryAction extends Action {

    private List<Var> varList;
    private List<Var> outputVarList;
    private String metaData;
    private String billId;

    private String filter;

    /**
     * Kept as text despite the is-prefixed getter; callers get whatever string was set, or null.
     */
    private String isPermission;

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String isPermission() {
        return isPermission;
    }

    public void setPermission(String permission) {
        isPermission = permission;
    }
}
