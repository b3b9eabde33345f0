/*
 * Defines the flow's start node, which publishes dynamic system parameters and configurable
 * session parameters for later nodes to reference. Before each compileParamReference pass, it
 * strips four system names from the default group, adds the system definitions to the "system"
 * group, and then runs the parent compile. Session parameters come from database rows through
 * addSessionParamDefinition. That method rebuilds the "session" group, nests child rows under
 * Object or Array<Object> parents, and turns JSON constants into values. Input and output
 * definitions share "DEFAULT_GROUP".
 */
package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.FormatDateParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

//开始节点
public class Start extends Action {
    //多语言资源所属项目
    private static final String SYSTEM = "ai-gai-core";
    /**
     * Group keys passed to addParam, clearGroupParams and getParamByGroup. They keep system and
     * session definitions apart from the default group.
     */
    public static final String SYSTEM_GROUP = "system";
    public static final String SESSION_GROUP = "session";
    public static final String GLOBAL_GROUP = "global";

    //输入变量积累
    @Deprecated
    private List<Var> inputVars;

    //会话参数
    private List<Var> sessionVars;

    /**
     * Same group name as getOutputParamGroup, so input and output definitions sit in one group.
     * removeSystemParamFromInputParams filters this group.
     */
    @Override
    public String getInputParamGroup() {
        return "DEFAULT_GROUP";
    }

    @Override
    public String getOutputParamGroup() {
        return "DEFAULT_GROUP";
    }

    public List<Var> getInputVars() {
        return inputVars;
    }

    public void setInputVars(List<Var> inputVars) {
        this.inputVars = inputVars;
    }

    public List<Var> getSessionVars() {
        return sessionVars;
    }

    public void setSessionVars(List<Var> sessionVars) {
        this.sessionVars = sessionVars;
    }

    @Override
    public void compileParamReference(Flow flow) {
        // 在每次编译前，更新系统参数
        addSystemParamDefinition();
        // System definitions are refreshed first, so the parent compile runs against the current
        // set.
        super.compileParamReference(flow);
    }

    /**
     * 系统参数名：system.param_name
     */
    public void addSystemParamDefinition() {
        //先移除system参数，避免重复
        removeSystemParamFromInputParams();

        //用户输入
        buildUserInput();
        //添加会话id参数
        BasicParamDefinition chatSessionParam = ParamDefinitionBuilder.string("system.chat_sessionid")
                .description(ResManager.loadKDString("会话ID", "Start_0", SYSTEM, new Object[0]))
                .asOutput().makePublic().build();
        // Each system parameter follows the same pattern: build it as public, mark it DYNAMIC, use
        // its full dotted name as display name, then add it to the system group.
        chatSessionParam.setSource(ParamSource.DYNAMIC);
        chatSessionParam.setDisplayName("system.chat_sessionid");
        addParam(SYSTEM_GROUP, chatSessionParam);

        //会话历史
        ObjectParamDefinition historyItemParam = ParamDefinitionBuilder.object("user_chat_history")
                .property(ParamDefinitionBuilder.string("role").description(ResManager.loadKDString("角色", "Start_2", SYSTEM, new Object[0])).build())
                .property(ParamDefinitionBuilder.string("content").description(ResManager.loadKDString("内容", "Start_3", SYSTEM, new Object[0])).build())
                .build();
        // Each history item is an object with two string properties, role and content.
        ArrayParamDefinition historyParam = ParamDefinitionBuilder.objectArray("system.user_chat_history", historyItemParam)
                .description(ResManager.loadKDString("对话历史", "Start_4", SYSTEM, new Object[0])).asOutput()
                .makePublic().build();
        historyParam.setSource(ParamSource.DYNAMIC);
        historyParam.setDisplayName("system.user_chat_history");
        addParam(SYSTEM_GROUP, historyParam);

        //运行时上下文对象
        buildContext();

        //附件集
        ObjectParamDefinition fileParamItem = ParamDefinitionBuilder.object("fileItem")
                .property(ParamDefinitionBuilder.string("id").description(ResManager.loadKDString("附件ID", "Start_6", SYSTEM, new Object[0])).build())
                .property(ParamDefinitionBuilder.string("name").description(ResManager.loadKDString("附件名称", "Start_7", SYSTEM, new Object[0])).build())
                .property(ParamDefinitionBuilder.string("url").description(ResManager.loadKDString("附件URL", "Start_8", SYSTEM, new Object[0])).build())
                .build();
        // Each file item is an object with three string properties: id, name and url.
        ArrayParamDefinition fileParam = ParamDefinitionBuilder.objectArray("system.files", fileParamItem)
                .description(ResManager.loadKDString("附件集合", "Start_9", SYSTEM, new Object[0])).asOutput()
                .makePublic().build();
        fileParam.setSource(ParamSource.DYNAMIC);
        fileParam.setDisplayName("system.files");
        addParam(SYSTEM_GROUP, fileParam);

        //任务流执行日期
        FormatDateParamDefinition executeDateParam = ParamDefinitionBuilder.formatDate("system.execute_date")
                .format("yyyy-MM-dd")
                .description(ResManager.loadKDString("任务流执行日期", "Start_10", SYSTEM, new Object[0])).asOutput()
                .makePublic().build();
        // The value is formatted with the pattern yyyy-MM-dd set on the builder.
        executeDateParam.setSource(ParamSource.DYNAMIC);
        executeDateParam.setDisplayName("system.execute_date");
        addParam(SYSTEM_GROUP, executeDateParam);

        //技能id
        BasicParamDefinition skillParam = ParamDefinitionBuilder.string("system.skill_id")
                .description(ResManager.loadKDString("技能ID", "Start_1", SYSTEM, new Object[0]))
                .asOutput().makePublic().build();
        skillParam.setSource(ParamSource.DYNAMIC);
        skillParam.setDisplayName("system.skill_id");
        addParam(SYSTEM_GROUP, skillParam);

        //chat environment
        buildEnvironment();

        //添加旧版兼容会话历史
        BasicParamDefinition oldHistoryParam = ParamDefinitionBuilder.string("system.chat_history")
                .description(ResManager.loadKDString("旧的会话历史，不推荐使用，不显示", "Start_5", SYSTEM, new Object[0]))
                .asOutput().makePublic().build();
        // String-typed counterpart of system.user_chat_history; its description marks it as not
        // recommended and not shown.
        oldHistoryParam.setSource(ParamSource.DYNAMIC);
        oldHistoryParam.setDisplayName("system.chat_history");
        addParam(SYSTEM_GROUP, oldHistoryParam);
    }

    private void buildUserInput() {
        // Unlike most system parameters, user input and environment are built with asBoth, so they
        // are declared for both directions.
        BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string("system.user_input")
                .description(ResManager.loadKDString("用户输入", "Start_12", SYSTEM, new Object[0]))
                .asBoth().makePublic().build();
        paramDefinition.setSource(ParamSource.DYNAMIC);
        paramDefinition.setDisplayName("system.user_input");
        addParam(SYSTEM_GROUP, paramDefinition);
    }

    private void buildEnvironment() {
        BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string("system.chat_environment")
                .description(ResManager.loadKDString("使用环境，用于区分使用入口是侧边栏或移动端", "Start_13", SYSTEM, new Object[0]))
                .asBoth().makePublic().build();
        paramDefinition.setSource(ParamSource.DYNAMIC);
        paramDefinition.setDisplayName("system.chat_environment");
        addParam(SYSTEM_GROUP, paramDefinition);
    }

    private void buildContext() {
        // The eight context properties get no direction or makePublic call of their own; only the
        // enclosing system.context object is public and built with asBoth.
        BasicParamDefinition userIdParam = ParamDefinitionBuilder.string("userId")
                .description(ResManager.loadKDString("用户ID", "Start_14", SYSTEM, new Object[0])).build();
        BasicParamDefinition userNumberParam = ParamDefinitionBuilder.string("userNumber")
                .description(ResManager.loadKDString("用户工号", "Start_15", SYSTEM, new Object[0])).build();
        BasicParamDefinition userNameParam = ParamDefinitionBuilder.string("userName")
                .description(ResManager.loadKDString("用户姓名", "Start_16", SYSTEM, new Object[0])).build();
        BasicParamDefinition orgIdParam = ParamDefinitionBuilder.string("orgId")
                .description(ResManager.loadKDString("业务组织ID", "Start_17", SYSTEM, new Object[0])).build();
        BasicParamDefinition accountIdParam = ParamDefinitionBuilder.string("accountId")
                .description(ResManager.loadKDString("数据中心ID", "Start_18", SYSTEM, new Object[0])).build();
        BasicParamDefinition tenantIdParam = ParamDefinitionBuilder.string("tenantId")
                .description(ResManager.loadKDString("租户ID", "Start_19", SYSTEM, new Object[0])).build();
        BasicParamDefinition languageParam = ParamDefinitionBuilder.string("lang")
                .description(ResManager.loadKDString("语言", "Start_20", SYSTEM, new Object[0])).build();
        BasicParamDefinition domainUrlParam = ParamDefinitionBuilder.string("domainUrl")
                .description(ResManager.loadKDString("环境租户URL", "Start_21", SYSTEM, new Object[0])).build();
        // 组装运行时上下文对象
        ObjectParamDefinition contextParam = ParamDefinitionBuilder.object("system.context")
                .description(ResManager.loadKDString("运行时上下文", "Start_11", SYSTEM, new Object[0]))
                .property(userIdParam)
                .property(userNumberParam)
                .property(userNameParam)
                .property(orgIdParam)
                .property(accountIdParam)
                .property(tenantIdParam)
                .property(languageParam)
                .property(domainUrlParam)
                .asBoth().makePublic().build();
        contextParam.setSource(ParamSource.DYNAMIC);
        contextParam.setDisplayName("system.context");
        addParam(SYSTEM_GROUP, contextParam);
    }

    /**
     * 从输入参数中移除系统参数
     */
    private void removeSystemParamFromInputParams() {
        // Only the four names in the switch are removed from the default group; any other names,
        // such as system.files or system.skill_id, stay. The remaining list is then written back
        // by clearing the group and adding the survivors in their original order.
        List<ParamDefinition> inputParams = getParamByGroup(getInputParamGroup());
        Iterator<ParamDefinition> iterator = inputParams.iterator();
        while (iterator.hasNext()) {
            ParamDefinition paramDefinition = iterator.next();
            //移除系统参数
            switch (paramDefinition.getName()) {
                case "system.user_input":
                case "system.chat_sessionid":
                case "system.chat_history":
                case "system.chat_environment":
                    iterator.remove();
                    break;
                default:
                    break;
            }
        }
        // 清空重新赋值
        clearGroupParams(getInputParamGroup());
        addParams(getInputParamGroup(), inputParams);
    }

    @Override
    public Optional<ParamDirection> recordHistoryRecord() {
        // Always returns a present OUTPUT value as this node's history-record direction.
        return Optional.of(ParamDirection.OUTPUT);
    }

    /**
     * Each row must supply id, session_name, session_desc, session_type, pid, session_reference
     * and input_isconstant. Each column is read with toString, so a null value in any of them
     * throws NullPointerException. Rows are handled in collection order, so a parent row has to
     * come before its children.
     */
    public void addSessionParamDefinition(DynamicObjectCollection dynamicObjectCollection) {
        clearGroupParams(SESSION_GROUP);
        // Called after the clear, so this list is expected to collect only this call's top-level
        // parameters.
        List<ParamDefinition> sessionParams = getParamByGroup(SESSION_GROUP);
        Map<Long, ParamDefinition> mapSessionParams = new HashMap<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // id and pid are parsed from their text form with Long.valueOf, so a non-numeric value
            // throws NumberFormatException.
            Long id = Long.valueOf(dynamicObject.get("id").toString());
            String name = dynamicObject.get("session_name").toString();
            String desc = dynamicObject.get("session_desc").toString();
            String type = dynamicObject.get("session_type").toString();
            Long pid = Long.valueOf(dynamicObject.get("pid").toString());
            String defaultvalue = dynamicObject.get("session_reference").toString();

            ParamDefinition paramDefinition = getParamDefinition(name, type, desc, defaultvalue);
            // 将允许有子节点的暂存，3级嵌套都是在这里实现
            if ("Object".equals(type) || "Array<Object>".equals(type)) {
                mapSessionParams.put(id, paramDefinition);
            }

            // 如果是顶层，直接把自己添加到顶层，一级嵌套
            if (pid == 0) {
                sessionParams.add(paramDefinition);
            } else {
                // 子属性添加到父属性中
                ParamDefinition oldParamDefinition = mapSessionParams.get(pid);
                // If the pid was never registered, for example because the parent row comes later
                // or is not a container type, get returns null. In that case neither branch
                // matches and the child is dropped without error.
                if (oldParamDefinition instanceof ObjectParamDefinition) {
                    ObjectParamDefinition oldObjectParamDefinition = (ObjectParamDefinition) oldParamDefinition;
                    oldObjectParamDefinition.addProperty(paramDefinition);
                } else if (oldParamDefinition instanceof ArrayParamDefinition) {
                    ArrayParamDefinition oldArrayParamDefinition = (ArrayParamDefinition) oldParamDefinition;
                    ParamDefinition itemDefinition = oldArrayParamDefinition.getItemDefinition();
                    if (itemDefinition != null) {
                        // Array parents built in getParamDefinition carry an ObjectParamDefinition
                        // item, so this cast holds for them.
                        ObjectParamDefinition itemObjectParamDefinition = (ObjectParamDefinition) itemDefinition;
                        itemObjectParamDefinition.addProperty(paramDefinition);
                    }
                }
            }
        }
        // 非基础类型参数若为常量，解析并设置常量值
        mapSessionParams.forEach((key, paramDefinition) -> {
            // Runs after the tree is built. For each container, the row with the matching id is
            // looked up; when its input_isconstant equals "CONSTANT", session_reference is parsed
            // with fastjson, replacing the raw string set in getParamDefinition.
            if (!paramDefinition.getType().isBasic()) {
                Optional<DynamicObject> objectMap = dynamicObjectCollection.stream().filter(dynamicObject -> dynamicObject.get("id").equals(key)).findFirst();
                if (objectMap.isPresent()) {
                    DynamicObject sessionParamObject = objectMap.get();
                    String isConstant = sessionParamObject.get("input_isconstant").toString();
                    if (isConstant.equals(ParamSource.CONSTANT.name())) {
                        String constantvalue = sessionParamObject.get("session_reference").toString();
                        // Malformed JSON makes fastjson throw, which stops the call before the
                        // session group is written.
                        paramDefinition.setConstantValue(JSON.parse(constantvalue));
                    }
                }
            }
        });

        // Only top-level parameters are added here; nested ones are reached through their parents.
        addParams(SESSION_GROUP, sessionParams);
    }

    /**
     * 根据类型构建会话参数定义
     *
     * @param name         名称
     * @param type         类型
     * @param desc         描述
     * @param defaultValue 默认值
     * @return ParamDefinition
     */
    private ParamDefinition getParamDefinition(String name, String type, String desc, Object defaultValue) {
        ParamDefinition paramDefinition = null;
        // Uppercasing lets "Integer", "integer" and "INTEGER" all match. Array types must still
        // use the Array<...> spelling with angle brackets.
        type = type.toUpperCase();
        // 事先指定一些基础类型，放弃去拆解自定义类型
        switch (type) {
            case "INTEGER":
                paramDefinition = ParamDefinitionBuilder.integer(name).makePublic().build();
                break;
            case "STRING":
                paramDefinition = ParamDefinitionBuilder.string(name).makePublic().build();
                break;
            case "BOOLEAN":
                paramDefinition = ParamDefinitionBuilder.bool(name).makePublic().build();
                break;
            case "DATE":
                paramDefinition = ParamDefinitionBuilder.date(name).makePublic().build();
                break;
            case "FLOAT":
                paramDefinition = ParamDefinitionBuilder.ffloat(name).makePublic().build();
                break;
            case "OBJECT":
                paramDefinition = ParamDefinitionBuilder.object(name).makePublic().build();
                break;
            case "ARRAY<STRING>":
                paramDefinition = ParamDefinitionBuilder.stringArray(name).makePublic().build();
                break;
            case "ARRAY<INTEGER>":
                paramDefinition = ParamDefinitionBuilder.integerArray(name).makePublic().build();
                break;
            case "ARRAY<FLOAT>":
                paramDefinition = ParamDefinitionBuilder.floatArray(name).makePublic().build();
                break;
            case "ARRAY<BOOLEAN>":
                paramDefinition = ParamDefinitionBuilder.booleanArray(name).makePublic().build();
                break;
            case "ARRAY<DATE>":
                paramDefinition = ParamDefinitionBuilder.dateArray(name).makePublic().build();
                break;
            case "ARRAY<OBJECT>":
                // Items start as an empty object named "item", whose properties are filled in
                // later by child rows.
                paramDefinition = ParamDefinitionBuilder.objectArray(name, new ObjectParamDefinition("item")).build();
                break;
            default:
                // Any unlisted type throws, which aborts the whole session build.
                throw new RuntimeException("nonsupport data class");
        }
        // 默认输出
        if (paramDefinition != null) {
            paramDefinition.setDescription(desc);
            // Every session parameter becomes a DYNAMIC output of the start node, whatever type
            // the row gives.
            paramDefinition.setDirection(ParamDirection.OUTPUT);
            paramDefinition.setSource(ParamSource.DYNAMIC);
            paramDefinition.setDisplayName(name);
            // 注入默认值
            if (StringUtils.isNotBlank(defaultValue)) {
                paramDefinition.setConstantValue(defaultValue);
            }
            Map<String, String> map = new HashMap<>();
            map.put("group", SESSION_GROUP);
            // Tags the definition with the custom property group=session.
            paramDefinition.setCustomProperties(map);
        }
        return paramDefinition;
    }
}
