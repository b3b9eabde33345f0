/*
 * A streamed model output message that carries its chunk index; index 0 marks the first chunk of a
 * stream.
 */
package kd.ai.gai.core.flow.chat;

public class FlowLLMStreamMessage extends FlowMessage {

    private int index;

    protected FlowLLMStreamMessage(int index, Runnable runnable) {
        super(MessageType.LLM_STREAM, runnable);
        this.index = index;
    }

    public boolean isFirstStream() {
        return this.index == 0;
    }
}
