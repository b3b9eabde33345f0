/*
 * Serves the assistant chat entry points for external app-key callers: it opens sessions, runs
 * chat turns, stops streams and records feedback. All of them share one session Context, which is
 * read from and written back to FlowCacheData under the chat session id. newSession must run
 * first; it builds that Context with the permitted skill list. chat, feedBack and stopChat then
 * look the Context up and reject callers whose user id differs from the session owner. Picture
 * URLs are turned into base64 through a bounded local memory cache, so repeated lists do not
 * download the same image again.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.CallBackInfo;
import kd.ai.gai.core.domain.dto.ChatParams;
import kd.ai.gai.core.domain.dto.FeedParams;
import kd.ai.gai.core.domain.dto.NewSessionParams;
import kd.ai.gai.core.domain.dto.StopParams;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.GaiLicenseUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class GaiCosmicAppService implements Serializable {
    private static Log log = LogFactory.getLog(GaiCosmicAppService.class);

    /**
     * Built lazily by getCache. It is volatile so the double-checked lock there never hands out a
     * partly built cache.
     */
    private static volatile LocalMemoryCache CACHE;
    /**
     * Application id passed to both permission lookups in checkAssistantPermission.
     */
    public static final String ASS_BIZ_APP_ID = "3ACHGCGWU9MJ";
    /**
     * Assistant configuration entity that the permission checks query.
     */
    public static final String TABLE = "gai_gpt_assistant_config";

    /**
     * 获取本地缓存， 缓存图片且带过期时间， 既降低网络与存储开销， 也保证了内存不会无限增长
     *
     * @return
     */
    public static LocalMemoryCache getCache() {
        // Double-checked locking: the unlocked read avoids the lock once the cache exists, and the
        // second read inside the lock stops two threads from each creating a cache.
        if (CACHE == null) {
            synchronized (GaiCosmicAppService.class) {
                if (CACHE == null) {
                    CACHE = createCache();
                }
            }
        }
        return CACHE;
    }

    /**
     * 创建缓存
     *
     * @return
     */
    public static LocalMemoryCache createCache() {
        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        // key ： 图片网络url
        // 最大存储数量:100
        cacheConfigInfo.setMaxItemSize(100);
        // 5 * 60 * 60 = 18000, in whatever unit CacheConfigInfo uses for its timeout. Entries are
        // dropped after that, so a changed image shows up again at the latest once its entry
        // expires.
        cacheConfigInfo.setTimeout(5 * 60 * 60);
        CacheFactory cacheFactory = CacheFactory.getCommonCacheFactory();
        // Returns the named local cache "kd_gai_ass"/"pic_base64_data", so a call that finds one
        // already created reuses its entries.
        return cacheFactory.$getOrCreateLocalMemoryCache("kd_gai_ass", "pic_base64_data", cacheConfigInfo);
    }

    /**
     * 通过网络获取 base64图片数据
     *
     * @param pic 网络图片地址
     * @return base64图片数据
     */
    public static String getCachedBase64Pic(String pic) {
        // Null or empty picture values give null without touching the cache.
        if (StringUtils.isEmpty(pic)) {
            return null;
        }
        LocalMemoryCache cache = getCache();
        // Only a miss downloads. A failed download is not stored, so the next call for the same
        // URL tries again.
        if (!cache.contains(pic)) {
            try {
                String base64Pic = GaiUtils.getImageBase64ByIO(pic);
                cache.put(pic, base64Pic);
            } catch (Exception e) {
                // 只记录异常
                log.error("图片下载失败", e);
                return null;
            }
        }

        // Read again rather than using base64Pic, because a hit skips the download. An entry can
        // expire between contains and get, and then null is returned.
        Object cachedBase64Pic = cache.get(pic);
        if (cachedBase64Pic != null) {
            return cachedBase64Pic.toString();
        }
        return null;
    }

    /**
     * 获取助手列表
     *
     * @return
     */
    public static List<Assistant> getAssistants() {
        // Each assistant's picture field is overwritten in place: the URL becomes its base64 data,
        // or null when the download fails.
        List<Assistant> assistantList = AssistantService.getList();
        for (Assistant assistant : assistantList) {
            String pic = assistant.getPicture();
            assistant.setPicture(getCachedBase64Pic(pic));
        }

        return assistantList;
    }

    /**
     * 新建会话(用于宇宙平台appKey, 非正常业务流程)
     *
     * @param newSessionParams
     * @return
     */
    public static Map<String, Object> newSession(NewSessionParams newSessionParams) {
        log.info("new Session:{}", JSONObject.toJSONString(newSessionParams));
        long assistantId = newSessionParams.getAssistantId();

        String callbackUrl = newSessionParams.getCallbackUrl();
        // An empty callbackUrl falls back to the JSON text of the CallBackInfo object, so the
        // session always stores its callback as one string.
        if (StringUtils.isEmpty(callbackUrl)) {
            callbackUrl = JSON.toJSONString(newSessionParams.getCallBackInfo());
        }
        String clientType = newSessionParams.getClientType();

        // 创建新的会话
        String chatSessionId = GaiUtils.newContext4CosmicApp(assistantId, clientType, callbackUrl);
        long userId = RequestContext.get().getCurrUserId();

        // 2.1 获取用户的组织
        List<String> blgs = GaiLicenseUtils.getUserBLG(userId);
        log.info("blgs: {}", blgs.toString());

        //工具都走权限
        // 判断发起人是否在勾选的范围内
        checkAssistantPermission(assistantId, userId);
        List<Skill> skillList = SkillService.getPermissionList(assistantId, "", blgs);
        // An empty permitted list is an error only when the assistant has skills at all. Example:
        // 3 skills configured but 0 permitted throws skillIsNullError. 0 configured continues with
        // an empty skill list.
        if (CollectionUtils.isEmpty(skillList)) {
            List<Skill> skillListNotCheckBlg = SkillService.getList(assistantId, false);
            if (CollectionUtils.isNotEmpty(skillListNotCheckBlg)) {
                throw new KDBizException(Errors.skillIsNullError());
            }
        }
        Context context = FlowCacheData.getContext(chatSessionId);
        context.setSkillList(skillList);

        // 根据号码获取 组织、用户id
        Map<String, Long> userInfoByPhone = getUserInfoByPhone(newSessionParams.getOpPhone());
        context.setOpUserId(userInfoByPhone.get("userId"));
        context.setOpUserName(newSessionParams.getOpUserName());

        // The Context is written back so that later chat calls read the skill list and operator
        // set here.
        FlowCacheData.putContext(chatSessionId, context);
        List<Map<String, Object>> skillMapList = new ArrayList<>(10);
        // Guards the loop below if the permission lookup returned null rather than an empty list.
        if (skillList == null) {
            skillList = new ArrayList<>();
        }
        for (Skill skill : skillList) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", skill.getId());
            item.put("name", skill.getName());
            item.put("number", skill.getNumber());
            // The type goes out as the enum constant name; chat parses it back with valueOf after
            // upper-casing.
            item.put("type", skill.getType().toString());
            String pic = skill.getPicture();
            item.put("picture", getCachedBase64Pic(pic));
            skillMapList.add(item);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("sessionId", chatSessionId);
        result.put("skills", skillMapList);

        return result;
    }


    /**
     * Keeps only skills whose id is among the licensed business ids. Agent ids and process ids are
     * checked against their own forms, and the two result sets are merged. Skill ids must be
     * numeric strings or Long.valueOf throws.
     */
    private static List<Skill> getAgentListByCheckLic(List<Skill> skillList) {
        // 按照智能体和流程的许可过滤技能
        Set<Long> processIdList = skillList.stream()
                .filter(skill -> skill.getType() == Skill.Type.PROCESS)
                .map(skill -> Long.valueOf(skill.getId()))
                .collect(Collectors.toSet());
        Set<Long> agentIdList = skillList.stream()
                .filter(skill -> skill.getType() == Skill.Type.AGENT)
                .map(skill -> Long.valueOf(skill.getId()))
                .collect(Collectors.toSet());
        Set<Long> usedSkillIdList = GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), agentIdList);
        usedSkillIdList.addAll(GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_PROCESS.getId(), processIdList));
        log.info("usedSkillIdList: {}", usedSkillIdList.toString());
        skillList = skillList.stream().filter(skill -> {
            return usedSkillIdList.contains(Long.valueOf(skill.getId()));
        }).collect(Collectors.toList());
        return skillList;
    }

    /**
     * 判断 授权判断
     * @param assistantId 助手ID
     * @param userId 用户ID
     */
    public static void checkAssistantPermission(long assistantId, long userId) {
        log.info("assistantId is {}",assistantId);
        // The license check comes first, so an unlicensed assistant fails here even when it does
        // not exist.
        if (!GPTLicenseHelper.checkLic("gai_assistant", assistantId)) {
             throw new KDBizException(Errors.getUSER_BLG_ISNULL());
        }
        QFilter idFilter = new QFilter("id", "=", assistantId);
        // 查询assistant
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TABLE, "allstaffassistant,enable", new QFilter[]{idFilter});
        if (dynamicObject == null) {
            throw new KDBizException(Errors.getASSISTANT_ISNULL());
        }
        boolean isAllStaff = dynamicObject.getBoolean("allstaffassistant");
        boolean enable = dynamicObject.getBoolean("enable");
        // 1. 否则需要判断 找到识别到当前用户，有权限使用Assistant
        if (!isAllStaff) {
            try{
                // 获取封装后的权限Filter 对象
                QFilter permissionFilter = PermissionServiceHelper.getDataPermWithOrg(userId, ASS_BIZ_APP_ID, TABLE);
                // No data rule for this user: access then depends on a single function-permission
                // check, and passing it allows every assistant.
                if (permissionFilter == null) {
                    //权限列表为空时要校验是否有qxyl权限
                    boolean hasPermission = PermissionServiceHelper.checkPermission(userId, ASS_BIZ_APP_ID, TABLE, "47150e89000000ac");
                    if (!hasPermission) {
                        log.info("用户未设置数据规则,且无功能权限,只能查询全员助手,userId:[{}]", userId);
                        throw new KDBizException(Errors.getUSER_NO_ASSISTANT());
                    }
                    log.info("用户未设置数据规则,但有功能权限,可查询所有助手,userId:[{}]", userId);
                } else {
                    List<QFilter> filters = Lists.newArrayList();
                    filters.add(idFilter);
                    filters.add(permissionFilter);
                    log.info("用户设置了数据规则,获取权限Filter成功,userId:[{}],permissionFilter:{}", userId, JSON.toJSONString(permissionFilter));
                    // With a data rule, the assistant must match both its id and the rule; no row
                    // means the rule excludes it.
                    DynamicObject dynamicObjects = QueryServiceHelper.queryOne(TABLE, "enable", filters.toArray(new QFilter[0]));
                    if (dynamicObjects == null) {
                        throw new KDBizException(Errors.getUSER_NO_ASSISTANT());
                    }
                }
            }catch (KDBizException e){
                throw e;
            }catch (Exception e) {
                log.error("获取权限Filter异常,userId:[{}]", userId, e);
                throw new KDBizException(Errors.getGET_PERMISSION_ERROR());
            }


        }
        // Enable is checked last, so a caller without permission gets the permission error, not
        // the disabled error.
        if (!enable) {
            throw new KDBizException(Errors.getASSISTANT_IS_DISABLE());
        }
    }

    /**
     * Lighter check for each chat turn: license, existence and enable state only, with no user
     * data-permission check.
     */
    public static void checkAssistantForChat(Context context,long assistantId) {
        log.info("assistantId is {}",assistantId);
        try {
            GPTLicenseHelper.checkLicWithContext(context,"gai_assistant", assistantId);
        }catch (KDBizException e){
            String errorCode = e.getErrorCode() != null ? e.getErrorCode().getCode() : "";
            // Privacy errors from the license check reach the caller as they are; every other
            // failure, checked or not, becomes USER_BLG_ISNULL.
            if(GaiErrorCode.PRIVACY_USER_ERR.getCode().equals(errorCode) || GaiErrorCode.PRIVACY_TENANTE_ERR.getCode().equals(errorCode)){
                throw e;
            }
            throw new KDBizException(Errors.getUSER_BLG_ISNULL());
        }catch (Exception e) {
            throw new KDBizException(Errors.getUSER_BLG_ISNULL());
        }
        QFilter idFilter = new QFilter("id", "=", assistantId);
        // 查询assistant
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TABLE, "allstaffassistant,enable", new QFilter[]{idFilter});
        if (dynamicObject == null) {
            throw new KDBizException(Errors.getASSISTANT_ISNULL());
        }

        boolean enable = dynamicObject.getBoolean("enable");
        if (!enable) {
            throw new KDBizException(Errors.getASSISTANT_IS_DISABLE());
        }
    }

    /**
     * 聊天(用于宇宙平台appKey, 非正常业务流程)
     * 每次单独成立 Flow, skill--用于判断Flow 是新建， 还是复用Flow
     *
     * @param chatParams
     * @return
     */
    public static Map<String, Object> chat(ChatParams chatParams) {
        log.info("chatParams:{}", JSONObject.toJSONString(chatParams));
        String chatSessionId = chatParams.getSessionId();
        String chatTraceId = chatParams.getChatTraceId();

        // No session id means a new session on the default assistant, reusing this request's
        // callback settings. It therefore goes through the full permission check in newSession.
        if (StringUtils.isEmpty(chatSessionId)) {
            NewSessionParams newSessionParams = new NewSessionParams();
            newSessionParams.setAssistantId(AssistantService.DEFAULT_ID);
            newSessionParams.setCallbackUrl(chatParams.getCallbackUrl());
            newSessionParams.setCallBackInfo(chatParams.getCallbackInfo());

            Map<String, Object> newSessionResultMap = newSession(newSessionParams);
            chatSessionId = (String) newSessionResultMap.get("sessionId");
        }

        if (StringUtils.isEmpty(chatTraceId)) {
            // Falls back to the platform trace id of this request, so every turn has a chat trace
            // id.
            chatTraceId = RequestContext.get().getTraceId();
        }

        ChatParams.Message message = chatParams.getMessage();
        String callbackUrl = chatParams.getCallbackUrl();
        CallBackInfo callBackInfo = chatParams.getCallbackInfo();

        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null || StringUtils.isBlank(context.getChatSessionId())) {
            throw new KDBizException(new ErrorCode("-201", ResManager.loadKDString("session过期", "GaiCosmicAppService_0", "ai-gai-core")));
        }

        // Only the user who owns the session may chat in it.
        if (context.getUserId() != RequestContext.get().getCurrUserId()) {
            throw new KDBizException(Errors.getASSISTANT_USER_ERROR());
        }

        Assistant assistantInContext = context.getAssistant();
        if (assistantInContext != null) {
            long currentUserId = RequestContext.get().getCurrUserId();
            checkAssistantForChat(context,assistantInContext.getId());
        }


        // 默认取前端'的
        if (callBackInfo != null && StringUtils.isNotEmpty(JSON.toJSONString(callBackInfo))) {
            context.setCallbackUrl(JSON.toJSONString(callBackInfo));
        }
        if (StringUtils.isNotEmpty(callbackUrl)) {
            context.setCallbackUrl(callbackUrl);
        }
        context.setChatTraceId(chatTraceId);
        FlowCacheData.putContext(chatSessionId, context);
        log.info("chatTraceId:{} monitorTraceId:{}", context.getChatTraceId(), RequestContext.get().getTraceId());

        String input = message.getQuery();
        // Upper-cased before valueOf, so "agent" maps to AGENT. An unknown name throws
        // IllegalArgumentException.
        Skill.Type skillType = StringUtils.isEmpty(message.getSkillType()) ? null :
                Skill.Type.valueOf(message.getSkillType().toUpperCase());
        long skillId = StringUtils.isEmpty(message.getSkillId()) ? 0L :
                Long.parseLong(message.getSkillId());
        // 未传id时按编码获取
        if(skillId == 0L ){
            skillId = SkillService.getIdByNumber(skillType, message.getSkillNumber());
        }
        // skillId == 0L --> 将使用助手对应的Prompt
        if (skillId == 0L && context.getAssistant() != null && context.getAssistant().getPromptId() == 0L) {
            Assistant assistant = AssistantService.getOne(context.getAssistant().getId());
            assistant = assistant == null ? new Assistant() : assistant;
            context.setAssistant(assistant);
        }

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setSkillId(skillId);
        chatMessage.setSkillType(skillType);
        chatMessage.setUserInput(input);
        chatMessage.setChatSessionId(chatSessionId);
        // 传入入参到运行参数
        chatMessage.setInParaMap(message.getInputParams());
        // Only the string "true" (any case) echoes the user's input to the front end before the
        // handler runs.
        if (message.getInputParams() != null && Boolean.parseBoolean(message.getInputParams().get("sendUserChat"))) {
            sendUserChat(chatSessionId, skillId, input, "1", false);
        }

        Result result = HandlerFactory.runHandler(context, chatMessage);

        // 失败的情况, 封装结果
        Map<String, Object> resultMap = new HashMap<>();
        // FAKE_OK replaces the empty map with an LLM error payload that carries the handler's
        // message, and ends the front end's waiting state. Other outcomes return only the keys
        // added below.
        if (result.getErrorCode().equals(Errors.FAKE_OK)) {
            resultMap = ResultVoHelper.buildFakeErrMsg(Errors.getLLM_ERROR().getCode(), result.getErrorCode().getMessage(), chatSessionId);
            PushMsgService.pushWaitingDone(context);
        }

        resultMap.put("traceId", chatTraceId);
        resultMap.put("traceProcessId", getFlowTraceId(context, result));
        Map<String, String> data = result.getData();
        // runId is "" when the handler returned no data or no runId.
        resultMap.put("runId", data != null ? data.getOrDefault("runId", "") : "");
        resultMap.put("chatSessionId", chatSessionId);

        return resultMap;
    }

    /**
     * 获取FlowTraceId
     *
     * @param context
     * @param result
     * @return
     */
    private static String getFlowTraceId(Context context, Result result) {
        // The result's own trace id wins. Otherwise it is read from the session's app cache under
        // the key built from the flow id, and may be null.
        String traceId = result.getTraceId();
        if (StringUtils.isEmpty(traceId)) {
            IAppCache appCache = EngineCache.getAppCache(context.getChatSessionId());
            traceId = appCache.get(TraceUtil.flowTraceKey(context.getFlowId()), String.class);
        }
        return traceId;
    }

    /**
     * 用户反馈 gai_assistant_feedback(用于宇宙平台appKey, 非正常业务流程)
     *
     * @param feedParams
     * @return
     */
    public static String feedBack(FeedParams feedParams) {
        log.info("feedParams:{}", JSONObject.toJSONString(feedParams));
        Context context = FlowCacheData.getContext(feedParams.getChatSessionId());
        if (context == null || StringUtils.isBlank(context.getChatSessionId())) {
            throw new KDBizException(new ErrorCode("-201", ResManager.loadKDString("session过期", "GaiCosmicAppService_0", "ai-gai-core")));
        }
        if (context.getUserId() != RequestContext.get().getCurrUserId()) {
            throw new KDBizException(Errors.getASSISTANT_USER_ERROR());
        }

        // The assistant id comes from the request, not the Context, and is checked against the
        // session owner.
        checkAssistantPermission(feedParams.getAssistantId(), context.getUserId());

        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(), feedParams));

        return "ok";
    }

    /**
     * 通过手机号码获取用户组织信息
     *
     * @param phone: 已加密的手机号码
     * @return
     */
    public static Map<String, Long> getUserInfoByPhone(String phone) {
        Map<String, Long> userOrg = new HashMap<>();

        if (!StringUtils.isEmpty(phone)) {
            // The phone arrives Base64-encoded. Invalid Base64 throws IllegalArgumentException,
            // and the bytes are decoded with the platform default charset. Only the length is
            // logged, never the number.
            String realPhone = new String(Base64.getDecoder().decode(phone));
            log.info("realPhone length:{}", realPhone.length());
            QFilter filterUser = new QFilter("phone", "=", realPhone);
            QFilter[] filterUsers = new QFilter[]{filterUser};
            String selectFileds = "id,fuid,number,name,phone";
            Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds, filterUsers);
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(userMap)) {
                // When several users share the phone, the first key of the cache map is taken.
                long userId = (Long) userMap.keySet().iterator().next();
                long orgId = UserServiceHelper.getUserMainOrgId(userId);
                userOrg.put("userId", userId);
                userOrg.put("orgId", orgId);
                log.info("userId{}orgId{}", userId, orgId);
            } else {
                // Cache miss: the user is loaded from the database with the same filter.
                DynamicObject useap = BusinessDataServiceHelper.loadSingle("bos_user", selectFileds, filterUsers);
                if (useap != null) {
                    long userId = useap.getLong("id");
                    long orgId = UserServiceHelper.getUserMainOrgId(userId);
                    userOrg.put("userId", userId);
                    userOrg.put("orgId", orgId);
                    log.info("2userId{}orgId{}", userId, orgId);
                }
            }
        }

        return userOrg;
    }

    public static String stopChat(StopParams stopParams) {
        // 接收参数获取context
        String chatSessionId = stopParams.getSessionId();
        String taskId = stopParams.getTaskId();
        Context context = FlowCacheData.getContext(chatSessionId);
        // A missing Context or one without a session id means the session is gone.
        if (context == null || org.apache.commons.lang3.StringUtils.isBlank(context.getChatSessionId())) {
            log.error("Context not found by chatSessionId:[{}]", chatSessionId);
            throw new KDBizException(Errors.getNO_CONTEXT());
        }

        if (context.getUserId() != RequestContext.get().getCurrUserId()) {
            throw new KDBizException(Errors.getASSISTANT_USER_ERROR());
        }

        StopStreamMessage stopStreamMessage = new StopStreamMessage();
        // 构建 stop Message
        stopStreamMessage.setTaskId(taskId);
        stopStreamMessage.setSseRequestTraceId(stopParams.getSseRequestTraceId());
        log.info("stopStreamMessage:{}", JSONObject.toJSONString(stopStreamMessage));

        // The handler's result is not inspected; the call always reports "ok" unless an exception
        // is thrown.
        HandlerFactory.runHandler(context, stopStreamMessage);

        return "ok";
    }


    public static void sendUserChat(String chatSessionId, long skillId, String userInput, String fontEndTriggerChat, boolean isSendImmediately) {
        Context context = FlowCacheData.getContext(chatSessionId);
        // Does nothing when the session is no longer cached.
        if (context == null) return;

        JSONObject object = new JSONObject();
        object.put("type", "chat");
        JSONObject data = buildChatObj(skillId, userInput, fontEndTriggerChat, isSendImmediately, context);
        object.put("data", data);

        Map<String, Object> map = new HashMap();
        // The push carries a single chat action and a millisecond timestamp as a string.
        map.put("time", System.currentTimeMillis() + "");
        map.put("actionList", Collections.singletonList(object));
        PushMsgService.doPush(context, map);
    }


    public static JSONObject buildChatObj(long skillId, String userInput, String fontEndTriggerChat, boolean isSendImmediately, Context context) {
        JSONObject data = new JSONObject();
        data.put("message", userInput);
        data.put("id", context.getChatSessionId());
        data.put("taskId", context.getTaskId());
        data.put("flowId", context.getFlowId());
        data.put("index", 0);
        data.put("type", 0);
        // The flag is sent as a number, so a non-numeric value throws NumberFormatException.
        if (StringUtils.isNotEmpty(fontEndTriggerChat))
            data.put("fontendTriggerChat", Integer.valueOf(fontEndTriggerChat));
        data.put("isSendImmediately", isSendImmediately);
        // Starts as a placeholder that carries only the id. It is replaced by the matching skill
        // from the session's list when one exists, so skill id 0 usually stays the placeholder.
        Skill skill = new Skill();
        skill.setId(String.valueOf(skillId));
        if (context.getSkillList() != null && !context.getSkillList().isEmpty()) {
            Optional<Skill> first = context.getSkillList().stream().filter((s) ->
                    s.getId().equals(String.valueOf(skillId))).findFirst();
            if (first.isPresent()) {
                skill = first.get();
            }
        }
        data.put("skill", skill);
        return data;
    }
}
