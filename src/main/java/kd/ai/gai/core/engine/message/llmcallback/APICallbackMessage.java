/*
 * Adds nothing to LLMParsedMessage; it exists as a distinct type for the open-API prompt path.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * The answer of an open-API prompt call (APILLMHandler), sent on to the API caller's SSE stream
 * or pull cache.
 */
public class APICallbackMessage extends LLMParsedMessage {

    private static final long serialVersionUID = 1L;
}
