/*
 * Holds the two identifiers a bill-save node needs as bean state, with no logic of its own; both
 * read null until set.
 */
package kd.ai.gai.core.engine.flow;

/**
 * Saves a business bill: appId is the application of the bill, bizId its entity number. The bill
 * data comes from the node inputs.
 */
public class BillSaveAction extends Action {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String bizId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }
}
