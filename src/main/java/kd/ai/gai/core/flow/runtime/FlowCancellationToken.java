/*
 * Cancellation flag for one flow run, tagged with its chat session id and flow id. The
 * AtomicBoolean makes a cancel from one thread visible to isCancelled on another; cancel is
 * one-way and may be repeated, with no reset.
 */
package kd.ai.gai.core.flow.runtime;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.gai.flow.flow.core.CancellationToken;

public class FlowCancellationToken implements CancellationToken  {
    private final String chatSessionId;
    private final long flowId;
    private final AtomicBoolean isCancelled = new AtomicBoolean(false);

    public FlowCancellationToken(String chatSessionId, long flowId) {
        this.chatSessionId = chatSessionId;
        this.flowId = flowId;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled.get();
    }

    @Override
    public void cancel() {
        isCancelled.set(true);
    }

    @Override
    public long getFlowId() {
        return flowId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

}
