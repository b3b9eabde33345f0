/*
 * Turns a tool definition's stored JSON config into callable operations backed by platform OpenAPI
 * entries, and runs them. addNewApi merges entries keyed by openApiId into the config's apiList,
 * and getApiInfo builds those entries from cached openapi_apilist records. parse reads apiList
 * from the configTag, and buildOperation turns each entry into an OpenApiToolOperation. Its input
 * and output parameters come from the OpenAPI metadata through the recursive buildParamStructure,
 * with request headers marked paramWay "header" and a "data" parameter preset from stored body
 * defaults. exec turns the operationId back into a numeric API id and splits the input values into
 * headers and body. It then fills missing headers from their examples, invokes the API through
 * OpenApiSdkUtil and maps the outcome to a BaseResult.
 */
package kd.ai.gai.core.service.tool.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.util.CosmicOpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIParam;
import kd.ai.gai.core.domain.dto.tool.OpenApiToolOperation;
import kd.ai.gai.core.domain.dto.tool.ParamDefinitionWrapper;
import kd.ai.gai.core.domain.dto.tool.ToolDefinition;
import kd.ai.gai.core.domain.dto.tool.ToolExecutionRequest;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.core.flow.param.converter.JsonSchemaToParamDefinitionConverter;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 苍穹OpenAPI工具处理类
 */
public class OpenApiToolHandler implements ToolTypeHandler {

    private static final Logger log = LoggerFactory.getLogger(OpenApiToolHandler.class);
    /**
     * Used as the body's pageSize on every call whose inputs do not already contain a pageSize
     * key.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;

    /**
     * 支持的工具类型
     *
     * @return ToolType 枚举
     */
    @Override
    public ToolConstant.ToolType getSupportedType() {
        // The same type that buildOperation stamps on every operation it creates.
        return ToolConstant.ToolType.INTERNAL_MCP;
    }


    @Override
    public void buildParamJson(DynamicObjectCollection paramData, JSONObject config, ApiParamTarget paramTarget) {
        // Does nothing: parameter definitions for this tool type come from the OpenAPI metadata
        // when the operations are parsed.
        return;
    }


    /**
     * Mutates configJson in place: stored entries whose openApiId matches an incoming one are
     * dropped, then all incoming entries are appended. Example: stored [A(id 1), B(id 2)] and
     * incoming [B'(id 2), C(id 3)] give [A, B', C]. When apiList is absent, the result holds only
     * the incoming entries.
     */
    public void addNewApi(JSONObject configJson, JSONArray currentApiList) {
        JSONArray apiList = configJson.getJSONArray("apiList");
        if(null == apiList){
            apiList = new JSONArray();
            apiList.addAll(currentApiList);
        }else{
            JSONArray needResetApi = new JSONArray();
            for(int i = 0;i < apiList.size();i++) {
                JSONObject api = apiList.getJSONObject(i);
                // Ids are compared through getString, so a Long id and its decimal string form
                // count as the same entry.
                List<String> operationId = currentApiList.stream().map(v -> ((JSONObject)v).getString("openApiId")).collect(Collectors.toList());
                if(operationId.contains(api.getString("openApiId"))){
                    needResetApi.add(api);
                }
            }
            if(!needResetApi.isEmpty()){
                apiList.removeAll(needResetApi);
            }
            apiList.addAll(currentApiList);
        }
        configJson.put("apiList", apiList);
    }

    /**
     * Returns null, not an empty array, for a null or empty id list; otherwise one entry per
     * record found in the cache, in the order of the returned map's values.
     */
    public JSONArray getApiInfo(List<Long> apiIds) {
        if(CollectionUtils.isEmpty(apiIds)){
            return null;
        }
        JSONArray apiArrays = new JSONArray();
        List<DynamicObject> apis = new ArrayList<>(BusinessDataServiceHelper.loadFromCache(apiIds.toArray(), "openapi_apilist").values());
        for(DynamicObject api: apis){
            JSONObject apiInfo = new JSONObject();
            // An httpmethod of "0" means GET; any other value is treated as POST.
            String method = api.getString("httpmethod").equals("0")?"GET":"POST";
            apiInfo.put("method", method);
            apiInfo.put("name", api.getLocaleString("name"));
            // Example: a POST API with urlformat "/v2/demo/save" gets operationId
            // "POST_v2_demo_save".
            String readlocation = api.getString("urlformat").replaceAll("/", "_");
            apiInfo.put("operationId",method + readlocation);
            apiInfo.put("description", api.getLocaleString("discription"));
            apiInfo.put("location", api.getString("urlformat"));
            // GET entries are marked form-encoded and POST entries JSON.
            apiInfo.put("contentType", method.equals("GET")?"x-www-form-urlencoded":"application/json");
            // New entries start enabled with testStatus "0"; openApiId is stored as a Long, which
            // the parse methods read back through String.valueOf.
            apiInfo.put("enable", "1");
            apiInfo.put("testStatus", "0");
            apiInfo.put("openApiId", api.getLong("id"));
            apiArrays.add(apiInfo);
        }
        return apiArrays;
    }

    /**
     * 解析指定 operationId 的 ToolOperation 对象
     *
     * @param definition 工具定义（含 configTag JSON）
     * @param operationId OpenAPI ID
     * @return ToolOperation 对象
     */
    @Override
    public ToolOperation parse(ToolDefinition definition, String operationId) {
        // Returns null when the config or apiList is missing, when no entry's openApiId matches
        // operationId ignoring case, or when the matched entry is disabled. operationId must be
        // non-null, since equalsIgnoreCase is called on it.
        ToolOperation result = null;
        Map<String, Object> configJson = JSONObject.parseObject(definition.getConfigTag());
        if (configJson == null) {
            return result;
        }
        List<Map<String, Object>> apiList = (List<Map<String, Object>>) configJson.get("apiList");
        if (apiList == null || apiList.isEmpty()) {
            return result;
        }
        Optional<Map<String, Object>> optional  = apiList.stream().filter(x->operationId.equalsIgnoreCase(String.valueOf(x.get("openApiId")))).findFirst();
        if(optional.isPresent()) {
            result = buildOperation(optional.get());
            // A disabled operation is reported as not found, not returned with enable false.
            if (!result.isEnable()) {
                return null;
            }
            result.setToolId(definition.getId());
        }
        return result;
    }

    /**
     * 解析 configTag JSON，生成 ToolOperation 列表
     *
     * @param definition 工具定义（含 configTag JSON）
     * @return ToolOperation 列表
     */
    @Override
    public List<ToolOperation> parse(ToolDefinition definition) {
        // Unlike the single-operation overload, this keeps disabled entries; callers get every
        // entry and can check isEnable themselves.
        List<ToolOperation> result = new ArrayList<>(8);
        Map<String, Object> configJson = JSONObject.parseObject(definition.getConfigTag());
        if (configJson == null) {
            return result;
        }
        // fastjson stores the array as a JSONArray of JSONObjects, which satisfies this List of
        // Maps cast.
        List<Map<String, Object>> apiList = (List<Map<String, Object>>) configJson.get("apiList");
        if (apiList == null || apiList.isEmpty()) {
            return result;
        }
        for (Map<String, Object> api : apiList) {
            ToolOperation operation = buildOperation(api);
            operation.setToolId(definition.getId());
            result.add(operation);
        }
        return result;
    }

    /**
     * Needs a numeric openApiId in the entry, or Long.valueOf throws NumberFormatException. Each
     * call also loads the OpenAPI metadata and the body defaults for that id.
     */
    private ToolOperation buildOperation(Map<String, Object> api) {
        // 创建基本 ToolOperation 对象
        OpenApiToolOperation operation = new OpenApiToolOperation();
        operation.setType(ToolConstant.ToolType.INTERNAL_MCP);  // 设置工具类型

        // String.valueOf accepts the id stored either as a Long or as a numeric string; a missing
        // id becomes "null" and fails on the next line.
        String openApiIdStr = String.valueOf(api.get("openApiId"));
        Long openApiId = Long.valueOf(openApiIdStr);
        operation.setOperationId(convertToString(openApiId));  // 设置苍穹API的ID
        operation.setOperationName(MLUtils.getLocaleValue(api.get("name")));  // 设置操作名称
        operation.setOperationDescription(MLUtils.getLocaleValue(api.get("description")));  // 设置描述
        // Enabled only when the stored value is exactly the string "1"; a numeric 1 compares
        // unequal and yields a disabled operation.
        operation.setEnable("1".equals(api.get("enable")));  // 设置是否启用
        operation.setMethod((String) api.get("method"));  // 设置 HTTP 方法

        // 获取苍穹 OpenAPI 的详细信息
        CosmicOpenAPIInfo openApi = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(openApiId);

        // 处理请求头参数
        List<Map<String, String>> headers = openApi.getHeaders();
        // Each header becomes a string-typed input whose default is its example text; paramWay
        // "header" is what buildRequestData later uses to pull the value out of the body.
        if(headers != null && !headers.isEmpty()){
            for(Map<String, String> param: headers){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "string");
                jsonObject.put("default", MLUtils.getLocaleValue(param.get("example")));
                jsonObject.put("desc", MLUtils.getLocaleValue(param.get("desc")));
                ParamDefinition def = JsonSchemaToParamDefinitionConverter.fromJsonSchema(jsonObject,param.get("name"));
                def.setSource(ParamSource.DYNAMIC);
                def.setDirection(ParamDirection.INPUT);
                ParamDefinitionWrapper wrapper = new ParamDefinitionWrapper(def);
                wrapper.setParamWay("header");
                operation.addInputParam(wrapper);
            }
        }

        // 构建默认值
        Map<String, String> inputDefaultValue = getOpenApiInputDefaultValue(openApiId);
        // Stays empty when there are no stored defaults, so a "data" parameter then gets "{}" as
        // its constant value.
        JSONObject inputDefaultValueJson = new JSONObject();
        if(inputDefaultValue != null && !inputDefaultValue.isEmpty()){
            inputDefaultValueJson.putAll(inputDefaultValue);
        }
        // 处理请求参数
        List<CosmicOpenAPIParam> params = openApi.getRequest();
        if(params != null && !params.isEmpty()){
            JSONObject inputParams = buildParamStructure(params);
            // Top-level request parameters become one input each; nested children stay inside
            // their parent's schema as properties.
            for (Map.Entry<String, Object> param: inputParams.entrySet()){
                String paramName = param.getKey();
                JSONObject paramJson = (JSONObject) param.getValue();
                ParamDefinition def = JsonSchemaToParamDefinitionConverter.fromJsonSchema(paramJson,paramName);
                def.setSource(ParamSource.DYNAMIC);
                def.setDirection(ParamDirection.INPUT);

                // 设置data参数的默认值
                if ("data".equals(def.getName())) {
                    // Example: a body entry named "number" with stored default "\"A001\"" gives a
                    // data constant of {"number":"A001"}.
                    def.setConstantValue(inputDefaultValueJson.toString());  // 设置默认常量值
                }
                ParamDefinitionWrapper wrapper = new ParamDefinitionWrapper(def);
                wrapper.setParamWay(paramJson.getString("paramWay"));
                operation.addInputParam(wrapper);
            }
        }
        // 处理响应参数
        List<CosmicOpenAPIParam> response = openApi.getResponse();
        if(response != null && !response.isEmpty()){
            JSONObject outputParams = buildParamStructure(response);
            for (Map.Entry<String, Object> param: outputParams.entrySet()){
                String paramName = param.getKey();
                JSONObject paramJson = (JSONObject) param.getValue();
                ParamDefinition def = JsonSchemaToParamDefinitionConverter.fromJsonSchema(paramJson,paramName);
                def.setSource(ParamSource.DYNAMIC);
                def.setDirection(ParamDirection.OUTPUT);
                // Output parameters are wrapped without a paramWay; they only describe the
                // response shape.
                operation.addOutputParam(new ParamDefinitionWrapper(def));
            }
        }

        return operation;
    }
    /**
     * 获取OpenAPI输入参数的默认值
     *
     * @param openApiId OpenAPI ID
     * @return 默认值对象，key - paramname(参数名称)，value - param_default_value(参数默认值)
     */
    private Map<String,String> getOpenApiInputDefaultValue(Long openApiId){
        // Returns null when the record is not cached or has no body entries; otherwise a map from
        // parameter name to its default text.
        DynamicObject apiDo = BusinessDataServiceHelper.loadSingleFromCache(openApiId, "openapi_apilist");
        if(apiDo == null){
            return null;
        }
        DynamicObjectCollection bodyEntry = apiDo.getDynamicObjectCollection("bodyentryentity");
        if(bodyEntry == null || bodyEntry.isEmpty()){
            return null;
        }
        Map<String,String> defaultValueMap = new HashMap<>();
        for(DynamicObject body: bodyEntry){
            String paramName = body.getString("paramname");
            String defaultValue = body.getString("param_default_value");
            // Strips one pair of surrounding double quotes. For example, "\"abc\"" becomes "abc".
            // A lone quote character is left unchanged, because its length is 1.
            if(defaultValue != null && defaultValue.startsWith("\"") && defaultValue.endsWith("\"") && defaultValue.length() >= 2){
                defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
            }
            // Rows missing a name or a default are skipped; for a repeated name, the last row
            // wins.
            if(paramName != null && defaultValue != null){
                defaultValueMap.put(paramName, defaultValue);
            }
        }
        return defaultValueMap;
    }


    /**
     * 递归构建参数结构
     * 根据苍穹OpenAPI参数列表构建标准化的参数JSON对象
     * 支持嵌套对象和数组类型参数的递归处理
     *
     * @param params 苍穹OpenAPI参数列表
     * @return 构建好的参数JSON对象，key为参数名，value为参数描述对象
     */
    private JSONObject buildParamStructure(List<CosmicOpenAPIParam> params) {
        // Builds a JSON-Schema-like map from each parameter name to {type, description, items or
        // properties}. A repeated name reuses the same object, so later entries overwrite its type
        // and description.
        JSONObject jsonObject = new JSONObject();

        for (CosmicOpenAPIParam param : params) {
            String paramName = param.getParamName();
            JSONObject paramJson;

            // 检查是否已存在同名参数，避免重复处理
            if (jsonObject.containsKey(paramName)) {
                // 如果已存在，使用已有的参数对象进行补充
                paramJson = jsonObject.getJSONObject(paramName);
            } else {
                // 创建新的参数对象
                paramJson = new JSONObject();
                jsonObject.put(paramName, paramJson);
            }

            // 标准化参数类型
            String paramType = normalizeType(param.getParamType());

            // 处理数组类型参数，形如 array<itemType>
            if (paramType.contains("array") && paramType.startsWith("array<") && paramType.endsWith(">")) {
                // Example: "array<float>" gives the item type "float", turned into "number";
                // "array<string>" keeps "string". A bare "array" takes the else branch and gets no
                // items.
                String itemType = paramType.substring(6, paramType.length() - 1);
                // 特殊处理float类型 -> number类型
                if ("float".equalsIgnoreCase(itemType)) {
                    itemType = "number";
                }
                paramJson.put("type", "array");
                JSONObject items = new JSONObject();
                items.put("type", itemType);
                paramJson.put("items", items);
            } else {
                // 处理float类型 -> number类型
                if ("float".equalsIgnoreCase(paramType)) {
                    // Only float is renamed; other types pass through lowercased and unchanged.
                    paramType = "number";
                }
                paramJson.put("type", paramType);
            }
            paramJson.put("description", param.getDesc());

            // 如果没有子参数，直接处理下一个参数
            if (CollectionUtils.isEmpty(param.getChildList())) {
                // Leaf parameters end here with just type and description.
                continue;
            }

            // 递归处理子参数
            if (paramType.contains("array")) {
                // With children, items is replaced by an object schema, discarding any item type
                // read from array<...>. Example: "array<object>" with children gives items {type:
                // object, properties: {...}}.
                JSONObject items = new JSONObject();
                paramJson.put("items", items);
                // 数组类型参数，子参数放在items对象中
                JSONObject arrayItem = new JSONObject();
                arrayItem.put("type", "object");
                // Recursion depth follows the nesting of the child lists.
                arrayItem.put("properties", buildParamStructure(param.getChildList()));
                items.putAll(arrayItem);
            } else {
                // 对象类型参数，子参数直接放在properties中
                paramJson.put("properties", buildParamStructure(param.getChildList()));
            }
        }

        return jsonObject;
    }

    /**
     * 将对象无异常转换为字符串
     * @param obj 输入对象
     * @return 字符串表示，null输入返回null
     */
    private String convertToString(Object obj) {
        // The only caller passes a Long, so this yields its decimal string.
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        return String.valueOf(obj);
    }

    /**
     * 标准化参数类型
     * @param type 原始类型
     * @return 标准化后的类型
     */
    private String normalizeType(String type) {
        // A missing type defaults to "string"; Locale.ROOT keeps lowercasing independent of the
        // server's default locale.
        if (type == null) {
            return "string";
        }
        // 转换为小写
        return type.toLowerCase(Locale.ROOT);
    }

    /**
     * 执行工具逻辑，调用苍穹OpenAPI。
     *
     * @param request 工具执行请求
     * @return 执行结果
     */
    @Override
    public BaseResult exec(ToolExecutionRequest request) {
        // Logs the operation and the raw input values before any validation.
        log.info("执行调用苍穹OpenAPI接口参数:{}, inputValues:{}", request.getOperation(),request.getInputValues());
        // 获取操作对象
        ToolOperation operation = request.getOperation();

        // A missing operation or operationId yields a failed result, while a bad numeric id below
        // throws KDBizException instead.
        if(operation == null){
            return BaseResult.fail(ResManager.loadKDString("operation参数错误，不能为空", "OpenApiToolHandler_0", "ai-gai-core"));
        }
        String operationId = operation.getOperationId();
        if (ObjectUtils.isEmpty(operationId)) {
            return BaseResult.fail(ResManager.loadKDString("operationId参数错误，不能为空", "OpenApiToolHandler_1", "ai-gai-core"));
        }

        // 解析和验证API ID
        long apiId;
        try {
            // operationId must be the decimal OpenAPI record id that buildOperation set.
            apiId = Long.parseLong(operationId);
        } catch (NumberFormatException e) {
            throw new KDBizException(ResManager.loadKDString("参数错误，apiId格式不正确。", "OpenApiToolHandler_2", "ai-gai-core"));
        }

        // An id of zero is rejected like a missing one.
        if (apiId == 0) {
            throw new KDBizException(ResManager.loadKDString("参数错误，apiId不能为空。", "OpenApiToolHandler_3", "ai-gai-core"));
        }
        // 检查API是否支持并获取API信息
        DynamicObject apiJo = CosmicOpenAPIUtils.checkIsSupportCosmicOperationOpenAPI(apiId);
        // Decides in invokeOpenApi whether the SDK returns raw data to wrap or a complete
        // OpenApiResult.
        boolean withoutStatus = apiJo.getBoolean("isoutparawithoutstatus");

        // 构建请求参数和头部
        Map<String, String> headerMap = new HashMap<>();
        // Fills headerMap as a side effect, so it must run before buildHeader, which reads the
        // separated headers.
        Map<String, Object> requestData = buildRequestData(operation, request.getInputValues(), headerMap);
        Map<String, String> header = buildHeader(operation, headerMap);

        // 调用OPENAPI
        String apiUrl = apiJo.getString("urlformat");
        // The call targets the API's urlformat path, not the operation's stored location.
        OpenApiResult openApiResult = invokeOpenApi(apiUrl, requestData, header, withoutStatus);

        // Both SDK errors and business failures arrive here as a failed OpenApiResult and become
        // failed BaseResults.
        return convertToBaseResult(openApiResult);
    }

    // __region 私有方法

    /**
     * 构建请求数据，分离输入列表到body参数和header参数
     * @param operation 操作对象
     * @param inputValues 输入列表项
     * @param headerMap header参数存储
     * @return 请求数据Map
     */
    private Map<String, Object> buildRequestData(ToolOperation operation, Map<String, String> inputValues, Map<String, String> headerMap) {

        // 构建参数JSON
        Map<String, String> paramJson = new HashMap<>();
        // Copies the inputs so that moving header values out does not change the caller's map.
        if(inputValues != null){
            paramJson.putAll(inputValues);
        }

        // 初始化headerMap
        if (headerMap == null) {
            // A null headerMap is replaced by a local map, so the separated headers would not
            // reach the caller; exec always passes a map.
            headerMap = new HashMap<>();
        }
        // 分离header参数
        List<ParamDefinition> headerDefList = operation.getInputParams().stream()
                .filter(x -> "header".equalsIgnoreCase(x.getParamWay()))
                .map(ParamDefinitionWrapper::getDelegate)
                .collect(Collectors.toList());

        // Header values are moved out of the body. Header parameters with no input stay absent
        // here and are filled from examples in buildHeader.
        for (ParamDefinition def : headerDefList) {
            String value = paramJson.get(def.getName());
            if (value != null) {
                headerMap.put(def.getName(), value);
                paramJson.remove(def.getName());
            }
        }

        // 构建请求体
        Map<String, Object> body = new HashMap<>();
        for (Map.Entry<String, String> entry: paramJson.entrySet()) {
            // Object or array JSON text is inserted as parsed structure. Other text is typed by
            // the matching input parameter's declared type. Example: "5" for an INTEGER parameter
            // becomes 5, and "5" with no matching parameter stays "5".
            boolean isJson = isJSONValid(String.valueOf(entry.getValue()));
            if(isJson){
                body.put(entry.getKey(), JSON.parse(String.valueOf(entry.getValue())));
            }else{
                String valueStr = entry.getValue();
                // 根据参数类型转换值
                Optional<ParamDefinitionWrapper> optional = operation.getInputParams().stream().filter(x -> entry.getKey().equals(x.getDelegate().getName())).findFirst();
                if (optional.isPresent()) {
                    ParamDefinitionWrapper wrapper = optional.get();
                    ParamType paramType = wrapper.getDelegate().getType();
                    Object convertedValue = convertValueByType(valueStr, paramType);
                    body.put(entry.getKey(), convertedValue);
                } else {
                    // 默认保持字符串
                    body.put(entry.getKey(), valueStr);
                }
            }
        }

        // 添加默认分页参数
        if (!body.containsKey("pageSize")) {
            // Added whenever absent, whatever the target API.
            body.put("pageSize", DEFAULT_PAGE_SIZE);
        }

        // 添加系统变量
        body.put("optionvariables", ImmutableMap.of("mutex_ignoremodify","true", "isStrict","false", "ignoreValidation", "true"));
        // The "data" value is logged separately from the full inputs; both logs show the strings
        // before any typing.
        log.info("openApiFunction data:{}", JSONObject.toJSONString(paramJson.get("data")));
        log.info("openApiFunction param:{}", JSONObject.toJSONString(paramJson));
        // The round trip through a JSON string turns the body, including the optionvariables map,
        // into plain fastjson objects; the optionvariables entry set above replaces any input of
        // that name.
        return JSONObject.parseObject(JSONObject.toJSONString(body));
    }

    /**
     * True only for JSON objects and arrays. Scalars such as "5" or "true", and "null", which
     * parses to null, give false. Malformed text throws JSONException and also gives false.
     */
    private boolean isJSONValid(String json) {
        try {
            Object result = JSON.parse(json);
            return result instanceof JSONObject || result instanceof JSONArray;
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * 构建请求头部
     * @param operation 操作对象
     * @param headerFromParams 从输入参数中分离出的header参数
     * @return 头部Map
     */
    private Map<String, String> buildHeader(ToolOperation operation,Map<String, String> headerFromParams) {
        // Values separated from the inputs take precedence over documented example values. The
        // OpenAPI metadata is loaded again using the operationId that exec has already checked as
        // numeric.
        Map<String, String> header = new HashMap<>();

        // 添加其他参数中分离出的header
        if (headerFromParams != null) {
            header.putAll(headerFromParams);
        }

        // 从API定义获取默认header值
        CosmicOpenAPIInfo openApiInfo = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(Long.parseLong(operation.getOperationId()));
        if (openApiInfo.getHeaders() != null) {
            for (Map<String, String> headerParam : openApiInfo.getHeaders()) {
                String headerKey = headerParam.get("name");
                String headerValue = headerParam.get("example");
                // Example: a documented header X with example "v1" is sent as "v1" only when the
                // inputs gave no value for X; headers without a name or an example are skipped.
                if(headerKey!=null && headerValue!=null &&  !header.containsKey(headerKey)) {
                    header.put(headerKey, headerValue);
                }
            }
        }
        return header;
    }

    /**
     * 调用OPENAPI
     * @param apiUrl API地址
     * @param requestData 请求数据
     * @param header 请求头部
     * @param withoutStatus 返回结果是否不含状态
     * @return OpenAPI结果
     */
    private OpenApiResult invokeOpenApi(String apiUrl, Map<String, Object> requestData, Map<String, String> header, boolean withoutStatus) {
        // When withoutStatus is true, the raw SDK result is wrapped as a success with the OK code.
        // Otherwise it is cast to OpenApiResult, and a null result becomes a Data_Invalid failure.
        // An OpenApiException becomes a failure carrying its message and code; other exceptions
        // propagate to the caller.
        OpenApiResult openApiResult;

        try {
            Object result = OpenApiSdkUtil.invokeOpenApi(apiUrl, requestData, header);

            if (withoutStatus) {
                // 返回OK状态码
                openApiResult = OpenApiResult.builder().success(result);
                openApiResult.setErrorCode(ApiErrorCode.OK.getStatusCode());
            } else {
                // 处理有状态的返回结果
                openApiResult = result != null ? (OpenApiResult) result :
                        OpenApiResult.builder().fail(ApiErrorCode.Data_Invalid.toString(),
                                ApiErrorCode.Data_Invalid.getStatusCode());
            }

        } catch (OpenApiException e) {
            openApiResult = OpenApiResult.builder().fail(e.getMessage(), e.getCode());
        }
        return openApiResult;
    }

    /**
     * 将OpenApiResult转换为BaseResult
     * @param openApiResult OPENAPI结果
     * @return 基础结果
     */
    private BaseResult convertToBaseResult(OpenApiResult openApiResult) {
        // A success passes the whole OpenApiResult to the BaseResult constructor. A failure copies
        // the message and error code and sets an empty JSON object as data.
        if (openApiResult == null) {
            return BaseResult.fail(ResManager.loadKDString("OpenAPI返回结果为空", "OpenApiToolHandler_4", "ai-gai-core"));
        }

        BaseResult result;
        if (openApiResult.isStatus()) {
            result = new BaseResult(openApiResult);
            result.setStatus(true);
        } else {
            result = BaseResult.fail(openApiResult.getMessage());
            result.setErrCode(openApiResult.getErrorCode());
            result.setData(new JSONObject());
            result.setStatus(false);
        }
        return result;
    }


    /**
     * 根据参数类型转换值
     * @param valueStr 原始值
     * @param paramType 参数类型
     * @return 转换后的值
     */
    private Object convertValueByType(String valueStr, ParamType paramType) {
        // Null input stays null, and a null type returns the text unchanged. Types other than the
        // five handled also come back as text.
        if (valueStr == null) {
            return null;
        }

        if (paramType == null) {
            return valueStr;
        }

        try {
            switch (paramType) {
                case INTEGER:
                    // A value outside int range, such as "3000000000", throws here and falls back
                    // to the original string.
                    return Integer.parseInt(valueStr);
                case FLOAT:
                    return Float.parseFloat(valueStr);
                case BOOLEAN:
                    // Never throws: any text other than "true", ignoring case, such as "yes",
                    // becomes false.
                    return Boolean.parseBoolean(valueStr);
                case ARRAY:
                    return JSON.parseArray(valueStr);
                case OBJECT:
                    return JSON.parseObject(valueStr);
                default:
                    return valueStr;
            }
        } catch (Exception e) {
            // Parse errors from numbers or JSON are logged and the original string is sent
            // instead, so the API sees the untyped value.
            log.warn("类型转换失败，返回原始字符串。valueStr={}, paramType={}, error={}", valueStr, paramType, e.getMessage());
            // 转换失败时返回原始字符串
            return valueStr;
        }
    }
    // __endregion
}
