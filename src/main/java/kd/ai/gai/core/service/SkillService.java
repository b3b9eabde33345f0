/*
 * Stores and reads the skills attached to an assistant, where each row in the skill form links one
 * assistant to an agent or a process by that target's id, along with a display order, a plain and
 * a multilingual service description, and a default language. saveList upserts rows in memory
 * against the assistant's existing rows, saving new and changed rows before deleting removed ones.
 * getList and getSkills load the rows sorted by order, batch-fetch the referenced agents and
 * processes, and build Skill objects, skipping rows whose target was not returned. getSkillList
 * and checkSkillPermission then filter such a list in place by data permission and language, so
 * the list they receive must be mutable.
 */
package kd.ai.gai.core.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.dao.SourceCodeDao;
import kd.ai.gai.core.domain.dto.SourceCodeInfo;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.Question;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.util.GaiLangUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 助理节点技能
 */
public class SkillService {
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String ASSISTANT = "assistant";
    public static final String ORDER = "order";
    public static final String SKILL_ID = "skillid";
    public static final String SKILL_TYPE = "skilltype";
    public static final String SKILL_SERVICE_DES = "skillservicedesc";
    public static final String SKILL_SERVICE_DESC_ML = "servicedescml";
    public static final String DEFAULT_LANG = "defaultlang";
    /**
     * Marker value for a skill's default language; checkSkillPermission keeps such skills whatever
     * the current language is.
     */
    public static final String D_LANG = "d_lang";
    /**
     * Comma-joined field list that saveList, getList and getSkills pass to the load calls.
     */
    private static final String QUERY_4_LIST_FIELDS = ID + "," + SKILL_ID + "," + SKILL_TYPE + "," + SKILL_SERVICE_DES + "," + SKILL_SERVICE_DESC_ML + "," + DEFAULT_LANG + "," + ORDER + "," + ASSISTANT;
    /**
     * Entity holding the skill rows; the agent and process form ids below are only used for
     * permission lookups in permissionCheck.
     */
    public static final String SKILL_FORM_ID = "gai_skill";
    public static final String AGENT_FORM_ID = "gai_agent";
    public static final String PROCESS_FORM_ID = "gai_process";
    private static final Log log = LogFactory.getLog(SkillService.class);

    /**
     * Agent转Skill
     *
     * @param agent agent数据
     * @param order 排序
     * @return 技能数据
     */
    public static Skill Agent2Skill4Save(Agent agent, int order) {
        // Sets only id, type, order and description; the id is the agent id turned into a string
        // by concatenation, so agent id 42 becomes "42".
        Skill skill = new Skill();
        skill.setId(agent.getAgentId() + "");  // 引用agent的id
        skill.setType(Skill.Type.AGENT);  // agent
        skill.setOrder(order);
        skill.setServiceDes(agent.getDescription()); // 使用agent自己的介绍
        return skill;
    }

    /**
     * For a process the lookup is by number and returns 0 when nothing matches; every other type
     * is resolved through AgentService.
     */
    public static long getIdByNumber(Skill.Type skillType, String skillNumber) {
        if (skillType == Skill.Type.PROCESS) {
            kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessByNumber(skillNumber);
            if (process != null) {
                return process.getId();
            } else {
                return 0L;
            }
        } else {
            return AgentService.getAgentIdByNumber(skillNumber);
        }
    }

    /**
     * Deletes by the row's own primary key, not by skillid, and the assistant condition limits it
     * to rows of that assistant, so ids from another assistant are not deleted.
     */
    public static void deleteSkill(long assistantId, List<Long> ids) {
        QFilter[] qFilters = new QFilter[]{new QFilter(ASSISTANT, "=", assistantId)
                .and("id", "in", ids)};
        DeleteServiceHelper.delete(SKILL_FORM_ID, qFilters);
    }

    public static void saveList(long assistantId, List<Skill> skillList, List<Long> deletedIds) {
        // Loads the assistant's rows once, and every incoming skill is matched against this array
        // in memory.
        DynamicObject[] load = BusinessDataServiceHelper.load(SKILL_FORM_ID, QUERY_4_LIST_FIELDS,
                new QFilter[]{new QFilter(ASSISTANT, "=", assistantId)});
        List<DynamicObject> addList = new ArrayList<>(8);
        List<DynamicObject> updateList = new ArrayList<>(8);

        // Removes incoming skills with the same id and keeps the first; for example two entries
        // with id "7" give one row. The values come from a hash map, so input order is lost, and
        // only the order field carries the display order.
        List<Skill> newSkills = new ArrayList<>(skillList.stream().collect(Collectors.toMap(Skill::getId, p -> p, (p1, p2) -> p1)).values());
        for (Skill skill : newSkills) {
            // Matches the stored skillid against the parsed id by a linear scan, so a non-numeric
            // id throws NumberFormatException; if several stored rows share the id, only the first
            // one is updated.
            DynamicObject object = Arrays.stream(load).filter(dynamicObject -> dynamicObject.getLong(SKILL_ID) == Long.parseLong(skill.getId())).findFirst().orElse(null);
            if (object == null) {
                //新增
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SKILL_FORM_ID);
                buildDynamicObj(assistantId, skill, dynamicObject);
                addList.add(dynamicObject);
            } else {
                // 修改
                buildDynamicObj(assistantId, skill, object);
                updateList.add(object);
            }
        }
        // 批量保存
        if (!addList.isEmpty()) {
            // New and updated rows are saved in two separate calls, and each call is skipped when
            // its list is empty.
            SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
        }
        if (!updateList.isEmpty()) {
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }

        // Deletion runs after both saves and matches skillid, not the row id, so an id given both
        // in skillList and in deletedIds ends up deleted; a null list skips deletion.
        if (deletedIds != null) {
            // 最后删除
            DeleteServiceHelper.delete(SKILL_FORM_ID, new QFilter[]{new QFilter(ASSISTANT, "=", assistantId).and(SKILL_ID, "in", deletedIds)});
        }
    }

    /**
     * Overwrites every field it handles on the given object; the default language is not set here,
     * so an updated row keeps its stored value. The multilingual description is narrowed to the
     * enabled languages, and a null map stores null.
     */
    private static void buildDynamicObj(long assistantId, Skill skill, DynamicObject dynamicObject) {
        dynamicObject.set(ORDER, skill.getOrder());
        dynamicObject.set(SKILL_SERVICE_DES, skill.getServiceDes());
        dynamicObject.set(SKILL_SERVICE_DESC_ML, skill.getServiceDescML() != null ? GaiLangUtils.getEnableLangLocaleString(LocaleString.fromMap(skill.getServiceDescML())) : null);
        dynamicObject.set(SKILL_ID, skill.getId());
        dynamicObject.set(SKILL_TYPE, skill.getType());
        dynamicObject.set(ASSISTANT, assistantId);
    }

    /**
     * Deletes all of the assistant's rows first, then inserts every skill in a single save; there
     * is no de-duplication, so a repeated id produces two rows, and the multilingual map is passed
     * on without a null check.
     */
    @Deprecated
    public static void clearAndSaveList(long assistantId, List<Skill> skillList) {
        // 先删除 再保存
        QFilter[] qFilters = new QFilter[]{new QFilter(ASSISTANT, "=", assistantId)};
        DeleteServiceHelper.delete(SKILL_FORM_ID, qFilters);
        DynamicObject[] dynamicObjects = new DynamicObject[skillList.size()];
        // 循环构建
        for (int i = 0; i < skillList.size(); i++) {
            Skill skill = skillList.get(i);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(SKILL_FORM_ID);
            dynamicObject.set(ORDER, skill.getOrder());
            dynamicObject.set(SKILL_SERVICE_DES, skill.getServiceDes());
            dynamicObject.set(SKILL_SERVICE_DESC_ML, GaiLangUtils.getEnableLangLocaleString(LocaleString.fromMap(skill.getServiceDescML())));
            dynamicObject.set(SKILL_ID, skill.getId());
            dynamicObject.set(SKILL_TYPE, skill.getType());
            dynamicObject.set(ASSISTANT, assistantId);
            dynamicObjects[i] = dynamicObject;
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    public static List<Skill> getList(long assistantId, String appId, List<String> blgs, boolean forceShowAllAgent, boolean checkBlg) {
        return getSkills(assistantId, appId, blgs, forceShowAllAgent, checkBlg);
    }

    /**
     * Same as the five-argument form with checkBlg set to true.
     */
    public static List<Skill> getList(long assistantId, String appId, List<String> blgs, boolean forceShowAllAgent) {
        return getSkills(assistantId, appId, blgs, forceShowAllAgent, true);
    }

    /**
     * Takes the older getList(long, boolean) path rather than getSkills, so no app or blgs
     * filtering is applied, and neither the jump URL nor the default language is filled in.
     */
    public static List<Skill> getList(long assistantId) {
        return getList(assistantId, true);
    }

    /**
     * Defaults forceShowAllAgent to false and checkBlg to true.
     */
    public static List<Skill> getList(long assistantId, String appId, List<String> blgs) {
        return getSkills(assistantId, appId, blgs, false, true);
    }

    public static List<Skill> getPermissionList(long assistantId, String appId, List<String> blgs) {
        // The list from getSkills is mutable, so checkSkillPermission can remove entries from it
        // before it is returned.
        List<Skill> skills = getSkills(assistantId, appId, blgs, false, true);
        checkSkillPermission(assistantId, skills);
        return  skills;
    }

    /**
     * 助理的技能处理权限
     * @param assistantId 助理id
     * @param skills 技能列表
     */
    public static void checkSkillPermission(long assistantId, List<Skill> skills) {
        //非全员助理 需要剔除无权限的技能
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(assistantId,
                GaiFormIdEnum.GAI_ASS.getId(),
                "allstaffassistant,skillenablelang");
        // When the assistant is not open to all staff, skills the current user has no data
        // permission for are removed; getSkillList edits the same list, so the reassignment still
        // affects the caller's list.
        boolean allStaffAssistant = dynamicObject.getBoolean("allstaffassistant");
        if (!allStaffAssistant) {
            skills = getSkillList(skills, false);
        }
        // 按照语言也过滤一遍
        boolean skillEnableLang = dynamicObject.getBoolean("skillenablelang");
        if (skillEnableLang) {
            Iterator<Skill> iterator = skills.iterator();
            while (iterator.hasNext()) {
                Skill skill = iterator.next();
                // A skill is kept when it has no default language, when its language equals the
                // current Lang name, or when it carries D_LANG; for example, a skill whose default
                // language is neither the current one nor D_LANG is removed.
                if (!StringUtils.isNotEmpty(skill.getDefaultLang()) ||
                        skill.getDefaultLang().equals(Lang.get().name()) ||
                        D_LANG.equals(skill.getDefaultLang())) {
                    continue;
                }
                iterator.remove();
            }
        }
    }

    public static boolean isAllStaffAssistant(long assistantId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(assistantId,
                GaiFormIdEnum.GAI_ASS.getId(),
                "allstaffassistant");
        return dynamicObject.getBoolean("allstaffassistant");
    }

    public static List<Skill> getList(long assistantId, boolean checkBlg) {
        // An id of 0 returns an empty list without querying.
        if (assistantId == 0) {
            return new ArrayList<>();
        }
        QFilter[] qFilters = new QFilter[]{new QFilter(ASSISTANT, "=", assistantId)};
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(SKILL_FORM_ID, QUERY_4_LIST_FIELDS,
                qFilters, ORDER);
        // One set of referenced ids serves both the agent lookup and the process lookup; the
        // stored type of each row later decides which map is consulted.
        Set<Long> skillIdSet = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong(SKILL_ID))
                .collect(Collectors.toSet());

        List<AgentSample> agents = AgentService.getAgentListByIdList(Lists.newArrayList(skillIdSet), checkBlg);
        Map<Long, AgentSample> agentMap = Maps.newHashMapWithExpectedSize(agents.size());
        for (AgentSample agent : agents) {
            Long id = Long.valueOf(agent.getAgentId());
            agentMap.put(id, agent);
        }
        List<Skill> processList = ProcessService.getProcessByIdsAndOther(skillIdSet, checkBlg);
        Map<Long, Skill> processMap = Maps.newHashMapWithExpectedSize(agents.size());
        for (Skill skill : processList) {
            Long id = Long.parseLong(skill.getId());
            processMap.put(id, skill);
        }

        List<Skill> skills = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Skill skill = new Skill();
            long skillId = dynamicObject.getLong(SKILL_ID);
            String skillServiceDesc = dynamicObject.getString(SKILL_SERVICE_DES);
            skill.setId(skillId + "");
            String skillType = dynamicObject.getString(SKILL_TYPE);
            // Any type other than AGENT, including an empty one, is handled as a process.
            if (Skill.Type.AGENT.name().equals(skillType)) {
                AgentSample agent = agentMap.get(skillId);
                // A row whose agent was not returned, for example because it was filtered out by
                // checkBlg or deleted, is logged and left out of the result.
                if (agent == null) {
                    log.info("这个id：{}没有对应的agent，已经忽略", skillId);
                    continue;
                }
                skill.setType(Skill.Type.AGENT);
                // 查询agent的名称、图标
                skill.setName(agent.getName());
                skill.setNumber(agent.getNumber());
                skill.setPicture(agent.getPicture());
                skill.setBgColor(agent.getBgColor());
                skill.setPrologue(agent.getPrologue());
                skill.setResourceVO(agent.getResourceVO());
                List<Question> questions = agent.getQuestionList();
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>();
                // Each agent question becomes a suggested ask with "1" as its first argument; when
                // the agent has no question list, the suggested asks stay unset.
                if (questions != null) {
                    for (Question question : questions) {
                        suggestedAskDataList.add(new SuggestedAskData("1",question.getValue(),null));
                    }
                    skill.setSuggestedAsks(suggestedAskDataList);
                }
            } else {
                skill.setType(Skill.Type.PROCESS);
                Skill process = processMap.get(skillId);
                if (process == null) {
                    log.info("这个id：{}没有对应的process，已经忽略", skillId);
                    continue;
                }
                skill.setName(process.getName());
                skill.setNumber(process.getNumber());
                skill.setSuggestedAsks(process.getSuggestedAsks());
                skill.setPrologue(process.getPrologue());
                skill.setResourceVO(process.getResourceVO());
            }
            skill.setServiceDes(skillServiceDesc);
            ILocaleString serviceDescML = dynamicObject.getLocaleString(SKILL_SERVICE_DESC_ML);
            // When the multilingual description has no value for the current locale, the plain
            // description is used for all languages instead.
            if (StringUtils.isBlank(serviceDescML.getLocaleValue())) {
                serviceDescML = new LocaleString(skillServiceDesc);
            }
            skill.setServiceDescML(GaiLangUtils.getEnableLangLocaleString(serviceDescML));
            skill.setOrder(dynamicObject.getInt(ORDER));
            skills.add(skill);
        }
        return skills;
    }

    /**
     * 剔除当前用户无数据权限的技能
     *
     * @param skillList 技能列表，会被原地修改
     * @param isFull 为true时不做过滤
     * @return 过滤后的技能列表
     */
    public static List<Skill> getSkillList(List<Skill> skillList, boolean isFull) {
        // With isFull set the list is returned untouched; otherwise entries are removed from the
        // caller's list, so an immutable list fails here.
        if (isFull) {
            return skillList;
        }
        List<Long> ids = new ArrayList<>(10);
        // Ids the user may access in the agent form and in the process form are merged into one
        // list, and a skill is kept if its id appears in either.
        ids.addAll(permissionCheck(AGENT_FORM_ID));
        ids.addAll(permissionCheck(PROCESS_FORM_ID));
        if (!skillList.isEmpty()) {
            Iterator<Skill> iterator = skillList.iterator();
            while (iterator.hasNext()) {
                Skill skill = iterator.next();
                // Membership is checked by a linear contains on the list, and each skill id is
                // parsed as a long.
                if (!ids.contains(Long.parseLong(skill.getId()))) {
                    iterator.remove();
                }
            }
        }
        return skillList;
    }

    public static List<Long> permissionCheck(String formId) {
        // Only records whose enable field equals the YES key are counted.
        QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        //校验应用级别的权限
        long userId = RequestContext.get().getCurrUserId();
        MainEntityType met = MetadataServiceHelper.getDataEntityType(formId);
        // Resolves the app id from the app number in the form's metadata, because the permission
        // call needs the app id.
        String appId = BizAppServiceHelp.getAppIdByAppNumber(met.getAppId());
        QFilter permissionFilter = PermissionServiceHelper.getDataPermission(userId, appId, formId);
        List<Long> ids = new ArrayList<>();
        // A null permission filter gives no ids for this form, so getSkillList then keeps none of
        // this form's skills unless the other form allows them.
        if (permissionFilter == null) {
            return ids;
        }
        qFilter.and(permissionFilter);
        // Only the id field is loaded, and every matching record adds its id.
        DynamicObject[] toolDoArr = BusinessDataServiceHelper.load(formId, "id", new QFilter[]{qFilter});
        if (toolDoArr != null && toolDoArr.length > 0) {
            for (DynamicObject toolDo : toolDoArr) {
                ids.add(toolDo.getLong("id"));
            }
        }

        return ids;
    }

    /**
     * Works like getList(long, boolean), but also passes appId, blgs and forceShowAllAgent to the
     * lookups, adds the source-code jump URL and extra agent fields, and copies the default
     * language.
     */
    public static List<Skill> getSkills(long assistantId, String appId, List<String> blgs, boolean forceShowAllAgent, boolean checkBlg) {
        if (assistantId == 0) {
            return new ArrayList<>();
        }
        QFilter[] qFilters = new QFilter[]{new QFilter(ASSISTANT, "=", assistantId)};
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(SKILL_FORM_ID, QUERY_4_LIST_FIELDS,
                qFilters, ORDER);
        Set<Long> skillIdSet = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong(SKILL_ID))
                .collect(Collectors.toSet());
        // Records for each returned id whether it is an agent or a process, which is the input
        // SourceCodeDao needs; processes are written after agents, so an id found in both is
        // marked PROCESS.
        Map<Long, String> skillIdMap = new HashMap<>(skillIdSet.size());
        List<AgentSample> agents = AgentService.getAgentListByIdList(Lists.newArrayList(skillIdSet), appId, forceShowAllAgent, checkBlg);
        Map<Long, AgentSample> agentMap = Maps.newHashMapWithExpectedSize(agents.size());
        for (AgentSample agent : agents) {
            Long id = Long.valueOf(agent.getAgentId());
            agentMap.put(id, agent);
            skillIdMap.put(id, "AGENT");
        }
        List<Skill> processList = ProcessService.getProcessByIdsAndOther(skillIdSet, appId,  blgs,  checkBlg);
        Map<Long, Skill> processMap = Maps.newHashMapWithExpectedSize(agents.size());
        for (Skill skill : processList) {
            Long id = Long.parseLong(skill.getId());
            processMap.put(id, skill);
            skillIdMap.put(id, "PROCESS");
        }
        // 通过 skillIdMap 获取技能的源码信息
        Map<Long, SourceCodeInfo> sourceCodeInfos = SourceCodeDao.getSourceCodeInfos(skillIdMap);

        List<Skill> skills = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Skill skill = new Skill();
            long skillId = dynamicObject.getLong(SKILL_ID);
            String skillServiceDesc = dynamicObject.getString(SKILL_SERVICE_DES);
            skill.setId(skillId + "");
            String skillType = dynamicObject.getString(SKILL_TYPE);
            if (Skill.Type.AGENT.name().equals(skillType)) {
                AgentSample agent = agentMap.get(skillId);
                // A row whose agent was not returned by the app, blgs and checkBlg filters is
                // logged and left out.
                if (agent == null) {
                    log.info("这个id：{}没有对应的agent，已经忽略", skillId);
                    continue;
                }
                skill.setType(Skill.Type.AGENT);
                // 查询agent的名称、图标
                skill.setName(agent.getName());
                skill.setNumber(agent.getNumber());
                skill.setPicture(agent.getPicture());
                skill.setBgColor(agent.getBgColor());
                skill.setResourceVO(agent.getResourceVO());
                skill.setPrologue(agent.getPrologue());
                skill.setInputTips(agent.getInputTips());
                skill.setInputGuide(agent.isInputGuide());
                skill.setAgentType(agent.getType());
                skill.setAicreatorConfig(agent.getAicreatorConfig());
                List<Question> questions = agent.getQuestionList();
                List<SuggestedAskData> suggestedAskDataList = new ArrayList<>();
                if (questions != null) {
                    for (Question question : questions) {
                        suggestedAskDataList.add(new SuggestedAskData("1", question.getValue(), null));
                    }
                    skill.setSuggestedAsks(suggestedAskDataList);
                }
            } else {
                skill.setType(Skill.Type.PROCESS);
                Skill process = processMap.get(skillId);
                // A row whose process was not returned is logged and left out, the same way as for
                // agents.
                if (process == null) {
                    log.info("这个id：{}没有对应的process，已经忽略", skillId);
                    continue;
                }
                skill.setName(process.getName());
                skill.setNumber(process.getNumber());
                skill.setSuggestedAsks(process.getSuggestedAsks());
                skill.setPrologue(process.getPrologue());
                skill.setInputTips(process.getInputTips());
                skill.setInputGuide(process.isInputGuide());
                skill.setResourceVO(process.getResourceVO());
            }
            // The source-code map may be null, and a skill with no entry keeps an unset jump URL.
            if (sourceCodeInfos != null){
                SourceCodeInfo sourceCodeInfo = sourceCodeInfos.get(skillId);
                if (sourceCodeInfo != null ) {
                    skill.setAssistantJumpUrl(sourceCodeInfo.getAssistantJumpUrl());
                }
            }
            skill.setServiceDes(skillServiceDesc);
            ILocaleString serviceDescML = dynamicObject.getLocaleString(SKILL_SERVICE_DESC_ML);
            if (StringUtils.isBlank(serviceDescML.getLocaleValue())) {
                serviceDescML = new LocaleString(skillServiceDesc);
            }
            skill.setServiceDescML(GaiLangUtils.getEnableLangLocaleString(serviceDescML));
            skill.setOrder(dynamicObject.getInt(ORDER));
            // 用于按当前语言过滤技能
            skill.setDefaultLang(dynamicObject.getString(DEFAULT_LANG));
            skills.add(skill);
        }
        return skills;
    }
}
