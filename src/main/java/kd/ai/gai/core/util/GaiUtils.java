/*
 * Static helpers for a chat-assistant side panel that runs inside form views: they build
 * conversation contexts for a page, start processes (skills) through the handler factory, work out
 * which page and app the user is on, and assemble the panel's first configuration. Each
 * newContextIn* method calls Context.create and reads back its chatSessionId. Most of them also
 * register that id in FlowCacheData under the root page id, and in the view's page cache under
 * CHAT_SESSION_ID, so later calls on the same page find the session. Starting a process by number
 * looks the process up, checks it against the context's skill list, then hands a ChatMessage to
 * HandlerFactory.runHandler. getInitGaiConfig writes a pending start request to the page cache
 * under START_PROCESS_MAP, which startProcessIfHas reads back later, so it must run first for
 * anything to start. The rest are small text, JSON, stream, image and file-parse helpers.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.audio.AudioServiceHelper;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.ChatUser;
import kd.ai.gai.core.domain.dto.agent.FileMetadata;
import kd.ai.gai.core.domain.dto.agent.Question;
import kd.ai.gai.core.domain.vo.ResourceVO;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.BLG;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.privacy.PrivacyAgreementSignProvider;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.util.io.ByteArrayOutputStream;

public class GaiUtils {

    private static final Log log = LogFactory.getLog(GaiUtils.class);

    /**
     * 可以用在页面包括弹出页面、向导页面等
     * chatSessionId
     * 会在打开form的时候给
     */
    public static final String CHAT_SESSION_ID = "chatSessionId";


    public static final String CONTROL_STATES = "controlstates";

    /**
     * 启动任务的时候需要进行放入到map中
     * --该map的参数会被自动塞到context中
     */
    public static final String START_PROCESS_MAP = "startProcessData";


    /**
     * Key in the form's custom parameters that selects the SLIDEENV; the value may be the enum
     * itself or its name as a string, and both forms are accepted where it is read.
     */
    public static final String SLIDE = "slideEnv";

    /**
     * Data-URI prefix that getImageBase64ByIO puts before the Base64 text, so the result can be
     * used directly as an image source.
     */
    public static final String IMAGE_PER = "data:image/png;base64,";


    /**
     * 给定的json对象转成map
     * key是json的key，val转成字符串
     *
     * @param json json
     * @return map
     */
    public static Map<String, String> toMap(JSONObject json) {
        // Each value is turned to text with String.valueOf, so a null value becomes the string
        // "null". json must not be null.
        Map<String, String> map = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            map.put(key, String.valueOf(value));
        }
        return map;
    }

    /**
     * 根据给定的map构建query类型的参数
     *
     * @param params map参数
     * @return 拼接好的query参数
     */
    public static String buildUrlQueryString(Map<String, String> params) {
        // Pairs are joined with '&' in the map's iteration order, and each key and value is
        // URL-encoded as UTF-8. For example, {"a b":"x&y"} gives "a+b=x%26y", and an empty map
        // gives "". Values must not be null, because URLEncoder.encode rejects null.
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch exists only to satisfy the checked
            // exception; it is turned into a business exception.
            throw new KDBizException("UTF-8 encoding not supported.");
        }
        return sb.toString();
    }

    /**
     * 将map<String,Object>转为map<String,String>
     *
     * @param map map
     * @return res
     */
    public static Map<String, String> convertToStringMap(Map<String, Object> map) {
        // Unlike toMap, a null input yields a new empty map instead of failing.
        if (map == null) {
            return new HashMap<>();
        }
        Map<String, String> result = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Null values become the text "null", not an absent key.
            String strValue = String.valueOf(value);
            result.put(key, strValue);
        }
        return result;
    }


    /**
     * 打开form
     * @param view 当前iFormView
     * @param appId appId
     * @param billFormId 打开form的id
     * @param billPkId  打开form的pkid
     * @param crossPageData 要传的额外数据
     * @param gaiParams gaiParams
     * @param type 类型
     */
    public static void showBillForm(IFormView view, String appId,
                                    String billFormId, String billPkId,
                                    String crossPageData,
                                    Map<String, Object> gaiParams,String type) {

        // Pure delegation; the only work here is reordering the arguments into the order
        // ShowFormUtil.openBill expects.
        ShowFormUtil.openBill(appId,billFormId,billPkId,view,crossPageData,gaiParams,type);
    }



    /**
     * 打开应用外壳
     *
     * @param view       视图
     * @param caption    标题
     * @param appNumber  应用编号
     * @param source     来源
     * @param entityNumber 实体编号
     */
    public static void openApp(IFormView view, String caption, String appNumber, String source ,String entityNumber,String crossPageData) {
        // The app's home id becomes the page id under which any cross-page data is parked. An
        // unknown appNumber depends on what getAppInfo returns.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        String mainPageId = appInfo.getHomeId();
        // When cross-page data is given, it is parsed as a flat string-to-string JSON object and
        // cached against the home page id with no chat session yet. getRootPageIdContext later
        // reuses that entry and keeps the data when it attaches a session.
        if(!StringUtils.isEmpty(crossPageData)){
            //获取到达页面之后传参
            Map<String,String> crossPageDataMap  = JSON.parseObject(crossPageData,new TypeReference<Map<String,String>> (){});
            RootPageIdContext rootPageIdContext = new RootPageIdContext(mainPageId,null,crossPageDataMap);
            FlowCacheData.putRootPageId2ChatSessionId(mainPageId,rootPageIdContext);
        }

        // The console form opens in a new window, and the raw crossPageData is passed along as a
        // custom parameter as well as being cached above.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pc_main_console");
        param.setCaption(caption);
        param.setCustomParam("appNumber", appNumber);
        param.setCustomParam("source", source);
        param.setCustomParam("entityNumber", entityNumber);
        param.setCustomParam("crossPageData", crossPageData);
        param.getOpenStyle().setShowType(ShowType.NewWindow);
        view.showForm(param);
    }


    /**
     * 根据 id 获取应用app id
     *
     * @param pageId 页面id
     * @return appId 应用id
     */
    public static String getAppIdByPageId(String pageId) {
        // The view is fetched from the current session without plugins. Each missing link in view
        // → data model → entity type raises its own error naming which part was missing.
        IFormView formView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (formView == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "form view"));
        }
        IDataModel dataModel = formView.getModel();
        if (dataModel == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "data model"));
        }

        MainEntityType entityType = dataModel.getDataEntityType();
        if (entityType == null) {
            throw new KDBizException(Errors.getAppIdError(pageId, "main entity type"));
        }
        return entityType.getAppId();
    }

    /**
     * 启动流程
     *
     * @param processId 流程id
     * @param context 上下文
     * @param paramMap 前端传过来的参数
     */
    public static void startProcess(long processId, Context context, Map<String, String> paramMap, String userInput) {
        // Unlike the number overload, this path goes straight to the Process overload and skips
        // the skill-list permission check.
        Process process = ProcessService.getProcessById(processId);

        if (process == null) {
            log.info("流程 processId :{}不存在", processId);
            throw new KDBizException(ResManager.loadKDString("流程 processId ：%1$s不存在", "GaiUtils_9", "ai-gai-core", new Object[]{processId}));
        }
        startProcess(process, context, paramMap, userInput);
    }

    /**
     * 启动流程
     *
     * @param processNumber 流程单据编号
     * @param context       上下文
     * @param paramMap      前端传过来的参数
     */
    public static void startProcess(String processNumber, Context context, Map<String, String> paramMap, String userInput) {
        // The number overload adds a permission check before starting. The process must appear in
        // the context's skill list; otherwise a message listing the required licences is built and
        // thrown.
        Process process = ProcessService.getProcessByNumber(processNumber);

        if (process == null) {
            log.info("流程 processId :{}不存在", processNumber);
            throw new KDBizException(ResManager.loadKDString("流程 processId ：%1$s不存在",
                    "GaiUtils_9", "ai-gai-core", new Object[]{processNumber}));
        }
        // 判断有无权限
        List<Skill> skills = context.getSkillList();
        // A null or empty skill list means the user may start no process at all, so this fails
        // before the process id is even compared.
        if (skills == null || skills.isEmpty()) {
            log.info("该用户没有权限启动该流程（该用户没有权限启动任何流程）");
            throw new KDBizException(ResManager.loadKDString("该用户没有权限启动该流程", "GaiUtils_2", "ai-gai-core"));
        }

        // Ids are compared as strings, so a process id of 42 matches the skill id "42".
        List<String> ids = context.getSkillList().stream().map(Skill::getId).collect(Collectors.toList());
        if (!ids.contains(process.getId() + "")) {
            //具体但是流程没有权限
            String blgs = process.getBlgs();
            // A process without its own list falls back to a fixed default list.
            if (blgs == null){
                //兼容处理
                blgs = "606";
            }
            // The list is comma separated and each entry must be a long. A non-numeric entry makes
            // Long.parseLong throw NumberFormatException instead of producing the message.
            String[] blgidArr = blgs.split(",");
            StringBuilder tips = new StringBuilder(ResManager.loadKDString("启动", "GaiUtils_3", "ai-gai-core"))
                    .append(processNumber).append(ResManager.loadKDString("技能失败，没有助手", "GaiUtils_4", "ai-gai-core"));
            // Each resolved BLG name is appended followed by the separator '或', giving text of the
            // form prefix + number + suffix + "A或B或".
            for (String blgId : blgidArr) {
                long bldId = Long.parseLong(blgId);
                BLG blg = BLG.parse(bldId);
                assert blg != null;
                tips.append(blg.name()).append('或');
            }
            String tipString = tips.toString();
            // The loop leaves a trailing separator, which is cut off here ("A或B或" becomes "A或B").
            // The text is then wrapped in the contact-the-administrator template.
            if (tipString.endsWith(ResManager.loadKDString("或", "GaiUtils_5", "ai-gai-core"))) {
                tipString = tipString.substring(0, tipString.length() - 1);
                tipString = ResManager.loadKDString("%1$s许可，请联系管理员。",
                        "GaiUtils_10", "ai-gai-core", new Object[]{tipString});
            }
            log.info(tipString);
            throw new KDBizException(tipString);
        }
        startProcess(process, context, paramMap, userInput);
    }


    /**
     * 启动流程
     *
     * @param process  流程对象
     * @param context  上下文
     * @param paramMap 前端传过来的参数
     */
    public static void startProcess(Process process, Context context, Map<String, String> paramMap, String userInput) {
        // The message marks the skill as a PROCESS, carries the user input (which may be null),
        // the session id from the context, and paramMap as the process's input parameters.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setSkillId(process.getId());
        chatMessage.setSkillType(Skill.Type.PROCESS);
        chatMessage.setUserInput(userInput);
        //chatSessionId
        chatMessage.setChatSessionId(context.getChatSessionId());
        //任务保存的参数
        chatMessage.setInParaMap(paramMap);

        // The handler runs synchronously. Its Result is only logged, not returned, so callers
        // learn of failure only through exceptions the handler throws.
        Result result = HandlerFactory.runHandler(context, chatMessage);
        log.info("启动流程process ({})：{}", process.getNumber(), JSON.toJSON(result));
    }


    /**
     * desc:
     * 获取当前单据页面Id
     * 分以下情况：
     * 1. 没有主视图时，使用父页面的id
     * 2. 应用首页页签（id长度小于30）返回 wftask 或 main
     * 3. 否则使用应用页面中当前子页签的id，没有子页签则使用应用页面的id
     *
     * @param thisView 当前视图
     * @return 业务页面Id
     */
    public static String getCurrentBizPageId(IFormView thisView) {

        // A view with no main view takes its parent's page id, or null when it has no parent
        // either.
        IFormView mainView = thisView.getMainView();
        if (null == mainView) {
            if (thisView.getParentView() == null) {
                return null;
            }
            return thisView.getParentView().getPageId();
        }
        // 代表appmainView
        Tab tabap = (Tab) mainView.getControl("tabap");
        // 获取到首页的页签Id
        String appPageId = tabap.getCurrentTab();
        // 用一个启发式的条件给指定出来：id长度小于30的视为首页页签
        if (appPageId != null && appPageId.length() < 30) {
            // 特指待办，处理
            if (org.apache.commons.lang3.StringUtils.contains(appPageId, "wftask")) {
                return "wftask";
            }
            return "main";
        }

        // The app page is looked up without plugins; if it is no longer in the session, no page id
        // can be given and null is returned.
        IFormView view = thisView.getViewNoPlugin(appPageId);
        if (view == null) {
            return null;
        }
        // 准备去体现页面的id
        Tab submaintab = (Tab) view.getControl("_submaintab_");
        // Inside an app page, the selected sub-tab is preferred; without a sub-tab control, the
        // app page's own id is used.
        if (submaintab != null) {
            return submaintab.getCurrentTab();
        }

        return view.getFormShowParameter().getPageId();
    }


    /**
     * desc:
     * 返回目前选中的页面，提供给用户操作的view
     * 依次取应用页签、子页签中当前选中的页面，取不到则返回mainView
     *
     * @param thisView 当前视图
     * @return 当前业务控制页面
     */
    public static IFormView getCurrentView(IFormView thisView) {
        // 首先，获取当前页面的
        IFormView mainView = thisView.getMainView();
        // 获取到当前页面的所有信息
        Tab appTabAp = mainView.getControl("tabap");

        // Uses the same 30-character rule as getCurrentBizPageId, but returns views rather than
        // ids. thisView must have a main view and the tab must have a current tab, because neither
        // is checked for null here.
        if (appTabAp != null && appTabAp.getCurrentTab().length() >= 30) {


            String appPageId = appTabAp.getCurrentTab();
            IFormView appView = mainView.getViewNoPlugin(appPageId);
            Tab submaintab = appView.getControl("_submaintab_");
            // A sub-tab id of 30 or more characters is resolved through the session's getView,
            // which includes plugins, unlike the getViewNoPlugin lookups used elsewhere. A shorter
            // sub-tab id falls back to the app view.
            if (submaintab != null && submaintab.getCurrentTab().length() >= 30) {
              return   SessionManager.getCurrent().getView(submaintab.getCurrentTab());
            }
            return appView;
        }
        return mainView;
    }

    /**
     * 如果当前页面有缓存的启动流程的自动化，那么启动自动化
     *
     * @param context 上下文，用于启动流程
     */
    public static void startProcessIfHas(Context context, IFormView thisView) {
        // 获取启动流程的缓存数据
        String startProcessMapCache = thisView.getPageCache().get(START_PROCESS_MAP);
        // 不存在说明没有需要启动的流程
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(startProcessMapCache)) {
            // No cached entry means nothing is pending; this is the normal case when the panel was
            // not opened with a process to start.
            return;
        }
        // 说明存在需要启动的任务，转成map结构
        Map<String, String> map = JSON.parseObject(startProcessMapCache, new TypeReference<Map<String, String>>() {
        });
        // 获取processNumber
        String processNumber = map.get("processNumber");
        // Only the "processNumber" key is checked. When getInitGaiConfig cached the map because of
        // "startProcessNumber", this key may be empty, and then nothing starts.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(processNumber)) {
            log.info("map缓存中的processNumber不存在：{}", map);
            return;
        }
        // 启动流程,传过来的map作为流程的入参
        GaiUtils.startProcess(processNumber, context, map, null);
    }


    /**
     * desc 获取当前助手下，符合slide可以挂载的技能列表
     * 助手环境取全部技能列表，其他环境取有权限的技能列表
     *
     * @param assId 助手id
     * @param bizAppId bizAppId
     * @param slideenv slideenv
     * @return 可获取的技能列表
     */
    private static List<Skill> getSkillList(long assId, String bizAppId, SLIDEENV  slideenv) {
        // 获取用户的许可情况
        List<String> userBlgs = GaiLicenseUtils.getUserBLG(RequestContext.get().getCurrUserId());
        // The assistant environment gets the full list via getList; every other environment gets
        // getPermissionList. Both are filtered by the current user's BLG list fetched above.
        if (SLIDEENV.ASSISTANT == slideenv ) {
            return SkillService.getList(assId, bizAppId, userBlgs);
        } else {
            return SkillService.getPermissionList(assId, bizAppId, userBlgs);
        }
    }


    public void fileProcess(FileMetadata fileMetadata) {
        String skillId = "123";
        String selectFields = "id,name,number,description,picture,bgcolor,prologue,type," +
                "modifytime,gai_agent_start.id,gai_agent_start.question,fileids,isupload,maxuploadnums,filetypes";
        // 设置过滤条件，查询可用的Agent
        QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr())
                .and("id", "=", Long.parseLong(skillId));

        // 查询Agent，从缓存中加载
        final Map<Object, DynamicObject> agentDoArr = BusinessDataServiceHelper.loadFromCache(
                GaiFormIdEnum.GAI_AGENT.getId(), selectFields, filter.toArray());
        if (agentDoArr != null && agentDoArr.size() > 0) {
            for (DynamicObject object : agentDoArr.values()) {
            }
        }

        String processSelectFields = "id,entryentity_suggestedask,question,fileids,isupload,maxuploadnums,filetypes";
        QFilter processFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr())
                .and("id", "=", Long.parseLong(skillId));
        Map<Object, DynamicObject> dyos = BusinessDataServiceHelper.loadFromCache(
                GaiFormIdEnum.GAI_PROCESS.getId(), processSelectFields, processFilter.toArray());
        if (dyos != null && dyos.size() > 0) {
            for (DynamicObject object : dyos.values()) {
            }
        }
    }

    /**
     * 构建侧边栏上下文，未指定slideEnv时为主页面环境
     * 可以设置是否刷新skillList
     *
     *
     * @param thisView thisView
     * @param chatSessionId 当前会话id
     * @return RootPageIdContext
     */
    public static RootPageIdContext  newContextInSlide(IFormView thisView,
                                                     String chatSessionId, long assId,boolean refreshSkillList) {

        // 应用id ,获取
        String bizAppId = GaiUtils.getCurrentBizAppId(thisView);
        // The SLIDEENV is resolved from the custom parameters: absent means MAIN, an enum value is
        // kept, and a string goes through valueOf, so an unknown name throws
        // IllegalArgumentException.
        Map<String, Object> map = thisView.getFormShowParameter().getCustomParams();
        Object slide = map.get(SLIDE);
        SLIDEENV slideenv;
        if (slide == null) {
            slideenv = SLIDEENV.MAIN;
        } else {
            if (slide instanceof SLIDEENV) {
                slideenv = (SLIDEENV) slide;
            } else {
                slideenv = SLIDEENV.valueOf((String) slide);
            }
        }
        // 如果设置的是false，则不查询技能列表了

        List<Skill> processListData = null;
        // With refreshSkillList false, the context is created with a null skill list, which
        // startProcess(String, …) later treats as having no permission.
        if (refreshSkillList) {
            processListData = getSkillList(assId, bizAppId, slideenv);
        }
        Assistant assistant = AssistantService.getOne(assId);
        // A missing assistant is replaced by an empty Assistant, so Context.create always receives
        // an object.
        assistant = assistant == null ? new Assistant() : assistant;
        String rootPageId = getRootPageId(thisView);

        String assistantPageId = thisView.getPageId();
        //创建context，放入到缓存中（上下文还保存了技能信息）
        Context context = Context.create(slideenv, assistant,rootPageId,assistantPageId,rootPageId,
                processListData,chatSessionId);
        // The session id is taken back from the created context rather than reused from the
        // argument, and that id is the one registered below.
        chatSessionId = context.getChatSessionId();
        return getRootPageIdContext(thisView, chatSessionId, rootPageId);
    }

    public static RootPageIdContext newContextInSlide(IFormView thisView,
                                                      String chatSessionId, long assId){
        // The short overload always loads the skill list.
        return newContextInSlide(thisView,chatSessionId,assId,true);
    }

    public static RootPageIdContext getRootPageIdContext(IFormView thisView, String chatSessionId, String rootPageId) {
        // 向导和侧边栏的都是rootPageid
        RootPageIdContext rootPageIdContext = FlowCacheData.getContextByRootPageId(rootPageId);
        if (null == rootPageIdContext) {
            rootPageIdContext = new RootPageIdContext(rootPageId, chatSessionId,null);
        } else {
            rootPageIdContext.setChatSessionId(chatSessionId);
        }
        // The entry is written back to FlowCacheData and the session id goes into this view's page
        // cache, so later calls from the same view can find the session.
        FlowCacheData.putRootPageId2ChatSessionId(rootPageId, rootPageIdContext);
        thisView.getPageCache().put(GaiUtils.CHAT_SESSION_ID, chatSessionId);
        return rootPageIdContext;
    }




    /**
     * desc: 构建侧边栏环境，侧边栏的都是rootPageid
     *
     * @param thisView thisView
     * @param chatSessionId 当前会话id
     * @param assId assId
     * @return RootPageIdContext
     */
    public static RootPageIdContext newContextInSlideWithNoSkill(IFormView thisView,
                                                          String chatSessionId, long assId) {

        GaiUtils.getCurrentBizAppId(thisView);
        FormShowParameter formShowParameter = thisView.getFormShowParameter();
        // SLIDEENV is resolved as in newContextInSlide: absent → MAIN, an enum value is kept, and
        // a string goes through valueOf.
        Object slide = formShowParameter.getCustomParam(SLIDE);
        SLIDEENV slideenv;
        if (slide == null) {
            slideenv = SLIDEENV.MAIN;
        } else {
            if (slide instanceof SLIDEENV) {
                slideenv = (SLIDEENV) slide;
            } else {
                slideenv = SLIDEENV.valueOf((String) slide);
            }
        }
        Assistant assistant = AssistantService.getOne(assId);
        assistant = assistant == null ? new Assistant() : assistant;
        String rootPageId = getRootPageId(thisView);
        String assistantPageId = thisView.getPageId();
        //创建context，放入到缓存中，不带技能信息
        Context context = Context.create(slideenv, assistant,rootPageId,assistantPageId,rootPageId, null,
                chatSessionId);
        chatSessionId = context.getChatSessionId();
        return getRootPageIdContext(thisView, chatSessionId, rootPageId);
    }

    /**
     * desc:
     * 构建提示词环境
     *
     * @param thisView thisView
     */
    public static void newContextInPrompt(IFormView thisView) {
        // 构建context chatSessionId，这里没有助手的相关信息
        String rootPageId = getRootPageId(thisView);
        // This playground context uses assistant id 0 and this page as both its second and third
        // page argument. The session id is stored only in the page cache, not under the root page
        // in FlowCacheData.
        Context context = Context.create(
                SLIDEENV.PLAYGROUND, 0L, rootPageId, thisView.getPageId(), thisView.getPageId(), null
        );
        String chatSessionId = context.getChatSessionId();
        thisView.getPageCache().put(CHAT_SESSION_ID, chatSessionId);
    }


    /**
     * @param assistantId assistantId
     * @param clientType  页面类型
     * @param callbackUrl 回调url
     * @return chatSessionId
     */
    public static String newContext4CosmicApp(long assistantId, String clientType, String callbackUrl) {
        // 获取助手信息
        Assistant assistant = AssistantService.getOne(assistantId);
        // The context is bound to the caller's callback URL instead of a page. The assistant from
        // getOne is passed even when it is null.
        Context context = Context.create(SLIDEENV.HTTP_API, assistant, callbackUrl);
        // The context is written to FlowCacheData again only when a client type is set, so that
        // this later change is stored; otherwise the created context is used as is.
        if (StringUtils.isNotEmpty(clientType)) {
            context.setClientType(clientType);
            FlowCacheData.putContext(context.getChatSessionId(), context);
        }
        return context.getChatSessionId();
    }

    public static RootPageIdContext newContextInPortal(IFormView thisView) {
        String rootPageId = getRootPageId(thisView);
        // Same registration path as the side panel: the new session is attached to the root page
        // entry and to this view's page cache.
        Context context = Context.create(SLIDEENV.HOMEPAGE, 0L, rootPageId, thisView.getPageId(), thisView.getPageId(), null);
        String chatSessionId = context.getChatSessionId();
        return  getRootPageIdContext(thisView, chatSessionId, rootPageId);
    }

    /**
     * Agent 编排组件（独立窗口打开） 测试机器人
     *
     * @param thisView 当前view
     */
    public static void newContextInAgentPlayground(IFormView thisView) {
        // 构建context chatSessionId，这里没有助手的相关信息
        String rootPageId = getRootPageId(thisView);
        // The parent page id is preferred when the window has a parent; otherwise the root page id
        // is used in that position.
        String parentViewPageId = rootPageId;
        IFormView parentView = thisView.getParentView();
        if (parentView != null) {
            parentViewPageId = parentView.getPageId();
        }
        Context context = Context.create(SLIDEENV.AGENT, 0L, rootPageId, thisView.getPageId(),
                parentViewPageId, null);
        String chatSessionId = context.getChatSessionId();
        thisView.getPageCache().put(CHAT_SESSION_ID, chatSessionId);
    }

    /**
     * 动作问答上下文初始化
     *
     * @param thisView 当前view
     * @return 动作问答id
     */
    public static String newContextInActionChat(IFormView thisView) {
        // 构建context chatSessionId，这里没有助手的相关信息
        String rootPageId = getRootPageId(thisView);
        // Nothing is cached on the view here; the caller receives the session id and must keep it
        // itself.
        Context context = Context.create(SLIDEENV.ACTION_CHAT, 0L, rootPageId, thisView.getPageId(),
                thisView.getPageId(), null);
        return context.getChatSessionId();
    }

    /**
     * Three-valued result: a null map or an absent key gives null. Otherwise the value's text is
     * parsed by Boolean.valueOf, so only "true" in any letter case is TRUE; "yes" or 1 give FALSE.
     */
    public static Boolean getBoolean(String key, Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        Object obj = map.get(key);
        if (obj == null) {
            return null;
        }
        return Boolean.valueOf(obj + "");
    }

    /**
     * Same rules as the Object-map overload, with the arguments in the other order.
     */
    public static Boolean getBoolean(Map<String, String> map, String key) {
        if (map == null) {
            return null;
        }
        String obj = map.get(key);
        if (obj == null) {
            return null;
        }
        return Boolean.valueOf(obj);
    }

    public static long getAssistantId(Context context) {
        // Falls back to AssistantService.DEFAULT_ID when there is no context or the context has no
        // assistant.
        return context != null && context.getAssistant()!= null ? context.getAssistant().getId() :  AssistantService.DEFAULT_ID;
    }


    /**
     * 刷新上下文的bizPageId
     * 当前bos的活动页面与缓存中的不一致时，更新bizPageId并刷新技能列表
     *
     * @param context  上下文
     * @param thisView 当前工作页面的的视图
     */
    public static void refreshBizPageId(Context context, IFormView thisView, Long assId) {
        // assId is unboxed in getSkillList, so it must not be null when a refresh happens.
        String currentBizPageIdPageId = GaiUtils.getCurrentBizPageId(thisView);

        String cachePageId = context.getBizPageId();

        log.info("refreshBizPageId,getCurrentBizPageId:{},context cacheBizPageId {}", currentBizPageIdPageId, cachePageId);
        // A refresh happens when either id is null, either equals "appmiantab", or the two differ.
        // For example, cached "main" with current "wftask" refreshes, while two equal long page
        // ids do not.
        if (currentBizPageIdPageId == null || cachePageId == null || currentBizPageIdPageId.equals("appmiantab")
                || cachePageId.equals("appmiantab") || !currentBizPageIdPageId.equals(cachePageId)) {
            context.setBizPageId(currentBizPageIdPageId);

            String bizAppId = getCurrentBizAppId(thisView);
            log.info("bizAppId:{}", bizAppId);
            // The skill list is recomputed for the app now in front, and the context is written
            // back under its session id so that later lookups see the new page and skills.
            List<Skill> skills = GaiUtils.getSkillList(assId, bizAppId, context.getSlideenv());
            context.setSkillList(skills);
            FlowCacheData.putContext(context.getChatSessionId(), context);
        }
    }

    public static GaiInitConfig getInitGaiConfig(Map<String, String> crossPageData, IFormView thisView, String chatSessionId) {
        // Uses the default assistant.
        return GaiUtils.getInitGaiConfig(crossPageData, thisView,
                chatSessionId, AssistantService.DEFAULT_ID);
    }

    /**
     * 获取侧边栏的初始化信息
     * <p>
     * 这里存在多种方式来打开，处理方式不同
     *
     * @param crossPageData 跨页面参数
     * @param thisView      当前页面
     * @param chatSessionId 会话id可以为空，需要重新创建
     * @return init config
     */
    public static GaiInitConfig getInitGaiConfig(Map<String, String> crossPageData, IFormView thisView, String chatSessionId, long assId) {
        // icon是否显示
        Boolean showIcon = true;
        // 侧边栏是否打开
        Boolean switchSide = false;
        // 是否锁定侧边栏
        Boolean lockSide = null;
        // Defaults used when neither cross-page data nor form parameters say otherwise: icon
        // shown, panel closed, lock unset, main-page environment.
        String startProcessNumber = "";
        String selectedProcessNumber = "";
        // 默认是主页面
        SLIDEENV slideEnv = SLIDEENV.MAIN;
        // 激活的selectedProcessId
        String selectedProcessId = "";
        //当前激活控件的id
        String activeControlIdString = "";
        // 联动控件列表
        JSONArray selectionControlArr = new JSONArray();
        // 如果是跨页面传递参数
        if (null != crossPageData && !crossPageData.isEmpty()) {
            // Cross-page path: only the selected process, switchSide and lockSide are read. The
            // value under "selectedProcessNumber" is used as the id unchanged, because the
            // number-to-id lookup below runs only in the form-parameter branch.
            selectedProcessId = crossPageData.getOrDefault("selectedProcessNumber", "");
            switchSide = getBoolean(crossPageData, "switchSide");
            lockSide = getBoolean(crossPageData, "lockSide");
            log.info("gai init side: 跨页数据传递：{}", crossPageData);
        } else {
            // 尝试获取form 参数获取到showIcon
            Map<String, Object> map = thisView.getFormShowParameter().getCustomParams();
            selectedProcessId = (String) map.get("selectedProcessId");
            log.info("gai init side: 打开form参数传递：{}", JSON.toJSON(map));
            if (map != null && !map.isEmpty()) {

                // showIcon becomes null rather than true when the parameter is absent, because
                // getBoolean returns null for a missing key.
                showIcon = getBoolean("showIcon", map);

                Object slide = map.get(SLIDE);
                if (slide == null) {
                    slideEnv = SLIDEENV.MAIN;
                } else {
                    if (slide instanceof SLIDEENV) {
                        slideEnv = (SLIDEENV) slide;
                    } else {
                        // Here an unknown string goes through SLIDEENV.parse, while the
                        // newContextIn* methods use valueOf on the same parameter.
                        slideEnv = SLIDEENV.parse((String) slide);
                    }
                }
                switchSide = getBoolean("switchSide", map);
                lockSide = getBoolean("lockSide", map);
                //获取参数，注意，下拉的是processNumber 启动的是 startProcessNumber
                startProcessNumber = (String) map.getOrDefault("processNumber", "");

                if (StringUtils.isEmpty(startProcessNumber)) {
                    startProcessNumber = (String) map.getOrDefault("startProcessNumber", "");
                }
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(startProcessNumber)) {
                    log.info("需要启动流程{}", startProcessNumber);
                    // The whole custom-parameter map is cached as JSON under START_PROCESS_MAP;
                    // startProcessIfHas later reads it and starts the process.
                    thisView.getPageCache().put(GaiUtils.START_PROCESS_MAP, JSON.toJSONString(map));
                }

                selectedProcessNumber = (String) map.getOrDefault("selectedProcessNumber", "");


                //控件联动中的信息
                Object activeControlId = map.get("activeControlId");
                Object selectionControls = map.get("selectionControls");
                // Linked-control mode forces the BOS_EMBEDDED environment and an open panel,
                // overriding the values read above. The parameter must be a fastjson JSONArray, or
                // the cast fails.
                if (selectionControls != null) {
                    selectionControlArr = (JSONArray) selectionControls;
                    //特定控件才会设置
                    if (activeControlId != null) {
                        activeControlIdString = (String) activeControlId;
                    }
                    slideEnv = SLIDEENV.BOS_EMBEDDED;
                    switchSide = true;
                }

            }
            // 如果有数据，则尝试通过number查询到对应的process，然后获取到对应的id
            if (!StringUtils.isEmpty(selectedProcessNumber)) {
                Process process = ProcessService.getProcessByNumber(selectedProcessNumber);
                if (process == null) {
                    log.info("process:{} 查询不到", selectedProcessNumber);
                } else {
                    selectedProcessId = process.getId() + "";
                }
            }
        }
        // chatSessionId is passed through as received and may be null.
        GaiInitConfig gaiInitConfig = new GaiInitConfig(showIcon, switchSide, lockSide, slideEnv, chatSessionId, activeControlIdString, selectionControlArr);
        // 获取用户id，判断是否签署合同
        Long userId = RequestContext.get().getCurrUserId();
        // Agreement state is settled before the assistant details are added.
        setUserAgree(gaiInitConfig, userId);
        gaiInitConfig.setSelectedProcessId(selectedProcessId);
        //设置助手的相关信息
        Assistant assistant = AssistantService.getOne(assId);
        // Assistant fields are copied only when the assistant exists; a non-empty picture is first
        // turned into a web URL.
        if (null != assistant) {
            String picture = assistant.getPicture();
            if (StringUtils.isNotEmpty(picture)) {
                String avatar = AgentService.assemblyPictureWebUrl(picture);
                gaiInitConfig.setAvatar(avatar);
            }
            gaiInitConfig.setAssistantId(StrUtils.longAsString(assistant.getId()));
            gaiInitConfig.setAssistantName(assistant.getName());
            gaiInitConfig.setIntroduce(assistant.getIntroduce());
            gaiInitConfig.setOpeningSpeech(assistant.getOpeningSpeech());
        }
        gaiInitConfig.setChatUser(getChatUser());
        
        // The audio model is set only when one is available, so the config's own default stays
        // otherwise.
        GaiInitConfig.AudioModel audioModel = AudioServiceHelper.getAudioModels();
        if (audioModel != null) {
            gaiInitConfig.setAudioModel(audioModel);
        }
        return gaiInitConfig;
    }

    /**
     * 根据用户信息封装人员信息
     * @return ChatUser
     */
    public static ChatUser getChatUser(){
        // Both the avatar path and the user record are fetched for the single current user id.
        long userId = RequestContext.get().getCurrUserId();
        Map<Long, String> userAvatarMap = UserServiceHelper.
                getUserAvatarPath(
                        Collections.singletonList(userId), true);
        List<Map<String, Object>> userInfos = UserServiceHelper.get(Collections.singletonList(userId));
        // No user record gives null, so callers get no ChatUser instead of an empty one.
        if (!userInfos.isEmpty()) {
            Map<String, Object> user  = userInfos.get(0);
            ChatUser chatUser = new ChatUser();
            // The name is a localized value and its default item is used; the user name stays
            // unset when there is no name.
            OrmLocaleValue name = (OrmLocaleValue) user.get("name");
            if (name != null) {
                String nameS = name.getDefaultItem();
                chatUser.setUserName(nameS);
            }
            chatUser.setUserId(userId+ "");
            RequestContext rc = RequestContext.get();
            // The account id is appended as a query parameter, joined with '&' when the avatar
            // path already has a query and '?' otherwise. For example, "/u/1.png" gains "?…" and
            // "/u/1.png?v=2" gains "&…".
            String avatar = String.format("%s%s%s", userAvatarMap.get(userId),
                    userAvatarMap.get(userId).contains("?") ? "&kdcdc=" : "?kdcdc=",
                    rc.getAccountId());
            chatUser.setPicture(avatar);
            return chatUser;
        }
        return null;
    }


    /**
     * 设置用户是否签署数据合同
     *
     * 设置用户侧边栏图标是否出现
     *
     * @param gaiInitConfig 助手设置
     * @param userId userId
     */
    public static void setUserAgree(GaiInitConfig gaiInitConfig, Long userId) {
        //获取用户隐私协议信息
        PrivacyAgreementSignProvider agreementSignProvider = PrivacyAgreementSignProvider.builder().build();
        //协议无需签署时视为已同意，不显示同意图标
        if (agreementSignProvider.isAgreementNotSign()) {
            // When no agreement needs signing, the user counts as agreed and the agree icon is
            // hidden. Otherwise only the signed state is set, and the icon flag keeps the value
            // GaiInitConfig gave it.
            gaiInitConfig.setUserAgree(true);
            gaiInitConfig.setShowAgreeIcon(false);
        } else {
            gaiInitConfig.setUserAgree(agreementSignProvider.isSigned());
        }
    }
    /**
     * 判断技能是否可以显示
     * 1.0、7.0 版本总是显示，5.0 版本看用户是否有许可，
     * 其他版本看用户许可中是否包含技能的blg
     *
     * @param version 版本
     * @param userId  用户id
     * @param blgs blgs
     * @param skillBlg 技能的blg
     * @return {@link boolean}
     */
    public static boolean canShowSkill(String version, long userId, List<String> blgs, String skillBlg) {
        // Versions "1.0" and "7.0" always show the skill.
        if ("1.0".equals(version)) {
            return true;
        }
        if ("7.0".equals(version)) {
            return true;
        }
        // Version "5.0" ignores the skill's own BLG and asks GaiLicenseUtils with a null BLG.
        if ("5.0".equals(version)) {
            return GaiLicenseUtils.userUseBLG(userId, null);
        }
        // Any other version needs the skill's BLG in the user's list; blgs must not be null on
        // this path.
        if (blgs.contains(skillBlg)) {
            return true;
        }
        return false;
    }

    /**
     * 用户是否可以侧边栏操作：用来控制助手和技能侧边栏切换入口
     *
     * @param userId userId
     * @return canOpenSide
     */
    public static boolean canOpenSide(Long userId) {
        // 租户是否同意过合同
        return GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId());
    }


    /**
     * String -> Json
     *
     * @param origin origin
     * @return json
     */
    public static JSONObject toJson(String origin) {
        // Null or empty input gives an empty object.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(origin)) {
            return new JSONObject();
        }
        // The text from the first '{' to the last '}' is kept, so a reply like "Result: {"a":1}
        // done" parses as {"a":1}.
        int start = origin.indexOf('{');
        int end = origin.lastIndexOf('}');
        // The substring and parse both sit inside the try. A '}' before the first '{' or invalid
        // JSON therefore yields an empty object, and the method does not throw.
        if (start != -1 && end != -1) {
            try {
                origin = origin.substring(start, end + 1);
                return JSON.parseObject(origin);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        return new JSONObject();
    }

    /**
     * 统计文本中的汉字个数
     *
     * @param text text
     * @return int
     */
    public static int countChineseCharacters(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Counts per UTF-16 char, e.g. "中文ab" gives 2. text must not be null.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                count++;
            }
        }
        return count;
    }

    /**
     * 统计文本中非汉字的字母个数
     *
     * @param text text
     * @return int
     */
    public static int countEnglishLetters(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Any letter outside the Han script counts, including Cyrillic or accented letters;
            // "中a é1" gives 2.
            if (Character.isLetter(c) && Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
                count++;
            }
        }
        return count;
    }

    /**
     * 计算一段文字中的英文单词个数，不包括纯数字
     *
     * @param text 英文文本
     * @return 英文单词个数
     */
    public static int countEnglishWords(String text) {
        int count = 0;
        boolean inWord = false;
        for (char c : text.toCharArray()) {
            // A word is a maximal run of letters, and any non-letter ends it. For example, "it's 3
            // co-op" counts it, s, co and op as 4, while the digit run is not a word. Han
            // characters are letters too, so a run of them counts as a word.
            if (Character.isLetter(c)) {
                inWord = true;
            } else {
                if (inWord) {
                    count++;
                    inWord = false;
                }
            }
        }
        // A word that runs to the end of the text has no trailing separator to close it, so it is
        // counted here.
        if (inWord) {
            count++;
        }
        return count;
    }

    /**
     * 去掉文本中连续的换行符
     * @param input 文本
     * @return String
     */
    public static String removeExtraNewLines(String input) {
        StringBuilder output = new StringBuilder();
        boolean previousCharWasNewLine = false;
        for (char c : input.toCharArray()) {
            // Only '\n' is collapsed: "a\n\n\nb" becomes "a\nb". In "a\r\n\r\nb" the '\r' breaks
            // the run, so the text is unchanged.
            if (c == '\n') {
                if (!previousCharWasNewLine) {
                    output.append(c);
                }
                previousCharWasNewLine = true;
            } else {
                output.append(c);
                previousCharWasNewLine = false;
            }
        }
        return output.toString();
    }


    public static List<Skill> buildSkillList(List<Skill> tempskillList) {
        List<Skill> skillList = new ArrayList<>();
        for (Skill skill : tempskillList) {
            // AGENT entries are filled from AgentService and always kept. Every other type is
            // treated as a process, looked up by id, and dropped when not found. The incoming
            // Skill objects themselves are modified and placed in the result.
            if (skill.getType() == Skill.Type.AGENT) {
                //agent
                Agent agent = AgentService.getAgent(Long.parseLong(skill.getId()),false);
                skill.setName(agent.getName());
                skill.setNumber(agent.getNumber());
                skill.setType(Skill.Type.AGENT);
                skill.setPicture(agent.getPicture());
                skill.setBgColor(agent.getBgColor());
                skill.setPrologue(agent.getPrologue());

                List<Question> questions  = agent.getQuestionList();
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>();
                // Suggested asks are set only when the agent has a question list; each question
                // becomes a SuggestedAskData with the same fixed first field.
                if (questions != null) {
                    for (Question question : questions) {
                        suggestedAskDataList.add(new SuggestedAskData("1", question.getValue(), null));
                    }
                    skill.setSuggestedAsks(suggestedAskDataList);
                }

                ResourceVO resourceVO = new ResourceVO();
                resourceVO.setMaxNumber(agent.getMaxNumber());//待定
                resourceVO.setOtherMaxSzie(Integer.parseInt("150"));//待定
                resourceVO.setPicMaxSize(Integer.parseInt("10"));//待定
                resourceVO.setSupport(agent.getSupport());
                String resourceType = agent.getResources();
                // A JSON array of resource types is flattened to a comma list, e.g.
                // "[\"pdf\",\"png\"]" becomes "pdf,png". An empty value is passed on as it is.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(agent.getResources())) {
                    resourceType  = JSONArray.parseArray(agent.getResources()).stream()
                            .map(Object::toString) // 假设列表中的元素是字符串，如果不是，需要相应地转换
                            .collect(Collectors.joining(","));
                }
                resourceVO.setResources(resourceType);
                skill.setResourceVO(resourceVO);

                skillList.add(skill);
            } else {
                // process
                long skillId = Long.parseLong(skill.getId());
                // The process details come from a lookup by id with the two other filters left
                // null.
                Skill process =  ProcessService.getProcessByIdAndOther(skillId,null,null);
                if (process != null) {
                    skill.setName(process.getName());
                    skill.setNumber(process.getNumber());
                    skill.setSuggestedAsks(process.getSuggestedAsks());
                    skill.setPrologue(process.getPrologue());
                    skill.setResourceVO(process.getResourceVO());
                    skillList.add(skill);
                } else {
                    log.info("这个id：{}没有对应的process，已经忽略",skillId);
                }
            }
        }
        return skillList;
    }


    //新建文件-》进入文件界面
    public static void preViewFile(IFormView view, Map<String, Object> paramMap) {
        // A null map is replaced by a new one; a map that is passed in is modified, because the
        // preview flag is added to it.
        if (paramMap == null) {
            paramMap = new HashMap<>(1);
        }
        log.info("gai preViewFile：{}", JSONObject.toJSONString(paramMap));
        Object billPkId = paramMap.getOrDefault("billPkId", "0");
        log.info("billPkId:{}",billPkId );
        // A missing id defaults to "0", which opens the new-file preview form; a non-numeric id
        // throws NumberFormatException.
        long pkId = Long.parseLong(billPkId.toString());
        // A positive id opens the existing file bill read-only in a new window, passing the
        // original id object rather than the parsed long.
        if (pkId > 0L) {
            paramMap.put("previewFile",true);//是否预览标识
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(GaiFormIdEnum.GAI_FILE.getId());
            bsp.setPkId(billPkId);
            bsp.setStatus(OperationStatus.VIEW);
            bsp.getOpenStyle().setShowType(ShowType.NewWindow);
            bsp.setCustomParams(paramMap);
            view.showForm(bsp);
        } else {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("gai_file_preview_new");
            fsp.getOpenStyle().setShowType(ShowType.NewWindow);
            fsp.setCustomParams(paramMap);
            view.showForm(fsp);
        }
    }

    public static String getImageBase64ByIO(String picUrl) throws IOException {

        // An empty path gives an empty string rather than a data URI.
        if (StringUtils.isEmpty(picUrl)) {
            return "";
        }
        InputStream in;
        //加载默认图片时,pic为相对路径,不是fds全路径
        if (picUrl.contains("/kingdee/gai/images/pc/icon/")) {
            //以默认文件图标形式展示
            URL url = new URL(picUrl);
            in = url.openStream();
        } else {
            in = FileServiceFactory.getImageFileService().getInputStream(picUrl);
        }
        try {
            // The stream is copied in 1024-byte chunks, Base64-encoded, and prefixed with
            // IMAGE_PER.
            try (ByteArrayOutputStream ba = new ByteArrayOutputStream()) {
                byte[] bs = new byte[1024];
                int len;
                while ((len = in.read(bs)) != -1) {
                    ba.write(bs, 0, len);
                }
                Base64.Encoder encoder = Base64.getEncoder();
                byte[] imgByte = encoder.encode(ba.toByteArray());
                return IMAGE_PER + new String(imgByte, "UTF-8");
            }
        } finally {
            // The input stream is closed in finally even if reading fails; a failure to close is
            // only logged, while read errors still propagate as IOException.
            try {
                in.close();
            } catch (IOException e) {
                log.info("关闭流io异常");
            }
        }
    }

    public static String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        if (!org.apache.commons.lang3.StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;

    }

    /**
     * desc: 获取上下文中的最重要的id
     * rootPageId  这里应该获取应用首页的pageId
     * 说明:根作为默认的id，返回给前端；没有主视图时使用父页面id，再没有则使用自身的id
     * tip:
     * 如果pageid和chatSessionid为null 会有问题
     *
     * @param thisView thisView
     * @return rootPageId
     */
    public static String getRootPageId(IFormView thisView) {
        // Order of choice: main view's page id, then the parent page id from the show parameter,
        // then this view's own id.
        IFormView iFormView = thisView.getMainView();
        // 必须是iFormView引用,不能是thisView.getMainView()引用
        if (iFormView == null) {
            // 侧边栏的可以获取得到父id
            String pageId = thisView.getFormShowParameter().getParentPageId();
            if (pageId != null) {
                return pageId;
            }
            iFormView = thisView;
        }
        return iFormView.getPageId();
    }


    public static String getCurrentBizAppId(IFormView thisView) {

        // Mirrors getCurrentBizPageId but returns app ids and does not look into sub-tabs. The
        // short-tab pseudo ids "wftask" and "main" are passed on as bizAppId to the skill queries.
        IFormView mainView = thisView.getMainView();
        if (null == mainView) {
            // Without a main view, the parent's app id is used, found through the current session;
            // a missing parent id or view gives null.
            String parentPageId = thisView.getFormShowParameter().getParentPageId();
            if (parentPageId == null) {
                return null;
            }
            SessionManager sessionManager = SessionManager.getCurrent();
            IFormView parentView = sessionManager.getViewNoPlugin(parentPageId);
            if (parentView == null) {
                return null;
            }
            return parentView.getFormShowParameter().getAppId();
        }
        // 代表appmainView
        Tab tabap = mainView.getControl("tabap");
        // bizPageId
        String appPageId = tabap.getCurrentTab();
        // 用一个启发式的条件给指定出来： 应用的pageid长度不小于30
        if (appPageId != null && appPageId.length() < 30) {
            // 特指待办，处理
            if (org.apache.commons.lang3.StringUtils.contains(appPageId, "wftask")) {
                return "wftask";
            }
            return  "main";
        }
        //other 业务view
        IFormView view = thisView.getViewNoPlugin(appPageId);
        if (view == null) {
            return null;
        }
        String appId = view.getFormShowParameter().getAppId();
        log.info("当前appID:{}",appId);
        return appId;
    }



    /**
     * 静默关闭流
     *
     * @param is 流
     */
    public static void  safeClose(InputStream is){
        // A null stream is ignored, and a close failure is logged as an error without being
        // rethrown.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                log.error("safeClose:" + e.getMessage(),e);
            }
        }
    }



    public static void fileProcess(FileMetadata fileMetadata, Context context) {

        String chatSessionId = context.getChatSessionId();
        // The file behind fileMetadata's real URL is parsed by AiccService, and the result is kept
        // per file id in the session's app cache under "fileInfos".
        Map<String, String>  fileInfos = AiccService.getAiccFileParse(fileMetadata.getRealUrl());

        Map<String, Map<String, String>>  fileInfosCache  = (Map<String, Map<String, String>> )
                EngineCache.getAppCache(chatSessionId).get("fileInfos", Map.class);


        // The first file creates the per-session map. Later files add to it, and the same file id
        // twice replaces the earlier parse. The map is put back in both branches, so the cache
        // entry holds the update.
        if (fileInfosCache == null) {

            Map<String, Map<String, String>>  files = new HashMap<>(16);
            files.put(fileMetadata.getFileId(),fileInfos);
            EngineCache.getAppCache(chatSessionId).put("fileInfos", files);
        } else {
            fileInfosCache.put(fileMetadata.getFileId(), fileInfos);
            EngineCache.getAppCache(chatSessionId).put("fileInfos", fileInfosCache);

        }
    }

    // 静态方法构造每个元素的JSON子对象
    private static JSONObject createChild(String title, String value, String key) {
        // One tree-select node; every caller here passes the same extension for title, value and
        // key.
        JSONObject child = new JSONObject();
        child.put("title", title);
        child.put("value", value);
        child.put("key", key);
        return child;
    }


    /**
     * Builds the init message for a tree_select component: two fixed groups (documents and
     * pictures) with file extensions as leaves, the preselected values from filesType, and a
     * disabled flag.
     */
    public static JSONObject loadFileTypes(String filesType, Boolean isDisable) {
        // 创建最外层的JSON对象
        JSONObject root = new JSONObject();

        // 设置cardRowData
        root.put("cardRowData", null);

        // 创建data对象
        JSONObject data = new JSONObject();
        data.put("type", "init");
        // A fresh timestamp is taken on each call, so two messages built for the same input
        // differ.
        data.put("timestamp", System.currentTimeMillis());

        // 创建内部data对象
        JSONObject innerData = new JSONObject();
        innerData.put("component", "tree_select");

        // 创建params对象
        JSONObject params = new JSONObject();
        List<JSONObject> options = new ArrayList<>();

        //文档
        JSONObject documentOption = new JSONObject();

        documentOption.put("title", ResManager.loadKDString("文档", "GaiUtils_7", "ai-gai-core"));
        documentOption.put("value", "mainword");
        documentOption.put("key", "mainword");

        List<JSONObject> documentChildren = new ArrayList<>();

        documentChildren.add(createChild("doc", "doc", "doc"));
        documentChildren.add(createChild("docx", "docx", "docx"));
        documentChildren.add(createChild("xlsx", "xlsx", "xlsx"));
        documentChildren.add(createChild("xls", "xls", "xls"));
        documentChildren.add(createChild("ppt", "ppt", "ppt"));
        documentChildren.add(createChild("pptx", "pptx", "pptx"));
        documentChildren.add(createChild("wps", "wps", "wps"));
        documentChildren.add(createChild("pdf", "pdf", "pdf"));
        documentChildren.add(createChild("txt", "txt", "txt"));
        documentChildren.add(createChild("csv", "csv", "csv"));
        documentChildren.add(createChild("json", "json", "json"));

        documentOption.put("children", documentChildren);
        options.add(documentOption);

        //图片
        JSONObject picOption = new JSONObject();

        picOption.put("title", ResManager.loadKDString("图片", "GaiUtils_8", "ai-gai-core"));
        picOption.put("value", "pic");
        picOption.put("key", "pic");

        List<JSONObject> picChildren = new ArrayList<>();

        picChildren.add(createChild("jpg", "jpg", "jpg"));
        picChildren.add(createChild("jpeg", "jpeg", "jpeg"));
        picChildren.add(createChild("png", "png", "png"));
        picChildren.add(createChild("bmp", "bmp", "bmp"));

        picOption.put("children", picChildren);
        options.add(picOption);

        params.put("options", options);
        log.info("defaultValue:{}",filesType);
        // Backslashes are stripped before parsing, so escaped text like [\"pdf\"] becomes ["pdf"].
        // filesType must not be null and must be a JSON array after stripping.
        params.put("defaultValue", JSONArray.parseArray(filesType.replace("\\", "")));
        params.put("invokeKey", "toolTagSelect");
        // isDisable is passed through unchanged, so null stays null in the message.
        params.put("disabled", isDisable);

        innerData.put("params", params);
        data.put("data", innerData);

        root.put("data", data);

        // 设置lang和lock
        root.put("lang", "zh_CN");
        root.put("lock", false);

        return root;
    }
}
