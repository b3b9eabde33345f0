/*
 * Owns the one-permit gate and the pusher for a single chat session and flow; the pusher gets a
 * cancellation token created for that pair.
 */
package kd.ai.gai.core.flow.chat;

import kd.ai.gai.core.flow.runtime.FlowCancelManager;

class FlowMessagePusherManager {

    private final long flowId;

    private final MessageGate flowMessageGate;

    private final FlowMessagePusher flowMessagePusher;

    FlowMessagePusherManager(String chatSessionId, long flowId) {
        this.flowId = flowId;

        this.flowMessageGate = new MessageGate(1);
        this.flowMessagePusher = new FlowMessagePusher(FlowCancelManager.createCancellationToken(chatSessionId, flowId), this.flowMessageGate);

    }

    public void openGate() {
        // Releasing first reopens the gate, and draining then sends the messages queued while an
        // ASK_USER message held the permit.
        this.flowMessageGate.releaseGate();
        this.flowMessagePusher.processMessages();
    }

    public long getFlowId() {
        return this.flowId;
    }

    public MessageGate getFlowMessageGate() {
        return this.flowMessageGate;
    }

    public FlowMessagePusher getFlowMessagePusher() {
        return this.flowMessagePusher;
    }

}
