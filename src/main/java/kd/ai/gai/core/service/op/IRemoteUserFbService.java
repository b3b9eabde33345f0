/*
 * Forwards a user's feedback to a remote micro-service. create picks the implementation by class
 * type. report reads the target from the app configuration, flattens the params map into a body
 * and dispatches it. The VIP implementation keeps no state: every report reads the configuration
 * anew, and a failed remote call is logged, never thrown to the caller.
 */
package kd.ai.gai.core.service.op;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.CallBackInfo;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 把用户反馈转发给另一应用的反馈服务。参数 map 的键：userFeedbackEventParams（UserFeedbackEventParams）、
 * feedbackObject（反馈单据 DynamicObject）、userMessage（用户消息 Message）。
 */
public interface IRemoteUserFbService {

    /**
     * Which remote service a feedback goes to.
     */
    enum FeedbackClassType {
        /**
         * VIP 知识问答：目标微服务取自 VIP 知识问答设置（vip_knowledge_config）的 feedbackCallBack
         * {cloudId, appId, serviceName, methodName}。
         */
        VIP_KNOWLEDGE
    }

    /**
     * Only VIP_KNOWLEDGE is handled; any other value, null included, throws
     * IllegalArgumentException.
     */
    static IRemoteUserFbService create(FeedbackClassType type) {
        if (type == FeedbackClassType.VIP_KNOWLEDGE) {
            return new VipKnowledgeUserFbService();
        }
        throw new IllegalArgumentException("unknown feedback class type: " + type);
    }

    void report(Map<String, Object> params);

    /**
     * Forwards VIP knowledge feedback to the micro-service named in the VIP knowledge settings. The
     * service receives one map: chatTraceId, traceId, feedbackType, contentType, content, opTime,
     * feedbackId, question, answer, skillId and sessionId. Without a configured target the feedback
     * stays local and only a log line is written.
     */
    final class VipKnowledgeUserFbService implements IRemoteUserFbService {

        private static final Log log = LogFactory.getLog(VipKnowledgeUserFbService.class);

        static final String CALLBACK_KEY = "feedbackCallBack";

        @Override
        public void report(Map<String, Object> params) {
            // The target is resolved on every call, so a changed setting takes effect on the next
            // report.
            CallBackInfo target = getTarget();
            if (target == null) {
                log.info("vip knowledge feedback: no remote feedback service configured, kept local");
                return;
            }
            Map<String, Object> body = toBody(params);
            // Only RuntimeException is caught and logged, so a failing remote call does not break
            // the caller's feedback flow.
            try {
                DispatchServiceHelper.invokeBizService(target.getCloudId(), target.getAppId(),
                        target.getServiceName(), target.getMethodName(), body);
            } catch (RuntimeException e) {
                log.error("vip knowledge feedback report failed", e);
            }
        }

        private static CallBackInfo getTarget() {
            JSONObject config = N2aParamConfig.getAppConfigInfo();
            // A missing config, or one without the feedbackCallBack key, means there is no remote
            // target.
            if (config == null || !config.containsKey(CALLBACK_KEY)) {
                return null;
            }
            CallBackInfo info = config.getObject(CALLBACK_KEY, CallBackInfo.class);
            // cloudId, appId, serviceName and methodName must all be non-empty; a single empty
            // field turns forwarding off as a whole.
            if (info == null || StringUtils.isEmpty(info.getCloudId()) || StringUtils.isEmpty(info.getAppId())
                    || StringUtils.isEmpty(info.getServiceName()) || StringUtils.isEmpty(info.getMethodName())) {
                return null;
            }
            return info;
        }

        private static Map<String, Object> toBody(Map<String, Object> params) {
            Map<String, Object> body = new HashMap<>();
            // Each of the three entries is optional: a missing or mistyped entry just leaves its
            // keys out of the body.
            Object eventObj = params.get("userFeedbackEventParams");
            if (eventObj instanceof UserFeedbackEventParams) {
                UserFeedbackEventParams event = (UserFeedbackEventParams) eventObj;
                body.put("chatTraceId", event.getChatTraceId());
                body.put("traceId", event.getTraceId());
                body.put("feedbackType", event.getFeedbackType());
                body.put("contentType", event.getContentType());
                body.put("content", event.getContent());
                body.put("opTime", event.getOpTimeTs());
            }
            Object fbObj = params.get("feedbackObject");
            if (fbObj instanceof DynamicObject) {
                DynamicObject fb = (DynamicObject) fbObj;
                // feedbackId is the primary key of the feedback record.
                body.put("feedbackId", fb.getPkValue());
                // question and answer are copied only when the record's type has those properties,
                // so a record without them adds no keys instead of failing.
                if (fb.containsProperty("question")) {
                    body.put("question", fb.get("question"));
                }
                if (fb.containsProperty("answer")) {
                    body.put("answer", fb.get("answer"));
                }
            }
            Object msgObj = params.get("userMessage");
            if (msgObj instanceof Message) {
                Message message = (Message) msgObj;
                body.put("skillId", message.getSkillId());
                body.put("sessionId", message.getSessionId());
                // The message's content tag stands in as the question only when the feedback
                // record gave none; the record is read first, so it wins.
                if (!body.containsKey("question")) {
                    body.put("question", message.getContentTag());
                }
            }
            // The round trip through fastjson turns the values into plain JSON types before
            // dispatch; its default serialisation drops null values, so absent fields do not reach
            // the remote side.
            return JSON.parseObject(JSON.toJSONString(body));
        }
    }
}
