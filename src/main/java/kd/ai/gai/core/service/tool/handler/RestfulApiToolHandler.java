/*
 * Handles tools of the REST API type. It turns flat rows of configured parameters into nested JSON
 * schema fragments stored in a tool's config, and keeps that config's apiList up to date. It also
 * parses the config back into operation objects with input and output parameter definitions. At
 * run time exec reads the same config text, converts the caller's string inputs to typed values,
 * and builds auth settings, headers and body params into an APIParam. It then picks an auth
 * handler by the config's authtype and calls it. A successful JSON reply is checked against the
 * operation's 200 response schema for its content type and trimmed to that structure.
 */
package kd.ai.gai.core.service.tool.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.hander.IOpenAPIHandler;
import kd.ai.gai.core.agent.tool.hander.OpenAPIAuthHandlerFactory;
import kd.ai.gai.core.agent.tool.model.APIKeyAuthConfig;
import kd.ai.gai.core.agent.tool.model.APIParam;
import kd.ai.gai.core.agent.tool.model.AuthConfig;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.CosmicAccessTokenAuthConfig;
import kd.ai.gai.core.agent.tool.model.NoAuthConfig;
import kd.ai.gai.core.agent.tool.model.OAuthCredentialsConfig;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.MediaType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Response;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Schema;
import kd.ai.gai.core.agent.tool.util.JsonExtractor;
import kd.ai.gai.core.agent.tool.util.JsonStructureValidator;
import kd.ai.gai.core.agent.tool.util.OpenAPIProtocolUtils;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.tool.ParamDefinitionWrapper;
import kd.ai.gai.core.domain.dto.tool.RestfulApiToolOperation;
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
import kd.ai.gai.core.service.tool.SchemaValidator;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description REST API调用的类型处理器
 */
public class RestfulApiToolHandler implements ToolTypeHandler {
    
    /**
     * 日志记录器
     */
    private final static Logger log = LoggerFactory.getLogger(RestfulApiToolHandler.class);

    /**
     * Reports RESTFUL_API so that this handler is chosen for tools of that type.
     */
    @Override
    public ToolConstant.ToolType getSupportedType() {
        return ToolConstant.ToolType.RESTFUL_API;
    }

    /**
     * 构造输入/输出参数JSON结构
     * @param paramData 输入/输出参数集合
     * @param apiInfo 配置JSON 根据不同目标分别塞入 inputParams / outputParams
     * @param paramTarget 目标：REQUEST 或 RESPONSE
     */
    @Override
    public void buildParamJson(DynamicObjectCollection paramData, JSONObject apiInfo, ApiParamTarget paramTarget) {
        // The two targets write to different keys and read different row columns. Response rows
        // pass null for the default and param-way keys, so output schemas carry neither field. Any
        // other target leaves apiInfo unchanged.
        switch (paramTarget) {
            case REQUEST:
                apiInfo.put("inputParams", buildParamJson(paramData,
                        "api_in_var_type", "api_in_var_desc", "api_in_var_name", "api_in_var_default", "api_in_var_param_way")
                );
                break;
            case RESPONSE:
                apiInfo.put("outputParams", buildParamJson(paramData,
                        "api_out_var_type", "api_out_var_desc", "api_out_var_name", null, null));
                break;
            default:
                break;
        }
    }

    /**
     * Builds a name-keyed schema map from flat rows linked by id and pid. A row with pid 0 is
     * top-level; any other row is attached under the properties of the node recorded for its pid.
     * Rows are handled in order, so a parent row must come before its children for its node to be
     * in the map. Example: row id 1 "user" of type object, then row id 2 with pid 1 "age" of type
     * integer, gives
     * {"user":{"type":"object","desc":..,"properties":{"age":{"type":"integer","desc":..}}}}.
     */
    private JSONObject buildParamJson(
            DynamicObjectCollection inputArrays, String typeKey, String descKey, String nameKey, String defaultKey, String paramWayKey
    ) {
        // The true flag makes fastjson keep insertion order, so parameters come out in the order
        // the rows were configured.
        JSONObject paramJson = new JSONObject(true);
        // 参数id -> 子参数挂载节点
        HashMap<Long, JSONObject> inputTreeMap = new HashMap<>();
        for (DynamicObject in : inputArrays) {
            JSONObject inputParam = new JSONObject(true);
            String paramType = in.getString(typeKey);
            // Rows without a type are dropped entirely and get no entry in the id map.
            if (StringUtils.isEmpty(paramType)) {
                continue;
            }
            JSONObject treeLeave;

            // 处理array类型
            if (StringUtils.lowerCase(paramType).contains("array")) {
                // Any type containing "array", in any case, becomes an array whose items type is
                // what remains after stripping "array<" and ">". For example "Array<Object>"
                // lowercases to "array<object>" and yields items type "object".
                inputParam.put("type", "array");
                JSONObject items = new JSONObject(true);
                String itemsType = StringUtils.lowerCase(paramType).replace("array<", "").replace(">", "");
                items.put("type", itemsType);
                // For arrays, children attach to the items object rather than the array node, so
                // sub-fields of an array<object> end up as items.properties.
                treeLeave = items;
                inputParam.put("items", items);
                inputParam.put("desc", in.get(descKey));
            } else {
                // 处理普通类型
                treeLeave = inputParam;
                inputParam.put("type", paramType);
                inputParam.put("desc", in.get(descKey));
            }

            // 处理对应参数位置
            if (StringUtils.isNotEmpty(paramWayKey)) {
                // paramWay is only written for request parameters, where a column name is given.
                // buildApiOperation later copies it into the parameter wrapper.
                inputParam.put("paramWay", in.getString(paramWayKey));
            }

            // 默认值：仅为一级参数有意义
            if (in.containsProperty(defaultKey) && StringUtils.isNotEmpty(defaultKey) && in.getLong("pid") == 0L) {
                inputParam.put("default", in.get(defaultKey));
            }

            if (in.getLong("pid") != 0L) {
                // 子参
                JSONObject parent = inputTreeMap.get(in.getLong("pid"));
                // The properties object is created on the first child and stored back on the
                // parent each time. Children of an array row land in its items node.
                JSONObject properties = parent.getJSONObject("properties");
                if (null == properties) {
                    properties = new JSONObject(true);
                }
                properties.put(in.getString(nameKey), inputParam);
                parent.put("properties", properties);
            } else {
                // 父参
                paramJson.put(in.getString(nameKey), inputParam);
            }
            // Records this row's attach node under its id, so that later rows whose pid equals
            // this id can find it.
            inputTreeMap.put(in.getLong("id"), treeLeave);
        }

        // 校验默认值格式
        if (StringUtils.isNotEmpty(defaultKey)) {
            // Only top-level entries are checked, each against its own schema with its default
            // read as a string. The first mismatch removes that default and aborts the whole build
            // with a localized error naming the parameter. Because the put into apiInfo happens
            // after this method returns, apiInfo is then left unchanged.
            paramJson.forEach((name, value) -> {
                JSONObject param = (JSONObject) value;
                if (!SchemaValidator.validate(param, param.getString("default"))) {
                    param.remove("default");
                    throw new KDBizException(ResManager.loadKDString("参数: %1$s 默认值与参数类型不匹配。", "RestfulApiToolHandler_0", "ai-gai-core", new Object[]{name}));
                }
            });
        }
        return paramJson;
    }

    /**
     * Merges one API entry into configJson's apiList at selectRow and reports whether the config
     * changed. With no list, a new list holding only currentApi is created. A selectRow inside the
     * list replaces the old entry when any key of currentApi is missing from it or holds a
     * different value. A selectRow equal to the size appends after a duplicate operationId check.
     * A larger selectRow changes nothing and returns false.
     */
    public Boolean addNewApi(JSONObject configJson, JSONObject currentApi, int selectRow) {
        JSONArray apiList = configJson.getJSONArray("apiList");
        boolean isChanged = false;
        if (apiList == null) {
            apiList = new JSONArray();
            apiList.add(currentApi);
            isChanged = true;
        } else if (apiList.size() > selectRow) {
            JSONObject apiOldData = apiList.getJSONObject(selectRow);
            Set<Map.Entry<String, Object>> entries = currentApi.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                // The check runs over currentApi's keys only, so keys present only in the old
                // entry take no part in it.
                if (null != apiOldData.get(entry.getKey()) && entry.getValue().equals(apiOldData.get(entry.getKey()))) {
                    continue;
                }
                // On the first differing key the whole entry is replaced by currentApi and the
                // scan stops.
                apiList.set(selectRow, currentApi);
                isChanged = true;
                break;
            }
        } else if (apiList.size() == selectRow) {
            for(int i=0; i<apiList.size();i++){
                JSONObject api = apiList.getJSONObject(i);
                // Appending is refused when any existing entry has the same operationId, compared
                // case-sensitively. The error is localized.
                if( api.getString("operationId").equals(currentApi.getString("operationId") )){
                    throw new KDBizException(ResManager.loadKDString("新增的api路径和请求方法已存在！", "RestfulApiToolHandler_1", "ai-gai-core", new Object[]{}));
                }
            }
            apiList.add(currentApi);
            isChanged = true;
        }
        if (isChanged) {
            // Writing the list back is needed when it was newly created; an existing list is
            // modified in place.
            configJson.put("apiList", apiList);
        }
        return isChanged;
    }

    /**
     * Parses the config tag and adds every headerList entry's key and value to the definition as
     * header params. It then builds the operation whose operationId matches ignoring case, taking
     * the first match. Returns null when the config, the apiList or a match is missing. Headers
     * are added before the apiList is checked, so they are added even when null is returned.
     */
    @Override
    public ToolOperation parse(ToolDefinition definition, String operationId) {
        ToolOperation result = null;
        // 设置请求头
        Map<String, Object> configJson = JSONObject.parseObject(definition.getConfigTag());
        if (configJson == null) {
            return result;
        }
        if (configJson.containsKey("headerList") && configJson.get("headerList") instanceof JSONArray) {
            JSONArray headerList = (JSONArray)configJson.get("headerList");
            if (headerList != null) {
                for (int i = 0; i < headerList.size(); i++){
                    JSONObject header = headerList.getJSONObject(i);
                    definition.addHeaderParam(header.getString("key"), header.getString("value"));
                }
            }
        }
        // fastjson parses JSON arrays as JSONArray, whose JSONObject elements are Maps, which is
        // what this cast relies on.
        List<Map<String, Object>> apiList = (List<Map<String, Object>>)configJson.get("apiList");
        if (apiList == null || apiList.isEmpty()) {
            return result;
        }
        // The lambda keeps the stored operationId as the argument to equalsIgnoreCase, so entries
        // without one simply do not match.
        Optional<Map<String, Object>> optional = apiList.stream().filter(x -> operationId.equalsIgnoreCase((String)x.get("operationId"))).findFirst();
        if (optional.isPresent()) {
            result = buildApiOperation(optional.get());
            result.setToolId(definition.getId());
        }
        return result;
    }

    /**
     * Uses the same header step as the single-operation parse, then builds one operation per
     * apiList entry in list order, each tagged with the tool id. Returns an empty list when the
     * config or apiList is missing.
     */
    @Override
    public List<ToolOperation> parse(ToolDefinition definition) {
        List<ToolOperation> result = new ArrayList<>(8);
        // 设置请求头
        Map<String, Object> configJson = JSONObject.parseObject(definition.getConfigTag());
        if (configJson == null) {
            return result;
        }
        if (configJson.containsKey("headerList") && configJson.get("headerList") instanceof JSONArray) {
            JSONArray headerList = (JSONArray)configJson.get("headerList");
            if (headerList != null) {
                for (int i = 0; i < headerList.size(); i++){
                    JSONObject header = headerList.getJSONObject(i);
                    definition.addHeaderParam(header.getString("key"), header.getString("value"));
                }
            }
        }
        List<Map<String, Object>> apiList = (List<Map<String, Object>>)configJson.get("apiList");
        if (apiList == null || apiList.isEmpty()) {
            return result;
        }
        for (Map<String, Object> api : apiList) {
            ToolOperation operation = buildApiOperation(api);
            operation.setToolId(definition.getId());
            result.add(operation);
        }
        return result;
    }

    /**
     * Maps one apiList entry to a RestfulApiToolOperation. Name and description are resolved to
     * the current locale. Each input or output schema entry is normalized by prepareParam and then
     * converted to a ParamDefinition named by its key. Inputs carry their default as a constant
     * value and their paramWay; outputs carry neither.
     */
    private ToolOperation buildApiOperation(Map<String, Object> api) {
        RestfulApiToolOperation operation = new RestfulApiToolOperation();
        operation.setType(ToolConstant.ToolType.RESTFUL_API);
        operation.setOperationId((String) api.get("operationId"));
        operation.setOperationName(MLUtils.getLocaleValue(api.get("name")));
        operation.setOperationDescription(MLUtils.getLocaleValue(api.get("description")));
        // Only the string "1" enables the operation; a numeric 1 or a boolean true leaves it
        // disabled.
        operation.setEnable("1".equals(api.get("enable")));
        operation.setMethod((String) api.get("method"));
        Map<String, Object> inputParams = (Map) api.get("inputParams");
        if (inputParams != null) {
            inputParams.forEach((key, value) -> {
                // Schema values are read as JSONObjects, the form buildParamJson stores them in.
                JSONObject param = (JSONObject) value;
                // prepareParam changes the entry in place, so the api map itself ends up with
                // normalized types and plain-string descriptions.
                prepareParam(param);
                ParamDefinition def = JsonSchemaToParamDefinitionConverter.fromJsonSchema(param, key);
                def.setConstantValue(param.get("default"));
                def.setSource(ParamSource.DYNAMIC);
                def.setDirection(ParamDirection.INPUT);
                ParamDefinitionWrapper wrapper = new ParamDefinitionWrapper(def);
                wrapper.setParamWay(param.getString("paramWay"));
                operation.addInputParam(wrapper);
            });
        }

        // 处理输出参数
        Map<String, Object> outputParams = (Map<String, Object>) api.get("outputParams");
        if (outputParams != null) {
            outputParams.forEach((key, value) -> {
                JSONObject param = (JSONObject) value;
                prepareParam(param);
                ParamDefinition def = JsonSchemaToParamDefinitionConverter.fromJsonSchema(param, key);
                def.setSource(ParamSource.DYNAMIC);
                def.setDirection(ParamDirection.OUTPUT);
                operation.addOutputParam(new ParamDefinitionWrapper(def));
            });
        }
        return operation;
    }

    /**
     * 递归预处理JSONObject中的type与desc字段
     * @param param 参数定义
     */
    private void prepareParam(JSONObject param) {
        // Recurses first into object properties or array items, so nested nodes are normalized
        // before this one. It then rewrites the type "float" to "number", which JSON Schema uses
        // for decimals. Finally it collapses a multilingual desc object to its current-locale
        // string. Example: {"type":"array","items":{"type":"Float"}} ends with items type
        // "number". The branch choice uses the type read before any rewrite.
        String type = param.getString("type");
        if ("object".equalsIgnoreCase(type)) {
            JSONObject properties = param.getJSONObject("properties");
            if (properties != null) {
                properties.forEach((propName, propConfig) -> prepareParam((JSONObject) propConfig));
            }
        } else if ("array".equalsIgnoreCase(type)) {
            JSONObject items = param.getJSONObject("items");
            if (items != null) {
                prepareParam(items);
            }
        }

        if ("float".equalsIgnoreCase(type)) {
            param.put("type","number");
        }

        Object descObj = param.get("desc");
        if (descObj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject)descObj;
            String desc = MLUtils.getLocaleValue(jsonObject);
            param.put("desc", desc);
        }

    }

    /**
     * Only objects and arrays count. Text such as "42" or "true" parses to a number or a boolean
     * and yields false, so exec sends it through type conversion instead.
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
     * Missing operation, operationId or definition produce localized failure results instead of
     * exceptions. Any exception raised later, including unsupported auth types, is logged and
     * turned into a failure result carrying its message.
     */
    @Override
    public BaseResult exec(ToolExecutionRequest request) {
        try{
            ToolOperation operation = request.getOperation();
            if (operation == null) {
                return BaseResult.fail(ResManager.loadKDString("operation参数错误，不能为空", "RestfulApiToolHandler_2", "ai-gai-core", new Object[]{}));
            }
            String operationId = operation.getOperationId();
            if (StringUtils.isEmpty(operationId)) {
                return BaseResult.fail(ResManager.loadKDString("operationId参数错误，不能为空", "RestfulApiToolHandler_3", "ai-gai-core", new Object[]{}));
            }

            ToolDefinition definition = request.getDefinition();
            if (definition == null) {
                return BaseResult.fail(ResManager.loadKDString("工具定义不能为空", "RestfulApiToolHandler_4", "ai-gai-core", new Object[]{}));
            }

            String toolConfig = definition.getConfigTag();
            log.info("执行调用Restful API接口参数:{}, inputValues:{}", operation, request.getInputValues());
            // 1.参数解析
            Map<String, OperationParam> operationParamMap = OpenAPIUtils.parserRestfulOperationParam(toolConfig, operationId);
            // Operation params come from the raw config text through OpenAPIUtils, not from the
            // operation object. An id missing from that map gives a failure with the id formatted
            // into the message.
            if (!operationParamMap.containsKey(operationId)) {
                return BaseResult.fail(String.format(ResManager.loadKDString("工具中不存在名为%s的接口", "RestfulApiToolHandler_5", "ai-gai-core", new Object[]{}), operationId));
            }

            OperationParam operationParam = operationParamMap.get(operationId);
            List<ParamDefinitionWrapper> inputParams = operation.getInputParams();
            Map<String, String> inputValues = request.getInputValues();
            JSONObject toolParams = new JSONObject();
            if (inputValues != null) {
                for(Map.Entry<String, String> entry : inputValues.entrySet()) {
                    // 0.确定参数类型
                    boolean isJson = isJSONValid(entry.getValue());
                    // Values that parse as a JSON object or array are passed as parsed structures
                    // whatever their declared type. Other values are converted using the type of
                    // the input param with the same name, and undeclared names pass through as raw
                    // strings. Example: "3" for an INTEGER param becomes 3, while "[1,2]" is
                    // already taken as an array here.
                    if (isJson) {
                        toolParams.put(entry.getKey(), JSON.parse(entry.getValue()));
                    } else {
                        String valueStr = entry.getValue();
                        Optional<ParamDefinitionWrapper> optional = inputParams.stream()
                                .filter(x -> entry.getKey().equals(x.getDelegate().getName()))
                                .findFirst();
                        if (optional.isPresent()) {
                            ParamDefinitionWrapper wrapper = optional.get();
                            ParamType paramType = wrapper.getDelegate().getType();
                            Object convertedValue = convertValueByType(valueStr, paramType);
                            toolParams.put(entry.getKey(), convertedValue);
                        } else {
                            toolParams.put(entry.getKey(), valueStr);
                        }
                    }
                }
            }
            // 2.调试api前的处理
            // 2.1 api的鉴权
            AuthConfig config = parseAuthConfig(toolConfig);
            // 2.2 构建api需要的参数
            JSONObject swagger = JSONObject.parseObject(toolConfig);

            // 接口请求时间
            Integer timeout = swagger.getInteger("timeout");
            // A missing or zero timeout becomes 30; any other value, including a negative one, is
            // used as given.
            timeout = (timeout == null || timeout == 0) ? 30 : timeout;

            // 鉴权方式
            String at = swagger.getString("authtype");
            // Reads the same authtype string that parseAuthConfig used, so the handler and the
            // config class agree.
            AuthType authType = AuthType.parseAuthType(at);
            // runId is passed as null here, so the gaiParams header carries only the session id.
            APIParam param = buildAPIParam(operationParam, toolParams, config, swagger, request.getSessionId(), null);
            param.setToolType(ToolConstant.ToolType.RESTFUL_API.getType());
            param.setTimeout(timeout);

            // 3.开始调用
            IOpenAPIHandler handler = OpenAPIAuthHandlerFactory.getHandler(authType);
            // The raw result is post-processed against the operation's response schema only when
            // it reports success.
            BaseResult result = handler.call(param);
            return reHandlerResult(result, operationParam);
        }catch (Exception e) {
            log.error("Restful API调用失败", e);
            return BaseResult.fail(e.getMessage());
        }
    }

    /**
     * Maps the authtype string, ignoring case, to a typed config by re-serializing the matching
     * sub-object into the config class. SERVICE uses serviceConfig, OAUTH uses oauthConfig,
     * COSMIC_ACCESS_TOKEN uses cosmicAccessTokenConfig, and NO_AUTH needs none. Any other value
     * throws a localized unsupported-type error.
     */
    private AuthConfig parseAuthConfig(String toolConfig) {
        JSONObject toolConfigJo = JSONObject.parseObject(toolConfig);
        String at = toolConfigJo.getString("authtype");
        // 1.鉴权
        AuthConfig config;
        if (StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())) {
            JSONObject serviceConfig = toolConfigJo.getJSONObject("serviceConfig");
            config = JSONObject.parseObject(JSONObject.toJSONString(serviceConfig), APIKeyAuthConfig.class);
        } else if (StringUtils.equalsIgnoreCase(at, AuthType.OAUTH.getType())) {
            JSONObject oauthConfig = toolConfigJo.getJSONObject("oauthConfig");
            config = JSONObject.parseObject(JSONObject.toJSONString(oauthConfig), OAuthCredentialsConfig.class);
        } else if (StringUtils.equalsIgnoreCase(at, AuthType.NO_AUTH.getType())) {
            config = new NoAuthConfig();
        } else if (StringUtils.equalsIgnoreCase(at, AuthType.COSMIC_ACCESS_TOKEN.getType())) {
            JSONObject cosmicConfig = toolConfigJo.getJSONObject("cosmicAccessTokenConfig");
            config = JSONObject.parseObject(JSONObject.toJSONString(cosmicConfig), CosmicAccessTokenAuthConfig.class);
        } else {
            throw new KDBizException(ResManager.loadKDString("暂不支持的鉴权类型。", "RestfulApiToolHandler_6", "ai-gai-core", new Object[]{}));
        }
        return config;
    }

    /**
     * Starts from the config's headerList, or an empty array. When the session id is not empty it
     * appends a gaiParams header whose value is a JSON string of the session id and, if given, the
     * run id. Example value: {"chatSessionId":"s1"}. Tool params, auth config and the operation
     * are then wrapped together with the headers and bodyParamList.
     */
    private APIParam buildAPIParam(OperationParam operationParam, JSONObject toolParams, AuthConfig config, JSONObject toolConfigJo, String chatSessionId, Long runId) {
        // 2.头处理
        JSONArray commonHeaders = toolConfigJo.getJSONArray("headerList");
        if (commonHeaders == null) {
            commonHeaders = new JSONArray();
        }

        // 将会话参数通过gaiParams请求头传递
        if (!StringUtils.isEmpty(chatSessionId)) {
            // header
            JSONObject sidHeader = new JSONObject();
            JSONObject gaiParams = new JSONObject();
            gaiParams.put("chatSessionId", chatSessionId);
            if (runId != null) {
                gaiParams.put("runId", runId);
            }
            sidHeader.put("key", "gaiParams");
            sidHeader.put("value", JSONObject.toJSONString(gaiParams));
            commonHeaders.add(sidHeader);
            log.info("build commonHeaders : {}", JSONObject.toJSONString(commonHeaders));
        }

        // 请求体必有参数
        JSONArray bodyCommonParams = toolConfigJo.getJSONArray("bodyParamList");
        // bodyParamList is read as is and may be null when the config has none.
        APIParam param = new APIParam(toolParams, config, operationParam);
        param.setHeaders(commonHeaders);
        param.setBodyCommonParams(bodyCommonParams);
        return param;
    }

    /**
     * Only a successful result whose data object holds an output string of valid JSON is reshaped.
     * With a template, output that fails validation marks the result failed with code "-1", one
     * "[Path p] message" line per error and the full parsed output as data. Output that passes is
     * trimmed to the template's structure. Without a template the parsed output replaces the data.
     * An exception while doing this sets the FAILED code and leaves the data as it was.
     */
    private BaseResult reHandlerResult(BaseResult originResult, OperationParam operationParam) {
        if (StringUtils.equalsIgnoreCase(originResult.getErrCode(), BaseResult.SUCCESS)) {
            // The success data is read as a JSONObject holding the response text under "output".
            JSONObject data = (JSONObject)originResult.getData();
            if (data != null) {
                String output = data.getString("output");
                if (JsonExtractor.isValidJson(output)) {
                    String template = getRestfulAPIOutputParamJsonTemplate(operationParam);
                    log.info("restful api output param json template : {}", template);
                    try {
                        if (!StringUtils.isEmpty(template)) {
                            // The validator is built with the output-param and data descriptions
                            // provided by ToolConstant.
                            JsonStructureValidator validator = new JsonStructureValidator(ToolConstant.getRestfulOutputParamDesc(), ToolConstant.getRestfulDataDesc());
                            List<JsonStructureValidator.ValidationError> errors = validator.validate(output, template);
                            if (!errors.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                errors.forEach(e -> {
                                    sb.append(String.format("[Path %s] %s ", e.getPath(), e.getMessage())).append(System.lineSeparator());
                                });
                                originResult.setErrCode("-1");
                                originResult.setErrMsg(sb.toString());
                                originResult.setStatus(Boolean.FALSE);
                                Object resultObj = JSON.parse(output);
                                originResult.setData(resultObj);
                            } else {
                                // The extractor keeps only the parts of the output that the
                                // template's structure describes, then round-trips them through
                                // text into fastjson objects.
                                JsonNode dataNode = JsonExtractor.extractByStructure(output, template);
                                String jsonData = JsonExtractor.toJsonString(dataNode);
                                Object resultObj = JSON.parse(jsonData);
                                originResult.setData(resultObj);
                            }
                        } else {
                            Object resultObj = JSON.parse(output);
                            originResult.setData(resultObj);
                        }
                    } catch(Exception e) {
                        log.error("解析restful api 返回json异常，异常信息={}", e.getMessage());
                        originResult.setErrCode(BaseResult.FAILED);
                    }

                }
            }
        }
        return originResult;
    }

    /**
     * The template is the schema of the "200" response under the operation's own content type,
     * converted by OpenAPIProtocolUtils and serialized to a string. Null is returned when
     * responses, the 200 entry, its content or that media type is absent. Example: a spec
     * declaring only "201", or declaring application/json while the operation uses text/plain.
     */
    private String getRestfulAPIOutputParamJsonTemplate(OperationParam operationParam) {
        Map<String, Response> responseMap = operationParam.getResponses();
        if (responseMap == null || responseMap.isEmpty()) {
            return null;
        }
        Response response = responseMap.get("200");
        if (response == null || response.getContent() == null) {
            return null;
        }
        String contentType = operationParam.getContentType();
        Map<String, MediaType> mediaTypeMap = response.getContent();
        MediaType mediaType = mediaTypeMap.get(contentType);
        if (mediaType == null) {
            return null;
        }
        Schema schema = mediaType.getSchema();
        // Serializing the Schema model and parsing it back gives the JSONObject form that
        // getSchemaJSON takes.
        JSONObject schemaObj = JSONObject.parseObject(JSONObject.toJSONString(schema));
        JSON outputSchema = OpenAPIProtocolUtils.getSchemaJSON(schemaObj);
        return JSON.toJSONString(outputSchema);
    }


    /**
     * 根据参数类型将字符串转换为对应的对象类型
     *
     * @param valueStr  原始字符串值
     * @param paramType 参数类型枚举
     * @return 转换后的对象，如果类型为空则返回原字符串
     */
    private Object convertValueByType(String valueStr, ParamType paramType) {
        // Null input stays null and an unknown type returns the string unchanged. Parse failures
        // are logged as warnings and the raw string is returned. Example: "3.5" as FLOAT gives
        // 3.5f, while "abc" as INTEGER fails and stays "abc".
        if (valueStr == null) {
            return null;
        }
        if (paramType == null) {
            return valueStr;
        }

        try {
            switch (paramType) {
                case INTEGER:
                    return Integer.parseInt(valueStr);
                case FLOAT:
                    return Float.parseFloat(valueStr);
                case BOOLEAN:
                    // Boolean.parseBoolean never throws: anything other than "true", ignoring
                    // case, becomes false, so "yes" gives false.
                    return Boolean.parseBoolean(valueStr);
                case ARRAY:
                    return JSON.parseArray(valueStr);
                case OBJECT:
                    return JSON.parseObject(valueStr);
                default:
                    return valueStr;
            }
        } catch (Exception e) {
            log.warn("类型转换失败，返回原始字符串。valueStr={}, paramType={}, error={}", valueStr, paramType, e.getMessage());
            return valueStr;
        }
    }
}
