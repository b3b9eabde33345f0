/*
 * Extends LLMParsedMessage with three pass-through values from the chat turn. Nothing here derives
 * them, so they hold only what a caller set.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;

/**
 * The routing model's answer to a chat turn (ChatHandler): besides the parsed answer it carries
 * the user's input, the stored user message and the turn's extra parameters, so the chosen skill
 * can be started with them.
 */
public class ChatCallbackMessage extends LLMParsedMessage {

    private static final long serialVersionUID = 1L;

    private String userInput;
    /**
     * This Message is the agent DTO type, not kd.ai.gai.core.engine.Message, which the engine's
     * other messages extend.
     */
    private Message userMessage;
    private Map<String, String> inParaMap;

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public Message getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(Message userMessage) {
        this.userMessage = userMessage;
    }

    public Map<String, String> getInParaMap() {
        return inParaMap;
    }

    public void setInParaMap(Map<String, String> inParaMap) {
        this.inParaMap = inParaMap;
    }
}
