/*
 * Carries the data for one user feedback event, such as a like, dislike or favourite on a chat
 * answer. Callers pick the constructor that fits the event: one with only feedback parameters, one
 * with trace ids, type and time, one that also takes an error message, and one that also takes
 * reason codes, free content and an op type. opType starts as the key of EnableEnum.YES unless a
 * constructor or setter replaces it. convertContentName turns the comma-separated reason codes in
 * contentType into display names through the CONTENT_TYPE enum.
 */
package kd.ai.gai.core.domain.op;

import kd.ai.gai.core.domain.dto.FeedParams;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;

public class UserFeedbackEventParams extends EventParams {

    private SLIDEENV slideenv;
    private String chatTraceId;

    /**
     * 链路id
     */
    private long traceId;

    /**
     * 点赞、点踩、收藏
     */
    private String feedbackType;

    public UserFeedbackEventParams() {
    }

    /**
     * Only slideenv and feedParams are set; ids, type and time stay at their defaults, and opType
     * stays the YES key.
     */
    public UserFeedbackEventParams(SLIDEENV slideenv, FeedParams feedParams) {
        this.slideenv = slideenv;
        this.feedParams = feedParams;
    }

    /**
     * opTimeTs is assigned directly here, so a 0 is stored as is; only setOpTimeTs replaces 0 with
     * the current time.
     */
    public UserFeedbackEventParams(SLIDEENV slideenv, String chatTraceId, long traceId, String feedbackType, long opTimeTs) {
        this.slideenv = slideenv;
        this.chatTraceId = chatTraceId;
        this.traceId = traceId;
        this.feedbackType = feedbackType;
        this.opTimeTs = opTimeTs;
    }

    public UserFeedbackEventParams(SLIDEENV slideenv, String chatTraceId, long traceId, String feedbackType, long opTimeTs, String errorMsg) {
        this.slideenv = slideenv;
        this.chatTraceId = chatTraceId;
        this.traceId = traceId;
        this.feedbackType = feedbackType;
        this.opTimeTs = opTimeTs;
        this.errorMsg = errorMsg;
    }

    /**
     * The only constructor that sets opType, replacing the field's YES default.
     */
    public UserFeedbackEventParams(SLIDEENV slideenv, String chatTraceId, long traceId, String feedbackType, long opTimeTs, String contentType, String content, int opType) {
        this.slideenv = slideenv;
        this.chatTraceId = chatTraceId;
        this.traceId = traceId;
        this.feedbackType = feedbackType;
        this.opTimeTs = opTimeTs;
        this.contentType = contentType;
        this.content = content;
        this.opType = opType;
    }

    /**
     * 点赞、点踩页原因、反馈
     */
    private String contentType;
    private String content;


    private long opTimeTs;
    private String errorMsg;
    private FeedParams feedParams;

    /**
     * The field initializer runs before any constructor body, so the eight-argument constructor's
     * opType wins over this default.
     */
    private int opType = EnableEnum.YES.getKey();

    public SLIDEENV getSlideenv() {
        return slideenv;
    }

    public void setSlideenv(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public String getFeedbackType() {
        return feedbackType;
    }

    public void setFeedbackType(String feedbackType) {
        this.feedbackType = feedbackType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getOpTimeTs() {
        return opTimeTs;
    }

    public void setOpTimeTs(long opTimeTs) {
        // A 0 is treated as unset and replaced with the current time from KDDateUtils.now().
        if (opTimeTs == 0) {
            opTimeTs = KDDateUtils.now().getTime();
        }
        this.opTimeTs = opTimeTs;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public FeedParams getFeedParams() {
        return feedParams;
    }

    public void setFeedParams(FeedParams feedParams) {
        this.feedParams = feedParams;
    }

    public int getOpType() {
        return opType;
    }

    public void setOpType(int opType) {
        this.opType = opType;
    }

    /**
     * Splits contentType on commas and maps each code to its name, joining the names with commas;
     * for example, "1,3" gives the names of CONTENT_NOT_ACCURATE and OPERATION_NOT_EASY. A blank
     * contentType returns null.
     */
    public String convertContentName(){
        if (StringUtils.isBlank(contentType)){
            return null;
        }
        String[] split = contentType.split(",");
        StringBuilder b = new StringBuilder();
        for(String s : split){
            b.append(contentType2Name(s)).append(",");
        }
        // Drops the trailing comma appended after the last name.
        if (b.length() > 0){
            b.deleteCharAt(b.length()-1);
        }
        return b.toString();
    }

    /**
     * The parameter shadows the field of the same name; the method scans every enum constant for
     * an exact value match and returns null when none matches.
     */
    public String contentType2Name(String contentType) {
        for(CONTENT_TYPE contentTypeEnum : CONTENT_TYPE.values()){
            if (contentTypeEnum.getValue().equals(contentType)){
                return contentTypeEnum.getName();
            }
        }
        return null;
    }

    /**
     * Reason codes for a dislike: each pairs the code stored in contentType with a multi-language
     * display name.
     */
    public enum CONTENT_TYPE {
        /**
         * 点踩 接受反馈枚举
         */
        CONTENT_NOT_ACCURATE("1", new MultiLangEnumBridge("内容不准确","UserFeedbackEventParams_0","ai-gai-core")),
        ANSWER_NOT_RELATED("2", new MultiLangEnumBridge("答非所问","UserFeedbackEventParams_1","ai-gai-core")),
        OPERATION_NOT_EASY("3", new MultiLangEnumBridge("操作不方便","UserFeedbackEventParams_2","ai-gai-core")),
        ;

        private final String value;
        private final MultiLangEnumBridge name;

        CONTENT_TYPE(String value, MultiLangEnumBridge bridge) {
            this.value = value;
            this.name = bridge;
        }

        public String getValue() {
            return value;
        }

        /**
         * The name is loaded from the bridge on each call rather than stored as fixed text.
         */
        public String getName() {
            return name.loadKDString();
        }
    }
}
