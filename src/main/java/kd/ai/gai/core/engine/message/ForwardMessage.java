/*
 * Adds the page id and the page's result to the common ActionCallbackMessage fields.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * The answer of a front-end operation started by a Java-plugin node: the page ran the action and
 * its result (actionResult, the JSON map the page returned) comes back to the waiting node,
 * identified by chat session, flow, node and, for the flow engine, the resume point.
 */
public class ForwardMessage extends ActionCallbackMessage {

    private static final long serialVersionUID = 1L;

    /**
     * The page that ran the operation.
     */
    private String pageId;
    /**
     * A string-to-string map, so nested results arrive as JSON text.
     */
    private Map<String, String> actionResult;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Map<String, String> getActionResult() {
        return actionResult;
    }

    public void setActionResult(Map<String, String> actionResult) {
        this.actionResult = actionResult;
    }
}
