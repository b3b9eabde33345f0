/*
 * Turns a Cosmic Action tool's parameter rows into stored config JSON, reads that config back into
 * one CosmicActionToolOperation, and runs the operation by dispatching to a BOS service. At save
 * time, buildParamJson turns flat rows with id/pid links into nested
 * paramName/paramType/items/properties arrays. At load time, parse turns those arrays (or an
 * existing schema object) into schema-like objects keyed by name, then into input and output
 * ParamDefinitions. exec builds the request map from configs, inputs and session data, calls
 * IGPTService.invokeGptAction, and handlerOutput converts the returned string map using the output
 * definitions.
 */
package kd.ai.gai.core.service.tool.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.util.CosmicActionUtils;
import kd.ai.gai.core.agent.tool.util.JsonExtractor;
import kd.ai.gai.core.agent.tool.util.JsonStructureValidator;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.tool.CosmicActionToolOperation;
import kd.ai.gai.core.domain.dto.tool.ParamDefinitionWrapper;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolExecutionRequest;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.flow.param.converter.JsonSchemaToParamDefinitionConverter;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.ai.gai.core.service.agent.CosmicActionService;
import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.ai.gai.core.service.tool.SchemaValidator;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 苍穹Action工具处理器
 */
public class CosmicActionToolHandler implements ToolTypeHandler {

    private final static Log logger = LogFactory.getLog(CosmicActionService.class);

    @Override
    public ToolConstant.ToolType getSupportedType() {
        return ToolConstant.ToolType.COSMIC_ACTION;
    }

    @Override
    public void buildParamJson(DynamicObjectCollection paramData, JSONObject config, ApiParamTarget paramTarget) {
        // Only REQUEST and RESPONSE write into config; any other target leaves it unchanged.
        switch (paramTarget) {
            case REQUEST:

                config.put("inputParams", buildParamJson(paramData, "input_var_type", "input_var_desc",
                        "input_var_name", "input_var_default"));
                break;
            case RESPONSE:
                // Output rows have no default column, so defaultKey is null; this also skips the
                // default-value check at the end of the helper.
                config.put("outputParams", buildParamJson(paramData, "output_var_type", "output_var_desc",
                        "output_var_name", null));
                break;
            default:
                break;
        }
    }

    /**
     * Builds a tree from flat rows. Rows with pid 0 become top-level entries in the returned
     * array, and other rows are attached under the row whose id equals their pid. The parent is
     * looked up in inputTreeMap, which only holds rows already visited, so a parent row must come
     * before its children in the collection. Only top-level params are returned; children are
     * reachable through their parent's properties.
     */
    private JSONArray buildParamJson(DynamicObjectCollection inputArrays, String typeKey,
                                     String descKey, String nameKey, String defaultKey) {
        JSONArray params = new JSONArray();
        HashMap<Long, JSONObject> inputTreeMap = new HashMap<>();
        for (DynamicObject in : inputArrays) {
            JSONObject inputParam = new JSONObject();
            inputParam.put("paramDesc", in.get(descKey));
            inputParam.put("paramName", in.getString(nameKey));
            if (defaultKey != null) {
                inputParam.put("paramDefault", in.getString(defaultKey));
            }
            String type = in.getString(typeKey);
            // Any type containing "array" is split into an element type. For example,
            // "array<integer>" gives paramType "array" and items.paramType "integer", and child
            // rows of this param then describe the element's fields.
            if (type.contains("array")) {
                inputParam.put("paramType", "array");
                type = type.replace("array<", "").replace(">", "");
                JSONObject items = new JSONObject();
                items.put("paramType", type);
                inputParam.put("items", items);
            } else {
                inputParam.put("paramType", type);
            }
            // 子参数
            if (in.getLong("pid") != 0) {
                JSONObject parent = inputTreeMap.get(in.getLong("pid"));
                // Children of an array parent are element fields, so they go under
                // items.properties; children of any other parent go directly under its properties.
                if (parent.getString("paramType").equals("array")) {
                    JSONArray properties = parent.getJSONObject("items").getJSONArray("properties");
                    // The properties array is created on first use. It is put back into the parent
                    // below because a newly created array is not attached until then.
                    if (null == properties) {
                        properties = new JSONArray();
                    }
                    properties.add(inputParam);
                    JSONObject items = parent.getJSONObject("items");
                    items.put("properties", properties);
                } else {
                    JSONArray properties = parent.getJSONArray("properties");
                    if (null == properties) {
                        properties = new JSONArray();
                    }
                    properties.add(inputParam);
                    parent.put("properties", properties);
                }
            } else {
                params.add(inputParam);
            }
            // The row is registered after it has been attached, so later rows whose pid equals
            // this id can find it as their parent.
            inputTreeMap.put(in.getLong("id"), inputParam);
        }
        // Only request rows reach this check, and only top-level params are iterated. Each one's
        // default string is passed to SchemaValidator. The first false result stops the loop with
        // a localized KDBizException naming the parameter, so nothing is written to config.
        if (defaultKey != null) {
            // 校验params默认值格式是否正确
            params.forEach(paramObj -> {
                JSONObject param = (JSONObject) paramObj;
                if (!SchemaValidator.validate(param, param.getString("paramDefault"))) {
                    param.remove("default");
                    String message = String.format(ResManager.loadKDString("参数: %s 默认值与参数类型不匹配。", "CosmicActionToolHandler_0",
                            "ai-gai-core", new Object[0]), param.getString("paramName"));
                    throw new KDBizException(message);
                }
            });
        }
        return params;
    }


    @Override
    public ToolOperation parse(ToolDefinition definition, String operationId) {

        // The list-returning parse produces at most one operation, so the first element is that
        // operation. The operationId argument does not change which one is returned.
        return parse(definition).get(0);
    }

    /**
     * 解析苍穹工具配置，返回工具操作列表
     *
     * @param definition 工具定义
     * @return 工具操作列表
     */
    @Override
    public List<ToolOperation> parse(ToolDefinition definition) {

        // A config tag that parses to null yields an empty list rather than an operation.
        JSONObject configJson = JSONObject.parseObject(definition.getConfigTag());

        if (configJson == null) {
            return Collections.emptyList();
        }
        CosmicActionToolOperation operation = new CosmicActionToolOperation();
        operation.setToolId(definition.getId());
        operation.setType(ToolConstant.ToolType.COSMIC_ACTION);
        // The operation id is the tool id as a string, which gives one operation per tool.
        operation.setOperationId(definition.getId().toString());
        operation.setOperationName(definition.getName());
        operation.setOperationDescription(definition.getDescription());
        operation.setEnable(true);
        operation.setAppId(configJson.getString("appId"));
        operation.setService(configJson.getString("serviceName"));
        operation.setAction(configJson.getString("action"));

        // 1.设置配置
        Map<String, String> configs = new HashMap<>();
        JSONArray configParams = configJson.getJSONArray("configParams");
        if (configParams != null) {
            configParams.forEach(x -> {
                JSONObject jsonObject = (JSONObject) x;
                configs.put(jsonObject.getString("configName"), jsonObject.getString("configValue"));
            });
        }
        // 合并工具鉴权配置参数
        JSONObject configInfo = new JSONObject();
        // Authentication settings are merged after the tool's own configParams. Because
        // HashMap.put replaces values, an auth entry whose configName matches a tool entry
        // overrides the tool's value.
        ToolUtils.handlerCosmicToolAuthInfo(definition.getId(), configInfo);
        if (configInfo.get("configParams") != null && configInfo.get("configParams") instanceof JSONArray) {
            configInfo.getJSONArray("configParams").forEach(x -> {
                JSONObject jsonObject = (JSONObject) x;
                configs.put(jsonObject.getString("configName"), jsonObject.getString("configValue"));
            });
        }

        operation.setConfigs(configs);

        // 2.设置输入参数
        if (configJson.containsKey("inputParams")) {
            // The array form written by buildParamJson is converted into an object keyed by
            // paramName and stored back into configJson. The following instanceof check therefore
            // handles both the converted form and configs that were already saved as schema
            // objects.
            if (configJson.get("inputParams") instanceof JSONArray) {  // 数组格式转为JSON Schema
                JSONObject inputParams = new JSONObject();
                buildParamJsonSchema(configJson.getJSONArray("inputParams"), inputParams);
                configJson.put("inputParams", inputParams);
            }
            if (configJson.get("inputParams") instanceof JSONObject) {
                JSONObject inputParams = (JSONObject) configJson.get("inputParams");
                inputParams.forEach((key, value) -> {
                    JSONObject param = (JSONObject) value;
                    // 多语调整
                    Object descObj = param.get("desc");
                    // A multilingual description arrives as an object and is reduced by
                    // MLUtils.getLocaleValue to a single string before conversion, so the
                    // definition gets plain text.
                    if (descObj instanceof JSONObject) {// 说明是多语，需要处理
                        String desc = MLUtils.getLocaleValue(descObj);
                        param.put("desc", desc);
                    }
                    ParamDefinition def = JsonSchemaToParamDefinitionConverter.fromJsonSchema(param, key);
                    // Only input params carry their schema default, as the constant value; output
                    // definitions get no constant.
                    def.setConstantValue(param.get("default"));
                    def.setSource(ParamSource.DYNAMIC);
                    def.setDirection(ParamDirection.INPUT);
                    operation.addInputParam(new ParamDefinitionWrapper(def));
                });
            }
        }
        // 3.设置输出参数
        if (configJson.containsKey("outputParams")) {
            if (configJson.get("outputParams") instanceof JSONArray) {  // 数组格式转为JSON Schema
                JSONObject outputParams = new JSONObject();
                buildParamJsonSchema(configJson.getJSONArray("outputParams"), outputParams);
                configJson.put("outputParams", outputParams);
            }
            if (configJson.get("outputParams") instanceof JSONObject) {
                JSONObject outputParams = (JSONObject) configJson.get("outputParams");
                outputParams.forEach((key, value) -> {
                    JSONObject param = (JSONObject) value;
                    // 多语调整
                    Object descObj = param.get("desc");
                    if (descObj instanceof JSONObject) {// 说明是多语，需要处理
                        String desc = MLUtils.getLocaleValue(descObj);
                        param.put("desc", desc);
                    }
                    ParamDefinition def = JsonSchemaToParamDefinitionConverter.fromJsonSchema(param, key);
                    def.setSource(ParamSource.DYNAMIC);
                    def.setDirection(ParamDirection.OUTPUT);
                    operation.addOutputParam(new ParamDefinitionWrapper(def));
                });
            }
        }

        return Collections.singletonList(operation);
    }

    /**
     * Converts the nested paramName/paramType array form into a schema-like object keyed by
     * paramName, recursing into items.properties and properties. A param with an empty paramType
     * is dropped together with its children. "float" becomes "number", and other types are copied
     * unchanged. For example, {paramName:"ids", paramType:"array", items:{paramType:"float"}}
     * becomes "ids": {type:"array", items:{type:"number"}, desc, default}.
     */
    private void buildParamJsonSchema(JSONArray jsonArray, JSONObject targetJsonSchema) {
        for (Object obj : jsonArray) {
            JSONObject in = (JSONObject) obj;

            JSONObject inputParam = new JSONObject();

            String paramType = in.getString("paramType");

            if (StringUtils.isEmpty(paramType)) {
                // 参数类型为空时跳过该参数
                continue;
            }

            // The array test is case-insensitive. An array param must carry an items object,
            // because itemObj is read without a null check.
            if (org.apache.commons.lang3.StringUtils.lowerCase(paramType).contains("array")) {
                inputParam.put("type", "array");
                JSONObject items = new JSONObject();
                JSONObject itemObj = in.getJSONObject("items");
                String type = itemObj.getString("paramType");

                items.put("type", "float".equals(type) ? "number" : type);
                // 解析数组的子参数
                if (itemObj.containsKey("properties") && !itemObj.getJSONArray("properties").isEmpty()) {
                    JSONObject properties = new JSONObject();
                    buildParamJsonSchema(itemObj.getJSONArray("properties"), properties);
                    items.put("properties", properties);
                }
                inputParam.put("items", items);
            } else {
                inputParam.put("type", "float".equals(paramType) ? "number" : paramType);
            }
            // desc is always passed through MLUtils.getLocaleValue, whether the stored paramDesc
            // is a plain value or a multilingual object.
            inputParam.put("desc", MLUtils.getLocaleValue(in.get("paramDesc")));
            inputParam.put("default", in.getString("paramDefault"));

            // 解析对象的子参数
            if (in.containsKey("properties") && !in.getJSONArray("properties").isEmpty()) {
                JSONObject properties = new JSONObject();
                buildParamJsonSchema(in.getJSONArray("properties"), properties);
                inputParam.put("properties", properties);
            }

            // Params that share a paramName at the same level overwrite each other, and the last
            // one wins.
            targetJsonSchema.put(in.getString("paramName"), inputParam);
        }
    }

    /**
     * Validates the request, restores the session's request context, builds the argument map, and
     * dispatches the call. Business exceptions and most runtime exceptions become failed results;
     * only a class-not-found failure is rethrown.
     */
    @Override
    public BaseResult exec(ToolExecutionRequest request) {
        // 1.打印苍穹工具接口请求参数
        logger.info("执行调用苍穹Action工具接口参数:{}", request);

        // 2.校验入参
        if (request.getInputValues() == null) {
            return BaseResult.fail(ResManager.loadKDString("toolParams参数错误，不能为空", "CosmicActionService_2",
                    "ai-gai-core", new Object[0]));
        }
        // The enabled check comes after the null-input check, so a request with no input values
        // reports the parameter error even when the tool is disabled.
        if (!request.getOperation().isEnable()) {
            return BaseResult.fail(ResManager.loadKDString("工具状态为禁用，无法使用。", "CosmicActionService_3",
                    "ai-gai-core", new Object[0]));
        }

        // 3. 恢复请求上下文
        FlowCacheData.restoreRequestContext(request.getSessionId());

        // 3.获取工具操作
        CosmicActionToolOperation operation = (CosmicActionToolOperation) request.getOperation();
        // The remote side receives the action name plus the argument map built by
        // getRequestParams.
        Object[] bizParams = new Object[]{operation.getAction(), getRequestParams(request, operation)};

        // 4.调用苍穹服务，返回调用结果
        String className = operation.getService();
        String appId = operation.getAppId();

        Object ret = null;
        try {
            // The configured app's IGPTService.invokeGptAction is asked to call "invokeAction" on
            // the configured service class, passing bizParams.
            ret = DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction",
                    new Object[]{className, "invokeAction", bizParams});
        } catch (KDBizException e) {
            // 直接将异常信息返回给用户
            return BaseResult.fail(e.getMessage());
        } catch (RuntimeException e) {

            // Only a ClassNotFoundException somewhere in the cause chain that names the configured
            // service class is raised to the caller. Other runtime failures are logged and returned
            // as a failure with their message.
            if (isClassNotFound(e.getCause(), className)) {
                String message = ResManager.loadKDString("类名不存在/不正确，请确认。", "CosmicActionService_4",
                        "ai-gai-core", new Object[0]);
                throw new KDBizException(message);
            }
            logger.error("{} : {} call cosmic action tool error, message: {}", appId, className, e.getMessage());
            return BaseResult.fail(e.getMessage());
        }

        // Only a Map result is converted, and its values are read as strings. Any other result,
        // including null, is logged and produces an empty BaseResult with no data.
        if (ret instanceof Map) {
            logger.info("call cosmic action result : {}", ret);
            Map<String, String> data = (Map<String, String>) ret;

            List<ParamDefinition> outputParamDefList = request.getOperation().getOutputParams().stream()
                    .map(ParamDefinitionWrapper::getDelegate).collect(Collectors.toList());

            // 出参数据处理、包装、校验
            return handlerOutput(data, outputParamDefList);
        }
        logger.error("{} : {} call cosmic action tool return type is not Map<String,String>, return: {} ", appId,
                className, ret);
        return new BaseResult();
    }

    /**
     * Assembles the argument map in three steps: the configs as a JSON string under configParams,
     * each declared input whose name appears in the request's input values, and session metadata
     * as a JSON string under gaiParams. Input values with no matching definition are dropped, and
     * declared inputs with no value are left out rather than set to null.
     */
    @NotNull
    private static Map<String, Object> getRequestParams(ToolExecutionRequest request, CosmicActionToolOperation operation) {
        // 拼接方法参数
        Map<String, Object> varMaps = new HashMap<>(0);

        JSONObject config = new JSONObject();
        if (operation.getConfigs() != null && !operation.getConfigs().isEmpty()) {
            config.putAll(operation.getConfigs());
        }
        // WriteMapNullValue keeps config keys whose value is null, so they reach the service as
        // "key":null instead of disappearing.
        varMaps.put("configParams", JSONObject.toJSONString(config, SerializerFeature.WriteMapNullValue)); // NOSONAR

        List<ParamDefinitionWrapper> inputParamDefinitionWrappers = request.getOperation().getInputParams();
        Map<String, String> inputParams = request.getInputValues();
        if (inputParamDefinitionWrappers != null && !inputParamDefinitionWrappers.isEmpty()) {
            for (ParamDefinitionWrapper definitionWrapper : inputParamDefinitionWrappers) {
                ParamDefinition definition = definitionWrapper.getDelegate();
                // inputParams is non-null here because exec returns early when the input values
                // are null.
                if (inputParams.containsKey(definition.getName())) {
                    varMaps.put(definition.getName(), inputParams.get(definition.getName()));
                }
            }
        }

        // 构建公共参数
        JSONObject gaiParams = new JSONObject();
        gaiParams.put("chatSessionId", request.getSessionId());
        // runId and runStepId are sent as fixed zeros (an integer and a double).
        gaiParams.put("runId", 0);
        gaiParams.put("runStepId", 0D);

        // When the session id is empty, or no context is cached for it, PAGE_ID and ROOT_PAGE_ID
        // are absent from gaiParams rather than null.
        if (org.apache.commons.lang3.StringUtils.isEmpty(request.getSessionId())) {
            logger.error("chatSessionId is null,can't get PAGE_ID and ROOT_PAGE_ID from context");
        } else {
            Context context = FlowCacheData.getContext(request.getSessionId());
            if (context != null) {
                gaiParams.put("PAGE_ID", context.getBizPageId());
                gaiParams.put("ROOT_PAGE_ID", context.getRootPageId());
            }
        }

        varMaps.put("gaiParams", JSONObject.toJSONString(gaiParams, SerializerFeature.WriteMapNullValue)); // NOSONAR

        // 配置参数可能含鉴权信息，不写入日志
        Map<String, Object> logVarMaps = new HashMap<>(varMaps);
        logVarMaps.remove("configParams");
        logger.info("build varMaps : {}", JSONObject.toJSONString(logVarMaps));
        return varMaps;
    }

    /**
     * 判断异常是否是类找不到异常
     *
     * @param ex 异常
     * @return 是否是类找不到异常
     */
    private static boolean isClassNotFound(Throwable ex, String className) {
        if (ex == null) {
            return false;
        }
        // Walks the cause chain one level at a time and matches only a ClassNotFoundException
        // whose message contains the configured class name. For example, with className "a.B", a
        // chain RuntimeException → ClassNotFoundException("a.B") returns true, while a
        // ClassNotFoundException for another class falls through to its own cause.
        if (ex instanceof ClassNotFoundException && ex.getMessage().contains(className)) {
            return true;
        }
        if (ex.getCause() != null) {
            return isClassNotFound(ex.getCause(), className);
        }
        return false;
    }

    /**
     * 包装苍穹工具返回数据
     *
     * @param outputParamDefList 出参列表
     * @return gai包装后的结果
     */
    private static BaseResult handlerOutput(Map<String, String> data, List<ParamDefinition> outputParamDefList) {
        BaseResult originResult = new BaseResult();
        JSONObject resultData = new JSONObject();
        originResult.setData(resultData);
        logger.info("cosmic action tool outputParams:{}", JSONObject.toJSONString(outputParamDefList));
        // With no output definitions, every returned key is copied unchanged and values stay
        // strings. Once definitions exist, only the declared names appear in the result.
        if (outputParamDefList == null || outputParamDefList.isEmpty()) {
            // 直接返回原始数据
            resultData.putAll(data);
            return originResult;
        }

        List<JsonStructureValidator.ValidationError> errors = new ArrayList<>();
        for (ParamDefinition paramDef : outputParamDefList) {
            String paramName = paramDef.getName();
            String paramType = paramDef.getType().getDesc();
            String paramValue = data.get(paramName);

            // 空数据处理
            if (org.apache.commons.lang3.StringUtils.isEmpty(paramValue)) {
                resultData.put(paramName, null);
                continue;
            }

            // Basic params are parsed into Java numbers or booleans, arrays and objects are
            // checked against their definitions, and any other definition type is passed through
            // as the raw string.
            if (paramDef instanceof BasicParamDefinition) {
                // 只处理基础数据类型的转化
                resultData.put(paramName, transformBasicTypeData(paramName, paramType, data));
            } else if (paramDef instanceof ArrayParamDefinition) {
                handleArrayType((ArrayParamDefinition) paramDef, paramName, paramValue, errors, resultData);
            } else if (paramDef instanceof ObjectParamDefinition) {
                handleObjectType((ObjectParamDefinition) paramDef, paramName, paramValue, errors, resultData, false);
            } else {
                logger.warn("cosmic action return param type is not defined,paramName={},paramType={}", paramName,
                        paramType);
                resultData.put(paramName, paramValue);
            }

        }
        // Validation errors do not remove data; the result keeps the converted values but is
        // marked failed with errCode "-1". Each error is rendered as "[Path <path>] <message>" on
        // its own line.
        if (!errors.isEmpty()) {
            originResult.setErrCode("-1");
            originResult.setErrMsg(errors.stream()
                    .map(e -> String.format("[Path %s] %s", e.getPath(), e.getMessage()))
                    .collect(Collectors.joining(System.lineSeparator()))); // NOSONAR
            originResult.setStatus(Boolean.FALSE);
        }

        return originResult;
    }

    /**
     * 处理数组类型参数
     */
    private static void handleArrayType(ArrayParamDefinition paramDef, String paramName, String paramValue,
                                        List<JsonStructureValidator.ValidationError> errors, JSONObject resultData) {
        // The item definition must be present. Basic items become a typed Java array, object items
        // are validated with the array template, and anything else is parsed as generic JSON.
        ParamDefinition itemDef = paramDef.getItemDefinition();
        String itemType = itemDef.getType().getDesc();

        if (itemDef instanceof BasicParamDefinition) {
            resultData.put(paramName, transformArrayBasicTypeData(itemType, paramValue));
        } else if (itemDef instanceof ObjectParamDefinition) {
            handleObjectType((ObjectParamDefinition) itemDef, paramName, paramValue, errors, resultData, true);
        } else {
            logger.warn("{} array item type not supported: {}", paramName, itemType);
            resultData.put(paramName, JSON.parse(paramValue));
        }
    }

    /**
     * 处理对象类型参数
     */
    private static void handleObjectType(ObjectParamDefinition paramDef, String paramName, String paramValue,
                                         List<JsonStructureValidator.ValidationError> errors, JSONObject resultData,
                                         boolean isArrayItem) {
        // An object definition without properties has no structure to check against, so the value
        // is only parsed as JSON.
        List<ParamDefinition> properties = paramDef.getProperties();
        if (properties == null || properties.isEmpty()) {
            logger.warn("{} object type param properties is empty", paramName);
            resultData.put(paramName, JSON.parse(paramValue));
            return;
        }

        // The definitions are turned back into the paramName/paramType array form that
        // CosmicActionUtils builds templates from. The array template variant is used when the
        // value is a list of such objects.
        JSONArray propertiesArray = convertPropertiesToJsonArray(properties);
        String paramTemplate = isArrayItem ? CosmicActionUtils.getCosmicActionOutputArrayParamJsonTemplate(propertiesArray) :
                CosmicActionUtils.getCosmicActionOutputParamJsonTemplate(propertiesArray);
        // 校验和转化
        validateAndTransform(paramName, paramValue, paramTemplate, errors, resultData);
    }

    /**
     * 执行校验和解析，发生异常时以原始字符串做为值记录
     */
    private static void validateAndTransform(String paramName, String paramValue, String paramTemplate,
                                             List<JsonStructureValidator.ValidationError> errors, JSONObject resultData) {
        // On validation errors, the parsed original value is kept and the errors are added. On
        // success, JsonExtractor reduces the value to the template's structure, and the result is
        // re-serialized and parsed into fastjson types. Any exception, such as invalid JSON,
        // stores the raw string and adds no error, so the overall result is not marked failed.
        try {
            JsonStructureValidator validator = new JsonStructureValidator(ToolConstant.getRestfulOutputParamDesc(), ToolConstant.getRestfulDataDesc());
            List<JsonStructureValidator.ValidationError> subErrors = validator.validate(paramValue, paramTemplate);
            if (!subErrors.isEmpty()) {
                errors.addAll(subErrors);
                resultData.put(paramName, JSON.parse(paramValue));
            } else {
                JsonNode dataNode = JsonExtractor.extractByStructure(paramValue, paramTemplate);
                resultData.put(paramName, JSON.parse(JsonExtractor.toJsonString(dataNode)));
            }
        } catch (Exception e) {
            logger.error("parse cosmic action return json exception, message={}", e.getMessage());
            resultData.put(paramName, paramValue);
        }
    }

    /**
     * 将List<ParamDefinition>转换为JSONArray格式
     *
     * @param properties 参数定义列表
     * @return JSONArray格式的参数定义
     */
    private static JSONArray convertPropertiesToJsonArray(List<ParamDefinition> properties) {
        // Produces the same shape that buildParamJson writes: paramName, paramDesc, paramType,
        // nested properties, and items with their own paramType and properties. For an array of
        // arrays, only the inner element's paramType is recorded.
        JSONArray result = new JSONArray();
        for (ParamDefinition prop : properties) {
            JSONObject propJson = new JSONObject();
            propJson.put("paramName", prop.getName());
            propJson.put("paramDesc", prop.getDescription());
            propJson.put("paramType", prop.getType().getDesc());

            // 处理对象和数组类型
            if (prop instanceof ObjectParamDefinition) {
                List<ParamDefinition> nestedProps = ((ObjectParamDefinition) prop).getProperties();
                if (nestedProps != null && !nestedProps.isEmpty()) {
                    propJson.put("properties", convertPropertiesToJsonArray(nestedProps));
                }
            } else if (prop instanceof ArrayParamDefinition) {
                ParamDefinition itemDef = ((ArrayParamDefinition) prop).getItemDefinition();
                if (itemDef != null) {
                    JSONObject items = new JSONObject();
                    items.put("paramType", itemDef.getType().getDesc());
                    if (itemDef instanceof ObjectParamDefinition) {
                        List<ParamDefinition> itemProps = ((ObjectParamDefinition) itemDef).getProperties();
                        if (itemProps != null && !itemProps.isEmpty()) {
                            items.put("properties", convertPropertiesToJsonArray(itemProps));
                        }
                    }
                    propJson.put("items", items);
                }
            }

            result.add(propJson);
        }
        return result;
    }


    /**
     * 转化基础类型数据
     *
     * @param key       key
     * @param paramType 参数类型
     * @return 转化后的数据
     */
    private static Object transformBasicTypeData(String key, String paramType, Map<String, String> data) {
        // The value is read again from the map by key. Matching on type is case-insensitive, so
        // "Integer" and "integer" behave the same. Parsing errors such as "abc" for integer throw
        // NumberFormatException, which nothing in this class catches. For boolean, only "true"
        // (ignoring case) gives true, so "yes" gives false.
        String paramValue = data.get(key);
        if (paramValue == null) {
            return null;
        }

        switch (paramType.toLowerCase()) {
            case "integer":
                return Integer.parseInt(paramValue);
            case "float":
                return Float.parseFloat(paramValue);
            case "boolean":
                return Boolean.parseBoolean(paramValue);
            case "string":
            default:
                return paramValue;
        }


    }

    /**
     * 将数组基础类型结果，转化为对应的数组
     *
     * @param paramType  参数类型
     * @param paramValue 待转化的数据
     * @return 转化后的数据
     */
    private static Object[] transformArrayBasicTypeData(String paramType, String paramValue) {
        // The value must be a JSON array string; for example, "[1,2]" with type integer gives
        // Integer[]{1, 2}. A type outside the four listed stores null for that param. A null input
        // is already excluded by handlerOutput's empty-value check.
        if (paramValue == null) {
            return null;
        }

        switch (paramType.toLowerCase()) {
            case "string":
                return JSON.parseObject(paramValue, String[].class);
            case "integer":
                return JSON.parseObject(paramValue, Integer[].class);
            case "float":
                return JSON.parseObject(paramValue, Float[].class);
            case "boolean":
                return JSON.parseObject(paramValue, Boolean[].class);
            default:
                return null;
        }


    }
}
