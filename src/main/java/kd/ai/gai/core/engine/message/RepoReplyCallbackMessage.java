/*
 * Holds the parsed model answer for a knowledge-answer node, plus the page, global session,
 * display flags and start time the callback uses to deliver the answer and log the node.
 * getFlowOutput maps the answer onto the node's output values. It uses either the parsed JSON
 * fields or three fixed keys for answer, reasoning and citations.
 */
package kd.ai.gai.core.engine.message;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.message.llmcallback.IFlowActionCallBackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * The model's answer for a knowledge-answer node. It has the same shape as
 * LLMActionCallbackMessage but is a separate type on purpose: LLMCallbackProcessor routes the two
 * to different handlers by type, testing LLMActionCallbackMessage first.
 */
public class RepoReplyCallbackMessage extends LLMParsedMessage implements IFlowActionCallBackMessage {

    private static final long serialVersionUID = 1L;

    private String pageId;
    private String globalSessionId;
    private boolean mergeLastMessageCard;
    /**
     * Starts true, unlike QueryEntityCallbackMessage, so the flag is on unless a caller clears it.
     */
    private boolean showMessage = true;
    /**
     * When the node started (ms), for the trace log.
     */
    private long startTs;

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

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public long getStartTs() {
        return startTs;
    }

    public void setStartTs(long startTs) {
        this.startTs = startTs;
    }

    /**
     * The parsed JSON values when there are any; otherwise the answer text (the whole streamed
     * answer when it was collected, else this piece's text), the reasoning and the citations as
     * JSON, under the prompt output names.
     */
    @Override
    public Map<String, ?> getFlowOutput() {
        // When the model answered with parseable JSON holding at least one field, those fields are
        // the whole output, and the three fixed keys below are absent.
        if (getJsonValue() != null && !getJsonValue().isEmpty()) {
            return getJsonValue();
        }
        Map<String, String> data = new HashMap<>();
        data.put("prompt_output", StringUtils.isNotEmpty(getAllMsg()) ? getAllMsg() : getLlmValue());
        // Uses the same fallback as the answer. For example, with getAllThink() "" and
        // getLlmThink() "step 1", reasoning_output is "step 1"; when both are empty, the empty or
        // null value is put in the map.
        data.put("reasoning_output", StringUtils.isNotEmpty(getAllThink()) ? getAllThink() : getLlmThink());
        data.put("reference_output", JSONObject.toJSONString(getCitationInfos()));
        return data;
    }
}
