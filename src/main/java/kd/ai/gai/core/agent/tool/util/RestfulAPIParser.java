/*
 * Converts one OpenAPI operation's parameters, JSON request body and JSON success response into
 * maps of ToolAPIParam keyed by field name, collected in one RestfulAPIInfo. The constructor
 * caches the component schemas, so every "#/components/schemas/" reference met while parsing is
 * resolved against that single map. transformOpenAPI2RestfulAPIInfo runs the input pass, then the
 * output pass. Both passes write into the same RestfulAPIInfo, which also receives the body
 * example and the array flags for body and response. Nested object and array properties are walked
 * recursively by turning schema properties into fastjson JSONObjects and descending through their
 * properties and items.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.model.RestfulAPIInfo;
import kd.ai.gai.core.agent.tool.model.ToolAPIParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Components;
import kd.ai.gai.core.agent.tool.openapi.v3.models.MediaType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.openapi.v3.models.RequestBody;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Response;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Schema;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.constant.HttpStatus;

/**
 * @Description Restful API参数解析
 */
public class RestfulAPIParser {

    /**
     * Prefix cut from a $ref to get the component key, e.g. "#/components/schemas/User" gives
     * "User".
     */
    public static final String COMPONENTS_SCHEMAS_REF = "#/components/schemas/";

    private OpenAPI openAPI;

    /**
     * Component schemas by name; it stays the empty map unless the document has a components
     * section, in which case init replaces it with that section's map.
     */
    private Map<String, Schema> schemas = new HashMap<>(0);

    /**
     * Shared result of the input and output passes; init gives it a fresh instance, so each parser
     * starts with an empty RestfulAPIInfo.
     */
    private RestfulAPIInfo restfulAPIInfo;

    private RestfulAPIParser() {
        // 私有化空构造函数，防止使用
    }

    /**
     * The OpenAPI must be non-null, since init reads its components at once.
     */
    public RestfulAPIParser(OpenAPI openAPI) {
        this.openAPI = openAPI;
        init();
    }

    /**
     * Must run before any parsing, because every $ref lookup reads the schemas map set here.
     */
    private void init() {
        Components components = openAPI.getComponents();
        if (components != null) {
            schemas = components.getSchemas();
        }
        // 给解析结果赋予一个空对象
        this.restfulAPIInfo = new RestfulAPIInfo();
    }

    /**
     * Removes the prefix by its length, e.g. prefix "#/components/schemas/" and ref
     * "#/components/schemas/Order" yield "Order".
     */
    private String parseComponentsSchemaName(String prefix, String ref) {
        return ref.substring(prefix.length());
    }

    /**
     * Returns null for an unknown name; the top-level body and response passes turn that into a
     * KDBizException.
     */
    private Schema getComponentsSchema(String schemaName) {
        return schemas.get(schemaName);
    }

    /**
     * Recreates the result lazily if setRestfulAPIInfo was given null, so the transform methods
     * can always write into it.
     */
    public RestfulAPIInfo getRestfulAPIInfo() {
        if (restfulAPIInfo == null) {
            restfulAPIInfo = new RestfulAPIInfo();
        }
        return restfulAPIInfo;
    }

    public void setRestfulAPIInfo(RestfulAPIInfo restfulAPIInfo) {
        this.restfulAPIInfo = restfulAPIInfo;
    }

    /**
     * 将 OpenAPI 规范对象转换为 RestfulAPIInfo 对象
     *
     * @param operationParam 操作参数
     */
    public void transformOpenAPI2RestfulAPIInfo(OperationParam operationParam) {
        // Inputs are built first; the input pass may already set the body example and bodyArray on
        // the shared result before outputs are parsed.
        Map<String, ToolAPIParam> inputs = this.transformOpenAPIInputParams2RestfulAPIParam(operationParam);
        Map<String, ToolAPIParam> outputs = this.transformOpenAPIOutputParams2RestfulAPIParam(operationParam);
        this.getRestfulAPIInfo().setInputs(inputs);
        this.getRestfulAPIInfo().setOutputs(outputs);
    }

    /**
     * 将 OpenAPI 输入参数转换为 RestfulAPI 输入参数
     *
     * @param operationParam 操作参数
     * @return 转换后的 RestfulAPI 输入参数映射
     */
    public Map<String, ToolAPIParam> transformOpenAPIInputParams2RestfulAPIParam(OperationParam operationParam) {

        // Keyed by parameter name and holds every declared parameter, whatever its location
        // (query, path, header and so on).
        Map<String, ToolAPIParam> queryParams = new HashMap<String, ToolAPIParam>(0);

        // The parameter list must be non-null; each entry becomes one ToolAPIParam that keeps its
        // location as paramWay.
        List<Parameter> parameters = operationParam.getParameters();
        parameters.stream().forEach(parameter -> {
            ToolAPIParam param = new ToolAPIParam();
            String in = parameter.getIn();

            param.setParamWay(parameter.getIn());
            Schema schema = parameter.getSchema();
            if (schema != null) {
                String type = schema.getType();
                param.setType(type);

                // Object parameters get their schema properties as sub-params, array parameters
                // get one item description built from the item schema, and other types keep only
                // their type.
                if (StringUtils.equalsIgnoreCase(ToolConstant.ParamType.OBJECT.getName(), type)) {
                    Map<String, ToolAPIParam> paramMap = transformObjectParamSchema2ParamMap(schema);
                    param.setProperties(paramMap);
                } else if (StringUtils.equalsIgnoreCase(ToolConstant.ParamType.ARRAY.getName(), type)) {
                    Schema itemSchema = schema.getItems();
                    ToolAPIParam items = this.transformArrayParamSchema2Param(itemSchema, in);
                    param.setItems(items);
                }
            } else {
                // A parameter with no schema is treated as a string.
                param.setType(ToolConstant.ParamType.STRING.getName()); // 缺省为字符串
            }
            // 增加参数描述信息
            param.setDesc(parameter.getDescription());
            // 增加参数是否必填信息
            param.setRequired(parameter.getRequired());
            // 增加参数示例
            param.setExample(parameter.getExample());
            // A later parameter with the same name replaces an earlier one.
            queryParams.put(parameter.getName(), param);
        });

        // The request body is optional; with no body or no content, only the declared parameters
        // are returned.
        RequestBody requestBody = operationParam.getRequestBody();
        Map<String, ToolAPIParam> bodyParams = new HashMap<>(0);
        if (requestBody != null) {
            Map<String, MediaType> content = requestBody.getContent();
            if (content != null) {
                // Only the application/json entry of the body content is read; other media types
                // add nothing.
                MediaType mediaType = content.get(ToolConstant.ContentType.APPLICATION_JSON.getType());
                Schema schema = mediaType.getSchema();
                if (schema == null) {
                    throw new KDBizException(ResManager.loadKDString("API接口[%1$s]的%2$s请求参数MediaType为application/json时schema为空，请确保swagger文件正确。", "RestfulAPIParser_0", "ai-gai-core", new Object[]{operationParam.getPath(), operationParam.getMethod()}));
                }
                // A body schema given as a $ref is swapped for the component it names, and a
                // missing component fails just below.
                String ref = schema.get$ref();

                if (!StringUtils.isEmpty(ref)) {
                    String schemaName = this.parseComponentsSchemaName(COMPONENTS_SCHEMAS_REF, ref);
                    schema = this.getComponentsSchema(schemaName);
                }
                if (schema == null) {
                    throw new KDBizException(ResManager.loadKDString("API接口[%1$s]的%2$请求参数MediaType为application/json时$ref关联的schema为空，请确保swagger文件正确。", "RestfulAPIParser_1", "ai-gai-core", new Object[]{operationParam.getPath(), operationParam.getMethod()}));
                }
                String type = schema.getType();
                // The resolved schema's example becomes the whole body example, and it is stored
                // even when null.
                Map<String, Object> example = schema.getExample();
                this.getRestfulAPIInfo().setBodyExample(example);

                Map<String, ToolAPIParam> paramMap = null;

                // An array body sets bodyArray and flattens the fields of its item object into the
                // inputs; the items must resolve to an object or parsing fails. A body of any type
                // other than array or object contributes no fields.
                if (StringUtils.equalsIgnoreCase(ToolConstant.ParamType.ARRAY.getName(), type)) {
                    this.getRestfulAPIInfo().setBodyArray(Boolean.TRUE);

                    Schema items = schema.getItems();
                    String itemsRef = items.get$ref();
                    Schema itemSchema = null;
                    if (!StringUtils.isEmpty(itemsRef)) {
                        String schemaName = this.parseComponentsSchemaName(COMPONENTS_SCHEMAS_REF, itemsRef);
                        itemSchema = this.getComponentsSchema(schemaName);

                        if (itemSchema == null) {
                            throw new KDBizException(ResManager.loadKDString("API接口[%1$s]的%2$请求参数MediaType为application/json时$ref关联的schema为空，请确保swagger文件正确。", "RestfulAPIParser_1", "ai-gai-core", new Object[]{operationParam.getPath(), operationParam.getMethod()}));
                        }
                    } else {
                        itemSchema = items;
                    }
                    String itemType = itemSchema.getType();
                    if (!StringUtils.equalsIgnoreCase(ToolConstant.ParamType.OBJECT.getName(), itemType)) {
                        throw new KDBizException(ResManager.loadKDString("API接口[%1$s]的%2$s请求参数MediaType为application/json时schema类型为array关联的item类型错误，不能是%3$s，请确保swagger文件正确。", "RestfulAPIParser_2", "ai-gai-core", new Object[]{operationParam.getPath(), operationParam.getMethod(), itemType}));
                    }
                    paramMap = this.transformObjectParamSchema2ParamMap(itemSchema);
                } else if (StringUtils.equalsIgnoreCase(ToolConstant.ParamType.OBJECT.getName(), type)) {
                    paramMap = this.transformObjectParamSchema2ParamMap(schema);
                }

                if (paramMap != null) {
                    bodyParams.putAll(paramMap);
                }

            }
        }

        // Body fields are added after the parameters, so a body field with the same name overrides
        // a query or path parameter.
        Map<String, ToolAPIParam> inputsParams = new HashMap<>(0);
        inputsParams.putAll(queryParams);
        inputsParams.putAll(bodyParams);

        return inputsParams;
    }

    /**
     * 将 OpenAPI 输出参数转换为 RestfulAPIParam 输出参数
     *
     * @param operationParam OpenAPI 规范中的操作参数对象
     * @return 包含输出参数的 ToolAPIParam 映射
     */
    public Map<String, ToolAPIParam> transformOpenAPIOutputParams2RestfulAPIParam(OperationParam operationParam) {

        Map<String, ToolAPIParam> outputParams = new HashMap<String, ToolAPIParam>(0);
        // With no responses map, or no usable success response, the outputs are an empty map.
        Map<String, Response> responses = operationParam.getResponses();
        if (responses != null) {
            // Reads the "200" response and falls back to "default"; other status codes are never
            // consulted.
            Response okResponse = responses.get(String.valueOf(HttpStatus.OK.getStatusCode()));
            if (okResponse == null) {
                okResponse = responses.get("default");
            }

            if (okResponse != null) {
                Map<String, MediaType> content = okResponse.getContent();
                // Unlike the request body, a response without an application/json entry is not an
                // error; outputs simply stay empty.
                if (content != null && content.get(ToolConstant.ContentType.APPLICATION_JSON.getType()) != null) {
                    MediaType mediaType = content.get(ToolConstant.ContentType.APPLICATION_JSON.getType());
                    Schema schema = mediaType.getSchema();
                    if (schema == null) {
                        throw new KDBizException(ResManager.loadKDString("API接口[%1$s]的%2$s响应参数MediaType为application/json时schema为空，请确保swagger文件正确。", "RestfulAPIParser_3", "ai-gai-core", new Object[]{operationParam.getPath(), operationParam.getMethod()}));
                    }
                    // A $ref response schema is replaced by the named component; if that lookup
                    // fails, the check below raises the same error as for a missing schema.
                    String ref = schema.get$ref();

                    Map<String, ToolAPIParam> paramMap = null;

                    if (!StringUtils.isEmpty(ref)) {
                        String schemaName = this.parseComponentsSchemaName(COMPONENTS_SCHEMAS_REF, ref);
                        schema = this.getComponentsSchema(schemaName);
                    }

                    if (schema == null) {
                        throw new KDBizException(ResManager.loadKDString("API接口[%1$s]的%2$s响应参数MediaType为application/json时schema为空，请确保swagger文件正确。", "RestfulAPIParser_3", "ai-gai-core", new Object[]{operationParam.getPath(), operationParam.getMethod()}));
                    }

                    String type = schema.getType();
                    // An array response sets responseArray and exposes the fields of its item
                    // object; items that do not resolve to an object raise an error.
                    if (StringUtils.equalsIgnoreCase(ToolConstant.ParamType.ARRAY.getName(), type)) {
                        this.getRestfulAPIInfo().setResponseArray(Boolean.TRUE);
                        Schema items = schema.getItems();
                        String itemsRef = items.get$ref();
                        Schema itemSchema = null;

                        if (!StringUtils.isEmpty(itemsRef)) {
                            String schemaName = this.parseComponentsSchemaName(COMPONENTS_SCHEMAS_REF, itemsRef);
                            itemSchema = this.getComponentsSchema(schemaName);

                            if (itemSchema == null) {
                                throw new KDBizException(ResManager.loadKDString("API接口[%1$s]的%2$s响应参数MediaType为application/json时$ref关联的schema为空，请确保swagger文件正确。", "RestfulAPIParser_4", "ai-gai-core", new Object[]{operationParam.getPath(), operationParam.getMethod()}));
                            }
                        } else {
                            itemSchema = items;
                        }
                        String itemType = itemSchema.getType();
                        if (!StringUtils.equalsIgnoreCase(ToolConstant.ParamType.OBJECT.getName(), itemType)) {
                            throw new KDBizException(ResManager.loadKDString("API接口[%1$s]的%2$s响应参数MediaType为application/json时schema类型为array关联的item类型错误，不能是%3$s，请确保swagger文件正确。", "RestfulAPIParser_5", "ai-gai-core", new Object[]{operationParam.getPath(), operationParam.getMethod(), itemType}));
                        }

                        paramMap = this.transformObjectParamSchema2ParamMap(itemSchema);
                    } else if (StringUtils.equalsIgnoreCase(ToolConstant.ParamType.OBJECT.getName(), type)) {
                        paramMap = this.transformObjectParamSchema2ParamMap(schema);
                    }

                    // Responses of any type other than object or array leave the outputs empty.
                    if (paramMap != null) {
                        outputParams.putAll(paramMap);
                    }

                }
            }
        }
        return outputParams;
    }

    /**
     * 判断是否可以解析POST操作的参数
     *
     * @param operationParam 操作参数
     * @return 如果可以解析参数则返回true，否则返回false
     */
    public boolean canParserPostOperation(OperationParam operationParam) {
        // Returns false only when the body declares content without an application/json entry;
        // having no body or no content counts as parseable.
        RequestBody requestBody = operationParam.getRequestBody();
        if (requestBody != null) {
            Map<String, MediaType> content = requestBody.getContent();
            if (content != null) {
                MediaType mediaType = content.get(ToolConstant.ContentType.APPLICATION_JSON.getType());
                return mediaType != null;
            }
        }
        return true;
    }

    /**
     * 将对象参数Schema转换为参数映射
     *
     * @param schema 对象参数Schema
     * @return 转换后的参数映射，键为参数名，值为ToolAPIParam对象
     */
    private Map<String, ToolAPIParam> transformObjectParamSchema2ParamMap(Schema schema) {
        // Turns an object schema's properties into sub-params; any type other than object or array
        // gives an empty map.
        String type = schema.getType();

        Map<String, ToolAPIParam> paramMap = new HashMap<>(0);
        if (StringUtils.equalsIgnoreCase(ToolConstant.ParamType.OBJECT.getName(), type)) {
            Map<String, Object> properties = schema.getProperties();

            // Serialising and re-parsing turns the property values, whether schema objects or
            // maps, into JSONObjects that transformProperties2Param can walk by key.
            JSONObject propertiesJo = JSONObject.parseObject(JSON.toJSONString(properties));

            paramMap = this.transformProperties2Param(propertiesJo);

        } else if (StringUtils.equalsIgnoreCase(ToolConstant.ParamType.ARRAY.getName(), type)) {
            Schema items = schema.getItems();

            String ref = items.get$ref();
            // When the array items reference a component, the fields of that component are
            // returned.
            if (!StringUtils.isEmpty(ref)) {
                String schemaName = this.parseComponentsSchemaName(COMPONENTS_SCHEMAS_REF, ref);
                Schema definedSchema = this.getComponentsSchema(schemaName);

                paramMap = this.transformObjectParamSchema2ParamMap(definedSchema);
            } else {
                paramMap = this.transformObjectParamSchema2ParamMap(schema);
            }
        }
        return paramMap;
    }

    /**
     * 将数组参数的schema转换为ToolAPIParam对象
     *
     * @param schema 数组参数的schema对象
     * @param in     参数的位置信息
     * @return 转换后的ToolAPIParam对象
     */
    private ToolAPIParam transformArrayParamSchema2Param(Schema schema, String in) {
        // Builds the single item description of an array parameter and carries the parameter's
        // location; only object items get sub-properties.
        ToolAPIParam param = new ToolAPIParam();
        String type = schema.getType();
        param.setType(type);

        param.setParamWay(in);

        if (StringUtils.equalsIgnoreCase(ToolConstant.ParamType.OBJECT.getName(), type)) {

            Map<String, Object> properties = schema.getProperties();
            JSONObject propertiesJo = JSONObject.parseObject(JSON.toJSONString(properties));

            Map<String, ToolAPIParam> paramMap = this.transformProperties2Param(propertiesJo);
            param.setProperties(paramMap);
        }
        return param;
    }

    /**
     * 将JSON对象的属性转换为ToolAPIParam对象，返回一个属性名到ToolAPIParam对象的映射
     *
     * @param propertiesJo JSON对象
     * @return 属性名到ToolAPIParam对象的映射
     */
    private Map<String, ToolAPIParam> transformProperties2Param(JSONObject propertiesJo) {
        // A null or empty JSON object yields an empty map; otherwise each key maps to the param
        // built from its JSON value.
        Map<String, ToolAPIParam> paramMap = new HashMap<>(0);
        if (propertiesJo != null && propertiesJo.size() > 0) {
            for (String property : propertiesJo.keySet()) {
                JSONObject fieldObj = propertiesJo.getJSONObject(property);
                ToolAPIParam param = transformProperty2ToolAPIParam(fieldObj);
                paramMap.put(property, param);
            }
        }
        return paramMap;
    }

    /**
     * 将给定的JSON对象转换为ToolAPIParam对象。
     *
     * @param fieldObj 包含字段信息的JSON对象
     * @return 转换后的ToolAPIParam对象
     */
    private ToolAPIParam transformProperty2ToolAPIParam(JSONObject fieldObj) {
        // Builds one param from a property's JSON; a property with no type but a $ref takes the
        // component's type, and its type and properties are copied into fieldObj, which changes
        // the caller's JSONObject, so the object branch below can read them.
        ToolAPIParam param = new ToolAPIParam();

        String type = fieldObj.getString("type");
        if (StringUtils.isEmpty(type)) {
            String ref = fieldObj.getString("$ref");
            if (!StringUtils.isEmpty(ref)) {
                String schemaName = this.parseComponentsSchemaName(COMPONENTS_SCHEMAS_REF, ref);
                Schema definedSchema = this.getComponentsSchema(schemaName);

                param.setType(definedSchema.getType());
                fieldObj.put("type", definedSchema.getType());
                fieldObj.put("properties", definedSchema.getProperties());
            }
        } else {
            param.setType(type);
        }

        String fieldType = param.getType();

        String description = fieldObj.getString("description");
        String example = fieldObj.getString("example");
        // In JSON Schema, "required" on an object is a list of child names rather than a flag; in
        // that case this field's own flag stays null and the list is applied to the children
        // below.
        Boolean required = fieldObj.get("required") instanceof List ? null : fieldObj.getBoolean("required");
        param.setDesc(description);
        param.setExample(example);
        param.setRequired(required);

        if (StringUtils.equalsIgnoreCase(fieldType, ToolConstant.ParamType.OBJECT.getType())) {

            JSONObject propJo = fieldObj.getJSONObject("properties");

            Map<String, ToolAPIParam> subParamMap = this.transformProperties2Param(propJo);
            // Each name in the required list marks the matching child as required; names with no
            // matching property are skipped.
            if (fieldObj.get("required") instanceof List) {
                for (Object name : (List<?>) fieldObj.get("required")) {
                    ToolAPIParam subParam = subParamMap.get(String.valueOf(name));
                    if (subParam != null) {
                        subParam.setRequired(Boolean.TRUE);
                    }
                }
            }
            param.setProperties(subParamMap);

        } else if (StringUtils.equalsIgnoreCase(fieldType, ToolConstant.ParamType.ARRAY.getType())) {

            // An array property describes its single item; a $ref item is serialised from its
            // component so that it goes through the same JSON path as an inline item.
            JSONObject items = fieldObj.getJSONObject("items");

            String ref = items.getString("$ref");
            if (!StringUtils.isEmpty(ref)) {
                String schemaName = this.parseComponentsSchemaName(COMPONENTS_SCHEMAS_REF, ref);
                Schema definedSchema = this.getComponentsSchema(schemaName);

                JSONObject itemsJo = JSONObject.parseObject(JSON.toJSONString(definedSchema));

                ToolAPIParam toolAPIParam = this.transformProperty2ToolAPIParam(itemsJo);
                param.setItems(toolAPIParam);
            } else {
                ToolAPIParam toolAPIParam = this.transformProperty2ToolAPIParam(items);
                param.setItems(toolAPIParam);
            }
        }
        // Every param built here, at any depth, is labelled as a body parameter. This includes the
        // properties of object-typed query or path parameters.
        param.setParamWay(ToolConstant.OpenAPIConstant.In.BODY.getValue());
        return param;
    }

}
