/*
 * Request body for a chat call. It carries the session and trace ids, where to deliver the result
 * (a microservice callback descriptor and a callback URL), and a nested Message holding the skill
 * to run, the user's query and its input parameters. The @ApiParam metadata marks fields as
 * required or optional, but the class itself checks nothing, so any field may be null after
 * binding.
 */
package kd.ai.gai.core.domain.dto;

import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * @ClassName: ChatParams
 */

@ApiModel
public class ChatParams {

    @ApiParam(value = "chatSessionId", example = "YNLLGHGYUOPJLH&3242897890HHJKYK", required = true)
    private String sessionId;

    /**
     * Marked optional, unlike the session id.
     */
    @ApiParam(value = "chatTraceId", example = "754H897890H65756745", required = false)
    private String chatTraceId;

    /**
     * The example shows the descriptor as a JSON object with cloudId, appId, serviceName and
     * methodName.
     */
    @ApiParam(value = "microserviceCallbackApi", example = "{\"cloudId\":\"ai\",\"appId\":\"gai\",\"serviceName\":\"XxxService\",\"methodName\":\"callback\"}", required = true)
    private CallBackInfo callbackInfo;

    @ApiParam(value = "callbackUrl", example = "http://www.baidu.com?token=abc12ab", required = true)
    private String callbackUrl;

    /**
     * The example shows the nested Message as JSON with skillId, skillType and query.
     */
    @ApiParam(value = "message", example = "{\n" +
            " \"skillId\": \"123456\",\n" +
            " \"skillType\": \"process\",\n" +
            " \"query\": \"hello\"\n" +
            " }\n", required = true)
    private Message message;

    public ChatParams() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public CallBackInfo getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(CallBackInfo callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    /**
     * Identifies the skill by id, number or type, all marked optional, so callers may send any
     * combination of them; query and inputParams are marked required.
     */
    public static class Message {
        @ApiParam(value = "skillId", example = "100002312312", required = false)
        private String skillId;

        @ApiParam(value = "skillNumber", example = "skillabcdeefde", required = false)
        private String skillNumber;

        /**
         * SourceCodeDao.getSourceCodeInfos accepts only the exact upper-case values PROCESS and
         * AGENT, so a lower-case "process" would not match there.
         */
        @ApiParam(value = "skillType", example = "PROCESS", required = false)
        private String skillType;

        @ApiParam(value = "query", example = "Which number is larger, 1.19 or 1.9?", required = true)
        private String query;

        /**
         * String-to-string map whose example is empty; it stays null when nothing is bound.
         */
        @ApiParam(value = "inputParams", example = "", required = true)
        private Map<String, String> inputParams;


        public String getSkillId() {
            return skillId;
        }

        public void setSkillId(String skillId) {
            this.skillId = skillId;
        }

        public String getSkillNumber() {
            return skillNumber;
        }

        public void setSkillNumber(String skillNumber) {
            this.skillNumber = skillNumber;
        }

        public String getSkillType() {
            return skillType;
        }

        public void setSkillType(String skillType) {
            this.skillType = skillType;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public Map<String, String> getInputParams() {
            return inputParams;
        }

        public void setInputParams(Map<String, String> inputParams) {
            this.inputParams = inputParams;
        }
    }
}
