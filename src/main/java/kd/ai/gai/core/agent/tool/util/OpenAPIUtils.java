/*
 * Converts two kinds of tool definitions into OperationParam values of one shape. An OpenAPI
 * document goes through parserSwaggerConfig and parseDocument; parseOperationParam then walks
 * every path and method, picks a server, merges path and operation parameters, and replaces $ref
 * entries with copies taken from components. RESTful and MCP configs go through
 * parserRestfulOperationParam or parserSingleRestfulOperationParam to toOperationParam. That
 * method splits the location, localises texts by the current RequestContext language, and builds
 * parameters, a JSON request body and a 200 response schema. Everything is static and stateless
 * apart from constants, so calls need no order.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Components;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.MediaType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Operation;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Path;
import kd.ai.gai.core.agent.tool.openapi.v3.models.RequestBody;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Response;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Schema;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * 解析工具的接口定义。
 * <ul>
 * <li>第三方 OpenAPI 工具：配置中的 swaggerSchema 为 OpenAPI 3 文档（JSON，也接受 YAML），
 * 每个带 operationId 的接口得到一个 OperationParam。</li>
 * <li>RESTful API / MCP 工具：配置的 apiList 中每一项（operationId、method、location、name、description、
 * inputParams、outputParams）转换为同样的 OperationParam：paramWay 为 header、query、path 的输入参数成为
 * OpenAPI 参数，其余输入参数组成 application/json 请求体（GET 请求没有请求体，其余参数作为 query），
 * 输出参数成为 200 响应的 schema。</li>
 * </ul>
 * 结果按文档或配置中的顺序排列，以 operationId 为键。
 */
public class OpenAPIUtils {

    private static final Log logger = LogFactory.getLog(OpenAPIUtils.class);

    /**
     * Stripped by refName before it takes the last path segment.
     */
    private static final String COMPONENTS_PREFIX = "#/components/";

    /**
     * JSON media type from ToolConstant; every RESTful operation uses it for body and response
     * content, and resolveContentType prefers it.
     */
    private static final String DEFAULT_CONTENT_TYPE = ToolConstant.ContentType.APPLICATION_JSON.getType();

    private OpenAPIUtils() {
    }

    /**
     * 将 OpenAPI 文档文本解析为模型。空文本返回 null；既不是 JSON 也不是 YAML 对象时抛出业务异常。
     */
    public static OpenAPI parserSwaggerConfig(String swagger) {
        // Blank text gives null here and an empty map in parseOperationParam.
        if (StringUtils.isBlank(swagger)) {
            return null;
        }
        JSONObject doc = parseDocument(swagger);
        return doc.toJavaObject(OpenAPI.class);
    }

    /**
     * 解析 OpenAPI 文档中全部接口，键为 operationId。没有 operationId 的接口无法被调用，跳过。
     */
    public static Map<String, OperationParam> parseOperationParam(String swagger) {
        Map<String, OperationParam> result = new LinkedHashMap<>(16);
        OpenAPI openAPI = parserSwaggerConfig(swagger);
        // A document without paths yields an empty map rather than an error.
        if (openAPI == null || openAPI.getPaths() == null) {
            return result;
        }
        Components components = openAPI.getComponents();
        // Servers are resolved from the most specific level: an operation server wins over a path
        // server, which wins over the root; with none at all the server is the empty string.
        String rootServer = firstServerUrl(openAPI.getServers());
        for (Map.Entry<String, Path> pathEntry : openAPI.getPaths().entrySet()) {
            Path path = pathEntry.getValue();
            if (path == null) {
                continue;
            }
            String pathServer = firstServerUrl(path.getServers());
            for (Map.Entry<HttpMethod, Operation> opEntry : path.readOperationsMap().entrySet()) {
                Operation operation = opEntry.getValue();
                String operationId = operation.getOperationId();
                if (StringUtils.isBlank(operationId)) {
                    logger.info("OpenAPI接口{} {}没有operationId，已跳过", opEntry.getKey(), pathEntry.getKey());
                    continue;
                }
                OperationParam param = new OperationParam();
                param.setOperationId(operationId);
                param.setMethod(opEntry.getKey().name());
                param.setPath(pathEntry.getKey());
                String opServer = firstServerUrl(operation.getServers());
                param.setServer(firstNonBlank(opServer, pathServer, rootServer, ""));
                // Summary falls back through description and path summary to operationId, so it is
                // never blank; description may still end up null or blank when none of its sources
                // are set.
                param.setSummary(firstNonBlank(operation.getSummary(), operation.getDescription(), path.getSummary(), operationId));
                param.setDescription(firstNonBlank(operation.getDescription(), operation.getSummary(), path.getDescription()));
                // Done per operation, so each operation gets its own merged and copied list.
                param.setParameters(mergeParameters(path.getParameters(), operation.getParameters(), components));
                RequestBody requestBody = resolveRequestBody(operation.getRequestBody(), components);
                param.setRequestBody(requestBody);
                param.setResponses(resolveResponses(operation.getResponses(), components));
                // Uses the body resolved just above, so a $ref body contributes its real content
                // types.
                param.setContentType(resolveContentType(requestBody));
                // A repeated operationId replaces the earlier entry while keeping that entry's
                // position in the map.
                result.put(operationId, param);
            }
        }
        return result;
    }

    /**
     * 解析 RESTful/MCP 工具配置中的接口；operationId 为空时返回全部接口。
     */
    public static Map<String, OperationParam> parserRestfulOperationParam(String toolConfig, String operationId) {
        // OrderedField keeps object keys in text order, so inputParams and outputParams are later
        // walked in the order they are written.
        JSONObject config = StringUtils.isBlank(toolConfig) ? null : JSONObject.parseObject(toolConfig, Feature.OrderedField);
        // A blank id becomes an empty filter, which means all operations.
        String[] operationIds = StringUtils.isBlank(operationId) ? new String[0] : new String[]{operationId};
        return parserRestfulOperationParam(config, operationIds);
    }

    /**
     * 解析 RESTful/MCP 工具配置中的接口；operationIds 为空（或 null）时返回全部接口，否则只返回列出的接口。
     */
    public static Map<String, OperationParam> parserRestfulOperationParam(JSONObject toolConfig, String[] operationIds) {
        Map<String, OperationParam> result = new LinkedHashMap<>(16);
        if (toolConfig == null) {
            return result;
        }
        JSONArray apiList = toolConfig.getJSONArray("apiList");
        if (apiList == null || apiList.isEmpty()) {
            return result;
        }
        // An empty filter selects everything; otherwise membership is a linear search of the given
        // ids.
        List<String> wanted = operationIds == null ? new ArrayList<>(0) : Arrays.asList(operationIds);
        for (int i = 0; i < apiList.size(); i++) {
            JSONObject api = apiList.getJSONObject(i);
            if (api == null) {
                continue;
            }
            String operationId = api.getString("operationId");
            // Items without an operationId cannot be keyed and are dropped.
            if (StringUtils.isBlank(operationId)) {
                continue;
            }
            if (!wanted.isEmpty() && !wanted.contains(operationId)) {
                continue;
            }
            // With duplicate operationIds the last item wins.
            result.put(operationId, toOperationParam(api));
        }
        return result;
    }

    /**
     * 解析只含一个接口的配置：可以是带 apiList 的工具配置（按 operationId 查找），也可以是 apiList 中的一项本身。
     * 找不到时返回 null。
     */
    public static OperationParam parserSingleRestfulOperationParam(String toolConfig, String operationId) {
        if (StringUtils.isBlank(toolConfig)) {
            return null;
        }
        JSONObject config = JSONObject.parseObject(toolConfig, Feature.OrderedField);
        if (config == null) {
            return null;
        }
        // With apiList, a blank operationId returns the first usable item in config order, and a
        // given one returns that item or null.
        if (config.containsKey("apiList")) {
            Map<String, OperationParam> map = parserRestfulOperationParam(config,
                    StringUtils.isBlank(operationId) ? new String[0] : new String[]{operationId});
            if (StringUtils.isBlank(operationId)) {
                return map.isEmpty() ? null : map.values().iterator().next();
            }
            return map.get(operationId);
        }
        // A bare item is rejected only when both ids are set and differ; if either side is blank
        // it is accepted.
        if (StringUtils.isNotBlank(operationId) && StringUtils.isNotBlank(config.getString("operationId"))
                && !operationId.equals(config.getString("operationId"))) {
            return null;
        }
        OperationParam param = toOperationParam(config);
        // Fills in the requested id when the item has none; it stays blank if both are blank.
        if (StringUtils.isBlank(param.getOperationId())) {
            param.setOperationId(operationId);
        }
        return param;
    }

    /**
     * apiList 中的一项转换为 OperationParam。
     */
    private static OperationParam toOperationParam(JSONObject api) {
        OperationParam param = new OperationParam();
        param.setOperationId(api.getString("operationId"));
        // A missing method means GET; the value is trimmed and upper-cased, e.g. " post " becomes
        // POST, which the GET test below relies on.
        String method = StringUtils.defaultIfBlank(api.getString("method"), HttpMethod.GET.name()).trim().toUpperCase();
        param.setMethod(method);
        // A missing location becomes an empty server and an empty path.
        String[] serverAndPath = splitLocation(StringUtils.defaultString(api.getString("location")).trim());
        param.setServer(serverAndPath[0]);
        param.setPath(serverAndPath[1]);
        String name = localeText(api.get("name"));
        String description = localeText(api.get("description"));
        // Description outranks name for the summary, with operationId as the last fallback;
        // description falls back only to name and may be null.
        param.setSummary(firstNonBlank(description, name, param.getOperationId()));
        param.setDescription(firstNonBlank(description, name));
        param.setContentType(DEFAULT_CONTENT_TYPE);

        boolean isGet = HttpMethod.GET.name().equals(method);
        List<Parameter> parameters = new ArrayList<>(8);
        // Ordered JSONObject, so body properties keep the input order.
        JSONObject bodyProperties = new JSONObject(true);
        JSONObject inputParams = api.getJSONObject("inputParams");
        if (inputParams != null) {
            for (String paramName : inputParams.keySet()) {
                JSONObject paramJo = inputParams.getJSONObject(paramName);
                if (paramJo == null) {
                    continue;
                }
                String paramWay = paramJo.getString("paramWay");
                // When fromValue gives null, or the way is body or cookie, the parameter goes into
                // the JSON body for non-GET methods; for GET it becomes a query parameter instead,
                // e.g. a body-way field on a GET operation is sent in the query.
                ToolConstant.OpenAPIConstant.In in = ToolConstant.OpenAPIConstant.In.fromValue(paramWay);
                if (in == null || in == ToolConstant.OpenAPIConstant.In.BODY || in == ToolConstant.OpenAPIConstant.In.COOKIE) {
                    if (isGet) {
                        in = ToolConstant.OpenAPIConstant.In.QUERY;
                    } else {
                        bodyProperties.put(paramName, normalizeProperty(paramJo));
                        continue;
                    }
                }
                Parameter parameter = new Parameter();
                parameter.setName(paramName);
                parameter.setIn(in.getValue());
                parameter.setDescription(localeText(paramJo.get("desc") != null ? paramJo.get("desc") : paramJo.get("description")));
                // getBoolean returns null when required is absent, and that null is passed on
                // unchanged.
                parameter.setRequired(paramJo.getBoolean("required"));
                parameter.setDefaultValue(paramJo.get("default"));
                Object example = paramJo.get("example");
                // Non-string examples are stored as JSON text, e.g. an example object {"a":1}
                // becomes the string {"a":1}.
                parameter.setExample(example == null ? null : (example instanceof String ? (String) example : JSON.toJSONString(example)));
                parameter.setSchema(toSchema(paramJo));
                parameters.add(parameter);
            }
        }
        param.setParameters(parameters);

        // A request body exists only when some parameter fell into it, so GET operations and
        // operations with only header, query or path parameters have none.
        if (!bodyProperties.isEmpty()) {
            Schema bodySchema = new Schema();
            bodySchema.setType(ToolConstant.ParamType.OBJECT.getName());
            bodySchema.setProperties(bodyProperties);
            MediaType mediaType = new MediaType();
            mediaType.setSchema(bodySchema);
            Map<String, MediaType> content = new LinkedHashMap<>(1);
            content.put(DEFAULT_CONTENT_TYPE, mediaType);
            RequestBody requestBody = new RequestBody();
            requestBody.setContent(content);
            param.setRequestBody(requestBody);
        }

        JSONObject outputParams = api.getJSONObject("outputParams");
        Map<String, Response> responses = new LinkedHashMap<>(1);
        // Responses is always set; it holds a single 200 entry only when outputParams is
        // non-empty.
        if (outputParams != null && !outputParams.isEmpty()) {
            JSONObject outProperties = new JSONObject(true);
            for (String paramName : outputParams.keySet()) {
                JSONObject paramJo = outputParams.getJSONObject(paramName);
                if (paramJo != null) {
                    // Null entries are skipped, so outputs whose definitions are all null still
                    // produce an empty object schema.
                    outProperties.put(paramName, normalizeProperty(paramJo));
                }
            }
            Schema outSchema = new Schema();
            outSchema.setType(ToolConstant.ParamType.OBJECT.getName());
            outSchema.setProperties(outProperties);
            MediaType mediaType = new MediaType();
            mediaType.setSchema(outSchema);
            Map<String, MediaType> content = new LinkedHashMap<>(1);
            content.put(DEFAULT_CONTENT_TYPE, mediaType);
            Response response = new Response();
            response.setDescription("OK");
            response.setContent(content);
            responses.put("200", response);
        }
        param.setResponses(responses);
        return param;
    }

    /**
     * 复制一个参数定义，多语言的 desc/description 转为当前语言的文本，子属性与数组元素同样处理。
     */
    private static JSONObject normalizeProperty(JSONObject paramJo) {
        // The copy is ordered and leaves the input untouched; only desc, description, properties
        // and items are rewritten, and all other values are copied by reference.
        JSONObject copy = new JSONObject(true);
        for (Map.Entry<String, Object> entry : paramJo.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only a multilingual object is localised; a plain string description is kept as it
            // is.
            if (("desc".equals(key) || "description".equals(key)) && value instanceof JSONObject) {
                copy.put(key, localeText(value));
            } else if ("properties".equals(key) && value instanceof JSONObject) {
                JSONObject props = (JSONObject) value;
                JSONObject newProps = new JSONObject(true);
                for (String propName : props.keySet()) {
                    Object prop = props.get(propName);
                    // Non-object property values are copied as they are.
                    newProps.put(propName, prop instanceof JSONObject ? normalizeProperty((JSONObject) prop) : prop);
                }
                copy.put(key, newProps);
            } else if ("items".equals(key) && value instanceof JSONObject) {
                copy.put(key, normalizeProperty((JSONObject) value));
            } else {
                copy.put(key, value);
            }
        }
        // Mirrors desc and description so both keys carry the same text, e.g.
        // {"description":{"en_US":"Name"}} with no request language becomes description Name and
        // desc Name.
        if (!copy.containsKey("desc") && copy.get("description") != null) {
            copy.put("desc", copy.get("description"));
        }
        if (!copy.containsKey("description") && copy.get("desc") != null) {
            copy.put("description", copy.get("desc"));
        }
        return copy;
    }

    /**
     * 参数定义转为 schema：类型、说明、默认值，object 的子属性与 array 的元素。
     */
    private static Schema toSchema(JSONObject paramJo) {
        Schema schema = new Schema();
        String type = paramJo.getString("type");
        // A missing or blank type defaults to the string type from ToolConstant.
        schema.setType(StringUtils.isBlank(type) ? ToolConstant.ParamType.STRING.getName() : type);
        schema.setDescription(localeText(paramJo.get("desc") != null ? paramJo.get("desc") : paramJo.get("description")));
        schema.setDefaultValue(paramJo.get("default"));
        JSONObject properties = paramJo.getJSONObject("properties");
        if (properties != null) {
            JSONObject props = new JSONObject(true);
            for (String propName : properties.keySet()) {
                Object prop = properties.get(propName);
                // Nested properties are stored as normalised JSON, while items become Schema
                // objects through recursion below.
                props.put(propName, prop instanceof JSONObject ? normalizeProperty((JSONObject) prop) : prop);
            }
            schema.setProperties(props);
        }
        JSONObject items = paramJo.getJSONObject("items");
        if (items != null) {
            schema.setItems(toSchema(items));
        }
        return schema;
    }

    /**
     * 把完整 URL 分成 server（scheme://authority）与 path（路径、查询串）。没有 scheme 时 server 为空、整串作为 path。
     */
    private static String[] splitLocation(String location) {
        if (StringUtils.isEmpty(location)) {
            return new String[]{"", ""};
        }
        int schemeEnd = location.indexOf("://");
        // A "://" at index 0 is treated as having no scheme.
        if (schemeEnd <= 0) {
            return new String[]{"", location};
        }
        // The search starts after "://" so the scheme separator's slashes are not taken as the
        // start of the path.
        int pathStart = location.indexOf('/', schemeEnd + 3);
        if (pathStart < 0) {
            int queryStart = location.indexOf('?', schemeEnd + 3);
            if (queryStart < 0) {
                return new String[]{location, ""};
            }
            return new String[]{location.substring(0, queryStart), location.substring(queryStart)};
        }
        return new String[]{location.substring(0, pathStart), location.substring(pathStart)};
    }

    /**
     * 多语言文本（语言代码到文本的对象）取当前请求语言的文本，依次回退到 GLang、zh_CN、en_US 与第一个非空值；
     * 其他值取文本形式。
     */
    private static String localeText(Object value) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof Map)) {
            // Non-map values are turned into text, e.g. the number 5 becomes "5".
            return String.valueOf(value);
        }
        Map<?, ?> texts = (Map<?, ?>) value;
        List<String> keys = new ArrayList<>(4);
        RequestContext rc = RequestContext.get();
        // The current request language is tried first, when a RequestContext with a language is
        // present.
        if (rc != null && rc.getLang() != null) {
            keys.add(rc.getLang().toString());
        }
        keys.add("GLang");
        keys.add("zh_CN");
        keys.add("en_US");
        for (String key : keys) {
            Object text = texts.get(key);
            // Blank texts are skipped, so an empty translation falls through to the next key.
            if (text != null && StringUtils.isNotBlank(String.valueOf(text))) {
                return String.valueOf(text);
            }
        }
        // Last resort: the first non-blank value in the map's own iteration order.
        for (Object text : texts.values()) {
            if (text != null && StringUtils.isNotBlank(String.valueOf(text))) {
                return String.valueOf(text);
            }
        }
        return null;
    }

    /**
     * 文本先按 JSON 解析，失败时按 YAML 解析；两者都不是对象时抛出业务异常。
     */
    private static JSONObject parseDocument(String text) {
        String trimmed = text.trim();
        // JSON is tried only for text that starts with {; a failed JSON parse falls through to
        // YAML instead of failing.
        if (trimmed.startsWith("{")) {
            try {
                return JSONObject.parseObject(trimmed, Feature.OrderedField);
            } catch (Exception e) {
                logger.info("OpenAPI文档不是合法的JSON，尝试按YAML解析：{}", e.getMessage());
            }
        }
        try {
            // SafeConstructor limits the loaded result to plain maps, lists and scalars rather
            // than arbitrary Java objects.
            Yaml yaml = new Yaml(new SafeConstructor());
            Object loaded = yaml.load(trimmed);
            // A YAML root that is a list or a scalar is not accepted and ends in the exception
            // below.
            if (loaded instanceof Map) {
                Object json = JSON.toJSON(loaded);
                if (json instanceof JSONObject) {
                    return (JSONObject) json;
                }
            }
        } catch (Exception e) {
            logger.error("解析OpenAPI文档失败：{}", e.getMessage());
        }
        throw new KDBizException(ResManager.loadKDString("OpenAPI文档格式错误，无法解析。", "OpenAPIUtils_0", "ai-gai-core"));
    }

    /**
     * 第一个 server 的 url，其中的 {变量} 替换为 variables 中的默认值。
     */
    private static String firstServerUrl(List<Map<String, Object>> servers) {
        // Only the first server entry is used; a missing entry or url gives null, so firstNonBlank
        // moves on to the next level.
        if (servers == null || servers.isEmpty() || servers.get(0) == null) {
            return null;
        }
        Map<String, Object> server = servers.get(0);
        Object urlObj = server.get("url");
        if (urlObj == null) {
            return null;
        }
        String url = String.valueOf(urlObj);
        Object variables = server.get("variables");
        if (variables instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) variables).entrySet()) {
                Object def = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get("default") : null;
                if (def != null) {
                    url = url.replace("{" + entry.getKey() + "}", String.valueOf(def));
                }
            }
        }
        // Only one trailing slash is removed.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * 路径公共参数在前，接口参数覆盖同名同位置的公共参数；$ref 参数按 components.parameters 解析。
     */
    private static List<Parameter> mergeParameters(List<Parameter> pathParams, List<Parameter> opParams, Components components) {
        // Keyed by in and name, so an operation parameter with the same key replaces the path one
        // but keeps its position; e.g. path query:id, then operation query:id and header:x, gives
        // the operation's query:id followed by header:x.
        Map<String, Parameter> merged = new LinkedHashMap<>(8);
        for (List<Parameter> list : Arrays.asList(pathParams, opParams)) {
            if (list == null) {
                continue;
            }
            for (Parameter parameter : list) {
                Parameter resolved = resolveParameter(parameter, components);
                if (resolved == null) {
                    continue;
                }
                // Each entry is a fresh copy, so operations never share a Parameter instance.
                merged.put(resolved.getIn() + ":" + resolved.getName(), copyOf(resolved, Parameter.class));
            }
        }
        return new ArrayList<>(merged.values());
    }

    private static Parameter resolveParameter(Parameter parameter, Components components) {
        if (parameter == null) {
            return null;
        }
        String ref = parameter.get$ref();
        // Resolution is one level deep; an unresolvable ref, or missing components, returns the
        // reference parameter itself.
        if (StringUtils.isNotEmpty(ref) && components != null && components.getParameters() != null) {
            Parameter target = components.getParameters().get(refName(ref));
            return target == null ? parameter : target;
        }
        return parameter;
    }

    private static RequestBody resolveRequestBody(RequestBody requestBody, Components components) {
        if (requestBody == null) {
            return null;
        }
        String ref = requestBody.get$ref();
        if (StringUtils.isNotEmpty(ref) && components != null && components.getRequestBodies() != null) {
            RequestBody target = components.getRequestBodies().get(refName(ref));
            // Only a resolved ref is copied; an inline body is returned as the same object.
            return target == null ? requestBody : copyOf(target, RequestBody.class);
        }
        return requestBody;
    }

    private static Map<String, Response> resolveResponses(Map<String, Response> responses, Components components) {
        Map<String, Response> result = new LinkedHashMap<>(4);
        if (responses == null) {
            return result;
        }
        for (Map.Entry<String, Response> entry : responses.entrySet()) {
            Response response = entry.getValue();
            // Status codes keep their order; null responses stay in the map as null, and
            // unresolved refs are kept as the reference.
            if (response != null && StringUtils.isNotEmpty(response.get$ref()) && components != null
                    && components.getResponses() != null) {
                Response target = components.getResponses().get(refName(response.get$ref()));
                if (target != null) {
                    response = copyOf(target, Response.class);
                }
            }
            result.put(entry.getKey(), response);
        }
        return result;
    }

    /**
     * 公共定义（路径参数、$ref 引用的组件）被多个接口使用时，每个接口持有自己的副本，
     * 序列化时不会出现对象引用。
     */
    private static <T> T copyOf(T value, Class<T> type) {
        // Deep copy by writing to a JSON string and parsing it back, so nested objects are new as
        // well.
        return JSON.parseObject(JSON.toJSONString(value), type);
    }

    private static String resolveContentType(RequestBody requestBody) {
        if (requestBody != null && requestBody.getContent() != null && !requestBody.getContent().isEmpty()) {
            // JSON is preferred whenever it is declared; otherwise the first key in the content
            // map's order is used, e.g. a body with only multipart/form-data yields that type.
            if (requestBody.getContent().containsKey(DEFAULT_CONTENT_TYPE)) {
                return DEFAULT_CONTENT_TYPE;
            }
            return requestBody.getContent().keySet().iterator().next();
        }
        return DEFAULT_CONTENT_TYPE;
    }

    /**
     * "#/components/parameters/Id" 取最后一段 "Id"。
     */
    private static String refName(String ref) {
        // Refs without the prefix are handled the same way; a ref with no slash is returned whole.
        String name = ref.startsWith(COMPONENTS_PREFIX) ? ref.substring(COMPONENTS_PREFIX.length()) : ref;
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        // When every value is blank the last argument is returned as it is, so callers put their
        // final default last; e.g. firstNonBlank(null, " ", "") gives "".
        return values.length == 0 ? null : values[values.length - 1];
    }
}
