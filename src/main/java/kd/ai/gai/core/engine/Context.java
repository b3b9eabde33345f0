/*
 * Per-chat request context. Each static create factory builds a new Context stamped with the
 * caller's identity from the current RequestContext: global session, user id and name, account,
 * tenant and trace id. It then fills in the page, assistant and skill data it is given, and
 * registers the context in FlowCacheData under its chat session id before returning it. All other
 * state is set later through setters or putTask. Two predicates read only slideenv:
 * needCheckLicense and enableMessage, and messageIsEnable maps the latter to EnableEnum. Because
 * the class is Serializable, every value put into its fields, such as the Assistant and the Skill
 * list, must also be serializable for the object to be written.
 */
package kd.ai.gai.core.engine;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.context.RequestContext;

import org.apache.commons.lang3.StringUtils;

public class Context implements Serializable {
    /**
     * The factories fill this primitive from RequestContext, whereas opUserId further down is a
     * Long that stays null until setOpUserId is called.
     */
    private long  userId;
    private String globalSessionId;
    /**
     * This is the key under which the factories register the context in FlowCacheData. A generated
     * value is a UUID with its hyphens removed, so it is 32 hex characters long.
     */
    private String chatSessionId;

    // 请求id
    private String chatTraceId;
    // 助手界面ID
    private String assistantPageId;
    // 回调地址
    private String callbackUrl;
    // 业务界面ID
    private String bizPageId;
    // 根界面ID
    private String rootPageId;
    // 助手
    private Assistant assistant;
    // 沙箱场景
    private SLIDEENV slideenv;
    // 客户端，默认pc
    private String clientType = "cosmicPC";
    // 技能列表
    private List<Skill> skillList;
    // 当前使用的技能
    private Skill currentSkill;
    // 账号id
    private String accountId;
    // 租户
    private String tenantId;
    // 用户名
    private String userName;
    // 追踪ID
    private long   traceId;
    // 当前操作用户ID
    private Long   opUserId;

    /**
     * No factory fills this field, so it stays null unless setOpUserName is called.
     */
    private String opUserName;

    // 任务id
    private String taskId;
    // 流程ID
    private long   flowId;

    /**
     * No factory sets this, so it reads 0 until setTime is called.
     */
    private long   time;

    /**
     * On by default, so a new context keeps it enabled until setEnableDeepSeek(false) is called.
     */
    private boolean enableDeepSeek = true;

    // agent节点名称
    private String controlId;
    // 助手是否支持切换AI总结模式
    private boolean enableAIReport = false;

    // 场景   应用 申请单 - 执行智能助手技能
    private String scene;
    // 场景Id, 比如应用的application.id
    private String sceneSessionId;
    // 数据源
    private String sourceCode;

    /**
     * Read through getRoundId, which falls back to traceId while this value is blank.
     */
    private String roundId;

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getSceneSessionId() {
        return sceneSessionId;
    }

    public void setSceneSessionId(String sceneSessionId) {
        this.sceneSessionId = sceneSessionId;
    }

    // 允许报告编辑
    private boolean enableReportEdit = false;

    /**
     * Stays 0 until setReportGenAgentId is called, since no factory assigns it.
     */
    private long reportGenAgentId = 0;

    /**
     * Leaves slideenv null. With a null slideenv, needCheckLicense returns true and enableMessage
     * returns false.
     */
    public Context() {
    }

    public Context(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getAssistantPageId() {
        return assistantPageId;
    }

    public void setAssistantPageId(String assistantPageId) {
        this.assistantPageId = assistantPageId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public SLIDEENV getSlideenv() {
        return slideenv;
    }

    public void setSlideenv(SLIDEENV slideenv) {
        this.slideenv = slideenv;
    }

    public String getBizPageId() {
        return bizPageId;
    }

    public void setBizPageId(String bizPageId) {
        this.bizPageId = bizPageId;
    }

    public Assistant getAssistant() {
        return assistant;
    }

    public void setAssistant(Assistant assistant) {
        this.assistant = assistant;
    }

    public List<Skill> getSkillList() {
        return skillList;
    }

    public void setSkillList(List<Skill> skillList) {
        this.skillList = skillList;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public Skill getCurrentSkill() {
        return currentSkill;
    }

    public void setCurrentSkill(Skill currentSkill) {
        this.currentSkill = currentSkill;
    }

    /**
     * Copies callbackUrl and llmTokenPushHandler as given, null included. A null assistant leaves
     * the field null, and slideenv comes only from the argument.
     */
    public static Context create(SLIDEENV slideenv, Assistant assistant, String llmTokenPushHandler, String callbackUrl) {
        RequestContext rc = RequestContext.get();
        Context        context = new Context(slideenv);
        // For example, "123e4567-e89b-12d3-a456-426614174000" becomes
        // "123e4567e89b12d3a456426614174000".
        String         chatSessionId = UUID.randomUUID().toString().replace("-", "");
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(rc.getGlobalSessionId());
        context.setUserId(rc.getCurrUserId());
        context.setUserName(rc.getUserName());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        // The request's String trace id goes into chatTraceId, and no factory sets the long
        // traceId field. As a result, getRoundId on a fresh context yields "0" until traceId or
        // roundId is set.
        context.setChatTraceId(rc.getTraceId());
        context.setCallbackUrl(callbackUrl);
        if (llmTokenPushHandler != null) {
            context.setLlmTokenPushHandler(llmTokenPushHandler);
        }
        context.setLlmTokenPushHandler(llmTokenPushHandler);
        if (assistant != null) {
            context.setAssistant(assistant);
        }
        // Registration comes last and uses the id just stored in the context, so the cache key
        // equals getChatSessionId() of the returned object.
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * Delegates with a null token push handler.
     */
    public static Context create(SLIDEENV slideenv, Assistant assistant, String callbackUrl) {
        return create(slideenv, assistant, null, callbackUrl);
    }

    /**
     * Builds a fresh Assistant carrying only assistantId, so its other fields keep their no-arg
     * constructor defaults. The skill list is stored by reference, not copied, and the session id
     * is always newly generated.
     */
    public static Context create(SLIDEENV slideenv, long assistantId, String rootPageId, String assistantPageId, String bizPageId, List<Skill> processData) {
        RequestContext rc = RequestContext.get();
        Context        context = new Context(slideenv);
        String         chatSessionId = UUID.randomUUID().toString().replace("-", "");
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(rc.getGlobalSessionId());
        context.setUserId(rc.getCurrUserId());
        context.setUserName(rc.getUserName());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        context.setChatTraceId(rc.getTraceId());
        Assistant assistant = new Assistant();
        assistant.setId(assistantId);
        context.setAssistant(assistant);

        context.setRootPageId(rootPageId);
        context.setAssistantPageId(assistantPageId);
        context.setBizPageId(bizPageId);
        context.setSkillList(processData);
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * Unlike the previous factory, this uses the caller's chatSessionId with no check. A null or
     * empty value is therefore stored and passed to FlowCacheData as the key.
     */
    public static Context create(SLIDEENV slideenv, String chatSessionId, String rootPageId, long assistantId, String assistantPageId, String bizPageId, List<Skill> processData) {
        RequestContext rc = RequestContext.get();
        Context        context = new Context(slideenv);
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(rc.getGlobalSessionId());
        context.setUserId(rc.getCurrUserId());
        context.setUserName(rc.getUserName());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        context.setChatTraceId(rc.getTraceId());
        Assistant assistant = new Assistant();
        assistant.setId(assistantId);

        context.setRootPageId(rootPageId);
        context.setAssistant(assistant);

        context.setAssistantPageId(assistantPageId);
        context.setBizPageId(bizPageId);
        context.setSkillList(processData);
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * Takes a ready Assistant and keeps the caller's chatSessionId unless StringUtils.isEmpty
     * finds it null or "", in which case a new id is generated. A whitespace-only id is not empty
     * and is kept as it is.
     */
    public static Context create(SLIDEENV slideenv, Assistant assistant, String rootPageId, String assistantPageId, String bizPageId, List<Skill> processData, String chatSessionId) {
        RequestContext rc = RequestContext.get();

        Context context = new Context(slideenv);
        if (StringUtils.isEmpty(chatSessionId)) {
            chatSessionId = UUID.randomUUID().toString().replace("-", "");
        }
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());
        context.setUserName(rc.getUserName());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        context.setChatTraceId(rc.getTraceId());
        context.setAssistant(assistant);

        context.setAssistantPageId(assistantPageId);
        context.setRootPageId(rootPageId);

        context.setBizPageId(bizPageId);
        context.setSkillList(processData);
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * Used for API calls: it sets scene API_MSERVICE, a random session id and an empty Assistant,
     * with no page ids, skills or callback. Because API_MSERVICE is not among the scenes named in
     * needCheckLicense or enableMessage, license checking returns true and messages return false
     * for it.
     */
    public static Context create4API() {
        RequestContext rc = RequestContext.get();
        Context        context = new Context(SLIDEENV.API_MSERVICE);
        String         chatSessionId = UUID.randomUUID().toString().replace("-", "");
        context.setChatSessionId(chatSessionId);
        context.setGlobalSessionId(RequestContext.get().getGlobalSessionId());
        context.setUserId(RequestContext.get().getCurrUserId());
        context.setUserName(rc.getUserName());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        context.setChatTraceId(rc.getTraceId());
        context.setAssistant(new Assistant());
        FlowCacheData.putContext(chatSessionId, context);
        return context;
    }

    /**
     * Returns true for every slideenv except PLAYGROUND, ASSISTANT, AGENT and DEBUG_WORKFLOW, and
     * a null slideenv also gives true. For example, MAIN gives true and AGENT gives false. A null
     * context throws NullPointerException.
     */
    public static boolean needCheckLicense(Context context) {
        return context.getSlideenv() != SLIDEENV.PLAYGROUND && context.getSlideenv() != SLIDEENV.ASSISTANT && context.getSlideenv() != SLIDEENV.AGENT && context.getSlideenv() != SLIDEENV.DEBUG_WORKFLOW;
    }

    /**
     * Returns YES when enableMessage is true and NO otherwise.
     */
    public EnableEnum messageIsEnable() {
        return this.enableMessage() ? EnableEnum.YES : EnableEnum.NO;
    }

    /**
     * True only for MAIN, H5, HTTP_API and EMBEDDED; any other scene, or a null slideenv, gives
     * false.
     */
    public boolean enableMessage() {
        return slideenv == SLIDEENV.MAIN || slideenv == SLIDEENV.H5 || slideenv == SLIDEENV.HTTP_API || slideenv == SLIDEENV.EMBEDDED;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public Long getOpUserId() {
        return opUserId;
    }

    public void setOpUserId(Long opUserId) {
        this.opUserId = opUserId;
    }

    public String getOpUserName() {
        return opUserName;
    }

    public void setOpUserName(String opUserName) {
        this.opUserName = opUserName;
    }

    /**
     * Reads "cosmicPC" until setClientType replaces it.
     */
    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * taskId and flowId have no individual setters; putTask is the only way to change them.
     */
    public String getTaskId() {
        return taskId;
    }

    public long getFlowId() {
        return flowId;
    }

    public boolean isEnableDeepSeek() {
        return enableDeepSeek;
    }

    public void setEnableDeepSeek(boolean enableDeepSeek) {
        this.enableDeepSeek = enableDeepSeek;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Sets flowId and taskId together and returns this for chaining, for example
     * Context.create4API().putTask(1001L, "t1").
     */
    public Context putTask(long flowId, String taskId) {
        this.taskId = taskId;
        this.flowId = flowId;
        return this;
    }

    private String llmTokenPushHandler;

    public String getLlmTokenPushHandler() {
        return llmTokenPushHandler;
    }

    public void setLlmTokenPushHandler(String llmTokenPushHandler) {
        this.llmTokenPushHandler = llmTokenPushHandler;
    }

    public boolean isEnableReportEdit() {
        return enableReportEdit;
    }

    public void setEnableReportEdit(boolean enableReportEdit) {
        this.enableReportEdit = enableReportEdit;
    }


    /**
     * A static accessor that returns null for a null context instead of throwing.
     */
    public static String getChatTraceId(Context context) {
        return context != null ? context.getChatTraceId() : null;
    }

    /**
     * A blank roundId (null, empty or whitespace only) falls back to traceId as decimal text. For
     * example, traceId 42 gives "42", and a context where neither was set gives "0".
     */
    public String getRoundId() {
        return StringUtils.isBlank(roundId) ? "" + traceId : roundId;
    }

    public void setRoundId(String roundId) {
        this.roundId = roundId;
    }

    public long getReportGenAgentId() {
        return reportGenAgentId;
    }

    public void setReportGenAgentId(long reportGenAgentId) {
        this.reportGenAgentId = reportGenAgentId;
    }
}
