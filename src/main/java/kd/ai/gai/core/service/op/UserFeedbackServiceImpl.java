/*
 * Records likes, dislikes and withdrawals on chat answers as user-feedback records keyed by the
 * chat trace id. reportUserFeedback filters by client environment and passes the work to
 * ThreadUtils.execute. report then does one of three things. It resets the existing record when
 * feedback is withdrawn. It creates a first record from the stored user message and its chat
 * session. Otherwise it fills the existing record with the answer text and feedback details.
 * Feedback that carries FeedParams from an external app is resolved through that app's trace id
 * and the user's phone. Feedback on the VIP knowledge skill is also forwarded to a remote service
 * before saving.
 */
package kd.ai.gai.core.service.op;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.FeedParams;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.op.ClientTypeEnum;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.service.GaiCosmicAppService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.vipknowledge.KnowledgeService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class UserFeedbackServiceImpl implements IUserFeedbackService {

    private static final Log log = LogFactory.getLog(UserFeedbackServiceImpl.class);


    /**
     * Only MAIN, H5, HTTP_API and EMBEDDED are reported; any other environment is ignored without
     * logging.
     */
    @Override
    public void reportUserFeedback(UserFeedbackEventParams userFeedbackEventParams) {

        SLIDEENV slideEnv = userFeedbackEventParams.getSlideenv();

        if (slideEnv == SLIDEENV.MAIN
                || slideEnv == SLIDEENV.H5
                || slideEnv == SLIDEENV.HTTP_API
                || slideEnv == SLIDEENV.EMBEDDED) {
            ThreadUtils.execute(() -> this.report(userFeedbackEventParams));
        }
    }

    /**
     * Finds the user message for the trace, then creates or updates the record for that chat trace
     * id and saves it. The first pass stores only who gave feedback, where, and on which question.
     * Answer, content type and content are filled in when a record for that trace already exists.
     */
    private void report(UserFeedbackEventParams userFeedbackEventParams) {


        FeedParams feedParams = userFeedbackEventParams.getFeedParams();
        log.info("feedParams:{}", JSONObject.toJSONString(feedParams));

        // 用户消息
        Message userMessage = null;
        String monitorTraceId = userFeedbackEventParams.getChatTraceId();
        // An opType equal to EnableEnum.NO's key means the feedback was withdrawn; it is handled
        // before any message lookup and ends the call.
        if (userFeedbackEventParams.getOpType() == EnableEnum.NO.getKey()) {
            cancelFeedback(monitorTraceId);
            return;
        }
        // The event's own trace id is tried first; an empty id skips this lookup and leaves the
        // FeedParams fallback below.
        if (StringUtils.isNotEmpty(monitorTraceId)) {
            userMessage = MessageService.getAgentMessage(monitorTraceId, ChatMessageTypeEnum.USER);
        }

        //ai 云 传 入 自 定 义 参 数
        if (userMessage == null && feedParams!=null) {
            // Fallback for custom parameters: monitorTraceId is replaced by the FeedParams id,
            // which is then used both to find the record and as the stored chattraceid.
            monitorTraceId = feedParams.getMonitorTraceId();
            userMessage = MessageService.getAgentMessage(monitorTraceId, ChatMessageTypeEnum.USER);
            log.info("APP monitorTraceId: {}, GAI monitorTraceId: {}", feedParams.getMonitorTraceId(), monitorTraceId);
        }
        // Without a stored user message nothing is saved; only an error is logged.
        if (userMessage != null) {
            // 是否已经记录了用户反馈
            DynamicObject fbDo = BusinessDataServiceHelper.loadSingle(
                    GaiFormIdEnum.GAI_USER_FEEDBACK.getId(),
                    new QFilter("chattraceid", "=", monitorTraceId).toArray());

            // loadSingle looks the record up by chattraceid; null means no feedback exists yet for
            // this trace, so a new record is built from the session and the message.
            if (fbDo == null) {
                RequestContext rc = RequestContext.get();
                ChatSessionDTO chatSessionDTO = ChatService.getChatSession(userMessage.getSessionId());
                // The session owner is loaded as a bos_user; if it is not found, sysuser and
                // sysuserorg fall back to the current request's user and org.
                DynamicObject userDo = BusinessDataServiceHelper.loadSingle(chatSessionDTO.getUserId(), "bos_user");
                fbDo = BusinessDataServiceHelper.newDynamicObject(
                        GaiFormIdEnum.GAI_USER_FEEDBACK.getId());
                fbDo.set("agent", userMessage.getSkillId());
                fbDo.set("clienttype", chatSessionDTO.getClientType());
                fbDo.set("creator", userDo);
                // opTimeTs is read as epoch milliseconds, as the Date constructor expects.
                fbDo.set("optime", new Date(userFeedbackEventParams.getOpTimeTs()));
                fbDo.set("opusername", chatSessionDTO.getOpUserName());
                // 记录反馈人员在GAI的信息
                fbDo.set("sysuser", userDo != null ? userDo.getPkValue() : rc.getCurrUserId());
                fbDo.set("sysuserorg", userDo != null ?
                        UserServiceHelper.getUserMainOrgId((Long) userDo.getPkValue()) : rc.getOrgId());

                fbDo.set("feedbacktype", userFeedbackEventParams.getFeedbackType());
                // Content type, content and answer stay empty on creation; they are filled when
                // feedback for the same trace arrives again and takes the update branch.
                fbDo.set("contenttype", null);
                fbDo.set("content", null);
                fbDo.set("question", userMessage.getContentTag());
                fbDo.set("answer", null);
                fbDo.set("traceid", userFeedbackEventParams.getTraceId());
                fbDo.set("chatsessionid", chatSessionDTO.getId());
                // This may be the FeedParams trace id, so later lookups by chattraceid find the
                // record under that id.
                fbDo.set("chattraceid", monitorTraceId);

                // 技能类型
                fbDo.set("agenttype", userMessage.getSkillType());
                fbDo.set("agentname", AgentService.getAgentName(userMessage.getSkillType(), userMessage.getSkillId()));
                fbDo.set("assistant", userMessage.getAssistantId());
            } else {
                String answer;
                // Without FeedParams the event's own fields are used, and the answer is rebuilt
                // from the stored assistant message with the event's error text appended when
                // present.
                if (feedParams == null){
                    // 回答
                    answer = queryAnswer(monitorTraceId, userFeedbackEventParams.getErrorMsg(),
                            userMessage.getSkillType());
                    fbDo.set("feedbacktype", userFeedbackEventParams.getFeedbackType());
                    fbDo.set("optime", new Date(userFeedbackEventParams.getOpTimeTs()));
                    fbDo.set("contenttype", userFeedbackEventParams.convertContentName());
                    fbDo.set("content", userFeedbackEventParams.getContent());
                    fbDo.set("answer", answer);
                } else {
                    // ai 云 传 入 自 定 义 参 数
                    log.info("chatSessionId:{} feedbackSource:{}",feedParams.getChatSessionId(), feedParams.getFeedbackSource());

                    // The user is resolved by phone number; the map's userId and orgId entries
                    // become sysuser and sysuserorg below.
                    Map<String,Long> userInfoByPhone = GaiCosmicAppService.getUserInfoByPhone(feedParams.getPhone());

                    // A message supplied by the caller is used as the answer; otherwise the answer
                    // is looked up by the FeedParams trace id with no error text.
                    answer = StringUtils.isNotEmpty(feedParams.getMessage())?feedParams.getMessage():queryAnswer(feedParams.getMonitorTraceId(),
                        null, userMessage.getSkillType());

                    // 来自 COSMIC_APP 的反馈：客户端类型记为自定义，点赞(1)/点踩(2) 映射为 赞/踩
                    long clientTypeId = ClientTypeEnum.OTHER.getId();
                    // For other sources the raw like value is stored as text, e.g. 1 becomes "1",
                    // and the client type stays OTHER; a COSMIC_APP like outside 1 and 2 also
                    // keeps its raw text.
                    String feedbackType = String.valueOf(feedParams.getLike());
                    if ( StringUtils.equalsIgnoreCase(feedParams.getFeedbackSource(),"COSMIC_APP")){
                        clientTypeId = ClientTypeEnum.CUSTOM.getId();

                        if (feedParams.getLike() == 1){
                            feedbackType = UserFeedbackTypeEnum.LIKE.getId();
                        } else if (feedParams.getLike() == 2){
                            feedbackType = UserFeedbackTypeEnum.TAP.getId();
                        }
                    }


                    fbDo.set("clienttype", clientTypeId);
                    fbDo.set("feedbacktype", feedbackType);
                    // This branch stamps the current server time in milliseconds instead of the
                    // event's opTimeTs.
                    fbDo.set("optime", System.currentTimeMillis());
                    fbDo.set("contenttype", feedParams.getFeedType());
                    fbDo.set("content", feedParams.getFeedContent());
                    fbDo.set("answer", answer);

                    // 设置 AI 助手用户信息
                    fbDo.set("opusername", feedParams.getUserName());
                    fbDo.set("sysuser", userInfoByPhone.get("userId"));
                    fbDo.set("sysuserorg", userInfoByPhone.get("orgId"));

                }

                // 远程执行用户反馈功能（如果有）
                this.sendUserFeedbackRemote(userFeedbackEventParams, fbDo, userMessage);
            }

            // Both branches end in this save; in the update branch the remote report has already
            // received the filled record before it is persisted.
            SaveServiceHelper.save(new DynamicObject[]{fbDo});
        } else {
            log.error("monitorTraceId : {} userMessage not found", monitorTraceId);
        }

    }

    /**
     * Forwards feedback only when the message's skill is the VIP knowledge skill and the feedback
     * type is "0" or "1". The event, the record and the user message are passed in one map under
     * the keys userFeedbackEventParams, feedbackObject and userMessage.
     */
    private void sendUserFeedbackRemote(UserFeedbackEventParams userFeedbackEventParams,
                                        DynamicObject fbDo,
                                        Message userMessage) {

        // equals is called on the message's skill id, so that id must be non-null here.
        if (userMessage.getSkillId().equals(KnowledgeService.getVipKnowledgeSkillId())) {

            // 远程反馈能力
            String[] fbType = {"0", "1"};
            if (Arrays.asList(fbType).contains(userFeedbackEventParams.getFeedbackType())) {
                IRemoteUserFbService remoteService =
                        IRemoteUserFbService.create(IRemoteUserFbService.FeedbackClassType.VIP_KNOWLEDGE);
                Map<String, Object> params = new HashMap<>();
                params.put("userFeedbackEventParams", userFeedbackEventParams);
                params.put("feedbackObject", fbDo);
                params.put("userMessage", userMessage);
                remoteService.report(params);
            }
        }
    }

    /**
     * Resets the record for the trace to the OK type and clears its content type and content; the
     * record must already exist, since the loaded object is used directly.
     */
    private static void cancelFeedback(String monitorTraceId) {
        // 是否已经记录了用户反馈
        DynamicObject fbDo = BusinessDataServiceHelper.loadSingle(
                GaiFormIdEnum.GAI_USER_FEEDBACK.getId(),
                new QFilter("chattraceid", "=", monitorTraceId).toArray());
        fbDo.set("feedbacktype", UserFeedbackTypeEnum.OK.getId());
        fbDo.set("contenttype", null);
        fbDo.set("content", null);
        SaveServiceHelper.save(new DynamicObject[]{fbDo});
    }

    /**
     * Builds the answer text from the trace's assistant message: thought and content joined by a
     * newline when a thought exists, then the error line appended. Returns null when no assistant
     * message is found, so error text is never stored on its own.
     */
    private String queryAnswer(String monitorTraceId, String errorMsg, String skillType) {
        String answer = null;
        // The error line is the localized error label in brackets followed by errorMsg; it is kept
        // only when errorMsg is non-empty.
        String tempErrorMsg = ResManager.loadKDString("【%1$s】%2$s", "UserFeedbackServiceImpl_0",
                "ai-gai-core", ResManager.loadKDString("发生异常", "UserFeedbackServiceImpl_1", "ai-gai-core"), errorMsg);
        errorMsg = StringUtils.isNotEmpty(errorMsg) ? tempErrorMsg : null;
        Message assistantMessage;
        // PROCESS skills search both ASSISTANT and PROCESS messages for the answer; other skill
        // types use the ASSISTANT message only.
        if (StringUtils.equalsIgnoreCase(skillType, Skill.Type.PROCESS.name())) {
            assistantMessage = MessageService.getProcessAnswerMessage(monitorTraceId, new ChatMessageTypeEnum[]{
                    ChatMessageTypeEnum.ASSISTANT, ChatMessageTypeEnum.PROCESS});
        } else {
            assistantMessage = MessageService.getAgentMessage(monitorTraceId, ChatMessageTypeEnum.ASSISTANT);
        }

        if (assistantMessage != null) {
            answer = assistantMessage.getContentTag();
            if (StringUtils.isNotEmpty(assistantMessage.getThought())) {
                // E.g. thought "T", content "C" and error "E" give "T\nC", then "T\nC\n【label】E"
                // after the error step.
                answer = String.format("%s\n%s", assistantMessage.getThought(), assistantMessage.getContentTag());
            }
            if (StringUtils.isNotEmpty(errorMsg)) {
                answer = String.format("%s\n%s", answer, errorMsg);
            }
        }
        return answer;
    }
}
