/*
 * Pairs a message type with its deferred send action; the queue uses the type to decide when to
 * run the action.
 */
package kd.ai.gai.core.flow.chat;

class FlowMessage {

    private final Runnable runnable;

    private final MessageType messageType;

    protected FlowMessage(MessageType messageType, Runnable runnable) {
        this.runnable = runnable;
        this.messageType = messageType;
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
