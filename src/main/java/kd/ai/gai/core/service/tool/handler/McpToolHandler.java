/*
 * Turns an MCP tool's stored JSON configuration into tool operations and runs those operations
 * against a remote MCP server over HTTP SSE. The parse methods read the "apiList" array of the
 * config, and buildOperation maps each entry's JSON Schema inputs and outputs into parameter
 * definitions, after prepareParam has normalized their types. exec takes a request holding such an
 * operation and converts its string inputs to the declared parameter types. toolsCall then applies
 * API-key auth to the URL or headers, splits the URL into base URI and endpoint, initializes a
 * sync client and calls the tool by operation id. buildParamJson separately copies configured
 * defaults into the request schema and checks each one against its type.
 */
package kd.ai.gai.core.service.tool.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.mcp.client.HttpSseMcpSyncClient;
import kd.ai.gai.core.agent.tool.model.APIKeyAuthConfig;
import kd.ai.gai.core.agent.tool.model.AuthConfig;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.NoAuthConfig;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.domain.dto.mcp.SseUrlInfo;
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
import kd.ai.gai.core.service.tool.SchemaValidator;
import kd.ai.gai.core.trace.entity.BaseResult;
import io.modelcontextprotocol.spec.McpSchema;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Handler for the MCP tool type; it keeps no per-call fields, and every call reads its
 * configuration from the definition or request passed in.
 */
public class McpToolHandler implements ToolTypeHandler {
    private static final Log log = LogFactory.getLog(McpToolHandler.class);
    /**
     * Jackson mapper used only by exec, to turn the MCP CallToolResult into the JSON string of the
     * returned BaseResult.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public ToolConstant.ToolType getSupportedType() {
        return ToolConstant.ToolType.MCP_TOOL;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void buildParamJson(DynamicObjectCollection paramData, JSONObject apiInfo, ApiParamTarget paramTarget) {
        // Only request parameters are processed; any other target leaves apiInfo untouched.
        if (paramTarget == ApiParamTarget.REQUEST) {
            JSONObject inputParams = apiInfo.getJSONObject("inputParams");
            // Each row names an input parameter and its configured default; a row whose name has
            // no entry in the schema is skipped.
            for (DynamicObject inputPramDo : paramData) {
                String name = inputPramDo.getString("api_in_var_name");
                JSONObject inputParam = inputParams.getJSONObject(name);
                if(inputParam != null) {
                    inputParam.put("default", inputPramDo.get("api_in_var_default"));
                }
            }
            // Checks every schema parameter, including ones no row touched, so the first default
            // that does not fit its type aborts with a KDBizException.
            inputParams.forEach((paramName, value) -> {
                JSONObject param = (JSONObject) value;
                if (!SchemaValidator.validate(param, param.getString("default"))) {
                    param.remove("default");
                    String message = ResManager.loadKDString("参数: %1$s 默认值与参数类型不匹配。", "McpToolHandler_0", "ai-gai-core", paramName);
                    throw new KDBizException(message);
                }
            });
        }
    }

    @Override
    public ToolOperation parse(ToolDefinition definition, String operationId) {
        ToolOperation result = null;
        // The config tag is the tool's JSON configuration; when it parses to null, no operation
        // can be found.
        Map<String, Object> configJson = JSONObject.parseObject(definition.getConfigTag());
        if(configJson == null) {
            return null;
        }

        List<Map<String, Object>> apiList = (List<Map<String, Object>>)configJson.get("apiList");
        if (apiList == null || apiList.isEmpty()) {
            return null;
        }

        // Operation ids are matched ignoring case, and only the first match is used.
        Optional<Map<String, Object>> optional = apiList.stream().filter(x -> operationId.equalsIgnoreCase((String) x.get("operationId"))).findFirst();
        if (optional.isPresent()) {
            result = buildOperation(optional.get());
            // 未启用
            if(!result.isEnable()) {
                return null;
            }
            // The tool id is set only on enabled matches, so callers get either null or an
            // operation bound to its tool.
            result.setToolId(definition.getId());
        }
        return result;
    }

    @Override
    public List<ToolOperation> parse(ToolDefinition definition) {
        List<ToolOperation> result = new ArrayList<>(8);
        Map<String, Object> configJson = JSONObject.parseObject(definition.getConfigTag());
        if(configJson == null) {
            return result;
        }
        List<Map<String, Object>> apiList = (List<Map<String, Object>>) configJson.get("apiList");
        if(apiList == null || apiList.isEmpty()) {
            return result;
        }

        // Unlike the single-operation lookup, disabled operations are included here; callers can
        // filter them with isEnable.
        for (Map<String, Object> api : apiList) {
            ToolOperation operation = buildOperation(api);
            operation.setToolId(definition.getId());
            result.add(operation);
        }

        return result;
    }

    /**
     * Maps one apiList entry to a ToolOperation: enable is true only for the exact string "1",
     * name and description are resolved through MLUtils, and every input and output schema entry
     * becomes a DYNAMIC parameter definition.
     */
    @SuppressWarnings("unchecked")
    private ToolOperation buildOperation(Map<String, Object> api) {
        ToolOperation operation = new ToolOperation();
        operation.setType(ToolConstant.ToolType.MCP_TOOL);
        operation.setOperationId((String) api.get("operationId"));
        operation.setOperationName(MLUtils.getLocaleValue(api.get("name")));
        operation.setOperationDescription(MLUtils.getLocaleValue(api.get("description")));
        operation.setEnable("1".equals(api.get("enable")));

        // 构建输入参数列表
        Map<String, Object> inputParams = (Map<String, Object>) api.get("inputParams");
        if (inputParams != null) {
            inputParams.forEach((paramName, paramConfig) -> {
                JSONObject param = (JSONObject) paramConfig;
                prepareParam(param);
                ParamDefinition def = JsonSchemaToParamDefinitionConverter.fromJsonSchema(param, paramName);
                // An input's schema default becomes the constant value of its definition, so
                // defaults stored by buildParamJson reach the runtime parameter.
                def.setConstantValue(param.get("default"));
                def.setSource(ParamSource.DYNAMIC);
                def.setDirection(ParamDirection.INPUT);
                operation.addInputParam(new ParamDefinitionWrapper(def));
            });
        }
        // outputParams为空时构建默认结构
        Map<String, Object> outputParams = (Map<String, Object>) api.get("outputParams");
        if(outputParams == null) {
            // The default schema has a boolean isError and a content array of objects whose
            // required text field is a string; the format arguments are the JSON fragments, and
            // the loaded resource string places the localized descriptions between them.
            outputParams = JSONObject.parseObject(
                    String.format(ResManager.loadKDString("%1$s接口执行是否错误 true-是 false-否%2$s接口执行结果%3$s", "McpToolHandler_8", "ai-gai-core"),
                            "{\"isError\":{\"type\":\"boolean\",\"description\":\"",
                            "\"},\"content\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"required\":[\"text\"],\"properties\":{\"text\":{\"type\":\"string\",\"description\":\"",
                            "\"}}}}}"
                    )
            );
        }
        // 构建输出参数列表
        if (outputParams != null) {
            // Output definitions carry no constant value, only the converted type and the OUTPUT
            // direction.
            outputParams.forEach((paramName, paramConfig) -> {
                JSONObject param = (JSONObject) paramConfig;
                prepareParam(param);
                ParamDefinition def = JsonSchemaToParamDefinitionConverter.fromJsonSchema(param, paramName);
                def.setSource(ParamSource.DYNAMIC);
                def.setDirection(ParamDirection.OUTPUT);
                operation.addOutputParam(new ParamDefinitionWrapper(def));
            });
        }
        return operation;
    }

    /**
     * Rewrites the schema in place, depth first: object properties and array items are visited
     * before the node's own type is checked, and a "float" type in any letter case becomes the
     * JSON Schema type "number". For example, an array whose items are of type float ends with
     * items of type number, while the array node stays array.
     */
    private void prepareParam(JSONObject param) {
        String type = param.getString("type");
        if("object".equalsIgnoreCase(type)) {
            JSONObject properties = param.getJSONObject("properties");
            if(properties != null) {
                properties.forEach((propName, propConfig) -> prepareParam((JSONObject) propConfig));
            }
        } else if("array".equalsIgnoreCase(type)) {
            JSONObject items = param.getJSONObject("items");
            if (items != null) {
                prepareParam(items);
            }
        }

        if("float".equalsIgnoreCase(type)) {
            param.put("type", "number");
        }
    }

    @Override
    public BaseResult exec(ToolExecutionRequest request) {
        try {
            // A missing operation, operation id or definition each produce a failed result before
            // any network work is done.
            ToolOperation operation = request.getOperation();
            if (operation == null) {
                return BaseResult.fail(ResManager.loadKDString("operation参数错误，不能为空", "McpToolHandler_2", "ai-gai-core"));
            }
            // 获取操作ID
            String operationId = operation.getOperationId();
            if (StringUtils.isEmpty(operationId)) {
                return BaseResult.fail(ResManager.loadKDString("operationId参数错误，不能为空", "McpToolHandler_3", "ai-gai-core"));
            }
            // 获取MCP服务配置
            ToolDefinition definition = request.getDefinition();
            if (definition == null) {
                return BaseResult.fail(ResManager.loadKDString("工具定义不能为空", "McpToolHandler_4", "ai-gai-core"));
            }
            String toolConfig = definition.getConfigTag();
            log.info("执行调用MCP工具接口参数:{}, inputValues:{}", operation, request.getInputValues());
            // 转换参数
            Map<String, Object> toolParams = new HashMap<>();

            // 处理输入值映射并进行类型转换
            Map<String, String> inputValues = request.getInputValues();
            List<ParamDefinitionWrapper> inputParams = operation.getInputParams();

            // Each incoming value is matched by exact, case-sensitive name to a declared input; a
            // match is converted to that input's type, while a name with no declared input is
            // passed on as the raw string.
            if (inputValues != null) {
                for (Map.Entry<String, String> entry : inputValues.entrySet()) {
                    String valueStr = entry.getValue();
                    Optional<ParamDefinitionWrapper> optional = inputParams.stream().filter(x -> entry.getKey().equals(x.getDelegate().getName())).findFirst();
                    if(optional.isPresent()) {
                        ParamDefinitionWrapper wrapper = optional.get();
                        ParamType paramType = wrapper.getDelegate().getType();
                        // 根据参数类型进行转换
                        Object convertedValue = convertValueByType(valueStr, paramType);
                        toolParams.put(entry.getKey(), convertedValue);
                    } else {
                        toolParams.put(entry.getKey(), valueStr);
                    }
                }
            }

            // The operation id is sent as the MCP tool name. When the URL cannot be parsed,
            // toolsCall returns null, which Jackson writes as the string "null".
            McpSchema.CallToolResult callToolResult = toolsCall(operationId, toolParams, toolConfig);

            // 返回结果
            return new BaseResult(objectMapper.writeValueAsString(callToolResult));
        } catch (Exception e) {
            // Any exception that reaches this point becomes a failed result carrying the exception
            // message, with an empty JSON object as data.
            log.error("MCP工具调用失败", e);
            BaseResult br = BaseResult.fail(e.getMessage());
            br.setData(new JSONObject());
            return br;
        }
    }

    /**
     * Builds the connection from the same config string in three steps: query-located keys are
     * appended to the URL, header-located keys go into the header map, and the final URL is split
     * into base URI and endpoint for the SSE transport.
     */
    private McpSchema.CallToolResult toolsCall(String toolName, Map<String, Object> parameters, String toolConfig) {
        log.info("执行调用MCP工具:{}接口参数:{}", toolName, JSONObject.toJSONString(parameters));

        JSONObject configJo = JSONObject.parseObject(toolConfig);
        String url = configJo.getString("url");
        url = buildUrl(url, toolConfig);

        Map<String, String> headers = buildAuthHeaders(toolConfig);

        // The result is passed out through an AtomicReference because the callback lambda cannot
        // assign a local variable of this method.
        AtomicReference<McpSchema.CallToolResult> callToolResult = new AtomicReference<>();
        SseUrlInfo sseUrlInfo = parseUrl(url);
        // 只记录服务地址和请求头名称，避免认证密钥写入日志
        log.info("sseUrlInfo:{},headers:{}", sseUrlInfo == null ? null : sseUrlInfo.getBaseUri(), JSONObject.toJSONString(headers.keySet()));
        if (sseUrlInfo != null) {
            HttpSseMcpSyncClient httpSseMcpSyncClient = new HttpSseMcpSyncClient();
            httpSseMcpSyncClient.withClient(httpSseMcpSyncClient.createMcpTransport(sseUrlInfo.getBaseUri(), sseUrlInfo.getEndpoint(), headers),
                    mcpSyncClient -> {
                        try {
                            // 初始化客户端
                            mcpSyncClient.initialize();
                            McpSchema.CallToolRequest callToolRequest;
                            callToolRequest = new McpSchema.CallToolRequest(toolName, parameters);
                            log.info("mcp callToolRequest:{}", JSONObject.toJSONString(callToolRequest));
                            // initialize has to run before callTool, since MCP requires the
                            // initialization handshake before any other request.
                            McpSchema.CallToolResult toolResult = mcpSyncClient.callTool(callToolRequest);
                            log.info("mcp callToolResult:{}", JSONObject.toJSONString(toolResult));
                            callToolResult.set(toolResult);
                        } catch (Exception e) {
                            // Checked exceptions are rethrown unchecked because the callback
                            // cannot throw them.
                            throw new RuntimeException(e);
                        }
                    });
        }
        // Stays null when the URL was invalid and no client was created.
        return callToolResult.get();
    }

    /**
     * Only the SERVICE auth type with location "query" changes the URL: the secret is decoded and
     * appended as name=value, joined with & when the URL already has a ? and with ? otherwise. For
     * example, a URL ending in /sse with parameter name k gets ?k= and the decoded value, while
     * /sse?a=1 gets &k= and the decoded value.
     */
    private static String buildUrl(String url, String toolConfig) {
        AuthConfig config = parseAuthConfig(toolConfig);
        if(config == null) {
            return url;
        }

        // 获取认证类型
        JSONObject toolConfigJo = JSONObject.parseObject(toolConfig);
        String at = toolConfigJo.getString("authtype");

        // 根据认证类型处理
        if (StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())) {
            // The cast holds because parseAuthConfig returns an APIKeyAuthConfig whenever the auth
            // type is SERVICE.
            APIKeyAuthConfig apiKeyAuthConfig = (APIKeyAuthConfig) config;
            String location = apiKeyAuthConfig.getLocation();
            if (StringUtils.equalsIgnoreCase(location, "query")) {
                String decoderApiKeyValue = ToolUtils.decoderToolAuthSecret(apiKeyAuthConfig.getParamValue());
                if(StringUtils.contains(url, "?")) {
                    url = String.format("%s&%s=%s", url, apiKeyAuthConfig.getParamName(), decoderApiKeyValue);
                } else {
                    url = String.format("%s?%s=%s", url, apiKeyAuthConfig.getParamName(), decoderApiKeyValue);
                }
            }
        }
        return url;
    }

    /**
     * Never returns null. With no recognized auth type, or with a key not located in the header,
     * the map is empty; otherwise it holds one entry mapping the configured parameter name to the
     * decoded secret.
     */
    @NotNull
    private static Map<String, String> buildAuthHeaders(String toolConfig) {
        Map<String, String> headers = new HashMap<>(1);
        // 构建认证请求头
        AuthConfig config = parseAuthConfig(toolConfig);
        if(config == null) {
            return headers;
        }

        // 获取认证类型
        JSONObject toolConfigJo = JSONObject.parseObject(toolConfig);
        String at = toolConfigJo.getString("authtype");

        // 根据认证类型处理
        if (StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())) {
            APIKeyAuthConfig apiKeyAuthConfig = (APIKeyAuthConfig) config;
            String location = apiKeyAuthConfig.getLocation();
            if (StringUtils.equalsIgnoreCase(location, "header")) {
                String decoderApiKeyValue = ToolUtils.decoderToolAuthSecret(apiKeyAuthConfig.getParamValue());
                headers.put(apiKeyAuthConfig.getParamName(), decoderApiKeyValue);
            }
        }
        return headers;
    }

    /**
     * Chooses the auth model from "authtype", ignoring case. SERVICE reads "serviceConfig" into an
     * APIKeyAuthConfig and NO_AUTH yields a NoAuthConfig. Any other value, or none, yields null,
     * which makes both callers leave the URL and headers unchanged.
     */
    private static AuthConfig parseAuthConfig(String toolConfig) {
        // 获取认证类型
        JSONObject toolConfigJo = JSONObject.parseObject(toolConfig);
        String at = toolConfigJo.getString("authtype");

        // 根据认证类型处理
        AuthConfig config = null;
        if (StringUtils.equalsIgnoreCase(at, AuthType.SERVICE.getType())) {
            JSONObject serviceConfig = toolConfigJo.getJSONObject("serviceConfig");
            config = JSONObject.parseObject(JSONObject.toJSONString(serviceConfig), APIKeyAuthConfig.class);
        } else if (StringUtils.equalsIgnoreCase(at, AuthType.NO_AUTH.getType())) {
            config = new NoAuthConfig();
        }
        return config;
    }

    private SseUrlInfo parseUrl(String url) {
        try {
            URI uri = new URI(url);

            String host = uri.getHost();
            int port = uri.getPort();
            String path = uri.getPath();
            String query = uri.getQuery();

            if (path == null || path.isEmpty()) {
                path = "/sse";
            }

            if(StringUtils.isNotEmpty(query)) {
                path = String.format("%s?%s", path, query);
            }

            String hostWithPort = host;
            // getPort returns -1 when the URL names no explicit port, so no port suffix is added
            // and the scheme's default applies.
            if(port != -1) {
                hostWithPort += ":"+port;
            }

            return new SseUrlInfo(String.format("%s://%s", uri.getScheme(), hostWithPort), path);
        } catch (URISyntaxException e) {
            // A malformed URL is logged and reported as null, so toolsCall skips the call.
            log.error("Invalid URL", e);
            return null;
        }
    }


    /**
     * 根据参数类型转换字符串值为对应的Java对象类型
     * @param valueStr 原始字符串值
     * @param paramType 参数类型
     * @return 转换后的对象
     */
    private Object convertValueByType(String valueStr, ParamType paramType) {
        if (valueStr == null) {
            return null;
        }
        if (paramType == null) {
            return valueStr;
        }

        // A parse failure falls back to the original string, so "abc" for an INTEGER parameter is
        // sent as "abc", while "42" is sent as the number 42. BOOLEAN never fails: any text other
        // than "true", in any letter case, becomes false. Types without a case here pass through
        // unchanged.
        try {
            switch (paramType) {
                case INTEGER:
                    return Integer.parseInt(valueStr);
                case FLOAT:
                    return Float.parseFloat(valueStr);
                case BOOLEAN:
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
