/*
 * Carries a knowledge-answer node's call from the flow engine to its handler: the flow and node
 * identity, the node's RepoReplyConfig, and two flags for how the model is called.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;

/**
 * A knowledge-answer node's call: the node's reply settings (model service, prompts, the
 * variables holding retrieved chunks, user input) and whether the answer is streamed or, inside a
 * parallel block, made synchronously.
 */
public class RepoReplyMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long flowId;
    private int nodeId;
    private RepoReplyConfig repoReplyConfig;
    /**
     * Streaming is on by default and sync is off, so a plain new message asks for a streamed,
     * asynchronous answer; the two flags are independent, and nothing here stops both being true.
     */
    private boolean stream = true;
    private boolean sync;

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

    public RepoReplyConfig getRepoReplyConfig() {
        return repoReplyConfig;
    }

    public void setRepoReplyConfig(RepoReplyConfig repoReplyConfig) {
        this.repoReplyConfig = repoReplyConfig;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
