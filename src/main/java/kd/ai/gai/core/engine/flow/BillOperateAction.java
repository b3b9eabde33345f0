/*
 * Carries the settings of a bill-operation node as bean state only; nothing here runs the
 * operation, which reads the entity number and operation code through the getters.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * Runs an operation (bizOperate, e.g. "submit") of a business bill (bizBill, its entity number) on
 * the bills whose ids the node input "ids" gives. Older flows give the ids through inputVarList and
 * the inherited inParamMap.
 */
public class BillOperateAction extends Action {

    private static final long serialVersionUID = 1L;

    private String bizBill;
    private String bizOperate;

    /**
     * Neither legacy list has an initializer, so for flows in the current format the getters
     * return null and callers must check before iterating.
     */
    @Deprecated
    private List<Var> inputVarList;
    @Deprecated
    private List<Var> outputVarList;

    public String getBizBill() {
        return bizBill;
    }

    public void setBizBill(String bizBill) {
        this.bizBill = bizBill;
    }

    public String getBizOperate() {
        return bizOperate;
    }

    public void setBizOperate(String bizOperate) {
        this.bizOperate = bizOperate;
    }

    public List<Var> getInputVarList() {
        return inputVarList;
    }

    public void setInputVarList(List<Var> inputVarList) {
        this.inputVarList = inputVarList;
    }

    public List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }
}
