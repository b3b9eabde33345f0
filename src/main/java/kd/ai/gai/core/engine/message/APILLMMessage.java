/*
 * Plain bean carrying one open-API prompt call, filled by whoever builds the call and read by
 * APILLMHandler.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Message;

/**
 * A prompt call made through the open API (APILLMHandler): the prompt, the user input, the
 * prompt variables, extra knowledge repositories with the number of chunks to retrieve, and
 * whether the answer is streamed.
 */
public class APILLMMessage extends Message {

    private static final long serialVersionUID = 1L;

    private long promptId;
    private String userInput;
    /**
     * Values for the prompt's variables, keyed by variable name; the setter keeps the caller's map
     * without copying it.
     */
    private Map<String, String> paramMap;
    /**
     * Ids of the extra repositories; null when never set, since nothing here initializes it.
     */
    private List<Long> repoIdList;
    /**
     * Number of chunks wanted from those repositories; it stays 0 when never set.
     */
    private int useKnowledgeTopK;
    /**
     * false when never set, so a call is not streamed unless asked.
     */
    private boolean stream;

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public int getUseKnowledgeTopK() {
        return useKnowledgeTopK;
    }

    public void setUseKnowledgeTopK(int useKnowledgeTopK) {
        this.useKnowledgeTopK = useKnowledgeTopK;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }
}
