/*
 * Answers GPT menu actions. It filters menu search hits down to the menus the current user may
 * open, ranks them against the user's words, and turns chosen menus into bizAction link strings
 * for the front end. invokeAction routes each action name to a handler. getMenus reads
 * pipe-delimited chunks from menu_json and returns the ranked list as filter_menu_json. Both link
 * builders read menu_json entries with appId, appName, menuId and menuName keys. For link menu ids
 * containing stripped characters, they store a sanitized-to-original menu id pair in the
 * "menu_search" app cache.
 */
package kd.ai.gai.core.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.engine.EngineCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.CloudInfo;
import kd.bos.entity.CloudMetadataCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Stateless apart from the logger and the compiled pattern, so one instance can serve any number
 * of calls.
 */
public class MenuAction implements IGPTAction {

    /**
     * These four names are the only action values invokeAction recognises.
     */
    private static final String GET_MENUS = "get_menus";
    private static final String CREATE_MENU_LINK = "create_menu_link";
    private static final String OPEN_MENU = "open_menu";
    private static final String CREATE_AUTOOPEN_MENU_LINK = "create_autoopen_menu_link";

    /**
     * Compared with AppMenuInfo.getParamType() in CheckPerm to decide whether view or new
     * permission is required.
     */
    private static final String LISTSHOWPARAMETER = "ListShowParameter";
    private static final String FORMSHOWPARAMETER = "FormShowParameter";
    private static final String BILLSHOWPARAMETER = "BillShowParameter";
    private static final String REPORTSHOWPARAMETER = "ReportShowParameter";

    private static final Log logger = LogFactory.getLog(MenuAction.class);

    /**
     * Builds the operator words on every call, so they follow the current request's language.
     * Array order matters because replaceOperator strips only the first word that matches as a
     * prefix.
     */
    private static String[] getArrayOperator() {
        return new String[]{ResManager.loadKDString("打开", "MenuAction_15095992", "ai-gai-core", new Object[0]), ResManager.loadKDString("新增", "MenuAction_15095991", "ai-gai-core", new Object[0]),
                ResManager.loadKDString("查看", "MenuAction_15095990", "ai-gai-core", new Object[0]), ResManager.loadKDString("添加", "MenuAction_15095989", "ai-gai-core", new Object[0])};
    }


    /**
     * Unknown action names return null rather than an empty map.
     */
    public Map<String, String> invokeAction(String action, Map<String, String> input) {
        switch (action) {
            case GET_MENUS:
                return getMenus(input);
            case CREATE_MENU_LINK:
                return createMenuLink(input);
            case OPEN_MENU:
                return openMenu(input);
            case CREATE_AUTOOPEN_MENU_LINK:
                return createAutoOpenMenuLink(input);
            default:
                return null;
        }
    }

    private Map<String, String> openMenu(Map<String, String> input) {
        Map<String, String> mapReturn = new HashMap<>();

        String menuJson = input.get("menu_json");
        String userInput = input.get("input");

        return mapReturn;
    }

    /**
     * menu_count goes straight to Integer.parseInt, so a missing or non-numeric value throws
     * NumberFormatException before any menu is read.
     */
    private Map<String, String> getMenus(Map<String, String> input) {
        Map<String, String> mapReturn = new HashMap<>();
        String menuJson = input.get("menu_json");
        String userInput = input.get("input"); // 用户输入
        int menuCount = Integer.parseInt(input.get("menu_count")); // 菜单数量

        List<MenuDTO> listMenusByAppNameAndMenuName = new ArrayList<>();

        List<MenuDTO> listMenusByOther = new ArrayList<>();

        if (StringUtils.isNotBlank(menuJson)) {
            // Each element is expected to hold a "chunk" string of the form
            // appId|appName|menuId|menuName, optionally followed by |description.
            ArrayList<LinkedHashMap> arrayList = (ArrayList<LinkedHashMap>) SerializationUtils.fromJsonString(menuJson, ArrayList.class);
            // The leading operator word is removed once, before the menus are compared.
            if (userInput != null) {
                userInput = replaceOperator(userInput.toLowerCase());
            }
            // menuIndex is incremented only at the bottom of the loop, so chunks skipped by a
            // failed permission check do not count toward menu_count. With menu_count 2 and chunks
            // A (denied), B and C, both B and C are still examined.
            int menuIndex = 1;
            for (LinkedHashMap chunkMap : arrayList) {
                if (menuIndex > menuCount) {
                    break;
                }

                String chunk = chunkMap.get("chunk").toString();
                if (StringUtils.isNotBlank(chunk)) {
                    String[] chunks = chunk.split("\\|");
                    // Chunks with fewer than four parts are ignored but still counted. A sixth or
                    // later part drops the description, which is kept only when there are exactly
                    // five parts.
                    if (chunks.length >= 4) {
                        String appId = chunks[0];
                        String appName = chunks[1];
                        String menuId = chunks[2];
                        String menuName = chunks[3];
                        String description = "";
                        if (chunks.length == 5) {
                            description = chunks[4];
                        }
                        String appHomeNumber = AppMetadataCache.getAppInfo(appId).getHomeNum();
                        StringBuilder sbError = new StringBuilder();
                        // An app's home page is checked with a blank paramType, so CheckPerm
                        // applies only the app-level check.
                        if (menuId.equals(appHomeNumber)) {
                            String formId = menuId;
                            boolean hasPerm = CheckPerm(appId, menuId, formId, "", sbError);
                            if (!hasPerm) {
                                continue;
                            }
                        }

                        if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(menuId)) {
                            AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfoByAppNumAndMenuId(appId, menuId);
                            if (appMenuInfo != null) {
                                // A menu with no AppMenuInfo entry skips this check and is still
                                // offered.
                                boolean hasPerm = CheckPerm(appId, menuId, appMenuInfo.getFormId(), appMenuInfo.getParamType(), sbError);

                                if (!hasPerm) {
                                    continue;
                                }
                            }
                        }

                        // The DTO is built before lowercasing, so the returned menus keep their
                        // original case.
                        MenuDTO menuDTO = new MenuDTO(appId, appName, menuId, menuName, description);

                        // Matching is case-insensitive because both sides are lowercased here.
                        // userInput was already stripped of its leading operator and whitespace
                        // before the loop.
                        userInput = userInput.toLowerCase();
                        appId = appId.toLowerCase();
                        appName = appName.toLowerCase();
                        menuName = menuName.toLowerCase();


                        // 菜单名称或应用名称 + 菜单名称匹配上的优先返回
                        if (userInput.equals(menuName)
                                || userInput.contains(String.format("%s %s", appName, menuName))
                                || userInput.contains(String.format("%s %s", appId, menuName))
                                || userInput.contains(String.format("%s%s", appId, menuName))
                                || userInput.contains(String.format("%s%s", appName, menuName))
                                || (menuId.equals(appHomeNumber) && (ResManager.loadKDString("%1$s首页", "MenuAction_15095995", "ai-gai-core", new Object[]{userInput}).equals(appName) || userInput.equals(appName)))
                        ) {
                            // Example: appName "gl" and menuName "voucher", with input "gl
                            // voucher", match the "%s %s" form and land in the priority list.
                            // Input "voucher" alone matches by equality.
                            listMenusByAppNameAndMenuName.add(menuDTO);
                        } else {
                            listMenusByOther.add(menuDTO);
                        }
                    }
                }
                menuIndex++;
            }
        }

        // Priority matches replace the rest entirely: the other menus are returned only when
        // nothing matched by name.
        if (listMenusByAppNameAndMenuName.size() > 0) {
            mapReturn.put("filter_menu_json", SerializationUtils.toJsonString(listMenusByAppNameAndMenuName));
        } else {
            mapReturn.put("filter_menu_json", SerializationUtils.toJsonString(listMenusByOther));
        }

        return mapReturn;
    }

    // 生成可以点击的链接,用于前端展示
    private Map<String, String> createMenuLink(Map<String, String> input) {
        Map<String, String> mapReturn = new HashMap<>();

        String menuJson = input.get("menu_json");
        int menuCount = Integer.parseInt(input.get("menu_count"));

        if (StringUtils.isNotBlank(menuJson)) {
            ArrayList<LinkedHashMap> arrayList = (ArrayList<LinkedHashMap>) SerializationUtils.fromJsonString(menuJson, ArrayList.class);

            int linkIndex = 1;
            for (LinkedHashMap mapMenu : arrayList) {
                String menuId = mapMenu.get("menuId").toString();
                String appId = mapMenu.get("appId").toString();
                String appName = mapMenu.get("appName").toString();
                String menuName = mapMenu.get("menuName").toString();
                // Throws if appId is not a known app, since getAppInfo's result is dereferenced
                // without a null check.
                String appHomeNumber = AppMetadataCache.getAppInfo(appId).getHomeNum();
                String cloudName = getCloudName(appId);
                String title = menuName;
                String remark = String.format("%s-%s", cloudName, appName);
                if (menuId.equals(appHomeNumber)) {
                    // Home pages use the literal menuId "home" instead of the real menu id. title
                    // and remark are inserted into the link unencoded.
                    String link = String.format("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"%s\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"home\"}&title=%s&remark=%s&iconType=web&method=bizAction", appId, title, remark);

                    mapReturn.put("link" + linkIndex++, link);
                    continue;
                }

                if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(menuId)) {
                    AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfoByAppNumAndMenuId(appId, menuId);

                    if (appMenuInfo != null) {
                        IAppCache appCache = EngineCache.getAppCache("menu_search");
                        // The menu id is stripped of #?=&. before going into the link. The
                        // sanitized-to-original pair is cached only when stripping changed
                        // something, so a reader can map it back.
                        String replaceMenuId = replaceSpecialChar(menuId);
                        if (!replaceMenuId.equals(menuId)) {
                            appCache.put(replaceMenuId, menuId);
                        }
                        String link = String.format("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"%s\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"%s\"}&title=%s&remark=%s&iconType=web&method=bizAction", appId, replaceMenuId, title, remark);
                        mapReturn.put("link" + linkIndex++, link);
                    }
                }
            }

            // Pads every missing key from link1 up to linkN, where N is menu_count, with a
            // hide=true placeholder. With menu_count 3 and two built links, link3 is hidden. Built
            // links beyond menu_count are kept as they are.
            for (int i = 1; i <= menuCount; i++) {
                if (mapReturn.containsKey("link" + i)) {
                    continue;
                }
                String hideLink = "bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"\"}&title=&iconType=web&method=bizAction&hide=true";
                mapReturn.put("link" + i, hideLink);
            }
        }

        return mapReturn;
    }

    // 生成自动打开的链接,用于前端展示
    private Map<String, String> createAutoOpenMenuLink(Map<String, String> input) {
        Map<String, String> mapReturn = new HashMap<>();
        String menuJson = input.get("menu_json");
        if (StringUtils.isNotBlank(menuJson)) {
            ArrayList<LinkedHashMap> arrayList = (ArrayList<LinkedHashMap>) SerializationUtils.fromJsonString(menuJson, ArrayList.class);

            for (LinkedHashMap mapMenu : arrayList) {
                String menuId = mapMenu.get("menuId").toString();
                String appId = mapMenu.get("appId").toString();
                String appName = mapMenu.get("appName").toString();
                String menuName = mapMenu.get("menuName").toString();
                String appHomeNumber = AppMetadataCache.getAppInfo(appId).getHomeNum();
                String cloudName = getCloudName(appId);
                String title = menuName;
                String remark = String.format("%s-%s", cloudName, appName);
                if (menuId.equals(appHomeNumber)) {
                    String link = String.format("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"%s\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"home\"}&open=true&title=%s&remark=%s&iconType=web&method=bizAction", appId, title, remark);
                    mapReturn.put("link", link);
                    continue;
                }

                if (StringUtils.isNotBlank(appId) && StringUtils.isNotBlank(menuId)) {
                    AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfoByAppNumAndMenuId(appId, menuId);
                    if (appMenuInfo != null) {
                        IAppCache appCache = EngineCache.getAppCache("menu_search");
                        String replaceMenuId = replaceSpecialChar(menuId);
                        if (!replaceMenuId.equals(menuId)) {
                            appCache.put(replaceMenuId, menuId);
                        }
                        String link = String.format("bizAction://currentPage?gaiShow=0&selectedProcessNumber=processNumber&gaiAction=showBillForm&gaiParams= {\"appId\":\"%s\",\"billFormId\":\" \",\"billPkId\":\" \",\"menuId\":\"%s\"}&open=true&title=%s&remark=%s&iconType=web&method=bizAction", appId, replaceMenuId, title, remark);
                        mapReturn.put("link", link);
                    }
                }
            }
        }
        return mapReturn;
    }

    /**
     * Removes every #, ?, =, & and . character; "a.b#c" becomes "abc". Two ids differing only in
     * these characters yield the same key, and the later cache put replaces the earlier entry.
     */
    private String replaceSpecialChar(String value) {
        String specialStr = "[#?=&.]";
        return value.replaceAll(specialStr, "");
    }

    private boolean containsOperator(String input) {
        // 判断字符串是否以操作词开头
        for (String operator : getArrayOperator()) {
            if (input.startsWith(operator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers pass lowercased text, and the operator words are matched as prefixes of it.
     */
    private String replaceOperator(String input) {
        // 以操作词开头时，移除操作词的字符及空白
        for (String operator : getArrayOperator()) {
            if (input.startsWith(operator)) {
                // Only the leading word is removed, plus all whitespace anywhere in the string.
                return input.substring(operator.length()).replaceAll("\\s", "");
            }
        }
        return input;
    }

    /**
     * Returns an empty string when no cloud entry has the app's cloud number. Otherwise it returns
     * the locale value of the matching cloud's name.
     */
    private String getCloudName(String appId) {
        String cloudId = AppMetadataCache.getAppInfo(appId).getCloudNum();
        AtomicReference<String> cloudName = new AtomicReference<>("");
        Map<String, CloudInfo> allCloudInfo = CloudMetadataCache.getAllCloudInfo();
        allCloudInfo.forEach((id, cloudInfo) -> {
            if (cloudId.equals(id)) {
                cloudName.set(cloudInfo.getName().getLocaleValue());
            }
        });
        return cloudName.get();
    }

    /**
     * Checks run in order: app access, then the blank-paramType shortcut, then the no-permission
     * menu list, then a view or new right by parameter type. Any other paramType ends as false.
     */
    private boolean CheckPerm(String appId, String menuId, String formId, String paramType, StringBuilder error) {
        boolean hasPerm = false;
        try {
            Long userId = Long.valueOf(RequestContext.get().getUserId());

            // A null answer is treated the same as a denial.
            Boolean hasPermission = PermissionServiceHelper.checkUserBizApp(userId, appId);

            if (hasPermission == null || !hasPermission) {
                return hasPerm;
            }

            // A blank paramType means only app access is required; home-page checks rely on this.
            if (StringUtils.isBlank(paramType)) {
                hasPerm = true;
                return hasPerm;
            }

            boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);

            // The no-permission list is looked up by the app's internal id from getInfo().getId(),
            // not by the app number passed in.
            List<String> listAllNoPermMenuIds = PermissionServiceHelper.getAllNoPermMenuIdsByAppId(userId, AppMetadataCache.getAppInfo(appId).getId());
            // 菜单不在无权限列表中
            if (!listAllNoPermMenuIds.contains(menuId)) {
                boolean hasAddPerm = PermissionServiceHelper.hasNewPermission(userId, appId, formId);
                boolean hasViewPerm = PermissionServiceHelper.hasViewPermission(userId, appId, formId);

                // List, report and bill menus need view rights, and plain forms need new rights.
                // Admins pass either way.
                if (paramType.equals(LISTSHOWPARAMETER) || paramType.equals(REPORTSHOWPARAMETER) || paramType.equals(BILLSHOWPARAMETER)) {
                    if (isAdmin || hasViewPerm) {
                        hasPerm = true;
                    }
                } else if (paramType.equals(FORMSHOWPARAMETER)) {
                    if (isAdmin || hasAddPerm) {
                        hasPerm = true;
                    }
                }
            }
        } catch (Exception exception) {
            logger.error(exception.getMessage());
            error.append(ResManager.loadKDString("【表单源数据错误】", "MenuAction_15095994", "ai-gai-core", new Object[]{}));
        }

        return hasPerm;
    }


    /**
     * Returns the first billFormId value found in a JSON-like string, or "" when params is empty
     * or has no match. For '{"billFormId":"abc"}' it returns "abc". The links built above carry "
     * ", which returns a single space.
     */
    public static String getBillFormId(String params) {

        if (StringUtils.isEmpty(params)) {
            return "";
        }

        Matcher matcher = BillFormId_Pattern.matcher(params);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return "";
    }

    /**
     * Requires no whitespace around the colon and captures everything up to the next double quote.
     * It is declared after getBillFormId but is initialised with the class, before any call can
     * use it.
     */
    private static final Pattern BillFormId_Pattern = Pattern.compile("\"billFormId\":\"([^\"]*)\"");
}
