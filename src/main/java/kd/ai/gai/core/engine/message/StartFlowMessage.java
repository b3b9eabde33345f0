/*
 * Carries a request to start a task flow from the chat engine: which process to run, the caller's
 * named inputs and the raw user text.
 */
package kd.ai.gai.core.engine.message;

import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * Starts a task flow (process) in a chat session: the process definition id, the input
 * parameters given by the caller (matched by name against the start node's inputs) and the user
 * text, which may still hold attachment tags.
 */
public class StartFlowMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long processId;
    /**
     * May be null when no named inputs were given; no default map is created here.
     */
    private Map<String, String> inParams;
    private String userInput;

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public Map<String, String> getInParams() {
        return inParams;
    }

    public void setInParams(Map<String, String> inParams) {
        this.inParams = inParams;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
