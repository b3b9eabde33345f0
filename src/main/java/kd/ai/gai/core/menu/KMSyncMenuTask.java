/*
 * Scheduled task that keeps a menu knowledge base entity in step with the application menus held
 * in the metadata cache. execute reads the knowledge base number and an optional app id list from
 * the job parameters and first deletes audited records whose upload did not succeed. It then
 * collects the live menus (a home entry per app plus its form-opening menus) and the stored menus,
 * and diffs the two by menu id into adds, deletes and updates. Stored records carry their menu
 * data in a pipe-separated segment tag, which getKMMenus parses and the add and modify paths write
 * in the same field order. Records pass through unaudit, save, submit and audit operations in that
 * order.
 */
package kd.ai.gai.core.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class KMSyncMenuTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(KMSyncMenuTask.class);
    /**
     * Job parameter holding the knowledge base suffix: the entity number becomes "aikm_" plus its
     * value, and the group entity number adds "_group".
     */
    private static final String CDZSK_NUMBER = "cdzsk_number";
    /**
     * Optional comma-separated app ids; when it is absent or empty, every app in the metadata
     * cache is synced.
     */
    private static final String APP_IDS = "app_ids";
    /**
     * Default home suffix for apps without a home number; getNewAppHomeNumber swaps it for
     * NEW_APP_HOME in long numbers.
     */
    private static final String OLD_APP_HOME = "apphome";
    private static final String NEW_APP_HOME = "home";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (!map.containsKey(CDZSK_NUMBER) || StringUtils.isEmpty(map.get(CDZSK_NUMBER).toString())) {
            logger.info(String.format("菜单知识库同步失败，请在调度作业里配置参数%s的值", CDZSK_NUMBER));
            return;
        }

        // For cdzsk_number = menu, the entity number is aikm_menu and the group entity is
        // aikm_menu_group.
        String aikmNumber = "aikm_" + map.get(CDZSK_NUMBER).toString();
        String appIds = "";
        if (map.containsKey(APP_IDS)) {
            appIds = map.get(APP_IDS).toString();
        }
        logger.info(String.format("调度作业参数%s=%s，参数%s=%s", CDZSK_NUMBER, aikmNumber, APP_IDS, appIds));

        String cdzskGroupNumber = aikmNumber + "_group";
        // 移除菜单知识库中的无效菜单
        int removeInvalidMenuCount = removeInvalidMenu(aikmNumber);
        // 查询业务中最新的菜单列表
        List<MenuDTO> listBizMenus = getBizMenus(appIds);
        // 查询菜单知识库中的已存在菜单列表
        List<MenuDTO> listKMMenus = getKMMenus(aikmNumber);
        // 1.将菜单知识库中不存在的业务菜单进行新增
        List<MenuDTO> listAddedMenus = listBizMenus.stream()
                .filter(o1 -> listKMMenus.stream().noneMatch(o2 -> o2.getMenuId().equals(o1.getMenuId())))
                .collect(Collectors.toList());
        // Matching is by menu id alone, with each side scanning the whole other list; a menu id
        // that appears twice in the business list is added twice.
        addKMMenu(listAddedMenus, cdzskGroupNumber, aikmNumber);
        // 2.将菜单知识库中已存在但业务菜单中不存在的菜单进行删除
        List<MenuDTO> listRemovedMenus = listKMMenus.stream()
                .filter(o1 -> listBizMenus.stream().noneMatch(o2 -> o2.getMenuId().equals(o1.getMenuId())))
                .collect(Collectors.toList());
        // Each stale record is later found by the bill number getKMMenus captured for it.
        removeKMMenus(listRemovedMenus, aikmNumber);
        // 3.将菜单知识库中已存在但菜单名称或描述与业务菜单不一致的菜单进行更新
        List<MenuDTO> listModifiedMenus = listBizMenus.stream()
                .filter(o1 -> listKMMenus.stream().anyMatch(o2 -> o2.getMenuId().equals(o1.getMenuId())
                        && (!o2.getMenuName().equals(o1.getMenuName()) || !o2.getDescription().equals(o1.getDescription()))))
                .collect(Collectors.toList());
        // A menu counts as changed when its name or its description differs from the stored one.
        modifyKMMenu(listModifiedMenus, aikmNumber);

        logger.info(String.format("菜单知识库同步完成：移除无效菜单%d项，共添加菜单%d项，删除菜单%d项，修改菜单%d项。",
                removeInvalidMenuCount, listAddedMenus.size(), listRemovedMenus.size(), listModifiedMenus.size()));
    }

    /**
     * Builds the home-page entry for an app: the menu id is the app's home number, or
     * appId_apphome when it has none (app id abc gives abc_apphome), and the name is the localized
     * home title built from the app name with spaces removed. Any exception is logged, and that
     * app then gets no home entry.
     */
    private void addAppHomeMenu(String appId, List<MenuDTO> listMenu) {
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            String appName = appInfo.getName().toString();
            appName = appName.replaceAll(" ", "");
            String appHomeNumber = appInfo.getHomeNum();
            String appDescription = appInfo.getDescription() != null ? appInfo.getDescription().getLocaleValue() : "";
            if (StringUtils.isEmpty(appHomeNumber)) {
                appHomeNumber = String.format("%s_%s", appId, OLD_APP_HOME);
            }
            MenuDTO menuDTO = new MenuDTO(appId, appName, appHomeNumber, ResManager.loadKDString("%1$s首页", "KMSyncMenuTask_1", "ai-gai-core", appName), appDescription);
            listMenu.add(menuDTO);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Adds one entry for each menu that opens a form and has both a form name and a menu name;
     * when the caller passes null, the menus are loaded from the cache by app id. An exception
     * ends the loop for that app, so its remaining menus are skipped and only the message is
     * logged.
     */
    private void addAppBizMenu(String appId, List<AppMenuInfo> menus, List<MenuDTO> listMenu) {
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            if (menus == null) {
                menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
            }
            menus.forEach(menu -> {
                // 只有打开了表单的菜单才有效
                if (!StringUtils.isNotBlank(menu.getFormId())) {
                    return;
                }
                if (menu.getFormName() == null || menu.getName() == null) {
                    return;
                }
                String appName = appInfo.getName().toString().replaceAll(" ", "");
                String menuName = menu.getName().toString().replaceAll(" ", "");
                String description = menu.getDescription() != null ? menu.getDescription().getLocaleValue() : "";
                MenuDTO menuDTO = new MenuDTO(appId, appName, menu.getId(), menuName, description);
                listMenu.add(menuDTO);
            });
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * With explicit ids, each app is looked up on its own; otherwise every app and its menu list
     * come from one getAllAppMenus call. The ids are split on commas without trimming, so "a, b"
     * looks up " b".
     */
    private List<MenuDTO> getBizMenus(String appIds) {
        List<MenuDTO> listBizMenus = new ArrayList<>();
        if (!StringUtils.isEmpty(appIds)) {
            String[] arrAppId = appIds.split(",");
            for (String appId : arrAppId) {
                addAppHomeMenu(appId, listBizMenus);
                addAppBizMenu(appId, null, listBizMenus);
            }
        } else {
            Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
            allAppMenus.forEach((appId, menus) -> {
                addAppHomeMenu(appId, listBizMenus);
                addAppBizMenu(appId, menus, listBizMenus);
            });
        }
        return listBizMenus;
    }

    /**
     * Reads every record of the knowledge base entity, ordered by creation time and segment
     * sequence; a record with several segments yields one row, and so one entry, per segment.
     */
    private List<MenuDTO> getKMMenus(String aikmNumber) {
        List<MenuDTO> listKMMenus = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMMenuService_getList_Chunk", aikmNumber,
                "id,number,segmententity.segment_tag", null, "createtime,segmententity.seq")) {

            for (Row row : ds) {
                String chunk = row.getString("segmententity.segment_tag");
                String fNumber = row.getString("number");
                if (StringUtils.isNotBlank(chunk)) {
                    // String.split drops trailing empty fields, so "app1|App|m1|Menu|" gives four
                    // fields and an empty description.
                    String[] chunks = chunk.split("\\|");
                    // Tags with fewer than four fields are dropped; a fifth field becomes the
                    // description, and with more than five fields the description stays empty.
                    if (chunks.length >= 4) {
                        String appId = chunks[0];
                        String appName = chunks[1];
                        String menuId = chunks[2];
                        String menuName = chunks[3];
                        String description = "";
                        if (chunks.length == 5) {
                            description = chunks[4];
                        }
                        listKMMenus.add(new MenuDTO(appId, appName, menuId, menuName, description, fNumber));
                    }
                }
            }
        }
        return listKMMenus;
    }

    /**
     * 删除无效数据，即状态为已审核且上传状态不为成功的记录
     *
     * @param aikmNumber 实体标识
     * @return 删除数
     */
    private int removeInvalidMenu(String aikmNumber) {
        int successCount = 0;
        // Selects records with status C and an upload status other than S. Each one is unaudited,
        // then deleted by id even when unaudit reported errors, and counted whatever the delete
        // returns.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMMenuService_deleteInvalidList_Chunk",
                aikmNumber, "id,status,uploadstatus", new QFilter[]{new QFilter("status", "=", "C").and(new QFilter("uploadstatus", "!=", "S"))}, "")) {

            for (Row row : ds) {
                // 获取记录ID
                Long id = row.getLong("id");
                OperationResult opResult = OperationServiceHelper.executeOperate("unaudit", aikmNumber, new Object[]{id});
                List<IOperateInfo> validResult = opResult.getAllErrorOrValidateInfo();
                if (!validResult.isEmpty()) {
                    logger.error(opResult.getMessage());
                }
                // 获取实体
                IDataEntityType dt = EntityMetadataCache.getDataEntityType(aikmNumber);
                DeleteServiceHelper.delete(dt, new Object[]{id});
                successCount += 1;
            }
        }

        logger.info(String.format("本次共删除%d个无效菜单", successCount));

        return successCount;
    }

    private void modifyKMMenu(List<MenuDTO> menus, String aikmNumber) {
        if (menus.isEmpty()) {
            return;
        }
        int successCount = 0;
        for (MenuDTO menu : menus) {
            // The record is found by the number derived from the menu id through
            // getNewAppHomeNumber, the same rule addKMMenu uses when creating it, not by the
            // stored bill number; a menu with no match is skipped silently.
            String fNumber = getNewAppHomeNumber(menu.getMenuId());
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(aikmNumber, new QFilter[]{new QFilter("number", "=", fNumber)});
            if (!objectDynamicObjectMap.isEmpty()) {
                DynamicObject data = objectDynamicObjectMap.values().iterator().next();
                // Only audited (C) records are unaudited before the edit; errors are logged and
                // the save still runs.
                if (data.getString("status").equals("C")) {
                    OperationResult opResult = OperationServiceHelper.executeOperate("unaudit", aikmNumber, new DynamicObject[]{data}, OperateOption.create());
                    List<IOperateInfo> validResult = opResult.getAllErrorOrValidateInfo();
                    if (!validResult.isEmpty()) {
                        logger.error(opResult.getMessage());
                    }
                }
                data.set("name", menu.getMenuName());

                String description = menu.getDescription();
                String appId = menu.getAppId();
                String appName = menu.getAppName();
                String menuId = menu.getMenuId();
                String menuName = menu.getMenuName();
                // Rebuilds the segment text in the layout getKMMenus parses: four fields, plus a
                // fifth only when the description is non-empty, as in app1|App|m1|Menu|Opens
                // orders.
                String seg = "";
                if (!StringUtils.isEmpty(menu.getDescription())) {
                    seg = String.format("%s|%s|%s|%s|%s", appId, appName, menuId, menuName, description);
                } else {
                    seg = String.format("%s|%s|%s|%s", appId, appName, menuId, menuName);
                }

                data.set("inputcontent_tag", seg);
                // 更新段落值
                DynamicObjectCollection segmentEntities = data.getDynamicObjectCollection("segmententity");
                // Only the first segment row is rewritten; any further segments keep their old
                // text.
                if (segmentEntities.size() > 0) {
                    segmentEntities.get(0).set("segment_tag", seg);
                }
                SaveServiceHelper.save(new DynamicObject[]{data});

                List<DynamicObject> dynamicObjects = new ArrayList<>();
                dynamicObjects.add(data);
                DynamicObject[] dynamicObjArrays = new DynamicObject[0];
                OperateOption option = OperateOption.create();
                // The isNeedSplit variable is passed to submit here, just as addKMMenu passes it
                // to both save and submit.
                option.setVariableValue("isNeedSplit", "true");
                OperationResult opResult = OperationServiceHelper.executeOperate("submit", aikmNumber, dynamicObjects.toArray(dynamicObjArrays), option);
                List<Object> fids = opResult.getSuccessPkIds();

                Object[] fidArrays = new Object[0];
                // Audit runs on the ids submit reported as successful; only a successful audit
                // counts toward the logged total.
                OperationResult audit = OperationServiceHelper.executeOperate("audit", aikmNumber, fids.toArray(fidArrays));
                if (audit.isSuccess()) {
                    successCount += 1;
                }
            }
        }
        logger.info(String.format("本次共修改%d个菜单，成功%d条", menus.size(), successCount));
    }

    private void removeKMMenus(List<MenuDTO> menus, String aikmNumber) {
        if (menus.isEmpty()) {
            return;
        }
        int successCount = 0;
        for (MenuDTO menu : menus) {
            // Looks up the stale record by the bill number captured in getKMMenus; only the first
            // matching row is used, and a record that is no longer there is skipped without being
            // counted.
            try (DataSet ds = QueryServiceHelper.queryDataSet("AIKMMenuService_deleteList_Chunk", aikmNumber,
                    "id,status", new QFilter[]{new QFilter("number", "=", menu.getBillNumber())}, "")) {

                if (ds.hasNext()) {
                    Row data = ds.iterator().next();
                    Long id = data.getLong("id");
                    // Audited records are unaudited before deletion; the delete still runs and is
                    // counted even if unaudit logged errors.
                    if (data.getString("status").equals("C")) {
                        OperationResult opResult = OperationServiceHelper.executeOperate("unaudit", aikmNumber, new Object[]{id});
                        List<IOperateInfo> validResult = opResult.getAllErrorOrValidateInfo();
                        if (!validResult.isEmpty()) {
                            logger.error(opResult.getMessage());
                        }
                    }
                    // 获取实体
                    IDataEntityType dt = EntityMetadataCache.getDataEntityType(aikmNumber);
                    DeleteServiceHelper.delete(dt, new Object[]{id});
                    successCount += 1;
                }
            }
        }
        logger.info(String.format("本次共删除%d个菜单，成功%d条", menus.size(), successCount));
    }

    /**
     * Builds all new records in memory, saves them as one batch, then submits the saved ids and
     * audits the submitted ids.
     */
    private void addKMMenu(List<MenuDTO> menus, String cdzskGroupNumber, String cdzskNumber) {
        if (menus.isEmpty()) {
            return;
        }
        List<DynamicObject> datas = new ArrayList<>();
        menus.forEach(menu -> {
            long pkId = ID.genLongId();
            // The group id is looked up again for every menu; each new record goes into the group
            // found first, or 0 when the group entity is empty.
            Long groupId = getDefaultGroupId(cdzskGroupNumber);
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(cdzskNumber);
            data.set("status", "A");
            data.set("id", pkId);
            data.set("masterid", pkId);
            // The number comes from the menu id, shortened by getNewAppHomeNumber; modifyKMMenu
            // uses the same derivation to find the record again.
            String number = getNewAppHomeNumber(menu.getMenuId());
            data.set("number", number);
            data.set("name", menu.getMenuName());
            data.set("type", "common");
            data.set("enable", 1);
            data.set("creator_id", RequestContext.get().getCurrUserId());
            data.set("org_id", OrgUnitServiceHelper.getRootOrgId());
            data.set("group_id", groupId);
            // New records start in status A with upload status I; once audited, any whose upload
            // status never reaches S are purged by removeInvalidMenu on a later run.
            data.set("uploadstatus", "I");
            String menuId = menu.getMenuId();
            String appId = menu.getAppId();
            String appName = menu.getAppName();
            String menuName = menu.getMenuName();
            String description = menu.getDescription();
            String seg = "";
            if (!StringUtils.isEmpty(menu.getDescription())) {
                seg = String.format("%s|%s|%s|%s|%s", appId, appName, menuId, menuName, description);
            } else {
                seg = String.format("%s|%s|%s|%s", appId, appName, menuId, menuName);
            }

            DynamicObjectCollection segmentEntities = data.getDynamicObjectCollection("segmententity");
            DynamicObject segObj = segmentEntities.addNew();
            segObj.set("segment_tag", seg);
            segObj.set("seq", 1);
            segObj.set("creatway", "1");
            segObj.set("segmenttype", "TEXT");
            data.set("inputcontent_tag", seg);

            datas.add(data);
        });

        DynamicObject[] dynamicObjArrays = datas.toArray(new DynamicObject[0]);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isNeedSplit", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", cdzskNumber, dynamicObjArrays, option);
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        // Submit and audit run only when at least one record saved; the log counts records
        // submitted, not audited, and nothing is logged when every save fails.
        if (!successPkIds.isEmpty()) {
            OperationResult opResult = OperationServiceHelper.executeOperate("submit", cdzskNumber, successPkIds.toArray(new Object[0]), option);
            List<Object> fids = opResult.getSuccessPkIds();

            Object[] fidArrays = new Object[0];
            OperationServiceHelper.executeOperate("audit", cdzskNumber, fids.toArray(fidArrays));
            logger.info(String.format("本次共新增%d个菜单，成功%d条", dynamicObjArrays.length, fids.size()));
        }
    }

    /**
     * Loads the group entity from the cache with no filter and takes the id of the first value the
     * map yields; returns 0 when there are none.
     */
    private static Long getDefaultGroupId(String groupNumber) {
        Long groupId = 0L;
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(groupNumber, null);
        if (!data.isEmpty()) {
            DynamicObject first = data.values().iterator().next();
            groupId = first.getLong("id");
        }
        return groupId;
    }

    /**
     * 编码超过30位时，将其中最后一个apphome替换为home
     *
     * @param appHomeNumber 老首页编码
     * @return 首页新编码
     */
    private String getNewAppHomeNumber(String appHomeNumber) {
        // Only numbers longer than 30 characters change, and only when apphome occurs after index
        // 0. Everything from its last occurrence on is replaced by home, so a 34-character id
        // ending in _apphome becomes 31 characters, still over 30.
        if (appHomeNumber.length() > 30) {
            int lastIndex = appHomeNumber.lastIndexOf(OLD_APP_HOME);
            if (lastIndex > 0) {
                appHomeNumber = appHomeNumber.substring(0, lastIndex) + NEW_APP_HOME;
            }
        }
        return appHomeNumber;
    }
}
