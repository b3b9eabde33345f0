/*
 * Carries a client's answer to an ask-user prompt back into the flow. To ActionCallbackMessage it
 * adds the chat message, the chosen confirm options, the runtime document, the original
 * AskUserMessage, the node start timestamp and the round id. Every field stays null, or 0 for
 * startTs, until its setter is called.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.ActionCallbackMessage;

public class AskUserCallbackMessage extends ActionCallbackMessage {

    private ChatMessage chatMessage;

    //问用户类型为确认时，客户传回的选项
    private List<String> confirmOptions;
    //运行时文档
    private Map<String, Object> runtimeDoc;
    //问用户消息
    private AskUserMessage message;
    //节点开始时间戳
    private long startTs;
    //roundId
    private String assistantRoundId;

    public String getAssistantRoundId() {
        return assistantRoundId;
    }

    public void setAssistantRoundId(String assistantRoundId) {
        this.assistantRoundId = assistantRoundId;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public List<String> getConfirmOptions() {
        return confirmOptions;
    }

    public void setConfirmOptions(List<String> confirmOptions) {
        this.confirmOptions = confirmOptions;
    }

    public Map<String, Object> getRuntimeDoc() {
        return runtimeDoc;
    }

    public void setRuntimeDoc(Map<String, Object> runtimeDoc) {
        this.runtimeDoc = runtimeDoc;
    }

    public AskUserMessage getMessage() {
        return message;
    }

    public void setMessage(AskUserMessage message) {
        this.message = message;
    }

    /**
     * Returns 0 when setStartTs was never called, because the field is a primitive long.
     */
    public long getStartTs() {
        return startTs;
    }

    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }

}
