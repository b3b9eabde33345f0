/*
 * Adds nothing to LLMParsedMessage; its type alone marks a prompt-playground answer.
 */
package kd.ai.gai.core.engine.message.llmcallback;

/**
 * The answer of a prompt tried out in the prompt playground (PromptTestHandler), pushed to the
 * playground page.
 */
public class PromptTestCallbackMessage extends LLMParsedMessage {

    private static final long serialVersionUID = 1L;
}
