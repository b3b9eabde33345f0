/*
 * Holds the parsed model answer for a query-entity node together with what the callback needs to
 * continue. That is the page and global session to answer on, the entity and fields to query, the
 * field description, a start time and display flags. Its only behaviour is getFlowOutput, which
 * turns the answer into the values the flow exposes as the node's output.
 */
package kd.ai.gai.core.engine.message;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.message.llmcallback.IFlowActionCallBackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * The model's answer for a query-entity node: the model turns the question into a filter over
 * entityNumber, and the node callback then queries selectProperties with it. metaData is the
 * node's field description the prompt was built from.
 */
public class QueryEntityCallbackMessage extends LLMParsedMessage implements IFlowActionCallBackMessage {

    private static final long serialVersionUID = 1L;

    private String pageId;
    private String globalSessionId;
    private boolean mergeLastMessageCard;
    /**
     * Defaults to false, whereas RepoReplyCallbackMessage starts with true, so here a caller has
     * to switch it on explicitly.
     */
    private boolean showMessage;
    private long startTs;
    private String entityNumber;
    private String selectProperties;
    private String metaData;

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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getSelectProperties() {
        return selectProperties;
    }

    public void setSelectProperties(String selectProperties) {
        this.selectProperties = selectProperties;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    /**
     * The parsed JSON values when there are any; otherwise the whole answer text and the
     * citations as JSON.
     */
    @Override
    public Map<String, ?> getFlowOutput() {
        // A non-empty parsed JSON map is returned as it is, so none of the fallback keys appear
        // alongside it; a null or empty map falls through to the fallback below.
        if (getJsonValue() != null && !getJsonValue().isEmpty()) {
            return getJsonValue();
        }
        Map<String, String> data = new HashMap<>();
        // Prefers the collected full answer; for example, with getAllMsg() empty and getLlmValue()
        // "abc", prompt_output becomes "abc". Unlike the knowledge-answer callback, no
        // reasoning_output key is written.
        data.put("prompt_output", StringUtils.isNotEmpty(getAllMsg()) ? getAllMsg() : getLlmValue());
        // The key is always present: the citations are serialized with fastjson into one JSON
        // string.
        data.put("reference_output", JSONObject.toJSONString(getCitationInfos()));
        return data;
    }
}
