/*
 * Turns a tool call into one HTTP request to a third-party endpoint and wraps the reply as a
 * BaseResult whose data holds the response text under "output". Callers run three steps in order.
 * First, preHandler splits the input values into the header, query and path maps that the caller
 * passes in, filling null values from the operation's parameter defaults. Next, buildRequestData
 * picks the request body and content type. Finally, sendCall, or sendPostJSONRequest for RESTful
 * POST tools, builds the URL with buildUrl and sends the request through HttpXmlUtils or
 * HttpClientUtils. Connection and read timeouts are stored in seconds on each instance and
 * converted to milliseconds on every send.
 */
package kd.ai.gai.core.agent.tool.hander;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.FormDataEntity;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
import kd.ai.gai.core.agent.tool.util.MultiPartStringParser;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class BaseHandler {
    private static final Log logger = LogFactory.getLog(BaseHandler.class);
    /**
     * Default timeouts in seconds; every send multiplies by 1000, so 5 and 60 become 5000 ms and
     * 60000 ms.
     */
    private static int default_connectionTimeout = 5;
    private static int default_readTimeout = 60;

    /**
     * Per-instance timeouts in seconds, read on each send, so a setter call affects every later
     * request from this handler.
     */
    private int connectionTimeout = default_connectionTimeout;
    private int readTimeout = default_readTimeout;

    /**
     * 预处理,对输入的参数进行转换
     *
     * @param headerParamsMap   返回Header参数
     * @param queryParamsMap    返回Query参数
     * @param pathParamsMap     返回PathParam参数
     * @param commonHeaders     工具配置公共Headers
     * @param bodyCommonParams  工具配置body中的公共参数
     */
    public void preHandler(String toolType, JSONObject toolParams, OperationParam operationParam,
                           Map<String, String> headerParamsMap, Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap,
                           JSONArray commonHeaders, JSONArray bodyCommonParams) {
        String operationId = operationParam.getOperationId();
        logger.info("处理第三方工具接口方法({})", operationId);
        String server = operationParam.getServer();
        String path = operationParam.getPath();
        String method = operationParam.getMethod();
        logger.info("处理第三方工具接口server:{},path:{},method:{}", new Object[]{server, path, method});
        // OpenAPI tools supply their input as a "parameters" array of {name, value} objects, not
        // as top-level keys of toolParams.
        if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
            // Stores the tool's common body parameters inside toolParams so that buildRequestData
            // can read them later; a "bodyParamList" already present in toolParams is kept and the
            // configured one is ignored.
            toolParams.putIfAbsent("bodyParamList", bodyCommonParams);
            JSONArray inputParameters = toolParams.getJSONArray("parameters");
            logger.info("处理第三方工具接口输入参数({})", JSONObject.toJSONString(inputParameters));
            List<Parameter> parameters = operationParam.getParameters();
            //设置默认值
            Map<String, Object> defaultValueMap = handlerDefaultValue(parameters);
            Map<String, Object> inputParameterValueMap = new HashMap<String, Object>(
                    inputParameters == null ? 0 : inputParameters.size());

            if (inputParameters != null && !inputParameters.isEmpty()) {
                for (int i = 0; i < inputParameters.size(); i++) {
                    JSONObject parameter = inputParameters.getJSONObject(i);
                    Object value = parameter.get("value");
                    String paramName = parameter.getString("name");
                    // A non-null value skips the empty branch and is stored by the put after the
                    // if; only null values may be replaced by a default.
                    if (value != null) {

                    } else {
                        //如果参数值为空,使用默认值填充
                        if (defaultValueMap.containsKey(paramName)) {
                            inputParameterValueMap.put(paramName, defaultValueMap.get(paramName));
                            continue;
                        }
                    }
                    // Duplicate names in the input array overwrite one another, so the last entry
                    // wins.
                    inputParameterValueMap.put(paramName, value);
                }
            }
            handlerParameters(parameters, inputParameterValueMap,
                    headerParamsMap, queryParamsMap, pathParamsMap,commonHeaders);
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())) {
            // RESTful tools take every top-level key of toolParams as a parameter name; only GET
            // and POST are handled here, and for any other method the three output maps are left
            // as the caller passed them.
            if (StringUtils.equalsIgnoreCase(method, "GET")) {
                List<Parameter> parameters = operationParam.getParameters();
                //设置默认值
                Map<String, Object> defaultValueMap = handlerDefaultValue(parameters);
                Map<String, Object> inputParameterValueMap = new HashMap<String, Object>(0);
                for (String paramName : toolParams.keySet()) {
                    Object value = toolParams.get(paramName);
                    if (value != null) {

                    } else {
                        //如果参数值为空,使用默认值填充
                        if (defaultValueMap.containsKey(paramName)) {
                            inputParameterValueMap.put(paramName, defaultValueMap.get(paramName));
                            continue;
                        }
                    }
                    inputParameterValueMap.put(paramName, value);
                }
                handlerParameters(parameters, inputParameterValueMap,
                        headerParamsMap, queryParamsMap, pathParamsMap,commonHeaders);
            } else if (StringUtils.equalsIgnoreCase(method, "POST")) {
                // The POST branch fills the maps exactly as GET does, then also strips the
                // non-body parameters from toolParams.
                List<Parameter> parameters = operationParam.getParameters();
                //设置默认值
                Map<String, Object> defaultValueMap = handlerDefaultValue(parameters);
                Map<String, Object> inputParameterValueMap = new HashMap<String, Object>(toolParams.size());
                for (String paramName : toolParams.keySet()) {
                    Object value = toolParams.get(paramName);
                    if (value != null) {

                    } else {
                        //如果参数值为空,使用默认值填充
                        if (defaultValueMap.containsKey(paramName)) {
                            inputParameterValueMap.put(paramName, defaultValueMap.get(paramName));
                            continue;
                        }
                    }
                    inputParameterValueMap.put(paramName, value);
                }
                handlerParameters(parameters, inputParameterValueMap,
                        headerParamsMap, queryParamsMap, pathParamsMap,commonHeaders);

                //从toolParams中移除参数请求参数
                List<String> paramsToRemove = new ArrayList<String>();
                // Names are trimmed here in the same way handlerParameters trims them, so the keys
                // removed match the keys placed in the header, query and path maps.
                for (Parameter parameter : parameters) {
                    String in = parameter.getIn();
                    String name = parameter.getName();
                    if(!StringUtils.isEmpty(name)){
                        name=name.trim();
                    }
                    if (StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.HEADER.getValue())
                            || StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.QUERY.getValue())
                            || StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.PATH.getValue())
                    ) {
                        paramsToRemove.add(name);
                    }
                }

                // After removal, toolParams holds only body fields; buildRequestData returns this
                // same object for RESTful POST, and sendPostJSONRequest serializes it as the JSON
                // body, so this step must run before those calls.
                paramsToRemove.forEach(e -> toolParams.remove(e));
            }
        }
    }

    /**
     * Maps each declared parameter name, untrimmed, to its default value, null defaults included;
     * a null or empty list gives an empty map, and duplicate names keep the last default.
     */
    private Map<String, Object> handlerDefaultValue(List<Parameter> parameters) {
        Map<String, Object> map = new HashMap<String, Object>(0);
        if (parameters != null && !parameters.isEmpty()) {
            parameters.stream().forEach(e -> {
                map.put(e.getName(), e.getDefaultValue());
            });
        }
        return map;
    }

    /**
     * 获取Http Request接口调用时输入的参数转换后的请求参数：body和contentType
     *
     * @param toolParams 输入的参数
     * @param toolType   第三方工具类型
     * @param method     Http请求方法
     */
    public JSONObject buildRequestData(JSONObject toolParams, String toolType, String method) {
        // Stays empty unless an OpenAPI tool carries a requestBody, so GET, DELETE and PUT calls
        // without a body see an empty object and take their no-body paths.
        JSONObject data = new JSONObject();
        if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
            JSONObject requestBody = toolParams.getJSONObject("requestBody");
            if (requestBody != null) {
                String contentType = requestBody.getString("contentType");
                // Reads the common body parameters that preHandler stored under "bodyParamList";
                // if preHandler did not run first, this is absent and the body is left unmerged.
                JSONArray bodyCommonParams = toolParams.getJSONArray("bodyParamList");
                String body = requestBody.getString("body");
                //处理请求体中的公共参数
                if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
                    // Only JSON bodies receive the common parameters; form, multipart and XML
                    // bodies pass through unchanged.
                    body = handlerRequestBodyCommonParams(body, bodyCommonParams);
                }
                data.put("contentType", contentType);
                data.put("body", body);
            }
            logger.info("###RequestBody:{}", JSONObject.toJSONString(data));
        } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())
                && StringUtils.equalsIgnoreCase(method, "POST")) {
            // Returns the caller's own toolParams object, not a copy; preHandler has already
            // removed header, query and path entries from it.
            return toolParams;
        }
        return data;
    }

    /**
     * 处理请求体中的公共参数
     *
     * @param bodyJson         请求体的JSON
     * @param bodyCommonParams 工具定义请求体中的公共参数
     */
    private String handlerRequestBodyCommonParams(String bodyJson, JSONArray bodyCommonParams) {
        // With no common parameters the body text is returned exactly as given, without being
        // parsed and re-serialized.
        if (bodyCommonParams == null || bodyCommonParams.isEmpty()) {
            return bodyJson;
        }
        Map<String, String> bodyParamMap = transformBodyParams(bodyCommonParams);
        // A body that parses to neither a JSON object nor an array, such as a number or a quoted
        // string, leaves resJson null, so the method then returns null in place of the body.
        Object item = JSON.parse(bodyJson);
        String resJson = null;
        if (item instanceof JSONObject) {
            JSONObject objItem = (JSONObject) item;
            resJson = handleObjectJSON(bodyParamMap, objItem);
        } else if (item instanceof JSONArray) {
            JSONArray array = (JSONArray) item;
            resJson = handleArrayJSON(bodyParamMap, array);
        }
        return resJson;
    }

    /**
     * Merges the common parameters into one JSON object and re-serializes it. A key that is
     * missing, or whose value ObjectUtils.isEmpty treats as empty (null, "", an empty map or
     * collection), takes the common value; any other value is kept. Example: body {"a":"","b":"x"}
     * with commons a=1, b=2, c=3 gives {"a":"1","b":"x","c":"3"}, and the added values are
     * strings.
     */
    private String handleObjectJSON(Map<String, String> bodyParamMap, JSONObject objItem) {
        if (bodyParamMap == null || bodyParamMap.isEmpty()) ;
        else {
            for (Map.Entry<String, String> param : bodyParamMap.entrySet()) {
                String paramName = param.getKey();
                String paramValue = param.getValue();
                if (objItem.containsKey(paramName)) {
                    //如果请求体中对应的参数值为空,则用Body公共参数填充
                    Object oldValue = objItem.get(paramName);
                    if (ObjectUtils.isEmpty(oldValue)) {
                        objItem.put(paramName, paramValue);
                    }
                } else {
                    objItem.put(paramName, paramValue);
                }
            }
        }
        return JSONObject.toJSONString(objItem);
    }

    /**
     * Applies the same fill rule as handleObjectJSON to every element of the array, reading each
     * element as a JSON object; an empty array is returned as "[]".
     */
    private String handleArrayJSON(Map<String, String> bodyParamMap, JSONArray array) {
        if (bodyParamMap == null || bodyParamMap.isEmpty()) ;
        else {
            for (Map.Entry<String, String> param : bodyParamMap.entrySet()) {
                String paramName = param.getKey();
                String paramValue = param.getValue();
                for (int i = 0; i < array.size(); i++) {
                    JSONObject objItem = array.getJSONObject(i);
                    if (objItem.containsKey(paramName)) {
                        //如果请求体中对应的参数值为空,则用Body公共参数填充
                        Object oldValue = objItem.get(paramName);
                        if (ObjectUtils.isEmpty(oldValue)) {
                            objItem.put(paramName, paramValue);
                        }
                    } else {
                        objItem.put(paramName, paramValue);
                    }
                }
            }
        }
        return JSONObject.toJSONString(array);
    }

    /**
     * 将body的公用参数JSON信息转换为Map
     *
     * @param bodyCommonParams Body的公共参数list
     */
    private Map<String, String> transformBodyParams(JSONArray bodyCommonParams) {
        // Builds a map from each entry's "paramName" to its "paramValue", both read as strings; if
        // a name repeats, the later entry overwrites the earlier one.
        Map<String, String> data = new HashMap<String, String>();
        if (bodyCommonParams != null && !bodyCommonParams.isEmpty()) {
            for (int i = 0; i < bodyCommonParams.size(); i++) {
                JSONObject param = bodyCommonParams.getJSONObject(i);
                String paramName = param.getString("paramName");
                String value = param.getString("paramValue");
                data.put(paramName, value);
            }
        }
        return data;
    }

    /**
     * Routes each declared parameter's value into the header, query or path map according to its
     * "in" location; parameters with any other location, such as body or cookie, are skipped. The
     * parameters list must not be null here, since it is streamed without a check.
     */
    private void handlerParameters(List<Parameter> parameters, Map<String, Object> inputParameterValueMap,
                                   Map<String, String> headerParamsMap, Map<String, Object> queryParamsMap,
                                   Map<String, Object> pathParamsMap,JSONArray commonHeaders) {
        //如果存在公共的header参数进行设置
        if(commonHeaders!=null&&!commonHeaders.isEmpty()){
            for (int i = 0; i < commonHeaders.size(); i++) {
                JSONObject header=commonHeaders.getJSONObject(i);
                String key=header.getString("key");
                if(!StringUtils.isEmpty(key)){
                    key=key.trim();
                }
                String value=header.getString("value");
                // Common headers are written first, so a declared header parameter with the same
                // trimmed name and a non-empty value overwrites them below.
                headerParamsMap.put(key,value);
            }
        }
        // Values are looked up by the trimmed name, so input names must match the trimmed declared
        // names.
        parameters.stream().forEach(new Consumer<Parameter>() {
            @Override
            public void accept(Parameter parameter) {
                //根据参数的位置进行设置参数，header、query、path
                String in = parameter.getIn();
                String name = parameter.getName();
                if(!StringUtils.isEmpty(name)){
                    name=name.trim();
                }
                if (StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.HEADER.getValue())) {
                    Object headerValue = inputParameterValueMap.get(name);
                    // A header whose value is null or empty is left out, so a common header of the
                    // same name survives in that case.
                    String value = headerValue == null ? "" : String.valueOf(headerValue);
                    if (!StringUtils.isEmpty(value)) {
                        headerParamsMap.put(name, value);
                    }
                } else if (StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.QUERY.getValue())) {
                    // Query and path entries are stored even when the value is null; buildUrl
                    // drops null query values and replaces empty path values with "".
                    queryParamsMap.put(name, inputParameterValueMap.get(name));
                } else if (StringUtils.equalsIgnoreCase(in, ToolConstant.OpenAPIConstant.In.PATH.getValue())) {
                    pathParamsMap.put(name, inputParameterValueMap.get(name));
                }
            }
        });
    }

    /**
     * 构造URL
     *
     * @param server        传入接口Server地址
     * @param path          传入接口path路径
     * @param pathParamsMap path参数
     * @param queryParamsMap query参数
     */
    public String buildUrl(String server, String path, Map<String, Object> pathParamsMap, Map<String, Object> queryParamsMap) {

        StringBuilder urlBuilder = new StringBuilder();
        // Server and path are joined as given with no separator added, so one of them must supply
        // the slash between them.
        urlBuilder.append(StringUtils.isEmpty(server) ? "" : server)
                .append(StringUtils.isEmpty(path) ? "" : path);

        String url = urlBuilder.toString();

        //解析URL中带占位符的参数，例如:http://httpbin.org/anything/{name}
        if (!pathParamsMap.isEmpty()) {
            for (Map.Entry<String, Object> entry : pathParamsMap.entrySet()) {
                String pathParamName = entry.getKey();
                Object obj = entry.getValue();
                // Values that ObjectUtils.isEmpty treats as empty become "", and other values are
                // percent-encoded. Example: for path "/users/{ id }" and id "a b/c", the path
                // becomes "/users/a%20b%2Fc".
                String value = ObjectUtils.isEmpty(obj) ? "" : encodePathSegment(String.valueOf(obj));
                // The pattern allows spaces inside the braces, so both {id} and { id } match;
                // every occurrence is replaced, and a placeholder with no matching path parameter
                // stays in the URL.
                url = url.replaceAll(String.format("\\{\\s*%s\\s*\\}", pathParamName), value);
            }
        }
        logger.info("解析接口URL:{}",url);

        //通过为querys参数赋值,可以实现将参数添加到url后作为querystring进行请求
        List<String> querys = new ArrayList<String>(1);

        //判断原来是否带有?参数
        try {
            // If the URL cannot be parsed, the exception is thrown before any query pair is
            // collected, so the URL is returned as it is and all query parameters are dropped.
            URI uri = new URI(url);
            // URI.getQuery returns the query in decoded form, and it is then rejoined with the new
            // pairs.
            String query = uri.getQuery();
            if (!StringUtils.isEmpty(query)) {
                querys.add(query);
            }
            for (Map.Entry<String, Object> queryParam : queryParamsMap.entrySet()) {
                String queryParamName = queryParam.getKey();
                // A null value is left out. Only values are encoded, names are not.
                if (queryParam.getValue() == null) {
                    continue;
                }
                String queryParamValue = String.valueOf(queryParam.getValue());
                //将QueryParamValue进行UTF8编码，避免中文显示乱码等问题
                String encoderStr = URLEncoder.encode(queryParamValue, "utf-8");
                querys.add(String.format("%s=%s", queryParamName, encoderStr));
            }
        } catch (URISyntaxException e) {
            logger.error("解析接口URL异常，异常信息:{}", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            logger.error("解析接口URL异常，异常信息:{}", e.getMessage());
        }

        //针对首尾有空格导致url带有非法字符异常，进行修复处理
        if (querys.isEmpty()) {
            return url;
        } else {
            if (url.contains("?")) {
                String preUrl = url.substring(0, url.lastIndexOf("?"));
                return String.format("%s?%s", preUrl.trim(), StringUtils.join(querys, "&"));
            } else {
                return String.format("%s?%s", url.trim(), StringUtils.join(querys, "&"));
            }
        }
    }

    /**
     * 将path参数值按UTF-8编码为URL路径段
     */
    private static String encodePathSegment(String value) {
        try {
            // URLEncoder uses form encoding, so spaces come out as "+"; they are turned into "%20"
            // for a path segment. A literal "+" in the value has already become "%2B", so the
            // replace does not touch it.
            return URLEncoder.encode(value, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a GET request. The URL comes from buildUrl, and an optional JSON "body" in data is
     * passed to HttpXmlUtils.get as a map. Any exception, including a malformed body, becomes a
     * failure result with an empty "output".
     */
    public BaseResult sendGetRequest(String server, String path, String method, Map<String, String> headerParamsMap,
                                     Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {
        String result = null;
        String errorMsg = null;
        try {
            String url = buildUrl(server, path, pathParamsMap, queryParamsMap);

            Map<String, Object> body = new HashMap<>();
            if (data != null && !data.isEmpty()) {
                String bodyStr = data.getString("body");
                if (!StringUtils.isEmpty(bodyStr)) {
                    // The body must be a JSON object; a JSON array or other non-object text fails
                    // to parse and is caught below.
                    body = (Map<String, Object>) JSONObject.parseObject(bodyStr, Map.class);
                }
            }

            result = HttpXmlUtils.get(url, headerParamsMap, body, connectionTimeout * 1000, readTimeout * 1000);
        } catch (Exception e) {
            errorMsg = String.format(ResManager.loadKDString("调用第三方工具失败,错误信息:%s", "BaseHandler_0",
                    "ai-gai-core", new Object[0]), e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        // errorMsg is still null here, so an empty reply gets the standard empty-result message
        // from handlerResult.
        return handlerResult(result, errorMsg);
    }

    /**
     * Does the same work as sendGetRequest, but sends a DELETE request through HttpXmlUtils.delete
     * with the optional JSON body given as a map.
     */
    public BaseResult sendDeleteRequest(String server, String path, String method, Map<String, String> headerParamsMap,
                                        Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {
        String result = null;
        String errorMsg = null;
        try {
            String url = buildUrl(server, path, pathParamsMap, queryParamsMap);

            Map<String, Object> body = new HashMap<>();
            if (data != null && !data.isEmpty()) {
                String bodyStr = data.getString("body");
                if (!StringUtils.isEmpty(bodyStr)) {
                    body = (Map<String, Object>) JSONObject.parseObject(bodyStr, Map.class);
                }
            }

            result = HttpXmlUtils.delete(url, headerParamsMap, body, connectionTimeout * 1000, readTimeout * 1000);
        } catch (Exception e) {
            errorMsg = String.format(ResManager.loadKDString("调用第三方工具失败,错误信息:%s", "BaseHandler_0",
                    "ai-gai-core", new Object[0]), e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);
    }

    /**
     * Sends a POST request and chooses the encoding from data's "contentType": form-urlencoded is
     * sent as a decoded key/value map, JSON and XML are sent as raw text, and multipart is parsed
     * into form parts. An empty data object sends a POST with an empty parameter map.
     */
    public BaseResult sendPostRequest(String server, String path, String method, Map<String, String> headerParamsMap,
                                      Map<String, Object> queryParamsMap, Map<String, Object> pathParamsMap, JSONObject data) {
        String result = null;
        String errorMsg = null;
        try {
            String url = buildUrl(server, path, pathParamsMap, queryParamsMap);

            if (data == null || data.isEmpty()) {
                result = HttpXmlUtils.post(url, headerParamsMap, new HashMap<>(), connectionTimeout * 1000, readTimeout * 1000);
            } else {
                String body = data.getString("body");
                String contentType = data.getString("contentType");
                // These early failures return BaseResult.fail directly, so unlike the catch paths
                // their result has no "output" entry in its data.
                if (StringUtils.isEmpty(contentType)) {
                    return BaseResult.fail(ResManager.loadKDString("请求的requestBody中参数contentType的值为空", "BaseHandler_1",
                            "ai-gai-core", new Object[0]));
                }
                if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType())) {
                    Map<String, Object> urlBody = handlerHttpWwwFormBody(body);
                    result = HttpXmlUtils.post(url, headerParamsMap, urlBody, connectionTimeout * 1000, readTimeout * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
                    result = HttpXmlUtils.postApplicationJSON(url, headerParamsMap,
                            body, connectionTimeout * 1000, readTimeout * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.MULTIPART_FORM_DATA.getType())) {
                    // transforms reports parse errors as KDBizException with a message already
                    // built, which the first catch block passes on without wrapping it again.
                    List<HttpClientUtils.FormDataEntity> entities = transforms(body);
                    result = HttpClientUtils.postFormData(url, headerParamsMap,
                            entities, connectionTimeout * 1000, readTimeout * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())) {
                    result = HttpXmlUtils.postXmlRequest(url, headerParamsMap,
                            body, connectionTimeout * 1000, readTimeout * 1000);
                } else {
                    return BaseResult.fail(String.format(ResManager.loadKDString("暂不支持contentType为%s的请求", "BaseHandler_2",
                            "ai-gai-core", new Object[0]), contentType));
                }
            }
        } catch (KDBizException e) {
            errorMsg = e.getMessage();
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        } catch (Exception e) {
            errorMsg = String.format(ResManager.loadKDString("调用第三方工具失败,错误信息:%s", "BaseHandler_0",
                    "ai-gai-core", new Object[0]), e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);
    }

    /**
     * 用于Restful API工具，接口Http请求方法为Post,Content-Type为application/json
     */
    public BaseResult sendPostJSONRequest(String server, String path, String method,
                                          Map<String, String> headerParamsMap, Map<String, Object> queryParamsMap,
                                          Map<String, Object> pathParamsMap, JSONObject data) {
        String result = null;
        String errorMsg = null;
        try {
            String url = buildUrl(server, path, pathParamsMap, queryParamsMap);
            // The whole data object, normally the toolParams that preHandler stripped down to body
            // fields, is serialized as the JSON body; sendCall never routes here, so the caller
            // has to choose this method itself.
            if (data == null || data.isEmpty()) {
                result = HttpXmlUtils.post(url, headerParamsMap, new HashMap<>(), connectionTimeout * 1000, readTimeout * 1000);
            } else {
                result = HttpXmlUtils.postApplicationJSON(url, headerParamsMap,
                        JSONObject.toJSONString(data), connectionTimeout * 1000, readTimeout * 1000);
            }
        } catch (KDBizException e) {
            errorMsg = e.getMessage();
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        } catch (Exception e) {
            errorMsg = String.format(ResManager.loadKDString("调用第三方工具失败,错误信息:%s", "BaseHandler_0",
                    "ai-gai-core", new Object[0]), e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);
    }

    /**
     * 解析application/x-www-form-urlencoded格式的请求体，键和值用URLDecoder按UTF-8解码
     */
    private static Map<String, Object> handlerHttpWwwFormBody(String encodedStr) {
        Map<String, Object> params = new HashMap<>();
        // A null body throws here, and the calling send method's catch block turns that into a
        // failure result.
        String[] pairs = encodedStr.split("&");
        for (String pair : pairs) {
            // 第一个"="出现的位置
            int idx = pair.indexOf("=");
            try {
                // When there is no "=" (idx is -1) or the pair starts with one (idx is 0), the
                // whole pair becomes the key without decoding and the value is "". For example
                // "flag" maps to "", and "=x" is stored under the key "=x".
                String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                String value = idx > 0 && pair.length() > idx + 1 ?
                        URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "";
                // Repeated keys overwrite one another, so the last occurrence wins.
                params.put(key, value);
            } catch (UnsupportedEncodingException e) {
                logger.error("UTF-8 is not supported ,{}", e.getMessage());
            }
        }
        return params;
    }

    /**
     * 将body字符串转换为List<HttpClientUtils.FormDataEntity>,主要用于Http请求，ContentType=multipart/form-data
     */
    private List<HttpClientUtils.FormDataEntity> transforms(String body) {
        // Converts the parsed multipart parts into HttpClientUtils entities: text parts become
        // name/value entries and file parts keep their stream and file name; parts of any other
        // form type are dropped.
        List<HttpClientUtils.FormDataEntity> datas = new ArrayList<HttpClientUtils.FormDataEntity>();
        try {
            MultiPartStringParser parser = new MultiPartStringParser(body);
            Map<String, FormDataEntity> parameters = parser.getParameters();
            if (parameters != null && !parameters.isEmpty()) {
                for (Map.Entry<String, FormDataEntity> param : parameters.entrySet()) {
                    String key = param.getKey();
                    FormDataEntity entity = param.getValue();
                    FormDataEntity.FormType formType = entity.getFormType();
                    if (FormDataEntity.FormType.STRING == formType) {
                        HttpClientUtils.FormDataEntity formDataEntity = new HttpClientUtils.FormDataEntity(key, entity.getValueString());
                        datas.add(formDataEntity);
                    } else if (FormDataEntity.FormType.FILE == formType) {
                        HttpClientUtils.FormDataEntity formDataEntity = new HttpClientUtils.FormDataEntity(key,
                                entity.getValueInputStream(), entity.getFileName());
                        datas.add(formDataEntity);
                    }
                }
            }
            return datas;
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("解析Http ContentType为multipart/form-data时的请求体出错,%s", "BaseHandler_3",
                    "ai-gai-core", new Object[0]), e.getMessage());
            logger.error(errorMsg);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Sends a PUT request and chooses the encoding by content type in the same way as
     * sendPostRequest, except that it has no multipart branch, so multipart bodies get the
     * unsupported-type failure. A KDBizException here is wrapped like any other exception.
     */
    public BaseResult sendPutRequest(String server, String path, String method,
                                     Map<String, String> headerParamsMap, Map<String, Object> queryParamsMap,
                                     Map<String, Object> pathParamsMap,
                                     JSONObject data) {
        String result = null;
        String errorMsg = null;
        try {
            String url = buildUrl(server, path, pathParamsMap, queryParamsMap);
            if (data == null || data.isEmpty()) {
                // This overload takes no timeout arguments, so an empty PUT does not use the
                // handler's timeouts.
                result = HttpXmlUtils.put(url, headerParamsMap, new HashMap<>());
            } else {
                String body = data.getString("body");
                String contentType = data.getString("contentType");
                if (StringUtils.isEmpty(contentType)) {
                    return BaseResult.fail(ResManager.loadKDString("请求的requestBody中参数contentType的值为空", "BaseHandler_1",
                            "ai-gai-core", new Object[0]));
                }
                if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType())) {
                    Map<String, Object> urlBody = handlerHttpWwwFormBody(body);
                    result = HttpXmlUtils.put(url, headerParamsMap, urlBody, connectionTimeout * 1000, readTimeout * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
                    result = HttpXmlUtils.putApplicationJSON(url, headerParamsMap,
                            body, connectionTimeout * 1000, readTimeout * 1000);
                } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())) {
                    result = HttpXmlUtils.putXmlRequest(url, headerParamsMap,
                            body, connectionTimeout * 1000, readTimeout * 1000);
                } else {
                    return BaseResult.fail(String.format(ResManager.loadKDString("暂不支持contentType为%s的请求", "BaseHandler_2",
                            "ai-gai-core", new Object[0]), contentType));
                }
            }
        } catch (Exception e) {
            errorMsg = String.format(ResManager.loadKDString("调用第三方工具失败,错误信息:%s", "BaseHandler_0",
                    "ai-gai-core", new Object[0]), e.getMessage());
            logger.error(errorMsg);
            return handlerErrorResult(errorMsg);
        }
        return handlerResult(result, errorMsg);
    }

    /**
     * Dispatches on the HTTP method, ignoring case, to the GET, POST, DELETE or PUT sender; any
     * other method, including null, gives a failure result naming the method.
     */
    public BaseResult sendCall(String server, String path, String method,
                               Map<String, String> headerParamsMap, Map<String, Object> queryParamsMap,
                               Map<String, Object> pathParamsMap,
                               JSONObject data) {
        if (StringUtils.equalsIgnoreCase(method, HttpMethod.GET.toString())) {
            return sendGetRequest(server, path, method, headerParamsMap,
                    queryParamsMap, pathParamsMap, data);
        } else if (StringUtils.equalsIgnoreCase(method, HttpMethod.POST.toString())) {
            return sendPostRequest(server, path, method, headerParamsMap,
                    queryParamsMap, pathParamsMap, data);
        } else if (StringUtils.equalsIgnoreCase(method, HttpMethod.DELETE.toString())) {
            return sendDeleteRequest(server, path, method, headerParamsMap,
                    queryParamsMap, pathParamsMap, data);
        } else if (StringUtils.equalsIgnoreCase(method, HttpMethod.PUT.toString())) {
            return sendPutRequest(server, path, method, headerParamsMap,
                    queryParamsMap, pathParamsMap, data);
        } else {
            return BaseResult.fail(String.format(ResManager.loadKDString("暂不支持Http %s请求方法", "BaseHandler_4",
                    "ai-gai-core", new Object[0]), method));
        }
    }

    /**
     * A null or empty reply counts as a failure with an empty "output" and, if no message was
     * supplied, the standard empty-result message; any other reply becomes a success result
     * holding the raw text.
     */
    private static BaseResult handlerResult(String result, String errorMsg) {
        JSONObject data = new JSONObject();
        logger.info("调用第三方工具接口返回:{}", result);
        if (StringUtils.isEmpty(result)) {
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = ResManager.loadKDString("调用第三方工具失败，接口返回结果为空。", "BaseHandler_5",
                        "ai-gai-core", new Object[0]) + "";
            }
            data.put("output", "");
            BaseResult br = BaseResult.fail(errorMsg);
            br.setData(data);
            return br;
        }
        data.put("output", result);
        return new BaseResult(data);
    }

    /**
     * Builds the failure result used by every catch block, always with an empty "output", so
     * callers can read "output" on any failure produced by an exception.
     */
    private static BaseResult handlerErrorResult(String errorMsg) {
        JSONObject data = new JSONObject();
        data.put("output", "");
        BaseResult br = BaseResult.fail(errorMsg);
        br.setData(data);
        return br;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * The value is in seconds and is not checked; zero or a negative number is multiplied by 1000
     * and passed on as it is.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Also in seconds and unchecked; it takes effect on the next send.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
