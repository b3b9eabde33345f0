/*
 * Wraps a raw gateway message as its own type so that the trust-layer handler receives it. of
 * copies every LLMRawMessage field, header and answer alike.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * A model answer piece that has to pass the trust layer before anyone sees it: the request was
 * masked (placeholders must be turned back into the real values) or output moderation is on.
 * MessageSplitHandler parses its raw lines, restores and checks the text, and hands it on as a
 * parsed LLMRawMessage.
 */
public class LLMSplitMessage extends LLMRawMessage {

    private static final long serialVersionUID = 1L;

    public LLMSplitMessage() {
    }

    /**
     * A split message carrying everything the gateway sent in raw.
     */
    public static LLMSplitMessage of(LLMRawMessage raw) {
        // copyHeaderTo covers the header and the chat session; the lines below add the answer
        // fields it skips, so nothing of raw is lost.
        LLMSplitMessage message = raw.copyHeaderTo(new LLMSplitMessage());
        message.setParsedResult(raw.isParsedResult());
        message.setLlmValue(raw.getLlmValue());
        message.setLlmThinkValue(raw.getLlmThinkValue());
        message.setSearchInfoList(raw.getSearchInfoList());
        message.setResult(raw.getResult());
        return message;
    }
}
