/*
 * Adds nothing to LLMParsedMessage; only its type sets the micro-service prompt answer apart from
 * the other parsed answers.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * The answer of a prompt call made on behalf of another app's micro-service call
 * (MserviceLLMHandler), delivered through the chat context's callback (URL or micro-service).
 */
public class MserviceLLMCallbackMessage extends LLMParsedMessage {

    private static final long serialVersionUID = 1L;
}
