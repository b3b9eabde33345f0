/*
 * Reads and maintains assistant configuration rows in gai_gpt_assistant_config and maps them to
 * Assistant objects. getOne loads one row by id and creates and saves a default row the first time
 * DEFAULT_ID is requested. getDefault and getAssistantWithDefault build on getOne, and the latter
 * adds an in-memory fallback when loading fails. getList returns the enabled assistants the
 * current user may see, combining the all-staff flag with the user's data-permission rule or
 * function permission. The chat-session tag methods keep a comma-separated list in the row's
 * chatsessiontag field and ignore the default id and non-positive ids.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AssistantService {

    private static final Log log = LogFactory.getLog(AssistantService.class);
    public static final String ASS_BIZ_APP_ID = "3ACHGCGWU9MJ"; // 全局助手绑定的APPID
    /**
     * Entity name used by every load and save here except the chat-session tag methods, which load
     * by the form id from GaiFormIdEnum.
     */
    public static final String TABLE = "gai_gpt_assistant_config";
    public static final String ID = "id";
    /**
     * Primary key of the basic assistant. getOne creates this row on demand, and the tag methods
     * skip this id.
     */
    public static final long DEFAULT_ID = 10000L;
    public static final String ASS_PICTURE = "picture";
    public static final String ASS_NAME = "name";
    public static final String ASS_NUMBER = "number";
    public static final String ASS_OPENING_SPEECH = "openingspeech";
    public static final String ASS_INTRODUCE = "introduce";
    public static final String ASS_PERSONA = "persona";
    public static final String ASS_TYPE = "type";
    public static final String ASS_ENABLE = "enable";
    public static final String ASS_PROMPT = "prompt";
    public static final String ASS_ALL_STAFF_ASSISTANT = "allstaffassistant";
    /**
     * Property list passed to load and loadFromCache in getOne and getList.
     */
    public static final String queryKey = "id,number,picture,name,introduce,prompt,persona,type,"
        + "enable,openingspeech,allstaffassistant";

    /**
     * These are relative image paths. getOne and getList prefix DEFAULT_PIC with the domain
     * context URL, while getAssistantWithDefault uses its own relative avatar path.
     */
    public static final String PIC_STATIC_PRE = "/kingdee/gai/images/pc/icon/";
    public static final String DEFAULT_PIC_NAME = "Cosmic_48_48.png";
    public static final String DEFAULT_PIC = PIC_STATIC_PRE + DEFAULT_PIC_NAME;
    public static final String DEFAULT_WELCOME_PIC = PIC_STATIC_PRE + "Cosmic_84_84.png";

    /**
     * Builds a new two-element array on each call: the localized display name first, then a fixed
     * English name.
     */
    public static String[] getDefaultAssistantNameArr() {
        return new String[] {ResManager.loadKDString("金蝶小K", "AssistantService_15096309",
                "ai-gai-core"), "Kingdee AI Assistant"};
    }

    /**
     * Shares the class-level lock with getOne, so within one JVM only one thread at a time can run
     * the create-default path.
     */
    public synchronized static Assistant getDefault() {
        return getOne(DEFAULT_ID);
    }

    /**
     * Replaces every {{userName}} occurrence with RequestContext's current user name and writes
     * the result back into the same object. A speech without the placeholder, or a null speech, is
     * left unchanged. Example: "Hi {{userName}}" becomes "Hi " followed by the user name.
     */
    private static Assistant assemblyOpeningSpeech(Assistant ass) {
        String openingSpeech = ass.getOpeningSpeech();
        if (StringUtils.contains(openingSpeech, "{{userName}}")) {
            openingSpeech = StringUtils.replace(openingSpeech, "{{userName}}", RequestContext.get().getUserName());
            ass.setOpeningSpeech(openingSpeech);
        }
        return ass;
    }

    /*
     * 获取助手，包含 基础助手
     */
    public synchronized static Assistant getOne(long assId) {
        // Id 0 means "no assistant" and returns null without running a query.
        if (assId == 0) {
            return null;
        }
        // Any exception from loading, building or saving ends in the catch below and returns null.
        // Callers therefore cannot tell a missing row from a failure.
        try {
            DynamicObject obj;
            // 获取
            DynamicObject[] objs = BusinessDataServiceHelper.load(TABLE, queryKey,
                new QFilter[] {new QFilter(ID, "=", assId)});
            // 没有则默认创建基础助手
            if (objs == null || objs.length == 0) {
                // Reached only when no row matches. A missing non-default id returns null. For the
                // default id a default record is built and saved under DEFAULT_ID, and that saved
                // record is what gets returned.
                if (DEFAULT_ID != assId) {
                    return null;
                }
                // The default row gets type "A", enable "1" and a picture URL made from the domain
                // context URL plus DEFAULT_PIC. The remaining texts come from localized resources.
                String pictureUrl = UrlService.getDomainContextUrl() + DEFAULT_PIC;
                obj = BusinessDataServiceHelper.newDynamicObject(TABLE);
                obj.set(ID, DEFAULT_ID);
                obj.set(ASS_NAME,
                    ResManager.loadKDString("苍穹", "AssistantService_15096181", "ai-gai-core"));
                obj.set(ASS_TYPE, "A");
                obj.set(ASS_ENABLE, "1");
                obj.set(ASS_PICTURE, pictureUrl);
                obj.set(ASS_INTRODUCE, ResManager.loadKDString("你的AI管理助手", "AssistantService_15096182",
                    "ai-gai-core"));
                obj.set("openingSpeech",
                    ResManager.loadKDString("欢迎使用", "AssistantService_15096183", "ai-gai-core"));
                obj.set(ASS_PERSONA,
                    ResManager.loadKDString("我是金蝶智能AI管理助手苍穹，帮用户解答疑问高效工作。",
                        "AssistantService_15096184", "ai-gai-core"));

                Assistant a = new Assistant();
                a.setName(obj.getString(ASS_NAME));
                a.setPicture(obj.getString(ASS_PICTURE));
                a.setIntroduce(obj.getString(ASS_INTRODUCE));
                a.setOpeningSpeech(obj.getString(ASS_OPENING_SPEECH));
                a.setPersona(obj.getString(ASS_PERSONA));
                a.setType(obj.getString(ASS_TYPE));
                a.setEnable(obj.getString(ASS_ENABLE));
                a.setId((Long)obj.getPkValue());
                // The row is saved before the shared mapping below reads it, so the next call for
                // DEFAULT_ID finds the row in the table instead of creating it again.
                SaveServiceHelper.save(new DynamicObject[] {obj});
            } else {
                obj = objs[0];
            }
            Assistant a = new Assistant();
            a.setName(obj.getString(ASS_NAME));
            a.setPicture(obj.getString(ASS_PICTURE));
            a.setIntroduce(obj.getString(ASS_INTRODUCE));
            a.setOpeningSpeech(obj.getString(ASS_OPENING_SPEECH));
            a.setPersona(obj.getString(ASS_PERSONA));
            a.setType(obj.getString(ASS_TYPE));
            a.setEnable(obj.getString(ASS_ENABLE));
            a.setId((Long)obj.getPkValue());
            // Placeholder substitution applies only to the mapped object; the stored row keeps the
            // raw {{userName}} text.
            assemblyOpeningSpeech(a);
            DynamicObject prompt = obj.getDynamicObject(ASS_PROMPT);
            if (prompt != null) {
                // Reads the prompt reference by property index 0, whereas getList reads the same
                // reference by "id".
                a.setPromptId(prompt.getLong(0));
            }
            // An empty stored picture falls back to the default icon under the domain context URL.
            // The stored row is not changed.
            if (StringUtils.isEmpty(a.getPicture())) {
                String pictureUrl = UrlService.getDomainContextUrl() + DEFAULT_PIC;
                a.setPicture(pictureUrl);
            }
            return a;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds the query as enable = "1" AND allStaffFilter, then widens allStaffFilter by OR
     * according to the user's permissions.
     */
    public static List<Assistant> getList() {
        List<Assistant> assistantList = new ArrayList<>(10);

        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();

        List<QFilter> filters = Lists.newArrayList();
        QFilter f1 = new QFilter(ASS_ENABLE, "=", "1");
        filters.add(f1);
        QFilter allStaffFilter = new QFilter(ASS_ALL_STAFF_ASSISTANT, "=", "1");

        // 获取用户对所有分组或者助手的权限，如果没有设置权限，则不管，直接用全员助手查询（查启用的），如果用户有的权限，则拼进filter过滤“数据权限”！！
        try {
            QFilter permissionFilter = PermissionServiceHelper.getDataPermWithOrg(userId, ASS_BIZ_APP_ID, TABLE);
            // With no data rule but with the function permission, ORing f1 onto the all-staff
            // condition makes it match every enabled row, so the user sees all enabled assistants.
            // Without that permission, only enabled rows with allstaffassistant = "1" are
            // returned.
            if (permissionFilter == null) {
                // 未设置数据规则，但有功能权限，可查询所有
                boolean hasPermission = PermissionServiceHelper.checkPermission(userId, ASS_BIZ_APP_ID,
                    TABLE, "47150e89000000ac");
                if (hasPermission) {
                    log.info("用户未设置数据规则,但有功能权限,可查询所有助手,userId:[{}]", userId);
                    allStaffFilter.or(f1);
                } else {
                    log.info("用户未设置数据规则,且无功能权限,只能查询全员助手,userId:[{}]", userId);
                }
            } else {
                // With a data rule, the user sees the enabled rows that are either all-staff or
                // match the rule.
                allStaffFilter.or(permissionFilter);
                log.info("用户设置了数据规则,获取权限Filter成功,userId:[{}],permissionFilter:{}", userId,
                    JSON.toJSONString(permissionFilter));
            }
        } catch (Exception e) {
            log.error("获取权限Filter异常,userId:[{}]", userId, e);
            // A failed permission lookup is logged and yields an empty list; the code does not
            // fall back to the all-staff assistants.
            return assistantList;
        }

        filters.add(allStaffFilter);
        // loadFromCache returns rows keyed by primary key. The list order follows the map's value
        // order, and no sort is applied.
        Map<Object, DynamicObject> doMap = BusinessDataServiceHelper.loadFromCache(TABLE, queryKey,
            filters.toArray(new QFilter[0]));

        if (ObjectUtils.isEmpty(doMap)) {
            return assistantList;
        }

        Collection<DynamicObject> collection = doMap.values();
        for (DynamicObject obj : collection) {
            Assistant a = new Assistant();
            a.setId(obj.getLong(ID));
            a.setName(obj.getString(ASS_NAME));
            a.setNumber(obj.getString(ASS_NUMBER));
            a.setPicture(obj.getString(ASS_PICTURE));
            a.setIntroduce(obj.getString(ASS_INTRODUCE));
            a.setOpeningSpeech(obj.getString(ASS_OPENING_SPEECH));
            a.setPersona(obj.getString(ASS_PERSONA));
            // Unlike getOne, this mapping also fills number and the all-staff flag. It does not
            // fill type or enable, and it does not substitute {{userName}}.
            a.setAllStaff(obj.getBoolean(ASS_ALL_STAFF_ASSISTANT));
            DynamicObject dynPrompt = obj.getDynamicObject(ASS_PROMPT);
            if (dynPrompt != null) {
                a.setPromptId(dynPrompt.getLong("id"));
            }
            if (StringUtils.isEmpty(a.getPicture())) {
                String pictureUrl = UrlService.getDomainContextUrl() + DEFAULT_PIC;
                a.setPicture(pictureUrl);
            }
            assistantList.add(a);
        }

        return assistantList;
    }

    /**
     * getDefault returns null only after a load or save failure. In that case a fallback assistant
     * is built in memory with DEFAULT_ID and localized texts, and it is never saved.
     */
    public static Assistant getAssistantWithDefault() {
        Assistant assistant = AssistantService.getDefault();
        if (assistant == null) {
            assistant = new Assistant();
            assistant.setPicture("/kingdee/gai/images/pc/agent/avatar/common_agent.png");
            assistant.setId(DEFAULT_ID);
            assistant.setName(ResManager.loadKDString("苍穹GPT", "gaicoreassistantdefaultname_0",
                "ai-gai-core"));
            assistant.setIntroduce(
                ResManager.loadKDString("通用基础助手", "gaicoreassistantdefaultintroduce_0", "ai-gai-plugin"));
            assistant.setOpeningSpeech(
                ResManager.loadKDString("你好，我是苍穹GPT助手", "gaicoreassistantdefaultprologue_0", "ai-gai-plugin"));
        }
        // The fallback picture here is a relative path, unlike the domain-prefixed default that
        // getOne uses.
        if (StringUtils.isEmpty(assistant.getPicture())) {
            assistant.setPicture("/kingdee/gai/images/pc/agent/avatar/common_agent.png");
        }
        assemblyOpeningSpeech(assistant);
        return assistant;
    }

    /**
     * 专属机器人个性化窗口增加聊天窗口标签
     *
     * @param assistantId
     * @param tag
     */
    public static void updateChatSessionTag(long assistantId, String tag) {
        // DEFAULT_ID is the basic assistant, so it and non-positive ids never store tags.
        if (assistantId == DEFAULT_ID || assistantId <= 0) {
            return;
        }
        // The stored value is a comma-separated list, and splitting drops empty tokens. The row is
        // saved only when the tag is new. Example: stored "a,b" plus tag "c" saves "a,b,c", while
        // tag "b" saves nothing. A missing row is ignored without error.
        DynamicObject assistantDo =
            BusinessDataServiceHelper.loadSingle(assistantId, GaiFormIdEnum.GAI_GPT_ASSISTANT_CONFIG.getId());
        if (assistantDo != null) {
            String chatSessionTag = assistantDo.getString("chatsessiontag");
            List<String> tagList = new ArrayList<>(2);
            if (StringUtils.isNotEmpty(chatSessionTag)) {
                String[] chatSessionTagArr = StringUtils.split(chatSessionTag, ",");
                tagList.addAll(Arrays.asList(chatSessionTagArr));
            }
            if (!tagList.contains(tag)) {
                tagList.add(tag);
                assistantDo.set("chatsessiontag", StringUtils.join(tagList, ","));
                SaveServiceHelper.save(new DynamicObject[] {assistantDo});
            }
        }
    }

    /**
     * 获取专属机器人聊天窗口标签 如果为基础机器人 或者没有标签，返回空列表
     *
     * @param assistantId
     * @return
     */
    public static List<String> getChatSessionTag(long assistantId) {
        List<String> tagList = new ArrayList<>(2);
        // DEFAULT_ID is the basic assistant, so it and non-positive ids always get an empty
        // list.
        if (assistantId == DEFAULT_ID || assistantId <= 0) {
            return tagList;
        }
        DynamicObject assistantDo =
            BusinessDataServiceHelper.loadSingle(assistantId, GaiFormIdEnum.GAI_GPT_ASSISTANT_CONFIG.getId());
        if (assistantDo != null) {
            String chatSessionTag = assistantDo.getString("chatsessiontag");
            if (StringUtils.isNotEmpty(chatSessionTag)) {
                String[] chatSessionTagArr = StringUtils.split(chatSessionTag, ",");
                // In the non-empty case the method returns a fixed-size list from Arrays.asList,
                // so a caller that adds or removes elements gets UnsupportedOperationException.
                // The empty case returns a mutable ArrayList.
                tagList = Arrays.asList(chatSessionTagArr);
            }
        }
        return tagList;
    }
}
