/*
 * Helpers for agent tools that do four jobs: read and write a tool's stored auth record (the
 * "auth_tag" JSON of the "gai_tool_auth" row whose toolid matches), parse a tool's config JSON
 * into ToolAPIInfo lists with nested ToolParam trees, count how many agents and processes
 * reference a tool or one of its operations, and encode, decode or blank auth secrets. The handler
 * methods change the JSONObject passed in rather than returning a copy. The counting methods join
 * agent counts from "gai_agent" entry rows with process counts from RefrenceRelationService, keyed
 * by the tool id's string form. The class holds no state besides its logger.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.ToolAPIInfo;
import kd.ai.gai.core.domain.dto.agent.ToolParam;
import kd.ai.gai.core.domain.dto.refrence.QueryRefrenceParam;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.service.RefrenceRelationService;
import kd.ai.gai.core.service.agent.AgentToolService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 智能体工具工具类
 */
public class ToolUtils {

    /**
     * Only the tool id is logged when an auth record is read; auth contents are never written to
     * the log here.
     */
    private static final Log logger = LogFactory.getLog(ToolUtils.class);

    /**
     * Merges the stored auth record into swaggerConfig in place; with no record, swaggerConfig is
     * left as it was. Only the block that matches swaggerConfig's "authtype" (case-insensitive) is
     * copied, and other auth types copy no block. headerList and bodyParamList are then always
     * overwritten, with null if the stored JSON lacks them.
     */
    public static void handlerOpenAPIAuthInfo(Object toolId,JSONObject swaggerConfig){
        QFilter filter = new QFilter("toolid","=",toolId);
        DynamicObject authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth",
                "id,toolid,auth_tag",new QFilter[]{filter});
        if(authDo != null){
            String authType = swaggerConfig.getString("authtype");
            String authTag = authDo.getString("auth_tag");
            logger.info("get tool auth info, toolId:{}",toolId);
            JSONObject authObj = JSONObject.parseObject(authTag);
            if(StringUtils.equalsIgnoreCase(authType,AuthType.SERVICE.getType())){
                swaggerConfig.put("serviceConfig",authObj.getJSONObject("serviceConfig"));
            } else if(StringUtils.equalsIgnoreCase(authType,AuthType.OAUTH.getType())){
                swaggerConfig.put("oauthConfig",authObj.getJSONObject("oauthConfig"));
            } else if(StringUtils.equalsIgnoreCase(authType,AuthType.COSMIC_ACCESS_TOKEN.getType())){
                swaggerConfig.put("cosmicAccessTokenConfig",authObj.getJSONObject("cosmicAccessTokenConfig"));
            }
            JSONArray headers = authObj.getJSONArray("headerList");
            swaggerConfig.put("headerList",headers);
            JSONArray bodyParmas = authObj.getJSONArray("bodyParamList");
            swaggerConfig.put("bodyParamList",bodyParmas);
        }
    }

    /**
     * Does the same merge as handlerOpenAPIAuthInfo, then copies each stored API's "enable" and
     * "testStatus" onto the swaggerConfig API with the same operationId. The header and body lists
     * are already written before either early return below, so they are set even when no API list
     * exists.
     */
    public static void handlerPresetToolAuthAndAPIStatusInfo(Object toolId,JSONObject swaggerConfig){
        QFilter filter = new QFilter("toolid","=",toolId);
        DynamicObject authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth",
                "id,toolid,auth_tag",new QFilter[]{filter});
        if(authDo != null){
            String authType = swaggerConfig.getString("authtype");
            String authTag = authDo.getString("auth_tag");
            logger.info("get tool auth info, toolId:{}",toolId);
            JSONObject authObj = JSONObject.parseObject(authTag);
            if(StringUtils.equalsIgnoreCase(authType,AuthType.SERVICE.getType())){
                swaggerConfig.put("serviceConfig",authObj.getJSONObject("serviceConfig"));
            } else if(StringUtils.equalsIgnoreCase(authType,AuthType.OAUTH.getType())) {
                swaggerConfig.put("oauthConfig", authObj.getJSONObject("oauthConfig"));
            } else if(StringUtils.equalsIgnoreCase(authType,AuthType.COSMIC_ACCESS_TOKEN.getType())){
                swaggerConfig.put("cosmicAccessTokenConfig", authObj.getJSONObject("cosmicAccessTokenConfig"));
            }
            JSONArray headers = authObj.getJSONArray("headerList");
            swaggerConfig.put("headerList",headers);
            JSONArray bodyParmas = authObj.getJSONArray("bodyParamList");
            swaggerConfig.put("bodyParamList",bodyParmas);
            JSONArray authApiList = authObj.getJSONArray("apiList");
            if(authApiList == null || authApiList.isEmpty()){
                return;
            }
            // operationId is the join key. The stored apiList must not repeat an operationId,
            // because Collectors.toMap throws IllegalStateException on a duplicate key.
            Map<String, JSONObject> apiMap = authApiList.stream().map(obj -> (JSONObject)obj)
                    .collect(Collectors.toMap(jsonObj -> jsonObj.getString("operationId"), jsonObj -> jsonObj));
            JSONArray apiList = swaggerConfig.getJSONArray("apiList");
            if(apiList == null || apiList.isEmpty()){
                return;
            }
            // APIs with no stored match keep their own values. A matched entry overwrites both
            // fields, with null if the stored entry lacks them.
            apiList.stream().map(obj -> (JSONObject) obj).forEach(api -> {
                String operationId = api.getString("operationId");
                JSONObject apiObj = apiMap.get(operationId);
                if(apiObj != null){
                    api.put("enable",apiObj.get("enable"));
                    api.put("testStatus",apiObj.get("testStatus"));
                }
            });
        }
    }

    /**
     * For cosmic tools only "configParams" is taken from the stored record and put into ca;
     * nothing else is merged.
     */
    public static void handlerCosmicToolAuthInfo(Object toolId,JSONObject ca){
        QFilter filter = new QFilter("toolid","=",toolId);
        DynamicObject authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth",
                "id,toolid,auth_tag",new QFilter[]{filter});
        if(authDo != null){
            String authTag = authDo.getString("auth_tag");
            logger.info("get tool auth info, toolId:{}",toolId);
            JSONObject authObj = JSONObject.parseObject(authTag);
            JSONArray configParams = authObj.getJSONArray("configParams");
            ca.put("configParams",configParams);
        }
    }

    /**
     * Does not merge: returns the whole stored auth JSON in place of swaggerConfig when a record
     * exists, otherwise returns swaggerConfig itself unchanged.
     */
    public static JSONObject handlerToolParam(Object toolId,JSONObject swaggerConfig){
        QFilter filter = new QFilter("toolid","=",toolId);
        DynamicObject authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth",
                "id,toolid,auth_tag",new QFilter[]{filter});
        if(authDo != null){
            String authTag = authDo.getString("auth_tag");
            logger.info("get tool auth info, toolId:{}",toolId);
            return JSONObject.parseObject(authTag);
        }
        return swaggerConfig;
    }

    /**
     * Upserts the tool's auth record with authObj serialized. WriteMapNullValue keeps null-valued
     * keys in the stored text, so a later read sees those keys as present but null.
     */
    public static void updateToolAuthInfo(DynamicObject tool, JSONObject authObj) {
        long toolId = tool.getLong("id");
        String number = tool.getString("number");
        String authJson = JSON.toJSONString(authObj, new SerializerFeature[]{SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});
        QFilter filter = new QFilter("toolid", "=", toolId);
        // A new record gets number and name from the tool number; for number "T1" both become
        // "T1-auth". It is created with status "C" and enable "1". An existing record has only
        // auth_tag replaced.
        DynamicObject authDo = BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth", "id,toolid,auth_tag", new QFilter[]{filter});
        if (authDo == null) {
            authDo = BusinessDataServiceHelper.newDynamicObject("gai_tool_auth");
            authDo.set("toolid", toolId);
            authDo.set("number", String.format("%s-auth", number));
            authDo.set("name", String.format("%s-auth", number));
            authDo.set("status", "C");
            authDo.set("enable", "1");
            authDo.set("auth_tag", authJson);
            SaveServiceHelper.save(new DynamicObject[]{authDo});
        } else {
            authDo.set("auth_tag", authJson);
            SaveServiceHelper.update(new DynamicObject[]{authDo});
        }

    }

    /**
     * Loads the tool by id and delegates to the config-based overload; an unknown id yields an
     * empty list, not null.
     */
    public static List<ToolAPIInfo> parserToolAPIList(Long toolId,String[] operationIds){
        List<ToolAPIInfo> apiInfoList = new ArrayList<>(0);
        AgentTool tool = AgentToolService.getAgentTool(toolId);
        if(tool == null){
            return apiInfoList;
        }
        String toolConfig = tool.getConfig();
        String toolType = tool.getType();
        return parserToolAPIList(toolConfig,toolType,operationIds);
    }

    /**
     * 解析工具 API 列表（根据工具配置和操作ID）
     */
    public static List<ToolAPIInfo> parserToolAPIList(String toolConfig,String toolType,String[] operationIds){
        // The result is an empty list for third-party OpenAPI, preset and unrecognised tool types.
        List<ToolAPIInfo> apiInfoList = new ArrayList<>(0);
        // OrderedField keeps JSON key order, so buildToolParams returns parameters in the order
        // they appear in the config rather than hash order.
        JSONObject configJo = JSONObject.parseObject(toolConfig,Feature.OrderedField);
        ToolAPIInfo apiInfo = null;

        // 第三方 OpenAPI 或者预设工具不在此解析，返回空列表
        if(StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())
                || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())){
        } else if(StringUtils.equalsIgnoreCase(toolType,ToolConstant.ToolType.RESTFUL_API.getType())
                || StringUtils.equalsIgnoreCase(toolType,ToolConstant.ToolType.MCP_TOOL.getType())
                || StringUtils.equalsIgnoreCase(toolType,ToolConstant.ToolType.INTERNAL_MCP.getType())){
            // RESTful API 或者 MCP 工具，API列表通过配置解析
            JSONArray apiList = configJo.getJSONArray("apiList");
            // A RESTful or MCP config without an apiList gives an empty list.
            if(apiList == null || apiList.isEmpty()){
                return apiInfoList;
            }
            for(int i = 0 ; i < apiList.size() ; i++){
                JSONObject api = apiList.getJSONObject(i);
                String operationId = api.getString("operationId");
                // 如果 operationIds 存在，则需要判断是否需要解析API列表中的操作ID，不存在则全部解析
                if(operationIds != null && operationIds.length > 0){
                    // Filtering example: operationIds ["a"] over an apiList with operationIds "a"
                    // and "b" yields one ToolAPIInfo. A null or empty operationIds array keeps
                    // every API.
                    if(!Arrays.asList(operationIds).contains(operationId)){
                        continue;
                    }
                }

                apiInfo = new ToolAPIInfo();
                String path = api.getString("location");
                // 获取 API 描述信息
                String description = api.getString("description");
                String name = api.getString("name");
                apiInfo.setName(name);
                apiInfo.setDescription(description);
                apiInfo.setOperationId(operationId);
                apiInfo.setEnable(api.getString("enable"));
                apiInfo.setLocation(path);
                apiInfo.setTestStatus(api.getString("testStatus"));
                JSONObject inputParams = api.getJSONObject("inputParams");
                // When inputParams is missing or empty, setInputParams is not called, so the field
                // keeps whatever ToolAPIInfo defaults to; the same holds for outputParams below.
                if(inputParams != null && !inputParams.isEmpty()){
                    List<ToolParam> inputs = buildToolParams(inputParams);
                    apiInfo.setInputParams(inputs);
                }
                JSONObject outputParams = api.getJSONObject("outputParams");
                if(outputParams != null && !outputParams.isEmpty()){
                    List<ToolParam> outputs = buildToolParams(outputParams);
                    apiInfo.setOutputParams(outputs);
                }
                apiInfoList.add(apiInfo);
            }
            return apiInfoList;
        } else if(StringUtils.equalsIgnoreCase(toolType,ToolConstant.ToolType.COSMIC_ACTION.getType())){
            // A cosmic action config describes a single callable, so exactly one ToolAPIInfo is
            // returned. Its name and operationId are not set, and its parameters come from the
            // config's top-level arrays.
            apiInfo = new ToolAPIInfo();
            JSONArray inputParams = configJo.getJSONArray("inputParams");
            JSONArray outputParams = configJo.getJSONArray("outputParams");
            apiInfo.setInputParams(buildCosmicActionParams(inputParams));
            apiInfo.setOutputParams(buildCosmicActionParams(outputParams));
            apiInfoList.add(apiInfo);
        }

        return apiInfoList;
    }

    /**
     * 构建 Cosmic 动作参数
     */
    private static List<ToolParam> buildCosmicActionParams(JSONArray params){
        // Builds a flat list with one ToolParam per array element from paramName, paramType and
        // paramDesc, with no nesting. A null or empty array gives an empty list.
        List<ToolParam> toolParams = new ArrayList<>(0);
        if(params == null || params.isEmpty()){
            return toolParams;
        }
        ToolParam toolParam = null;
        for(int i = 0 ; i < params.size() ; i++){
            JSONObject param = params.getJSONObject(i);
            String varName = param.getString("paramName");
            String varType = param.getString("paramType");
            String varDesc = param.getString("paramDesc");
            toolParam = new ToolParam(varName,varType,varDesc);
            toolParams.add(toolParam);
        }
        return toolParams;
    }

    /**
     * Turns a JSON-schema-like map of name to definition into ToolParams. Basic types become
     * leaves, "object" recurses through properties via buildObjectParams, and "array" is typed by
     * its items via buildArrayParams. A definition whose type matches none of these is dropped
     * from the result.
     */
    private static List<ToolParam> buildToolParams(JSONObject params){
        List<ToolParam> toolParams = new ArrayList<>(0);
        if(params == null || params.isEmpty()){
            return toolParams;
        }
        ToolParam toolParam = null;
        // 获取参数名称
        for(String propName : params.keySet()){
            // 基础参数、复杂参数
            JSONObject propJo = params.getJSONObject(propName);
            // 获取参数类型
            String paramType = propJo.getString("type");
            String paramDesc = propJo.getString("desc");
            // The description falls back from "desc" to "description" when "desc" is empty or
            // missing.
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(paramDesc)){
                paramDesc =  propJo.getString("description");
            }
            toolParam = new ToolParam(propName,paramType,paramDesc);
            if(ToolConstant.ParamType.isBasicType(paramType)){
                // 基础参数，不需要再解析（String  int ）
                toolParams.add(toolParam);
            } else if(kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(paramType,ToolConstant.ParamType.OBJECT.getName())){
                // 复杂参数：Object对象 (properties)
                JSONObject propertiesJo = propJo.getJSONObject("properties");
                List<ToolParam> subParams = buildObjectParams(propertiesJo);
                toolParam.setSubParams(subParams);
                toolParams.add(toolParam);
            } else if(kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(paramType,ToolConstant.ParamType.ARRAY.getName())){
                JSONObject itemsJo = propJo.getJSONObject("items");
                // 解析 items 子参数（基础类型或 Object）
                buildArrayParams(itemsJo, toolParam);
                toolParams.add(toolParam);
            } 
        }
        return toolParams;
    }

    // 基础参数属性解析
    private static ToolParam buildBasicParam(JSONObject propJo){
        // 基础参数 type 和 desc 属性解析(basic params)
        ToolParam param = new ToolParam();
        // Only "desc" is read here, so nested properties that use "description" get no
        // description, unlike top-level parameters in buildToolParams.
        param.setType(propJo.getString("type"));
        param.setDescription(propJo.getString("desc"));
        return param;
    }

    // Object 参数处理
    private static List<ToolParam> buildObjectParams(JSONObject objPropertiesJo){
        // Recurses to any depth of nested objects, and through arrays of objects via
        // buildArrayParams. Properties whose type is neither basic, object nor array are skipped.
        List<ToolParam> toolParams = new ArrayList<>(0);
        for(String propName : objPropertiesJo.keySet()){
            JSONObject propJo =  objPropertiesJo.getJSONObject(propName);
            String paramType = propJo.getString("type");
            ToolParam param = buildBasicParam(propJo);
            param.setName(propName);
            if(ToolConstant.ParamType.isBasicType(paramType)){
                toolParams.add(param);
                continue;
            }
            if(kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(paramType,ToolConstant.ParamType.OBJECT.getName())){
                JSONObject propertiesJo = propJo.getJSONObject("properties");
                List<ToolParam> subObjParams = buildObjectParams(propertiesJo);
                param.setSubParams(subObjParams);
                toolParams.add(param);
                continue;
            }
            if(kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(paramType,ToolConstant.ParamType.ARRAY.getName())){
                JSONObject itemsJo = propJo.getJSONObject("items");
                buildArrayParams(itemsJo,param);
                toolParams.add(param);
            }
        }
        return toolParams;
    }
    /**
     * Rewrites the parameter's type from its items. Basic items of type "string" give
     * "Array<string>". Object items give "Array<" plus the OBJECT type name plus ">", and their
     * properties become subParams. Any other item type leaves the type and subParams untouched.
     */
    private static void buildArrayParams(JSONObject itemsJo,ToolParam toolParam){
        String paramType = itemsJo.getString("type");
        if(ToolConstant.ParamType.isBasicType(paramType)){
            // 修改类型
            toolParam.setType(String.format("Array<%s>",paramType));
        } else if(kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(paramType,ToolConstant.ParamType.OBJECT.getName())){
            JSONObject propertiesJo = itemsJo.getJSONObject("properties");
            List<ToolParam> subObjParams = buildObjectParams(propertiesJo);
            toolParam.setSubParams(subObjParams);
            toolParam.setType(String.format("Array<%s>",ToolConstant.ParamType.OBJECT.getType()));
        }
    }

    /**
     * 查询工具的引用关系数量
     * @param toolIds
     * @return
     */
    public static Map<String, Integer> queryRelationCount(List<Object> toolIds) {
        // 智能体关联
        Map<String,Integer> agentMap = queryRelationAgentCount(toolIds);
        // Total references per tool: agents plus processes. Each input id becomes a key in its
        // String.valueOf form, so duplicate ids collapse to one entry. Ids missing from either map
        // count 0; agent map {"7":2} with process map {"7":1} gives "7"→3, and an unreferenced id
        // gives 0.
        Map<String, Integer> processMap = queryRelationProcessCount(toolIds);
        Map<String, Integer> resultMap = new HashMap<>(0);
        toolIds.stream().forEach(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                String toolId = String.valueOf(o);
                Integer agentCount = agentMap.get(toolId) != null ? agentMap.get(toolId) : 0;
                Integer processCount = processMap.get(toolId) != null ? processMap.get(toolId) : 0;
                resultMap.put(toolId, agentCount + processCount);
            }
        });
        return resultMap;
    }

    /**
     * 查询单个工具的引用关系数量，分别统计智能体和流程的数量
     * @param toolIds
     * @return
     */
    public static Map<String, Map<String, Integer>> querySingleRelationCount(List<Object> toolIds) {
        // 智能体关联
        Map<String,Integer> agentMap = queryRelationAgentCount(toolIds);
        // Same join as the list overload of queryRelationCount, but each tool maps to separate
        // "agent" and "process" counts instead of their sum.
        Map<String, Integer> processMap = queryRelationProcessCount(toolIds);
        Map<String, Map<String,Integer>> resultMap = new HashMap<>(0);
        toolIds.stream().forEach(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                String toolId = String.valueOf(o);
                Integer agentCount = agentMap.get(toolId) != null ? agentMap.get(toolId) : 0;
                Integer processCount = processMap.get(toolId) != null ? processMap.get(toolId) : 0;
                Map<String,Integer> tool = new HashMap<>(0);
                tool.put("agent", agentCount);
                tool.put("process",processCount);
                resultMap.put(toolId,tool);
            }
        });
        return resultMap;
    }

    /**
     * Loads agents having a tool row for any of the ids, then inverts them to tool id → set of
     * agent ids. The set counts each agent once per tool, so an agent listing tool 7 in two rows
     * adds 1 to tool 7, not 2. Tools with no agents are absent from the result, not 0.
     */
    public static Map<String, Integer> queryRelationAgentCount(List<Object> toolIds){
        QFilter filter = new QFilter("gai_agent_tool.tool","in",toolIds);
        Map<Object, DynamicObject> agentMaps = BusinessDataServiceHelper.loadFromCache("gai_agent",
                "id,gai_agent_tool.tool",new QFilter[]{filter}, null);
        Map<String,Set<String>> agentMap = new HashMap<>(0);
        Map<String,Integer> resultMap = new HashMap<>(0);
        if( agentMaps == null || agentMaps.isEmpty()){
            return resultMap;
        }
        for(Map.Entry<Object,DynamicObject> entry : agentMaps.entrySet()){
            String agentId = String.valueOf(entry.getKey());
            DynamicObjectCollection toolRows = entry.getValue().getDynamicObjectCollection("gai_agent_tool");
            for(DynamicObject row : toolRows){
                DynamicObject tool = row.getDynamicObject("tool");
                // Entry rows whose tool reference is empty are skipped rather than counted.
                if(tool == null){
                    continue;
                }
                Long toolId = tool.getLong("id");
                if(!agentMap.containsKey(String.valueOf(toolId))){
                    Set<String> agent = new HashSet<>(0);
                    agent.add(agentId);
                    agentMap.put(String.valueOf(toolId),agent);
                } else {
                    agentMap.get(String.valueOf(toolId)).add(agentId);
                }
            }
        }
        for(Map.Entry<String,Set<String>> entry : agentMap.entrySet()){
            String toolId = entry.getKey();
            // 去重关联智能体
            Set<String> agentIds = entry.getValue();
            resultMap.put(toolId,agentIds.size());
        }
        return resultMap;
    }

    /**
     * 查询工具 API 的引用关系数量
     * @param toolId
     * @param operationId
     * @return
     */
    public static Integer queryRelationCount(Object toolId, String operationId){
        // Counts agents whose selected operations include operationId, plus processes whose flow
        // has a ToolAction with that operationId. Each process adds at most 1.
        int count = 0;
         // 智能体关联
         QFilter filter = new QFilter("gai_agent_tool.tool","=",toolId);
         DynamicObjectCollection agentMaps = QueryServiceHelper.query(
                 "gai_agent","id,name,gai_agent_tool.tool, gai_agent_tool.selected_tag",new QFilter[]{filter});
         // The match is a substring test on the stored selected_tag text.
         if(agentMaps != null && !agentMaps.isEmpty()){
             // 过滤出关联当前API的智能体数量
             count = Math.toIntExact(agentMaps.stream()
                     .filter(x -> x.getString("gai_agent_tool.selected_tag").contains(operationId))
                     .count());
         }
        // 统计流程工具的关联
        QueryRefrenceParam param = new QueryRefrenceParam();
        param.setFormId("gai_tool");
        param.setRefrenceFormId("gai_process");
        // toolId must be a Long here; the cast throws ClassCastException for any other type.
        param.setDataIds(Collections.singletonList((Long)toolId));
        Map<String,List<Map<String,Object>>> map = RefrenceRelationService.queryRefrenceDetailDatas(param);
        // Each of these early returns keeps the agent count already computed, so missing process
        // data never resets it.
        if(map.isEmpty()){
            return count;
        }
        List<Map<String,Object>> processList = map.get(String.valueOf(toolId));
        if(processList == null || processList.isEmpty()){
            return count;
        }
        // Reference rows carry the process id as an "id" value of any type; it goes through its
        // string form so both numbers and numeric strings parse.
        List<Long> processIds = processList.stream().map(x -> Long
                .valueOf(String.valueOf(x.get("id")))).collect(Collectors.toList());
        if(processIds.isEmpty()){
            return count;
        }
         // 进一步解析流程（只能检查流程的操作）
         DynamicObjectCollection doc = QueryServiceHelper.query(
                 "gai_process","id,flow",new QFilter[]{new QFilter("id","in",processIds)});
         if(doc == null || doc.isEmpty()){
             return count;
         }
         // Each flow is stored base64-encoded and decoded before its actions are scanned. Actions
         // are matched by operationId alone. A process with three matching actions adds 1 to the
         // count, not 3.
         for(DynamicObject dynamicObject : doc){
             String flowStr = dynamicObject.getString("flow");
             Flow flow = JsonUtil.fromBase64String(flowStr);
             // 引用关系统计
             int thisProcessCount = Math.toIntExact(flow.getActions().stream()
                     .filter(x -> x instanceof ToolAction && operationId.equals(((ToolAction) x).getOperationId()))
                     .count());
             count += thisProcessCount > 0 ? 1 : 0;
         }
        return count;
    }

    /**
     * 查询工具的引用关系数量
     * @param toolId
     * @return
     */
    public static Integer queryRelationCount(Object toolId){
        // 智能体关联
        Integer agentCount = queryRelationAgentCount(toolId);
        // Sum of distinct referencing agents and process reference rows for one tool.
        Integer processCount = queryRelationProcessCount(toolId);
        return agentCount + processCount;
    }

    /**
     * 查询工具的智能体引用关系数量
     * @param toolId
     * @return
     */
    public static Integer queryRelationAgentCount(Object toolId){
        // One map entry per agent primary key, so the size is the number of distinct referencing
        // agents.
        QFilter filter = new QFilter("gai_agent_tool.tool","=",toolId);
        Map<Object, DynamicObject> agentMaps = queryRelationAgentInfo(filter);
        return agentMaps.size();
    }

    /**
     * Loads only id and name of the agents matching the caller's filter, keyed by primary key.
     */
    public static Map<Object, DynamicObject> queryRelationAgentInfo(QFilter filter){
        return BusinessDataServiceHelper.loadFromCache("gai_agent",
                "id,name",new QFilter[]{filter}, null);
    }

    /**
     * Returns one {"id": agentId} map per referencing agent, or an empty list when none reference
     * the tool.
     */
    public static List<Map<String,Object>> queryRelationAgentDetail(Object toolId){
        List<Map<String,Object>> lists = new ArrayList<>(0);
        QFilter filter = new QFilter("gai_agent_tool.tool","=",toolId);
        Map<Object, DynamicObject> agentMaps = queryRelationAgentInfo(filter);
        if( agentMaps == null || agentMaps.isEmpty()){
            return lists;
        }
        for(Map.Entry<Object,DynamicObject> entry : agentMaps.entrySet()){
            Map<String, Object> data = new HashMap<>(0);
            data.put("id", entry.getKey());
            lists.add(data);
        }
        return lists;
    }

    /**
     * 查询工具的流程引用关系数量
     * @param toolId
     * @return
     */
    public static Integer queryRelationProcessCount(Object toolId){
        // 流程关联
        QueryRefrenceParam param = new QueryRefrenceParam();
        param.setFormId("gai_tool");
        param.setRefrenceFormId("gai_process");
        // The reference service is keyed by the string form of the id, and toolId must be a Long
        // for this cast. The count is the number of reference rows, and 0 when the tool has none.
        param.setDataIds(Collections.singletonList((Long)toolId));
        Map<String,List<Map<String,Object>>> map = RefrenceRelationService.queryRefrenceDetailDatas(param);
        List<Map<String,Object>> processList = map.get(String.valueOf(toolId));
        if(processList != null && !processList.isEmpty()){
            return processList.size();
        }
        return 0;
    }

    public static Map<String, Integer> queryRelationProcessCount(List<Object> toolIds){
        // 流程关联
        QueryRefrenceParam param = new QueryRefrenceParam();
        param.setFormId("gai_tool");
        param.setRefrenceFormId("gai_process");
        // Every element of toolIds must be a Long; toArray into a Long[] throws
        // ArrayStoreException otherwise.
        param.setDataIds(Arrays.asList(toolIds.toArray(new Long[0])));
        Map<String,List<Map<String,Object>>> map = RefrenceRelationService.queryRefrenceDetailDatas(param);
        Map<String,Integer> resultMap = new HashMap<>(0);
        // Keys are whatever the reference service returns, and a null row list counts 0. Tools
        // without references may be absent, which is why the callers default missing keys to 0.
        if(map != null){
            for(Map.Entry<String,List<Map<String,Object>>> entry : map.entrySet()){
                String toolId = entry.getKey();
                Integer count = entry.getValue() != null ? entry.getValue().size() : 0;
                resultMap.put(toolId,count);
            }
        }
        return resultMap;
    }

    /**
     * Raw reference rows from the given referencing form to each tool, returned as the service
     * gives them, keyed by tool id.
     */
    public static Map<String,List<Map<String,Object>>> getRefData(Set<Long> toolIds,String refFormId){
        QueryRefrenceParam param = new QueryRefrenceParam();
        param.setDataIds(new ArrayList<>(toolIds));
        param.setFormId("gai_tool");
        param.setRefrenceFormId(refFormId);
        return RefrenceRelationService.queryRefrenceDetailDatas(param);
    }

    /**
     * Blank input, including null, is returned unchanged rather than encoded.
     */
    public static String encoderToolAuthSecret(String input){
        if(StringUtils.isBlank(input)){
            return input;
        }
        return Encrypters.encode(input);
    }

    public static String decoderToolAuthSecret(String input){
        if (StringUtils.isBlank(input)) {
            return input;
        }
        // Only values recognised as encrypted are decoded. Plain text passes through, so stored
        // secrets may be in either form.
        if (Encrypters.isEncrypted(input)) {
            return Encrypters.decode(input);
        }
        return input;
    }

    /**
     * Loads full tool objects by id and blanks the secret field of their auth config in memory
     * only; nothing is saved here. A null id list returns null, while an empty list goes on to the
     * load.
     */
    public static DynamicObject[] getNoAuthTools(List<Long> toolIds) {
        if (null == toolIds) {
            return null;
        }
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("gai_tool").getDynamicObjectType();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(toolIds.toArray(), dynamicObjectType);
        for (DynamicObject tool : dynamicObjects) {
            String strToolType = tool.getString("tool_type");
            ToolConstant.ToolType toolType = ToolConstant.ToolType.fromType(strToolType);
            String configTag = tool.getString("config_tag");
            JSONObject configJson = JSONObject.parseObject(configTag);
            // A tool without a parsable config_tag is returned untouched.
            if (null != configJson) {
                switch (toolType) {
                    case RESTFUL_API:
                        // defaultString turns a missing authtype into "", since switching on a
                        // null String throws NullPointerException; an empty or unknown type falls
                        // to default.
                        String authtype = StringUtils.defaultString(configJson.getString("authtype"));
                        switch (authtype) {
                            case "service":
                                clearAuthInfo(configJson, "serviceConfig", "paramValue");
                                break;
                            case "oauth":
                                clearAuthInfo(configJson, "oauthConfig", "client_secret");
                                break;
                            case "cosmic_access_token":
                                clearAuthInfo(configJson, "cosmicAccessTokenConfig", "client_secret");
                                break;
                            default:
                                break;
                        }
                        // config_tag is re-serialized even when no secret was cleared.
                        tool.set("config_tag", configJson.toJSONString());
                        break;
                    case MCP_TOOL:
                        // MCP tools always clear serviceConfig's paramValue, without checking
                        // authtype.
                        clearAuthInfo(configJson, "serviceConfig", "paramValue");
                        tool.set("config_tag", configJson.toJSONString());
                        break;
                    default:
                        break;
                }
            }
        }
        return dynamicObjects;
    }

    /**
     * The auth block is read as text and parsed, so this works whether it is stored as a nested
     * object or a JSON string. It is always written back as a JSON string. Example: serviceConfig
     * {"paramValue":"x","k":1} becomes the string {"paramValue":"","k":1}. A missing block leaves
     * configJson unchanged.
     */
    private static void clearAuthInfo(JSONObject configJson, String authConfig, String authKey) {
        JSONObject jsonObject = JSONObject.parseObject(configJson.getString(authConfig));
        if (null != jsonObject) {
            // The key is set to "" even when it was absent, so the written block always contains
            // it.
            jsonObject.put(authKey, "");
            configJson.put(authConfig, jsonObject.toJSONString());
        }
    }

}
