/*
 * Plain bean for one bill-operation call, naming the sending node, the bill type, the operation
 * and the target keys.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

/**
 * A bill-operation node's call: run the operation bizOperate of the bill type bizBill on the
 * bills with the given primary keys.
 */
public class BillOperateMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    /**
     * Node ids are ints while flow ids are longs, the same split as in the other node messages.
     */
    private int nodeId;
    private String bizBill;
    private String bizOperate;
    /**
     * Keys are held as Object so any primary-key type fits. The setter stores the caller's array
     * itself, so later changes to that array show here.
     */
    private Object[] ids;

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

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

    public Object[] getIds() {
        return ids;
    }

    public void setIds(Object[] ids) {
        this.ids = ids;
    }
}
