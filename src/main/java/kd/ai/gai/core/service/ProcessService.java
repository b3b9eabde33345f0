/*
 * Reads, filters, exports and imports task-flow records of the gai_process entity and turns them
 * into Process or Skill objects for callers. Read methods load records through
 * BusinessDataServiceHelper (some from cache, one also by direct SQL). They filter those records
 * by enable state, app binding and the comma-separated rights-group ids in blgids, then build
 * Skills with suggested questions and upload settings. Export bundles each process with the
 * operations, prompts and tools that its base64-encoded flow refers to, as a JSON array whose keys
 * the import methods read back. Import recreates those records: existing ids are deleted first in
 * overwrite mode and skipped in increment mode, and creator, times and organizations are reset
 * from the current request context.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.vo.ResourceVO;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.process.ImportTypeEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.util.DynamicObjectUtils;
import kd.ai.gai.core.util.GaiLangUtils;
import kd.ai.gai.core.util.GaiLicenseUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.OperationResultUtil;
import kd.ai.gai.core.util.PinyinUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.list.query.QueryFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 任务流技能服务
 */

public class ProcessService {


    private static final Log log = LogFactory.getLog(ProcessService.class);

    private static final String ENTITY_PROCESS = "gai_process";// 任务流单据标识
    private static final String ENTITY_OPERATION = "gai_operation";// 自定义操作单据标识

    private static final String ID_2 = "id";// 主键

    private static final String APP_ID = "app";// 应用
    private static final String PROCESS_NUMBER = "number";// 任务流编码
    private static final String PROCESS_USE_ORG = "useorg";
    private static final String PROCESS_NAME = "name";//任务流名称
    private static final String PROCESS_DES = "desc";// 任务流描述
    private static final String PROCESS_FLOW = "flow";// 任务流流程
    private static final String PROCESS_BLGS = "blgids";// 权益组
    private static final String PROCESS_GROUP = "group";//任务流分组
    /**
     * Two service-description keys that differ only in case: convertFromDynamicObject reads this
     * camel-case key into Process, while every Skill builder here reads the lower-case servicedesc
     * key below.
     */
    private static final String PROCESS_SERVICE_DES = "serviceDesc";//服务描述
    private static final String PROCESS_SERVICE_DES2 = "servicedesc";// 任务流服务描述
    private static final String PROCESS_INPUT_TIPS = "inputtips";// 任务流输入框提示
    private static final String PROCESS_IS_INPUT_GUIDE = "isinputguide";// 任务流输入框引导问题

    // 任务流配置
    private static final String PROCESS_CONFIG = "process_configs";// 自定义配置

    private static final String CONFIG_NODEID = "process_nodeid";// 节点id
    private static final String CONFIG_NAME = "process_name";// 节点名称
    private static final String CONFIG_TYPE = "process_type";// 节点类型
    private static final String CONFIG_DESC = "process_desc";// 节点描述

    /**
     * 应用编码
     */
    private static final String KEY_APP = "app";

    /**
     * 操作类型
     */
    private static final String KEY_OPERATION = "operationtype";

    /**
     * 应用GAI
     */
    private static final String APP_GAI = "gai";

    /**
     * Loads every gai_process record through the cache with no filter and converts each one; list
     * order follows the map returned by loadFromCache, and a null map gives an empty list.
     */
    public static List<Process> getProcessList() {
        List<Process> processList = new ArrayList<Process>(10);
        Map<Object, DynamicObject> processMap = BusinessDataServiceHelper.loadFromCache("gai_process", null);
        if (processMap != null) {
            for (Map.Entry<Object, DynamicObject> entry : processMap.entrySet()) {
                processList.add(convertFromDynamicObject(entry.getValue()));
            }
        }
        return processList;
    }


    /**
     * Unfiltered variant: disabled records are included and the rights-group check is skipped
     * because blgs is null.
     */
    public static List<Skill> getProcessListData() {
        return getProcessListData(false, null);
    }

    /***
     * 查询所有任务流， 有权限的才返回
     * @param isPublish true-发布模式
     * @param blgs 权益组权限列表 为null不进行权益组过滤
     */
    public static List<Skill> getProcessListData(boolean isPublish, List<String> blgs) {

        List<Skill> processListData = new ArrayList<Skill>(10);

        // A null filter array loads every record; only publish mode restricts the load to enabled
        // ones.
        QFilter[] qFilters = null;
        if (isPublish) {
            // 发布模式下，只返回已发布的技能清单
            qFilters = new QFilter[]{new QFilter("enable", "=", EnableEnum.YES.getKeyStr())};
        }
        // Results come newest first by modifytime; the blgids check runs in memory after loading.
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_PROCESS, "id,name,number,desc,servicedesc,modifytime,blgids ", qFilters, "modifytime desc");
        if (objs != null) {
            for (DynamicObject obj : objs) {

                String blgids = obj.getString("blgids");
                if (StringUtils.isEmpty(blgids)) {
                    // Records without rights groups are treated as belonging to group "606", so
                    // they are listed only for callers whose blgs contain that value.
                    blgids = "606";
                }
                String[] blgidArr = blgids.split(",");
                // The break after the first match adds each record at most once; e.g. blgids
                // "606,700" with blgs ["700"] skips "606", matches "700" and adds the record once.
                // With blgs null the first item always leads to adding the record.
                for (String item : blgidArr) {
                    if (blgs != null) {
                        if (blgs.contains(item)) {
                            processListData.add(new Skill(obj.getLong("id") + "",
                                            obj.getString(PROCESS_NUMBER),
                                            obj.getString(PROCESS_NAME),
                                            obj.getString(PROCESS_DES),
                                            obj.getString(PROCESS_SERVICE_DES2), null
                                    )
                            );
                            break;
                        }
                    } else {
                        processListData.add(new Skill(obj.getLong("id") + "",
                                        obj.getString(PROCESS_NUMBER),
                                        obj.getString(PROCESS_NAME),
                                        obj.getString(PROCESS_DES),
                                        obj.getString(PROCESS_SERVICE_DES2), null
                                )
                        );
                        break;
                    }

                }
            }
        }
        return processListData;
    }

    /***
     * 按应用编码 查询所有任务流， 有权限的才返回
     * @param appId     应用编码
     * @param blgs      权益组权限列表 为null时返回空列表
     */
    public static List<Skill> getProcessListDataByAppid(String appId, List<String> blgs) {

        log.info("获取流程列表:AppNumber:{},用户权限{}", appId, blgs);
        List<Skill> processListData = new ArrayList<Skill>(10);
        // A null blgs returns an empty list at once, unlike getProcessListData where null turns
        // the check off.
        if (blgs == null) {
            return processListData;
        }
        // The app number is mapped to the app's id; if the number is blank or unknown this part
        // adds nothing, and only the unbound published records from the SQL below are returned.
        if (StringUtils.isNotBlank(appId)) {
            DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", appId)});
            if (app != null) {
                String id = app.getString("id");
                QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
                // Only enabled records bound to this app id through the multi-valued app field are
                // loaded, together with their suggested-question entries.
                QFilter[] qFilters = {filter.and("app.fbasedataid", "=", id)};
                DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_PROCESS, "id,name,number,desc,servicedesc,entryentity_suggestedask.seq,entryentity_suggestedask.question,entryentity_suggestedask.fileids,modifytime,blgids ", qFilters, "modifytime desc");
                if (objs != null) {
                    for (DynamicObject obj : objs) {
                        String blgids = obj.getString("blgids");
                        if (StringUtils.isEmpty(blgids)) {
                            blgids = "606";
                        }
                        String[] blgidArr = blgids.split(",");
                        for (String item : blgidArr) {
                            if (blgs.contains(item)) {

                                Skill skill = new Skill(obj.getLong("id") + "",
                                        obj.getString(PROCESS_NUMBER),
                                        obj.getString(PROCESS_NAME),
                                        obj.getString(PROCESS_DES),
                                        obj.getString(PROCESS_SERVICE_DES2), null
                                );

                                // Suggested questions are attached only to app-bound records; the
                                // SQL branch below builds Skills without them.
                                DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
                                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
                                for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                                    SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                                            dObjSuggestedAskData.getString("question"),
                                            dObjSuggestedAskData.getString("fileids"));
                                    suggestedAskDataList.add(askData);
                                }
                                skill.setSuggestedAsks(suggestedAskDataList);
                                processListData.add(skill);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Second source: published records with no row in the app binding table, i.e. processes
        // tied to no app, queried directly on the aidb route. They are added whatever appId is, so
        // an app's list combines its own processes with all unbound ones.
        StringBuilder sqlBuild = new StringBuilder();
        sqlBuild.append("SELECT A.fid, A.fname,  A.fnumber, A.fdesc,A.fservicedesc,A.fmodifytime,A.fblgids ");
        sqlBuild.append("FROM t_gai_process A ");
        sqlBuild.append("LEFT JOIN t_gai_process_app B ON A.fid = B.fid ");
        sqlBuild.append("WHERE A.fpublish='1' and B.fid IS NULL ");
        sqlBuild.append("order by A.fmodifytime desc ");
        // The handler fills processListData as a side effect and returns null; the query's own
        // result is not used.
        DB.query(DBRoute.of("aidb"), sqlBuild.toString(), new Object[]{}, resultSet -> {

            while (resultSet.next()) {
                String blgids = resultSet.getString("fblgids");
                if (StringUtils.isEmpty(blgids)) {
                    blgids = "606";
                }
                String[] blgidArr = blgids.split(",");
                for (String item : blgidArr) {
                    if (blgs.contains(item)) {
                        processListData.add(new Skill(resultSet.getLong("fid") + "",
                                        resultSet.getString("fnumber"),
                                        resultSet.getString("fname"),
                                        resultSet.getString("fdesc"),
                                        resultSet.getString("fservicedesc"), null
                                )
                        );
                        break;
                    }
                }
            }
            return null;
        });

        // The final order is by the lower-cased pinyin of each name, replacing the modifytime
        // order of both queries.
        processListData.sort(Comparator.comparing(o1 -> PinyinUtils.getPinYin(o1.getName()).toLowerCase()));
        log.info(String.format("获取流程列表:AppNumber:%s,用户权限 %s,技能清单：%s", appId, blgs, JSON.toJSONString(processListData)));
        return processListData;
    }


    public static Process getProcessById(long id) {
        // A load that throws and a missing record both yield null, so callers cannot tell a failed
        // load from an absent id.
        try {

            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ENTITY_PROCESS);
            if (obj == null) {
                return null;
            }
            return convertFromDynamicObject(obj);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * 根据id 获取任务流，组装任务流返回数据结构
     */
    public static List<Skill> getProcessByIds(List<Long> ids) {
        // Loads full records by primary key with the entity type of a fresh gai_process object; no
        // enable, app or rights filtering is applied.
        DynamicObject[] objs = BusinessDataServiceHelper.load(
                ids.toArray(),
                BusinessDataServiceHelper.newDynamicObject(ENTITY_PROCESS).getDataEntityType()
        );

        if (objs == null) {
            return null;
        }
        ArrayList<Skill> processListData = new ArrayList<>();
        for (DynamicObject obj : objs) {
            String blgids = obj.getString("blgids");
            if (StringUtils.isEmpty(blgids)) {
                blgids = "606";
            }
            // Unlike the other builders, the service description is taken from the locale string
            // through GaiLangUtils. The type is set to PROCESS so that getSkillListByCheckLic
            // recognises the skill.
            Skill skill = new Skill(obj.getLong("id") + "",
                    obj.getString(PROCESS_NUMBER),
                    obj.getString(PROCESS_NAME),
                    obj.getString(PROCESS_DES),
                    GaiLangUtils.getEnableLangLocaleString(obj.getLocaleString(PROCESS_SERVICE_DES2)), null
            );

            skill.setType(Skill.Type.PROCESS);

            DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
            List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
            for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                        dObjSuggestedAskData.getString("question"),
                        dObjSuggestedAskData.getString("fileids"));
                suggestedAskDataList.add(askData);
            }
            skill.setSuggestedAsks(suggestedAskDataList);

            // 是否支持上传文件
            String resourceType = obj.getString("filetypes");
            // A null maxuploadnums falls back to 10 before the isnew override below.
            int maxuploadnums = obj.getString("maxuploadnums") == null ? 10 : obj.getInt("maxuploadnums");
            Boolean isupload = obj.getBoolean("isupload");
            Boolean isnew = obj.getBoolean("isnew");
            // Records whose isnew flag is false ignore their stored upload fields and get a fixed
            // setup: upload enabled, at most 10 files, and a fixed list of document and image
            // extensions.
            if (!isnew) {
                maxuploadnums = 10;
                isupload = true;
                resourceType = "[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]";
            }
            ResourceVO resourceVO = new ResourceVO();
            resourceVO.setMaxNumber(maxuploadnums);
            resourceVO.setOtherMaxSzie(150);
            resourceVO.setPicMaxSize(10);
            resourceVO.setSupport(isupload);
            // 上传文件类型处理
            if (StringUtils.isNotEmpty(resourceType)) {
                // The stored file types are a JSON array string flattened to a comma list, e.g.
                // ["pdf","txt"] becomes "pdf,txt"; an empty value is passed on unchanged.
                resourceType = JSONArray.parseArray(resourceType).stream().map(Object::toString).collect(Collectors.joining(","));
            }
            resourceVO.setResources(resourceType);

            if (skill != null) {
                skill.setResourceVO(resourceVO);
            }
            processListData.add(skill);
        }

        return processListData;
    }

    /***
     * 按app校验任务流是否有权限
     * @param id        任务流id
     * @param appNumber 应用编码
     * @param blgs      权益组权限
     */

    public static Skill getProcessByIdAndOther(
            long id, String appNumber, List<String> blgs) {
        // Stays null unless at least one rights-group item passes canShowSkill, which is how a
        // denied process is reported to the caller.
        Skill skill = null;

        long userId = RequestContext.get().getCurrUserId();
        if (blgs == null) {
            // A null blgs means the current user's groups from the license utility are used; it
            // does not turn the check off.
            blgs = GaiLicenseUtils.getUserBLG(userId);
        }
        DynamicObject obj;
        try {
            // Load failures and missing records both return null.
            obj = BusinessDataServiceHelper.loadSingle(id, ENTITY_PROCESS);
        } catch (Exception e) {
            return null;
        }
        if (obj == null) {
            return null;
        }

        // Only records whose enable value equals the YES key are returned.
        if (!obj.getString("enable").equals(EnableEnum.YES.getKeyStr())) {
            return null;
        }

        List<String> appNumberListInDb = new ArrayList<>();
        // Collects the numbers of all bound apps; the property at index 1 of each binding row is
        // read as the referenced app object.
        MulBasedataDynamicObjectCollection appObject = (MulBasedataDynamicObjectCollection) obj.get("app");
        if (!appObject.isEmpty()) {
            for (DynamicObject dynamicObject : appObject) {
                if (dynamicObject != null) {
                    if (dynamicObject.get(1) != null) {
                        String appNumberInDb = ((DynamicObject) dynamicObject.get(1)).getString("number");
                        appNumberListInDb.add(appNumberInDb);
                    }
                }
            }
        }

        // A process bound to no app passes for any appNumber, and a null appNumber skips this
        // check; only a bound process whose apps lack appNumber is rejected. E.g. bindings [crm,
        // hr] with appNumber "fin" return null.
        if (appNumber != null && !appNumberListInDb.isEmpty()) {
            //存在application绑定

            if (!appNumberListInDb.contains(appNumber)) {
                //指定应用下未绑定该任务流
                return null;
            }
        }


        String blgids = obj.getString("blgids");
        if (StringUtils.isEmpty(blgids)) {
            blgids = "606";
        }
        String[] blgidArr = blgids.split(",");
        // The product version is read once and passed to canShowSkill along with the user id, the
        // rights groups and each group item.
        String version = LicenseServiceHelper.getProductVersion();
        // There is no break, so the Skill is rebuilt for every item that passes; each build reads
        // the same record, so the result equals a single build.
        for (String item : blgidArr) {
            if (GaiUtils.canShowSkill(version, userId, blgs, item)) {
                skill = new Skill(obj.getLong("id") + "",
                        obj.getString(PROCESS_NUMBER),
                        obj.getString(PROCESS_NAME),
                        obj.getString(PROCESS_DES),
                        obj.getString(PROCESS_SERVICE_DES2), null
                );

                DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
                for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                    SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                            dObjSuggestedAskData.getString("question"),
                            dObjSuggestedAskData.getString("fileids"));
                    suggestedAskDataList.add(askData);
                }
                skill.setSuggestedAsks(suggestedAskDataList);
            }
        }

        // 是否支持上传文件
        String resourceType = obj.getString("filetypes");
        int maxuploadnums = obj.getString("maxuploadnums") == null ? 10 : obj.getInt("maxuploadnums");
        Boolean isupload = obj.getBoolean("isupload");
        Boolean isnew = obj.getBoolean("isnew");
        if (!isnew) {
            maxuploadnums = 10;
            isupload = true;
            resourceType = "[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]";
        }
        ResourceVO resourceVO = new ResourceVO();
        resourceVO.setMaxNumber(maxuploadnums);
        resourceVO.setOtherMaxSzie(150);
        resourceVO.setPicMaxSize(10);
        resourceVO.setSupport(isupload);
        // 上传文件类型处理
        if (StringUtils.isNotEmpty(resourceType)) {
            resourceType = JSONArray.parseArray(resourceType).stream().map(Object::toString).collect(Collectors.joining(","));
        }
        resourceVO.setResources(resourceType);

        if (skill != null) {
            skill.setResourceVO(resourceVO);
        }

        return skill;
    }

    /***
     * 按id 任务流列表
     * @param ids   支持id批量查询
     * @return 有权限的任务流才返回
     */
    public static List<Skill> getProcessByIdsAndOther(Collection<Long> ids, boolean checkBlg) {
        // Passes no app number and no rights groups, so only the license filter selected by
        // checkBlg can drop records.
        return getProcessByIdsAndOther(ids, null, null, checkBlg);
    }

    /***
     * 按app 查询任务流列表
     * @param ids       id列表 任务流ids
     * @param appNumber 应用编码
     * @param blgs      权益组
     * @return 有权限的任务流才返回
     */
    public static List<Skill> getProcessByIdsAndOther(Collection<Long> ids, String appNumber, List<String> blgs, boolean checkBlg) {

        // Null or empty ids return an immutable empty list; the later early exits return the
        // mutable skillList instead.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }

        List<Skill> skillList = Lists.newArrayListWithExpectedSize(ids.size());
        DynamicObject[] doArr;

        try {
            String selectFields = "id,app,number,name,desc,servicedesc,inputtips,isinputguide,blgids,entryentity_suggestedask," +
                    "question,fileids,isupload,maxuploadnums,filetypes,isnew";
            // Only enabled records among the requested ids are loaded, through the cache, with
            // just the fields that doToSkill reads.
            QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr())
                    .and("id", "in", ids);
            Map<Object, DynamicObject> dyos = BusinessDataServiceHelper.loadFromCache(
                    GaiFormIdEnum.GAI_PROCESS.getId(),
                    selectFields,
                    filter.toArray());
            doArr = dyos.values().toArray(new DynamicObject[0]);
        } catch (Exception e) {
            return skillList;
        }

        if (doArr == null || doArr.length == 0) {
            return skillList;
        }

        List<DynamicObject> skillDos = Lists.newArrayListWithExpectedSize(doArr.length);
        // With an app number, a record is kept when it is bound to no app or when its bindings
        // include that number; with a blank number every loaded record is kept.
        if (StringUtils.isNotBlank(appNumber)) {


            for (DynamicObject skillDo : doArr) {

                List<String> appNumberListInDb = new ArrayList<>();
                MulBasedataDynamicObjectCollection appObject = (MulBasedataDynamicObjectCollection) skillDo.get("app");
                if (!appObject.isEmpty()) {
                    for (DynamicObject dynamicObject : appObject) {
                        if (dynamicObject != null) {
                            if (dynamicObject.get(1) != null) {
                                String appNumberInDb = ((DynamicObject) dynamicObject.get(1)).getString("number");
                                appNumberListInDb.add(appNumberInDb);
                            }
                        }
                    }
                }
                if (appNumberListInDb.isEmpty()) {
                    //未绑定应用的全局任务流
                    skillDos.add(skillDo);
                } else {
                    //存在application绑定
                    if (appNumberListInDb.contains(appNumber)) {
                        //指定应用下绑定该任务流
                        skillDos.add(skillDo);
                    }

                }
            }
        } else {
            skillDos.addAll(Arrays.asList(doArr));
        }
        // Order follows the values of the cache map, not the order of the requested ids.
        for (DynamicObject skillDo : skillDos) {
            skillList.add(doToSkill(skillDo));
        }

        // When checkBlg is set, the built skills are further filtered by license usage.
        if (checkBlg) {

            skillList = getSkillListByCheckLic(skillList);
        }


        return skillList;
    }

    /**
     * Keeps only skills whose id the license helper reports as usable. AGENT ids are checked
     * against the agent form and PROCESS ids against the process form, and the two result sets are
     * merged. A skill of any other type survives only if its id appears in the merged set. E.g.
     * process skills 1 and 2 with usable set {2} leave only skill 2.
     */
    private static List<Skill> getSkillListByCheckLic(List<Skill> processDataList) {
        //按权益过滤
        Set<Long> processIdList = processDataList.stream().filter(skill -> skill.getType() == Skill.Type.PROCESS).map(skill -> Long.valueOf(skill.getId())).collect(Collectors.toSet());
        Set<Long> agentIdList = processDataList.stream().filter(skill -> skill.getType() == Skill.Type.AGENT).map(skill -> Long.valueOf(skill.getId())).collect(Collectors.toSet());
        //按权益过滤
        Set<Long> usedSkillIdList = GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), agentIdList);

        // addAll adds to the set returned by the first helper call, so that same set object holds
        // the merged ids.
        usedSkillIdList.addAll(GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_PROCESS.getId(), processIdList));
        log.info("usedSkillIdList: {}", usedSkillIdList.toString());
        processDataList = processDataList.stream().filter(skill -> usedSkillIdList.contains(Long.valueOf(skill.getId()))).collect(Collectors.toList());


        return processDataList;
    }

    /**
     * Builds the full Skill used by getProcessByIdsAndOther: basic fields, input tips and guide
     * flag, upload settings and suggested questions. It sets no skill type and applies no
     * rights-group check.
     */
    public static Skill doToSkill(DynamicObject obj) {
        Skill skill = new Skill(
                obj.getLong("id") + "",
                obj.getString(PROCESS_NUMBER),
                obj.getString(PROCESS_NAME),
                obj.getString(PROCESS_DES),
                obj.getString(PROCESS_SERVICE_DES2), null
        );
        skill.setInputTips(obj.getString(PROCESS_INPUT_TIPS));// 输入提示
        skill.setInputGuide(obj.getBoolean(PROCESS_IS_INPUT_GUIDE));// 输入引导
        // 是否支持上传文件
        String resourceType = obj.getString("filetypes");
        int maxuploadnums = obj.getString("maxuploadnums") == null ? 10 : obj.getInt("maxuploadnums");
        Boolean isupload = obj.getBoolean("isupload");
        Boolean isnew = obj.getBoolean("isnew");
        if (!isnew) {
            maxuploadnums = 10;
            isupload = true;
            resourceType = "[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]";
        }
        ResourceVO resourceVO = new ResourceVO();
        resourceVO.setMaxNumber(maxuploadnums);
        resourceVO.setOtherMaxSzie(150);
        resourceVO.setPicMaxSize(10);
        resourceVO.setSupport(isupload);
        // 上传文件类型处理
        if (StringUtils.isNotEmpty(resourceType)) {
            resourceType = JSONArray.parseArray(resourceType).stream().map(Object::toString).collect(Collectors.joining(","));
        }
        resourceVO.setResources(resourceType);
        skill.setResourceVO(resourceVO);

        // 引导问题
        DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
        List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
        for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
            SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                    dObjSuggestedAskData.getString("question"),
                    dObjSuggestedAskData.getString("fileids"));
            suggestedAskDataList.add(askData);
        }
        skill.setSuggestedAsks(suggestedAskDataList);
        return skill;
    }


    public static Process getProcessByNumber(String number) {
        // Blank numbers return null without a query.
        if (StringUtils.isBlank(number)) {
            return null;
        }
        QFilter[] filters = {new QFilter("number", "=", number)};
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(
                "gai_process", "id,number,name,desc,servicedesc,flow,useorg,blgids", filters);
        if (objs != null && !objs.isEmpty()) {
            // 只获取第一个
            DynamicObject dynamicObject = objs.entrySet().iterator().next().getValue();
            return convertFromDynamicObject(dynamicObject);
        }

        return null;
    }

    /***
     * 根据任务流id 获取对应的应用编码，取第一个不是Gai的应用操作
     * @param processId 任务流id
     */
    public static String getAppIdByProcess(long processId) {

        // 查找任务流
        String appId = "";
        Process process = getProcessById(processId);
        // A missing process or a blank flow gives the empty string.
        String flowStr = process == null ? "" : process.getFlow();

        if (StringUtils.isBlank(flowStr)) {
            return appId;
        }
        // 查找任务流包含的应用标识

        Flow flow = JsonUtil.fromBase64String(flowStr);
        // Only JavaPluginAction nodes with a non-zero action id refer to custom operation records;
        // other nodes are ignored.
        List<Action> actionList = flow.actionList();
        if (actionList == null || actionList.isEmpty()) {
            return appId;
        }
        List<Long> operationIds = new ArrayList<>(10);
        for (Action action : actionList) {

            if (action instanceof JavaPluginAction && ((JavaPluginAction) action).getActionId() != 0L) {
                operationIds.add(((JavaPluginAction) action).getActionId());
            }
        }
        if (operationIds.isEmpty()) {
            return appId;
        }

        // 根据自定义操作获取应用
        Map<Object, DynamicObject> opMap = BusinessDataServiceHelper.loadFromCache(operationIds.toArray(),
                EntityMetadataCache.getDataEntityType(ENTITY_OPERATION));

        // Operations are visited in flow order, and only those with operationtype "0" count. The
        // first counted operation whose app number is not "gai" wins; if every counted one belongs
        // to "gai" the result is "gai", and if none counts it stays empty. E.g. type-0 operations
        // in apps [gai, crm, hr] give "crm".
        for (Long opId : operationIds) {
            DynamicObject op = opMap.get(opId);
            String type = op.getString(KEY_OPERATION);
            if (!"0".equals(type)) {
                continue;
            }
            DynamicObject app = op.getDynamicObject(KEY_APP);
            appId = app.getString("number");
            if (!APP_GAI.equals(appId)) {
                break;
            }
        }
        return appId;
    }


    /**
     * Null input gives null; a missing use organization becomes 0 in the Process.
     */
    private static Process convertFromDynamicObject(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        DynamicObject org = (DynamicObject) obj.get(PROCESS_USE_ORG);
        long useorg = org == null ? 0 : org.getLong("id");
        return new Process(
                obj.getLong("id"),
                obj.getString(PROCESS_NUMBER),
                obj.getString(PROCESS_NAME),
                useorg,
                obj.getString(PROCESS_DES),
                obj.getString(PROCESS_SERVICE_DES),
                obj.getString(PROCESS_FLOW),
                obj.getString(PROCESS_BLGS)
        );
    }


    /**
     * 分组过滤
     */
    private static List<Long> getProcessGroupIdArr(Long[] groupIds, boolean includeChild) {

        // Loads the given ids and adds each loaded primary key to the result. With includeChild,
        // the child ids that the list query reports for that object's longnumber under the group
        // property come right after it, parsed from strings to longs.
        DynamicObject[] dObjParentGroups = BusinessDataServiceHelper.load(groupIds, MetadataServiceHelper.getDataEntityType(ENTITY_PROCESS));
        List<Long> idArrays = new ArrayList<>(10);

        for (DynamicObject dynamicObject : dObjParentGroups) {

            EntityType entityType = EntityMetadataCache.getDataEntityType(ENTITY_PROCESS);
            String longNumber = dynamicObject.getString("longnumber");
            idArrays.add((Long) dynamicObject.getPkValue());

            if (includeChild) {
                IQuery query = QueryFactory.createQuery();
                GroupProp groupProp = (GroupProp) entityType.getProperty(PROCESS_GROUP);
                List<String> childIdsArrays = query.getChildsId(groupProp, longNumber);

                for (String childGroupId : childIdsArrays) {
                    long id = Long.parseLong(childGroupId);
                    idArrays.add(id);
                }
            }


        }
        return idArrays;
    }


    /**
     * Returns enabled records in the given groups, newest first, with each record's suggested
     * questions in entry sequence order. No rights-group or license filtering is applied and no
     * upload settings are attached.
     */
    public static List<Skill> getProcessListDataByGroupIds(Long[] groupIds) {

        List<Skill> processListData = new ArrayList<Skill>(10);

        QFilter[] qFilters = null;
        qFilters = new QFilter[]{
                new QFilter("enable", "=", EnableEnum.YES.getKeyStr()),
                new QFilter("group", "in", groupIds)
        };
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_PROCESS, "id,group,name,number,desc,servicedesc,inputtips,isinputguide,modifytime,blgids," +
                "entryentity_suggestedask.seq,entryentity_suggestedask.question,entryentity_suggestedask.fileids", qFilters, "modifytime desc, entryentity_suggestedask.seq asc");
        if (objs != null) {
            for (DynamicObject obj : objs) {
                Skill processData = new Skill(obj.getLong("id") + "",
                        obj.getString(PROCESS_NUMBER),
                        obj.getString(PROCESS_NAME),
                        obj.getString(PROCESS_DES),
                        obj.getString(PROCESS_SERVICE_DES2), null
                );
                processData.setInputTips(obj.getString(PROCESS_INPUT_TIPS));
                // 输入引导
                processData.setInputGuide(obj.getBoolean(PROCESS_IS_INPUT_GUIDE));
                // 引导问题
                DynamicObjectCollection suggestedAskDataObjs = obj.getDynamicObjectCollection("entryentity_suggestedask");
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>(suggestedAskDataObjs.size());
                for (DynamicObject dObjSuggestedAskData : suggestedAskDataObjs) {
                    SuggestedAskData askData = new SuggestedAskData(dObjSuggestedAskData.getPkValue().toString(),
                            dObjSuggestedAskData.getString("question"),
                            dObjSuggestedAskData.getString("fileids"));
                    suggestedAskDataList.add(askData);
                }
                processData.setSuggestedAsks(suggestedAskDataList);
                processListData.add(processData);

            }
        }
        return processListData;
    }


    /**
     * 删除未启用任务流关联的自定义操作
     */
    public static void deleteProcessRefOperation(Object[] processIdArr) {
        IDataEntityType dataEntityType = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROCESS.getId()).getDataEntityType();
        DynamicObject[] processDoArr = BusinessDataServiceHelper.load(processIdArr, dataEntityType);
        if (processDoArr != null) {
            for (DynamicObject processDo : processDoArr) {
                // Only records whose enable flag is false are handled; enabled processes keep
                // their operations.
                if (processDo.getBoolean("enable")) {
                    continue;
                }
                // 删除对应自定义操作
                String fflow = processDo.getString(PROCESS_FLOW);
                // The flow is decoded from base64, and its custom-option nodes are cast to
                // JavaPluginAction, whose action ids are the gai_operation records to delete.
                Flow flow = JsonUtil.fromBase64String(fflow);
                List<Action> actionList = flow.getActions();
                if (actionList == null || actionList.isEmpty()) {
                    continue;
                }

                List<Action> operationActionList = actionList.stream().filter(Node::isCusOptionNode).collect(Collectors.toList());
                List<Long> operationIdList = new ArrayList<>(5);
                // 获取自定义操作数
                for (int i = 0; i < operationActionList.size(); i++) {
                    JavaPluginAction javaPluginAction = (JavaPluginAction) operationActionList.get(i);
                    operationIdList.add(javaPluginAction.getActionId());
                }
                // The delete runs once per process, and only when at least one operation id was
                // found.
                if (kd.bos.util.CollectionUtils.isNotEmpty(operationIdList)) {
                    DeleteServiceHelper.delete(GaiFormIdEnum.GAI_OPERATION.getId(),
                            new QFilter("id", "in", operationIdList).toArray());
                }

			}
		}
	}

	/**
	 * Exports each process as a JSON object holding its serialized record, the operations, prompts
	 * and tools its flow refers to, and export metadata. importProcessWithResult reads back the
	 * process, operationJa, promptJa and toolJa keys.
	 */
	public static JSONArray assemblyExportProcess(Object[] processIdArr) {
		RequestContext rc = RequestContext.get();
        // The same DynamicObjectType is used to load the processes and to serialize them.
        DynamicObjectType processDynamicObjectType = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROCESS.getId()).getDynamicObjectType();
        DynamicObject[] processDoArr = BusinessDataServiceHelper.load(processIdArr, processDynamicObjectType);
        JSONArray processJa = new JSONArray();
        for (DynamicObject processDo : processDoArr) {
            JSONObject processJo = new JSONObject();
            String flowBase64 = processDo.getString(PROCESS_FLOW);
            Flow flow = JsonUtil.fromBase64String(flowBase64);
            List<Action> actionList = flow.getActions();
            List<Long> javaPluginActionIdLsit = new ArrayList<>();
            List<Long> llmPromptIdLsit = new ArrayList<>();
            List<Long> toolIdList = new ArrayList<>();
            actionList.forEach(action -> {
                String type = action.getType();
                // The action type is a numeric string mapped to ProcessNodeType. Custom-option,
                // LLM and tool nodes contribute ids; other node types add no exported
                // dependencies.
                ProcessNodeType processNodeType = ProcessNodeType.valueOf(Integer.parseInt(type));
                if (processNodeType == ProcessNodeType.CusOption) {
                    JavaPluginAction javaPluginAction = (JavaPluginAction) action;
                    long actionId = javaPluginAction.getActionId();
                    javaPluginActionIdLsit.add(actionId);
                } else if (processNodeType == ProcessNodeType.Llm) {
                    LLMAction llmAction = (LLMAction) action;
                    long llmPromptId = llmAction.getLlmPromptId();
                    llmPromptIdLsit.add(llmPromptId);
                } else if (processNodeType == ProcessNodeType.Tool) {
                    ToolAction toolAction = (ToolAction) action;
                    toolIdList.add(toolAction.getToolId());
                }
            });
            processJo.put("process", DynamicObjectUtils.dynamicObject2Json(processDo, processDynamicObjectType));

            // importOperation casts each element of the resulting operation array to String, so
            // what dynamicObject2Json returns must stay compatible with that.
            DynamicObject[] operationDoArr = BusinessDataServiceHelper.load(
                    javaPluginActionIdLsit.toArray(),
                    BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_OPERATION.getId()).getDataEntityType());
            if (operationDoArr != null) {
                JSONArray operationJa = new JSONArray();
                DynamicObjectType operationDynamicObjectType = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_OPERATION.getId()).getDynamicObjectType();
                for (DynamicObject operationDo : operationDoArr) {
                    operationJa.add(DynamicObjectUtils.dynamicObject2Json(operationDo, operationDynamicObjectType));
                }
                processJo.put("operationJa", operationJa);
            }
            DynamicObject[] promptDoArr = BusinessDataServiceHelper.load(
                    llmPromptIdLsit.toArray(),
                    BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROMPT.getId()).getDataEntityType()
            );
            if (promptDoArr != null) {
                JSONArray promptJa = new JSONArray();
                DynamicObjectType promptDynamicObjectType = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROMPT.getId()).getDynamicObjectType();
                for (DynamicObject promptDo : promptDoArr) {
                    promptJa.add(DynamicObjectUtils.dynamicObject2Json(promptDo, promptDynamicObjectType));
                }
                processJo.put("promptJa", promptJa);
            }

            // Tools are fetched through ToolUtils.getNoAuthTools rather than a plain load; when it
            // returns null the toolJa key is left out, and importTools returns early on a null
            // array.
            DynamicObject[] toolDoArr = ToolUtils.getNoAuthTools(toolIdList);
            if (toolDoArr != null) {
                JSONArray toolJa = new JSONArray();
                DynamicObjectType toolDynamicObjectType = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_TOOL.getId()).getDynamicObjectType();
                for (DynamicObject toolDo : toolDoArr) {
                    toolJa.add(DynamicObjectUtils.dynamicObject2Json(toolDo, toolDynamicObjectType));
                }
                processJo.put("toolJa", toolJa);
            }


            // Records who exported (user name with id) and from which client context path;
            // importProcessWithResult does not read these keys.
            processJo.put("user", String.format("%s(%s)", rc.getUserName(), rc.getCurrUserId()));
            processJo.put("clientUrl", rc.getClientFullContextPath());
            processJo.put("processId", processDo.getPkValue());
            processJo.put("processName", processDo.getString("name"));
            processJa.add(processJo);
        }
        return processJa;
    }


    /**
     * 导入自定义操作
     *
     * @param importType  增量/覆盖
     * @param operationJa json数据
     */
    public static void importOperation(String importType, JSONArray operationJa) {
        // Collects the imported ids as a comma-separated string for the log.
        String ids = "";
        for (Object obj : operationJa) {
            DynamicObject newOperationDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_OPERATION.getId());
            DynamicObject operationDo = DynamicObjectUtils.json2DynamicObject((String) obj, newOperationDo.getDynamicObjectType());
            DynamicObjectUtils.copyDynamicObject(operationDo, newOperationDo, 2, false, false, false);

            // Any import type other than the INCREMENT id, compared case-insensitively, means
            // overwrite. The operation with the same primary key is deleted first, so the
            // existence check below lets it be saved again.
            boolean increment = StringUtils.equalsIgnoreCase(importType, ImportTypeEnum.INCREMENT.getId());
            if (!increment) {
                DeleteServiceHelper.delete(newOperationDo.getDataEntityType(), new Object[]{newOperationDo.getPkValue()});
            }
            // In increment mode an existing id is skipped with a warning. A new one is saved, then
            // resetCreateInfo reloads it to set its name, creator, modifier and times while
            // leaving its organizations untouched.
            if (!QueryServiceHelper.exists(GaiFormIdEnum.GAI_OPERATION.getId(), newOperationDo.getPkValue())) {
                SaveServiceHelper.save(new DynamicObject[]{newOperationDo});
                resetCreateInfo(newOperationDo, true, false);
                ids = StringUtils.isNotEmpty(ids) ? String.format("%s,%s", ids, newOperationDo.getPkValue()) : newOperationDo.getPkValue() + "";
            } else {
                log.warn("导入方式:{}, 自定义操作：{}({})已存在，忽略本次导入", importType, newOperationDo.getString("name"), newOperationDo.getString("number"));
            }
        }
        log.info("成功导入自定义操作：{}", ids);
    }


    /**
     * Messages about ignored records go into a throwaway builder, and createOrgId 0 makes
     * resetCreateOrg use the current request organization.
     */
    public static Map<String, Integer> importProcessWithResult(String content, String importType, boolean increment) {
        return importProcessWithResult(new StringBuilder(), content, importType, increment, 0L);
    }

    public static Map<String, Integer> importProcessWithResult(String content, String importType, boolean increment, long createOrgId) {
        return importProcessWithResult(new StringBuilder(), content, importType, increment, createOrgId);
    }

    /**
     * 导入任务流操作
     *
     * @param content 导出的任务流json数据
     */
    public static Map<String, Integer> importProcessWithResult(StringBuilder ignoreMsgSB, String content, String importType, boolean increment, long createOrgId) {
        // The returned map holds two entries, successCount and ingoreCount, counting processes
        // saved and processes skipped.
        Map<String, Integer> map = new HashMap<>(2);
        int successCount = 0;
        int ingoreCount = 0;
        // content must be the JSON array built by assemblyExportProcess; each entry's dependent
        // arrays are stored as strings and parsed again here.
        JSONArray resultJa = JSON.parseArray(content);
        for (Object processObj : resultJa) {
            JSONObject processJo = (JSONObject) processObj;
            String process = processJo.getString("process");
            JSONArray promptJa = JSON.parseArray(processJo.getString("promptJa"));
            JSONArray operationJa = JSON.parseArray(processJo.getString("operationJa"));
            JSONArray toolJa = JSON.parseArray(processJo.getString("toolJa"));

            DynamicObject newProcessDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROCESS.getId());
            DynamicObject processDo = DynamicObjectUtils.json2DynamicObject(process, newProcessDo.getDynamicObjectType());
            // Existence checks and deletes below use the primary key carried by this copy, so an
            // exported record is matched by its exported id.
            newProcessDo = DynamicObjectUtils.deepCopy(processDo, true, false);
            // Increment mode: creator, times and organizations are reset first. The process and
            // its operations are imported only if no record with that id exists; otherwise it
            // counts as ignored and a localized message is appended.
            if (increment) {
                resetBasicInfo(newProcessDo);
                resetCreateOrg(newProcessDo, createOrgId);
                // 增量只导入新的
                if (!QueryServiceHelper.exists(GaiFormIdEnum.GAI_PROCESS.getId(), newProcessDo.getPkValue())) {
                    importProcess(importType, newProcessDo, operationJa);
                    successCount++;
                } else {
                    ingoreCount++;
                    ignoreMsgSB.append(ResManager.loadKDString("%s：已忽略，数据已存在", "ProcessService_0", "ai-gai-core", newProcessDo.getString("name")));
                    ignoreMsgSB.append("\n");
                    log.warn("导入方式:{}, 任务流：{}({})已存在，忽略本次导入", importType, newProcessDo.getString("name"), newProcessDo.getString("number"));
                }
            } else {
                // 预置不允许导入变更
                if (QueryServiceHelper.exists(GaiFormIdEnum.GAI_PROCESS.getId(),
                        new QFilter[]{new QFilter("id", "=", newProcessDo.getPkValue()),
                                new QFilter("ispreset", "=", true)})) {
                    // 已存在预置的数据不允许导入更新
                    ingoreCount++;
                    // A preset record (ispreset true) with the same id is never overwritten; the
                    // entry counts as ignored.
                    ignoreMsgSB.append(ResManager.loadKDString("%s：已忽略，预置的数据不允许导入更新", "ProcessService_1", "ai-gai-core", newProcessDo.getString("name")));
                    ignoreMsgSB.append("\n");
                    log.warn("导入方式:{}, 任务流：{}({})是预置任务流，忽略本次导入", importType, newProcessDo.getString("name"), newProcessDo.getString("number"));
                } else {
                    // 覆盖：先删除已有数据再导入
                    log.warn("导入方式:{}, 任务流：{}({})", importType, newProcessDo.getString("name"), newProcessDo.getString("number"));
                    // Overwrite mode: the existing record with this id is deleted, creator, times
                    // and organizations are reset, and the process with its operations is saved
                    // anew.
                    DeleteServiceHelper.delete(newProcessDo.getDataEntityType(), new Object[]{newProcessDo.getPkValue()});
                    resetBasicInfo(newProcessDo);
                    resetCreateOrg(newProcessDo, createOrgId);
                    importProcess(importType, newProcessDo, operationJa);
                    successCount++;
                }

            }

			// Prompts and tools are imported for every entry, even when the process itself was
			// ignored above.
			String ids = "";
			for (Object obj : promptJa) {
				DynamicObject newPromptDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROMPT.getId());
				DynamicObject promptDo = DynamicObjectUtils.json2DynamicObject((String) obj, newPromptDo.getDynamicObjectType());
				newPromptDo = DynamicObjectUtils.deepCopy(promptDo, true, false);

                // As with operations, overwrite mode deletes the prompt with the same id first, so
                // only increment mode can skip an existing prompt.
                if (!increment) {
                    DeleteServiceHelper.delete(newPromptDo.getDataEntityType(), new Object[]{newPromptDo.getPkValue()});
                }
                if (!QueryServiceHelper.exists(GaiFormIdEnum.GAI_PROMPT.getId(), newPromptDo.getPkValue())) {

                    // 防止导入bdu缺失导致任务流出现问题
                    newPromptDo.set("prompt_repo_config", new DynamicObjectCollection());

                    // After its repository configuration entries are cleared, the prompt gets a
                    // reset creator, times and organizations and is saved through importPrompt.
                    resetBasicInfo(newPromptDo);
                    resetCreateOrg(newPromptDo, createOrgId);
                    importPrompt(newPromptDo);
                    ids = StringUtils.isNotEmpty(ids) ? String.format("%s,%s", ids, newPromptDo.getPkValue()) : newPromptDo.getPkValue() + "";
                } else {
                    log.warn("提示词：{}({})已存在，忽略本次导入", newPromptDo.getString("name"), newPromptDo.getString("number"));
                }
            }

            log.info("成功导入Prompt：{}", ids);

            // Tools are saved in one batch for each process entry.
            importTools(toolJa, increment, createOrgId);
        }
        map.put("successCount", successCount);
        map.put("ingoreCount", ingoreCount);
        return map;
    }

    /**
     * A null array means the export had no tool list. Each tool is prepared like a prompt: deleted
     * first in overwrite mode, skipped if its id already exists. All new tools are then saved
     * together in one saveOperate call, and a failed result throws KDBizException with the
     * operation messages.
     */
    private static void importTools(JSONArray toolJa, boolean increment, long createOrgId) {
        if (toolJa == null){
            return;
        }
        String ids = "";
        List<DynamicObject> tools = new ArrayList<>();
        for (Object obj : toolJa) {
            DynamicObject newToolDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_TOOL.getId());
            DynamicObject toolDo = DynamicObjectUtils.json2DynamicObject((String) obj, newToolDo.getDynamicObjectType());
            newToolDo = DynamicObjectUtils.deepCopy(toolDo, true, false);

            if (!increment) {
                DeleteServiceHelper.delete(newToolDo.getDataEntityType(), new Object[]{newToolDo.getPkValue()});
            }
            if (!QueryServiceHelper.exists(GaiFormIdEnum.GAI_TOOL.getId(), newToolDo.getPkValue())) {
                resetBasicInfo(newToolDo);
                resetCreateOrg(newToolDo, createOrgId);
                tools.add(newToolDo);
                ids = StringUtils.isNotEmpty(ids) ? String.format("%s,%s", ids, newToolDo.getPkValue()) : newToolDo.getPkValue() + "";
            } else {
                log.warn("工具：{}({})已存在，忽略本次导入", newToolDo.getString("name"), newToolDo.getString("number"));
            }
        }

        // These option variables ask the save operation to skip interaction, warnings and
        // confirmations, the same as in importProcess and importPrompt.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreconfirm", "true");
        OperationResult opResult = SaveServiceHelper.saveOperate(GaiFormIdEnum.GAI_TOOL.getId(),
                tools.toArray(new DynamicObject[0]), option);
        if (!opResult.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getOperationResultMessage(opResult));
        }
        log.info("成功导入工具：{}", ids);
    }

    /**
     * Sets org, createorg and useorg to one organization loaded with id, name and number; a
     * createOrgId of zero or less means the current request organization.
     */
    private static void resetCreateOrg(DynamicObject newProcessDo, long createOrgId) {
        if (createOrgId <= 0) {
            createOrgId = RequestContext.get().getOrgId();
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(createOrgId,
                "bos_org", String.format("%s,%s,%s", "id", "name", "number"));
        newProcessDo.set("org", org);
        newProcessDo.set("createorg", org);
        newProcessDo.set("useorg", org);
    }

    /**
     * The creator is replaced only when the current user id is above zero; create and modify times
     * are always set to now.
     */
    private static void resetBasicInfo(DynamicObject newProcessDo) {
        RequestContext rc = RequestContext.get();
        long curUserId = rc.getCurrUserId();
        if (curUserId > 0) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(curUserId,
                    "bos_user", String.format("%s,%s,%s", "id", "name", "number"));
            newProcessDo.set("creator", user);
        }
        newProcessDo.set("createtime", KDDateUtils.now());
        newProcessDo.set("modifytime", KDDateUtils.now());
    }

    private static void importProcess(String importType, DynamicObject newProcessDo, JSONArray operationJa) {
        // A missing or zero maxuploadnums becomes 10, the same fallback the Skill builders use.
        if (newProcessDo.get("maxuploadnums") == null || String.valueOf(newProcessDo.get("maxuploadnums")).equals("0")) {
            newProcessDo.set("maxuploadnums", 10);//set default value, old process has no this field value
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreconfirm", "true");
        // The process is saved before its operations; a failed save throws before importOperation
        // runs, so no operations are imported for that process.
        OperationResult opResult = SaveServiceHelper.saveOperate(ENTITY_PROCESS, new DynamicObject[]{newProcessDo}, option);
        if (!opResult.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getOperationResultMessage(opResult));
        }

		importOperation(importType, operationJa);
	}

	private static void fixBdU(String tableName, long bdId, long orgId) {
        DB.execute(DBRoute.of("aidb"), "delete from " + tableName + " where fdataid = ?", new Object[]{bdId});
        boolean flag = DB.execute(DBRoute.of("aidb"),
                "insert into " + tableName + "(fdataid, fcreateorgid, fuseorgid) values(?,?,?)",
                new Object[]{bdId, orgId, orgId});
        log.info("fixBdU {} : {}", tableName, flag);
    }

    /**
     * 导入提示词
     */
    public static void importPrompt(DynamicObject newPromptDo) {
        // Saves one prompt with the same option variables as the other imports; a failed result
        // throws KDBizException carrying the operation messages.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreconfirm", "true");
        OperationResult opResult = SaveServiceHelper.saveOperate("gai_prompt", new DynamicObject[]{newPromptDo}, option);
        if (!opResult.isSuccess()) {
            throw new KDBizException(OperationResultUtil.getOperationResultMessage(opResult));
        }
    }

    private static void fillMultiLangName(DynamicObject dynamicObject) {
        String multiLangTableName = String.format("%s_l", dynamicObject.getDataEntityType().getAlias());
        DB.execute(DBRoute.of("aidb"), String.format("delete from %s where fid = ?", multiLangTableName), new Object[]{dynamicObject.getPkValue()});
        DB.execute(DBRoute.of("aidb"), String.format("insert into %s(fpkid, fid, flocaleid, fname) values(?,?,?,?)", multiLangTableName),
                new Object[]{ID.genStringId(), dynamicObject.getPkValue(), "zh_CN", dynamicObject.getString("name")});
    }

    /**
     * Must run after the object has been saved, because it reloads the stored record by primary
     * key and updates that copy. The name comes from the passed object's locale string. Creator
     * and modifier become the current user id when resetUser is set, and org, createorg and useorg
     * become the current organization when resetOrg is set. Both times are set to now.
     */
    public static void resetCreateInfo(DynamicObject dynamicObject, boolean resetUser, boolean resetOrg) {
        RequestContext rc = RequestContext.get();
        DynamicObject updateDo = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), dynamicObject.getDynamicObjectType());
        updateDo.set("name", dynamicObject.getLocaleString("name"));
        if (resetUser) {
            updateDo.set("creator", rc.getCurrUserId());
            updateDo.set("modifier", rc.getCurrUserId());
        }
        if (resetOrg) {
            updateDo.set("org", rc.getOrgId());
            updateDo.set("createorg", rc.getOrgId());
            updateDo.set("useorg", rc.getOrgId());
        }
        updateDo.set("createtime", KDDateUtils.now());
        updateDo.set("modifytime", KDDateUtils.now());
        SaveServiceHelper.update(new DynamicObject[]{updateDo});
    }

}
