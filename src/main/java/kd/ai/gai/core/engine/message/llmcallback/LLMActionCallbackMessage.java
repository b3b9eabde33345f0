/*
 * Extends the parsed LLM callback with page, session and display flags, and turns the parsed
 * result into the map of outputs that a workflow node reads.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * <h1>工作流节点回调函数消息</h1>
 * <p>LLM</p>
 */
public class LLMActionCallbackMessage extends LLMParsedMessage implements IFlowActionCallBackMessage {

    private String pageId;
    private String globalSessionId;
    private boolean mergeLastMessageCard;
    private boolean showMessage;
    
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public boolean isMergeLastMessageCard() {
		return mergeLastMessageCard;
	}

	public void setMergeLastMessageCard(boolean mergeLastMessageCard) {
		this.mergeLastMessageCard = mergeLastMessageCard;
	}
    
    /**
     * When jsonValue is null or empty, builds a new map from the text result: prompt_output gets
     * llmValue, reasoning_output gets llmThink, and reference_output gets citationInfos serialized
     * as JSON, any of which may be null. Otherwise the jsonValue map itself is returned, the same
     * instance, so changes by the caller alter this message. For example jsonValue {} yields the
     * three text keys, while {"a":"1"} is returned unchanged.
     */
    @Override
    public Map<String, ?> getFlowOutput() {
        Map<String, String> data = new HashMap<>();
        if (getJsonValue() == null || getJsonValue().isEmpty()) {
            data.put("prompt_output", getLlmValue());
            data.put("reasoning_output", getLlmThink());
            data.put("reference_output", JSONObject.toJSONString(getCitationInfos()));
        } else {
            data = getJsonValue();
        }
        return data;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
