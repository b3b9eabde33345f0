/*
 * Adds a single yes/no flag to the common ActionCallbackMessage fields.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.ActionCallbackMessage;

/**
 * The user's answer to a confirm card: confirmed or not, for the flow node that asked.
 */
public class ConfirmCallbackMessage extends ActionCallbackMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so a message built without setting it reads as not confirmed.
     */
    private boolean confirmed;

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
