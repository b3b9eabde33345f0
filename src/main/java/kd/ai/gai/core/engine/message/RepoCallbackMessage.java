/*
 * Carries a knowledge retrieval's result back through the engine as an ActionCallbackMessage. It
 * holds the query that was searched, the retrieved items as JSON text, and an error code and
 * message.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * The result of a knowledge retrieval made for a legacy flow's knowledge node: the retrieved
 * items (JSON texts), or an error code and message when the retrieval failed.
 */
public class RepoCallbackMessage extends ActionCallbackMessage {

    private static final long serialVersionUID = 1L;

    /**
     * No check here ties errCode to items: either, both or neither may be set.
     */
    private String errCode;
    private String errMsg;
    private String query;
    private List<String> items;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }
}
