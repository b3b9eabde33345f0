/*
 * Runs a configured platform action tool for an agent and turns its reply into a BaseResult. The
 * static call(BaseAPI) checks the request and the stored tool, restores the session's request
 * context, and passes the tool's config tag to the seven-argument call. That call packs the input
 * parameters plus serialized gaiParams and configParams entries into one string map. It sends the
 * map through DispatchServiceHelper to IGPTService in the configured app. handlerOutput then
 * shapes a Map reply against the declared output params, handling basic values, basic-type arrays
 * and JSON objects. Of the APIService overrides, only callApi does work, and it hands off to the
 * static path.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.CosmicOpenAPIConstant;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.util.CosmicActionUtils;
import kd.ai.gai.core.agent.tool.util.JsonExtractor;
import kd.ai.gai.core.agent.tool.util.JsonStructureValidator;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.agent.AgentTool;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class CosmicActionService extends APIService {

    private static final Log logger = LogFactory.getLog(CosmicActionService.class);


    public static CosmicActionService getService() {
        return new CosmicActionService();
    }


    /**
     * 调用苍穹action服务
     */
    public static BaseResult call(BaseAPI cosmicAction) {
        // The whole request, toolParams included, is logged before any check. The checks then run
        // in the order toolId, tool lookup, toolParams, enabled flag. The first one that fails
        // returns a localized BaseResult.fail, and nothing is dispatched until all of them pass.
        logger.info("执行调用苍穹Action工具接口参数:{}", JSONObject.toJSONString(cosmicAction));
        Long toolId = cosmicAction.getToolId();
        if (toolId == null) {
            return BaseResult.fail(
                    ResManager.loadKDString("toolId参数错误，不能为空", "CosmicActionService_0", "ai-gai-core",
                            new Object[0]));
        }
        AgentTool tool = AgentToolService.getAgentTool(toolId);
        if (tool == null) {
            return BaseResult.fail(
                    ResManager.loadKDString("工具不存在", "CosmicActionService_1", "ai-gai-core", new Object[0]));
        }
        // The tool type is set on the caller's BaseAPI before toolParams is checked, so it is
        // changed even when the call then fails.
        cosmicAction.setToolType(ToolConstant.ToolType.COSMIC_ACTION);
        JSONObject toolParams = cosmicAction.getToolParams();
        if (toolParams == null) {
            return BaseResult.fail(ResManager.loadKDString("toolParams参数错误，不能为空", "CosmicActionService_2", "ai-gai-core",
                    new Object[0]));
        }
        String enable = tool.getEnable();
        // Only an enable value equal to "0" (compared ignoring case) blocks the tool; null or any
        // other value lets it run.
        if (StringUtils.equalsIgnoreCase(enable, String.valueOf(0))) {
            return BaseResult.fail(ResManager.loadKDString("工具状态为禁用，无法使用。", "CosmicActionService_3", "ai-gai-core",
                    new Object[0]));
        }
        String chatSessionId = cosmicAction.getChatSessionId();
        Long runId = cosmicAction.getRunId();
        Long runStepId = cosmicAction.getRunStepId();
        // The context is restored only when a session id is present; without one,
        // buildChatSessionIdVar logs an error and sends no page ids.
        if (!StringUtils.isEmpty(chatSessionId)) {
            FlowCacheData.restoreRequestContext(chatSessionId);
        }
        JSONObject actionConfig = tool.getConfigTag();
        // Either array may be absent from the config tag; buildConfigVar and handlerOutput both
        // treat null as empty.
        JSONArray outputParams = actionConfig.getJSONArray("outputParams");
        JSONArray configParams = actionConfig.getJSONArray("configParams");
        return call(actionConfig, toolParams, outputParams, configParams, chatSessionId, runId, runStepId);
    }

    public static BaseResult call(JSONObject actionConfig, JSONObject inputParams, JSONArray outputParams,
                                  JSONArray configParams, String chatSessionId, Long runId, Long runStepId) {
        String action = actionConfig.getString("action");
        Map<String, String> varMaps = new HashMap<>(0);
        // bizParams[0] holds the action name and bizParams[1] the variable map; this pair becomes
        // the argument array for invokeAction on the class named by serviceName.
        Object[] bizParams = new Object[2];
        bizParams[0] = action;
        if (inputParams != null && !inputParams.isEmpty()) {
            for (String paramName : inputParams.keySet()) {
                // getString turns every value into a string, so nested values arrive as JSON text.
                // For example, {"qty":5,"item":{"id":1}} becomes qty -> "5" and item ->
                // "{\"id\":1}".
                String paramValue = inputParams.getString(paramName);
                varMaps.put(paramName, paramValue);
            }
            // The gaiParams entry is put after the inputs, so an input parameter named gaiParams
            // is replaced by the session data.
            buildChatSessionIdVar(varMaps, chatSessionId, runId, runStepId);
            logger.info("build varMaps : {}", toLogString(varMaps));
            bizParams[1] = varMaps;
        } else {
            // With no inputs, the map still gets gaiParams and, below, configParams, so the action
            // always receives both keys.
            buildChatSessionIdVar(varMaps, chatSessionId, runId, runStepId);
            logger.info("build varMaps : {}", toLogString(varMaps));
            bizParams[1] = varMaps;
        }
        // Config params go into varMaps after the input parameters, so an input parameter with the
        // same name, such as "configParams", cannot replace them.
        buildConfigVar(varMaps, configParams);
        String className = actionConfig.getString("serviceName");
        String appId = actionConfig.getString("appId");
        Object ret = null;
        try {
            // invokeBOSService calls invokeGptAction of IGPTService in appId, passing the target
            // class name, the method name "invokeAction" and bizParams.
            ret = DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction", new Object[]{className,
                    "invokeAction", bizParams});
        } catch (KDBizException e) {
            // A business exception from the action becomes a failed result that carries its
            // message.
            return BaseResult.fail(e.getMessage());
        } catch (RuntimeException e) {
            // 判断是否为classnotfound
            if (isClassNotFound(e.getCause(), className)) {
                // Unlike other failures, a missing target class is thrown to the caller as a
                // KDBizException instead of being returned as a failed result.
                String message = ResManager.loadKDString("类名不存在/不正确，请确认。", "CosmicActionService_4", "ai-gai-core", new Object[0]);
                throw new KDBizException(message);
            }
            // Any other runtime failure is logged with the app id and class name and returned as a
            // failed result.
            logger.error("{} : {} call cosmic action tool error, message: {}", appId, className, e.getMessage());
            return BaseResult.fail(e.getMessage());
        }
        // Only a Map result is mapped to output params. Any other return, including null, falls
        // through to an empty BaseResult.
        if (ret instanceof Map) {
            logger.info("call cosmic action result : {}", ret);
            // The cast is unchecked; handlerOutput reads values with data.get, and when no output
            // params are declared it copies the map as it is.
            Map<String, String> data = (Map<String, String>) ret;
            return handlerOutput(data, outputParams);
        } else {
            logger.error("{} : {} call cosmic action tool return type is not Map<String,String>, return: {} ", appId,
                    className, ret);
        }
        // A reply that is not a Map yields a default BaseResult with no output data mapped.
        return new BaseResult();
    }

    // 日志中不输出解密后的配置参数
    private static String toLogString(Map<String, String> varMaps) {
        // A copy is used so that removing configParams changes only the logged text, not the map
        // sent to the action; inputs and gaiParams are still logged.
        Map<String, String> logVars = new HashMap<>(varMaps);
        logVars.remove("configParams");
        return JSONObject.toJSONString(logVars);
    }

    /**
     * Walks the cause chain starting from the throwable it is given, and returns true only at a
     * ClassNotFoundException whose message contains className. For example, wrapper ->
     * ClassNotFoundException("a.B") with className "a.B" returns true one level down. call passes
     * e.getCause(), so the outer exception itself is never tested.
     */
    private static boolean isClassNotFound(Throwable ex, String className) {
        if (ex == null) {
            return false;
        }
        if (ex instanceof ClassNotFoundException && ex.getMessage().contains(className)) {
            return true;
        }
        if (ex.getCause() != null) {
            return isClassNotFound(ex.getCause(), className);
        }
        return false;
    }

    /**
     * WriteMapNullValue keeps missing ids as explicit nulls, for example "runStepId":null, instead
     * of dropping the key. PAGE_ID and ROOT_PAGE_ID are added only when a Context is cached for
     * the session.
     */
    private static void buildChatSessionIdVar(Map<String, String> varMaps, String chatSessionId, Long runId, Long runStepId) {
        JSONObject gaiParams = new JSONObject();
        gaiParams.put("chatSessionId", chatSessionId);
        gaiParams.put("runId", runId);
        gaiParams.put("runStepId", runStepId);
        if (StringUtils.isEmpty(chatSessionId)) {
            logger.error("chatSessionId is null,can't get PAGE_ID and ROOT_PAGE_ID from context");
        } else {
            Context context = FlowCacheData.getContext(chatSessionId);
            if (context != null) {
                gaiParams.put("PAGE_ID", context.getBizPageId());
                gaiParams.put("ROOT_PAGE_ID", context.getRootPageId());
            }
        }
        varMaps.put("gaiParams", JSONObject.toJSONString(gaiParams, SerializerFeature.WriteMapNullValue));
    }

    /**
     * Each configValue goes through ToolUtils.decoderToolAuthSecret before it is stored under its
     * configName, and a repeated name keeps the last value. The entry is always written, as "{}"
     * when configParams is null or empty.
     */
    private static void buildConfigVar(Map<String, String> varMaps, JSONArray configParams) {
        JSONObject config = new JSONObject();
        if (configParams != null && !configParams.isEmpty()) {
            for (int i = 0; i < configParams.size(); i++) {
                JSONObject param = configParams.getJSONObject(i);
                String name = param.getString("configName");
                String value = ToolUtils.decoderToolAuthSecret(param.getString("configValue"));
                config.put(name, value);
            }
        }
        varMaps.put("configParams", JSONObject.toJSONString(config, SerializerFeature.WriteMapNullValue));
    }

    /**
     * resultData is attached first, so values added later show up in the returned result. Only
     * declared output names are returned, and each error found by structure validation is gathered
     * across all params and reported once at the end. A parse exception sets errCode to FAILED and
     * leaves that param out.
     */
    private static BaseResult handlerOutput(Map<String, String> data, JSONArray outputParams) {
        BaseResult originResult = new BaseResult();
        JSONObject resultData = new JSONObject();
        originResult.setData(resultData);
        logger.info("cosmic action tool outputParams:{}", JSONObject.toJSONString(outputParams));
        if (outputParams != null && !outputParams.isEmpty()) {
            List<CosmicOpenAPIConstant.ParamType> basicTypes = CosmicOpenAPIConstant.ParamType.getParamTypesByBasic(true);
            List<CosmicOpenAPIConstant.ParamType> arrayTypes = CosmicOpenAPIConstant.ParamType.getParamTypesByArr(true);
            List<JsonStructureValidator.ValidationError> errors = new ArrayList<>(0);
            for (int i = 0; i < outputParams.size(); i++) {
                JSONObject param = outputParams.getJSONObject(i);
                String paramType = param.getString("paramType");
                String paramName = param.getString("paramName");
                CosmicOpenAPIConstant.ParamType paramTypeEnum = CosmicOpenAPIConstant.ParamType.convertStringToParamType(paramType);
                String paramValue = data.get(paramName);
                // A missing or empty value maps to a null entry without any type conversion.
                if (StringUtils.isEmpty(paramValue)) {
                    resultData.put(paramName, null);
                } else {
                    if (basicTypes.contains(paramTypeEnum)) {
                        // A number that fails to parse throws out of handlerOutput and call,
                        // because no catch surrounds this branch.
                        resultData.put(paramName, transformBasicTypeData(paramName, paramType, data));
                    }
                    // 处理array的items是object,json
                    else if (arrayTypes.contains(paramTypeEnum)) {
                        // For arrays, items.paramType gives the element type. Basic elements are
                        // parsed as a JSON array, and object elements are checked against a
                        // template built from items.properties. Any other element type adds
                        // nothing to resultData.
                        JSONObject items = param.getJSONObject("items");
                        String itemParamType = items.getString("paramType");
                        CosmicOpenAPIConstant.ParamType itemParamTypeEnum = CosmicOpenAPIConstant.ParamType.convertStringToParamType(itemParamType);
                        if (basicTypes.contains(itemParamTypeEnum)) {
                            // 如果为String,Integer这种简单类型，则直接返回
                            resultData.put(paramName, transformArrayBasicTypeData(paramName, itemParamType, data));
                        } else if (CosmicOpenAPIConstant.ParamType.OBJECT.getDesc().equalsIgnoreCase(itemParamType)) {
                            JSONArray properties = items.getJSONArray("properties");
                            if (properties != null && !properties.isEmpty()) {
                                // The template comes from the array form of the template helper,
                                // unlike the plain-object branch below.
                                String paramTemplate = CosmicActionUtils.getCosmicActionOutputArrayParamJsonTemplate(properties);
                                try {
                                    JsonStructureValidator validator = new JsonStructureValidator(ToolConstant.getRestfulOutputParamDesc(), ToolConstant.getRestfulDataDesc());
                                    List<JsonStructureValidator.ValidationError> subErrors = validator.validate(paramValue, paramTemplate);
                                    // When the structure does not match, the raw JSON is still
                                    // parsed and returned unfiltered and the errors are reported
                                    // later. When it matches, only the fields in the template are
                                    // extracted.
                                    if (!subErrors.isEmpty()) {
                                        // json数据结构校验异常，打包返回json，不作参数解析
                                        errors.addAll(subErrors);
                                        Object resultObj = JSON.parse(paramValue);
                                        resultData.put(paramName, resultObj);
                                    } else {
                                        // 按结构模板提取数据
                                        JsonNode dataNode = JsonExtractor.extractByStructure(paramValue, paramTemplate);
                                        String jsonData = JsonExtractor.toJsonString(dataNode);
                                        Object resultObj = JSON.parse(jsonData);
                                        resultData.put(paramName, resultObj);
                                    }
                                } catch (Exception e) {
                                    logger.error("parse cosmic action return json exception，message={}", e.getMessage());
                                    // This FAILED code is replaced by "-1" if any param produced
                                    // validation errors.
                                    originResult.setErrCode(BaseResult.FAILED);
                                }
                            } else {
                                logger.warn("{} : {} array type param properties is null or empty, param: {}", paramName,
                                        itemParamType, param);
                            }
                        }
                    } else if (paramTypeEnum == CosmicOpenAPIConstant.ParamType.OBJECT) {
                        JSONArray properties = param.getJSONArray("properties");
                        if (properties != null && !properties.isEmpty()) {
                            String paramTemplate = CosmicActionUtils.getCosmicActionOutputParamJsonTemplate(properties);
                            try {
                                JsonStructureValidator validator = new JsonStructureValidator(ToolConstant.getRestfulOutputParamDesc(), ToolConstant.getRestfulDataDesc());
                                List<JsonStructureValidator.ValidationError> subErrors = validator.validate(paramValue, paramTemplate);
                                if (!subErrors.isEmpty()) {
                                    // json数据结构校验异常，打包返回json，不作参数解析
                                    errors.addAll(subErrors);
                                    Object resultObj = JSON.parse(paramValue);
                                    resultData.put(paramName, resultObj);
                                } else {
                                    // 按结构模板提取数据
                                    JsonNode dataNode = JsonExtractor.extractByStructure(paramValue, paramTemplate);
                                    String jsonData = JsonExtractor.toJsonString(dataNode);
                                    Object resultObj = JSON.parse(jsonData);
                                    resultData.put(paramName, resultObj);
                                }
                            } catch (Exception e) {
                                logger.error("parse cosmic action return json exception，message={}", e.getMessage());
                                originResult.setErrCode(BaseResult.FAILED);
                            }
                        } else {
                            logger.warn("cosmic action tool output param properties is empty,paramName={}", paramName);
                        }
                    } else {
                        logger.warn("cosmic action return param type is not defined,paramName={},paramType={}", paramName, paramType);
                        // A value of an undeclared type is kept as its raw string.
                        resultData.put(paramName, paramValue);
                    }
                }
            }
            if (!errors.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // Each error becomes "[Path p] message " followed by the system line separator,
                // for example "[Path a.b] type mismatch ".
                errors.forEach(e -> sb.append(String.format("[Path %s] %s ", e.getPath(), e.getMessage())).append(System.lineSeparator()));
                // The result is marked failed with status false, but resultData keeps every value
                // already mapped.
                originResult.setErrCode("-1");
                originResult.setErrMsg(sb.toString());
                originResult.setStatus(Boolean.FALSE);
            }

        } else {
            // With no output schema, every returned key is passed through as a raw string.
            resultData.putAll(data);
        }
        return originResult;


    }

    /**
     * A string is returned unchanged, while integer, float and boolean values are parsed, with an
     * empty value giving null. "42" typed integer gives 42. parseBoolean is true only for "true"
     * in any case, so "yes" gives false. An unrecognized type returns null.
     */
    private static Object transformBasicTypeData(String key, String paramType, Map<String, String> data) {
        Object result = null;
        String paramValue = data.get(key);
        if ("string".equalsIgnoreCase(paramType)) {
            result = paramValue;
        } else if ("integer".equalsIgnoreCase(paramType)) {
            result = StringUtils.isEmpty(paramValue) ? null : Integer.parseInt(paramValue);
        } else if ("float".equalsIgnoreCase(paramType)) {
            result = StringUtils.isEmpty(paramValue) ? null : Float.parseFloat(paramValue);
        } else if ("boolean".equalsIgnoreCase(paramType)) {
            result = StringUtils.isEmpty(paramValue) ? null : Boolean.parseBoolean(paramValue);
        }
        return result;
    }

    /**
     * Parses the value as a JSON array of the named element type through JsonUtil.fromJson, so
     * "[1,2]" typed integer gives Integer[]{1, 2}. An unrecognized element type returns null.
     */
    private static Object[] transformArrayBasicTypeData(String key, String paramType, Map<String, String> data) {
        Object[] arrays = null;
        String paramValue = data.get(key);
        if ("string".equalsIgnoreCase(paramType)) {
            arrays = JsonUtil.fromJson(paramValue, new String[0].getClass());
        } else if ("integer".equalsIgnoreCase(paramType)) {
            arrays = JsonUtil.fromJson(paramValue, new Integer[0].getClass());
        } else if ("float".equalsIgnoreCase(paramType)) {
            arrays = JsonUtil.fromJson(paramValue, new Float[0].getClass());
        } else if ("boolean".equalsIgnoreCase(paramType)) {
            arrays = JsonUtil.fromJson(paramValue, new Boolean[0].getClass());
        }
        return arrays;
    }

    /**
     * Returns null; this service does not parse operation params.
     */
    @Override
    public Map<String, OperationParam> parserOperationParam(String toolConfig, String operationId) {
        return null;
    }

    /**
     * Both arguments are ignored, and the call uses the request held by APIService through
     * getRequest().
     */
    @Override
    public BaseResult callApi(String toolConfig, BaseAPI api) {
        return call(getRequest());
    }

    @Override
    public BaseResult reHandlerResult(BaseResult originResult, OperationParam operationParam) {
        return null;
    }

}
