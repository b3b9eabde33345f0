/*
 * Carries a business page's undo report back into the engine as an ActionCallbackMessage, with an
 * optional reason text.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * A business page reports that the front-end operation a flow node started was undone there;
 * the node's result is withdrawn and the flow ends. reason is shown to the user when given.
 */
public class UndoCallbackMessage extends ActionCallbackMessage {

    private static final long serialVersionUID = 1L;

    /**
     * May be null when the page gave no reason.
     */
    private String reason;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
