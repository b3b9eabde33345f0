/*
 * Converts a JSON Schema, given as text or as a parsed JSONObject, into a ParamDefinition tree
 * built with ParamDefinitionBuilder; it can also convert every entry of a definitions or $defs
 * block, or one named component of an OpenAPI document, and it offers a key-based schema check.
 * Each converting entry point creates a fresh ConversionContext. The context's root is used to
 * resolve local $ref paths, and the same context is passed through every recursive call of that
 * conversion. convertSchema is the hub: it stops cycles through the in-progress path set, follows
 * $ref through resolveReference and reuses cached results. It then dispatches on type to the
 * object, array or primitive converter, and finally applies the description and the default value.
 */
package kd.ai.gai.core.flow.param.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.bos.dataentity.resource.ResManager;

/**
 * JsonSchema到ParamDefinition的转换器
 * 支持标准JsonSchema格式转换为ParamDefinition
 */
public class JsonSchemaToParamDefinitionConverter {

    /**
     * Per-conversion state. processedPaths holds the paths whose conversion is still in progress;
     * a path is removed again once its conversion finishes.
     */
    private static class ConversionContext {
        /**
         * Root of the whole document that resolveReference walks $ref paths from, so for an
         * OpenAPI component it is the full spec rather than the component itself.
         */
        private final JSONObject rootSchema;
        /**
         * Keys are the currentPath strings passed to convertSchema, so a $ref target is tracked
         * under its ref text, for example "#/definitions/User".
         */
        private final Set<String> processedPaths = new HashSet<>();
        /**
         * Keyed by path + "#" + paramName, so one schema reached under two property names is
         * converted twice, and a hit returns the very instance stored earlier.
         */
        private final Map<String, ParamDefinition> definitionCache = new HashMap<>();

        public ConversionContext(JSONObject rootSchema) {
            this.rootSchema = rootSchema;
        }

        public JSONObject getRootSchema() {
            return rootSchema;
        }

        public boolean isProcessed(String path) {
            return processedPaths.contains(path);
        }

        public void addProcessedPath(String path) {
            processedPaths.add(path);
        }

        public void removeProcessedPath(String path) {
            processedPaths.remove(path);
        }

        public ParamDefinition getFromCache(String key) {
            return definitionCache.get(key);
        }

        public void putToCache(String key, ParamDefinition definition) {
            definitionCache.put(key, definition);
        }
    }

    /**
     * 从JsonSchema字符串解析为ParamDefinition
     */
    public static ParamDefinition fromJsonSchema(String jsonSchemaStr, String paramName) {
        // Blank or whitespace-only text is rejected before parsing, with an
        // IllegalArgumentException that the catch below does not wrap.
        if (jsonSchemaStr == null || jsonSchemaStr.trim().isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("JsonSchema字符串不能为空","JsonSchemaToParamDefinitionConverter_0",
                    "ai-gai-core",new Object[0]));
        }

        // Parse errors and any failure during conversion, such as an unresolvable $ref, both
        // surface as one RuntimeException that carries the cause's message.
        try {
            JSONObject schema = JSON.parseObject(jsonSchemaStr);
            return fromJsonSchema(schema, paramName);
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("解析JsonSchema失败: %1$s","JsonSchemaToParamDefinitionConverter_1",
                    "ai-gai-core",new Object[]{e.getMessage()}), e);
        }
    }

    /**
     * 从JsonSchema对象解析为ParamDefinition
     */
    public static ParamDefinition fromJsonSchema(JSONObject schema, String paramName) {
        if (schema == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("JsonSchema对象不能为空","JsonSchemaToParamDefinitionConverter_2",
                    "ai-gai-core",new Object[0]));
        }

        // A new context per call keeps the cycle set and the cache apart between separate
        // conversions; the root path is the empty string, so top-level properties get bare names
        // as paths.
        ConversionContext context = new ConversionContext(schema);
        ParamDefinition paramDefinition = convertSchema(schema, paramName, context,"");

        return paramDefinition;
    }

    /**
     * 递归转换Schema
     */
    private static ParamDefinition convertSchema(JSONObject schema, String paramName,
                                                ConversionContext context, String currentPath) {
        // A null schema yields a plain string parameter, the same fallback used for a missing
        // type.
        if (schema == null) {
            return ParamDefinitionBuilder.string(paramName).build();
        }

        // 检查循环引用
        if (context.isProcessed(currentPath)) {
            // 对于循环引用，返回空对象作为占位符
            return ParamDefinitionBuilder.object(paramName).build();
        }

        // 处理 $ref（引用）
        if (schema.containsKey("$ref")) {
            // $ref is followed before the cache lookup and before this path is marked, so the
            // target is converted under its ref path; sibling keys beside $ref, such as
            // description or default, are not read.
            return resolveReference(schema.getString("$ref"), paramName, context);
        }

        // 检查缓存
        String cacheKey = currentPath + "#" + paramName;
        // A cache hit skips the in-progress marking and the description and default steps, since
        // the cached instance already carries them.
        ParamDefinition cached = context.getFromCache(cacheKey);
        if (cached != null) {
            return cached;
        }

        // Marking the path before descending is what ends cycles. For definition Node with
        // property next whose $ref is "#/definitions/Node", the inner call arrives with path
        // "#/definitions/Node" again and gets the empty object placeholder instead of recursing
        // forever.
        context.addProcessedPath(currentPath);

        // 获取基本类型
        String type = schema.getString("type");
        // description wins whenever it is present, even if blank; a blank description is then not
        // applied, and desc is not consulted.
        String description = schema.getString("description") == null ? schema.getString("desc") : schema.getString("description");
        Object defaultValue = schema.get("default");

        // 处理 format（用于日期时间）
        String format = schema.getString("format");

        ParamDefinition result = null;

        // 根据类型创建参数定义，未声明type时按基本类型处理
        if (type != null && "object".equals(type.toLowerCase())) {
            // Type matching ignores case, so "Object" and "OBJECT" also take this branch.
            result = convertObjectSchema(schema, paramName, context, currentPath);
        } else if (type != null && ("array".equals(type.toLowerCase()) || type.toLowerCase().contains("array"))) {
            // Any type whose lowercase form contains "array", not only the exact word, is treated
            // as an array; everything else, including a missing type, falls to the primitive
            // converter.
            result = convertArraySchema(schema, paramName, context, currentPath);
        } else {
            result = convertPrimitiveSchema(type, format, paramName);
        }

        // 设置通用属性
        if (result != null) {
            if (description != null && !description.trim().isEmpty()) {
                result.setDescription(description);
            }

            // Defaults are applied only when the result is a BasicParamDefinition. A failing
            // conversion, such as default "abc" on an integer, is printed to standard error, and
            // the parameter is kept without a constant.
            if (defaultValue != null && result instanceof BasicParamDefinition) {
                try {
                    // 转换默认值类型
                    result.setConstantValue(convertDefaultValue(defaultValue, result));
                } catch (Exception e) {
                    // 忽略默认值转换错误
                    System.err.println(ResManager.loadKDString("设置默认值失败: %1$s","JsonSchemaToParamDefinitionConverter_3",
                            "ai-gai-core",new Object[]{e.getMessage()}));
                }
            }
        }

        // Unmarking after the subtree is done lets the same path be reached again from another
        // branch without being taken for a cycle; only an ancestor on the current recursion chain
        // counts.
        context.removeProcessedPath(currentPath);

        // 缓存结果
        context.putToCache(cacheKey, result);

        return result;
    }

    /**
     * 转换对象类型Schema
     */
    private static ParamDefinition convertObjectSchema(JSONObject schema, String paramName,
                                                      ConversionContext context, String currentPath) {
        // Only properties is read; without it the result is an object with no members.
        ParamDefinitionBuilder.ObjectParamBuilder builder = ParamDefinitionBuilder.object(paramName);

        JSONObject properties = schema.getJSONObject("properties");
        if (properties != null) {
            // 获取必填字段列表
            JSONArray requiredArray = schema.getJSONArray("required");
            // Names in required that are not among the properties have no effect, and this step
            // only ever sets required to true.
            Set<String> requiredFields = new HashSet<>();
            if (requiredArray != null) {
                for (int i = 0; i < requiredArray.size(); i++) {
                    requiredFields.add(requiredArray.getString(i));
                }
            }

            // 转换每个属性
            for (String propName : properties.keySet()) {
                // Property entries whose schema is null are skipped.
                JSONObject propSchema = properties.getJSONObject(propName);
                if (propSchema != null) {
                    // Paths join with dots below the root: property city inside address becomes
                    // "address.city", and under a $ref target it becomes
                    // "#/definitions/User.city".
                    String propPath = currentPath.isEmpty() ? propName : currentPath + "." + propName;
                    ParamDefinition propDef = convertSchema(propSchema, propName, context, propPath);

                    if (propDef != null) {
                        // 检查是否必填
                        if (requiredFields.contains(propName)) {
                            propDef.setRequired(true);
                        }
                        builder.property(propDef);
                    }
                }
            }
        }

        return builder.build();
    }

    /**
     * 转换数组类型Schema
     */
    private static ParamDefinition convertArraySchema(JSONObject schema, String paramName,
                                                     ConversionContext context, String currentPath) {
        // items may be an object, an array in tuple form, or absent, and each form picks a
        // different item definition below.
        Object itemsObj = schema.get("items");
        ParamDefinition itemDef = null;

        if (itemsObj instanceof JSONObject) {
            JSONObject itemSchema = (JSONObject) itemsObj;
            // The [*] suffix keeps item paths distinct; for example, items of tags convert under
            // "tags[*]" with the name "item".
            String itemPath = currentPath + "[*]";
            itemDef = convertSchema(itemSchema, "item", context, itemPath);
        } else if (itemsObj instanceof JSONArray) {
            // 数组形式的items（多种类型）统一按对象处理
            itemDef = ParamDefinitionBuilder.object("item").build();
        } else {
            // 默认使用字符串类型
            itemDef = ParamDefinitionBuilder.string("item").build();
        }

        return ParamDefinitionBuilder.array(paramName, itemDef).build();
    }

    /**
     * 转换基本类型Schema
     */
    private static ParamDefinition convertPrimitiveSchema(String type, String format, String paramName) {
        if (type == null || type.isEmpty()) {
            return ParamDefinitionBuilder.string(paramName).build();
        }

        // Type names match without regard to case, but format is compared exactly, so "Date-Time"
        // stays a plain string.
        switch (type.toLowerCase()) {
            case "string":
                // 检查format
                if ("date-time".equals(format) || "date".equals(format) || "time".equals(format)) {
                    return ParamDefinitionBuilder.date(paramName).build();
                }
                return ParamDefinitionBuilder.string(paramName).build();

            case "integer":
            // "int" is accepted as an alias of "integer".
            case "int":
                return ParamDefinitionBuilder.integer(paramName).build();

            case "number":
                // JSON Schema "number" maps to the float builder, so whole and fractional numbers
                // alike become float parameters.
                return ParamDefinitionBuilder.ffloat(paramName).build();

            case "boolean":
                return ParamDefinitionBuilder.bool(paramName).build();

            case "null":
                // null类型当作字符串处理
                return ParamDefinitionBuilder.string(paramName).build();

            default:
                // 未知类型默认为字符串
                return ParamDefinitionBuilder.string(paramName).build();
        }
    }

    /**
     * 解析$ref引用
     */
    private static ParamDefinition resolveReference(String ref, String paramName, ConversionContext context) {
        // 解析格式如: #/definitions/User
        if (ref != null && ref.startsWith("#/")) {
            // For "#/definitions/User" the "#/" prefix is dropped, leaving the parts definitions
            // and User, each looked up as a literal key, one object level per part.
            String[] pathParts = ref.substring(2).split("/");
            JSONObject current = context.getRootSchema();

            for (String part : pathParts) {
                // Each part must exist and hold an object; a missing key, or a scalar or array on
                // the way, throws an exception that names the ref.
                if (current.containsKey(part)) {
                    Object next = current.get(part);
                    if (next instanceof JSONObject) {
                        current = (JSONObject) next;
                    } else {
                        throw new RuntimeException(ResManager.loadKDString("$ref路径无效: %1$s","JsonSchemaToParamDefinitionConverter_5",
                                "ai-gai-core",new Object[]{ref}));
                    }
                } else {
                    throw new RuntimeException(ResManager.loadKDString("找不到$ref引用: %1$s","JsonSchemaToParamDefinitionConverter_6",
                            "ai-gai-core",new Object[]{ref}));
                }
            }

            // The ref text becomes the path, so every reference to the same target shares cycle
            // detection, and the result is cached under ref + "#" + paramName.
            return convertSchema(current, paramName, context, ref);
        }

        // Anything not starting with "#/", including refs to other files or URLs and a null ref
        // value, is rejected.
        throw new RuntimeException(ResManager.loadKDString("不支持的$ref格式: %1$s","JsonSchemaToParamDefinitionConverter_4",
                "ai-gai-core",new Object[]{ref}));
    }

    /**
     * 转换默认值
     */
    private static Object convertDefaultValue(Object defaultValue, ParamDefinition paramDef) {
        if (!(paramDef instanceof BasicParamDefinition)) {
            return null;
        }

        BasicParamDefinition basicDef = (BasicParamDefinition) paramDef;
        // The declared parameter type, not the JSON type of the default, decides the conversion.
        ParamType paramType = basicDef.getType();

        try {
            switch (paramType) {
                case STRING:
                    return defaultValue.toString();

                case INTEGER:
                    if (defaultValue instanceof Number) {
                        // Numbers are narrowed with intValue, so a default of 3.9 becomes 3; any
                        // other value must parse as whole int text, or the exception is wrapped
                        // below.
                        return ((Number) defaultValue).intValue();
                    }
                    return Integer.parseInt(defaultValue.toString());

                case FLOAT:
                    if (defaultValue instanceof Number) {
                        return ((Number) defaultValue).floatValue();
                    }
                    return Float.parseFloat(defaultValue.toString());

                case BOOLEAN:
                    if (defaultValue instanceof Boolean) {
                        return defaultValue;
                    }
                    // Only text equal to "true", ignoring case, gives true; "yes" or 1 gives
                    // false.
                    return Boolean.parseBoolean(defaultValue.toString());

                case DATE:
                    // Only string defaults are parsed as dates; any other value for a date
                    // parameter yields null.
                    if (defaultValue instanceof String) {
                        String dateStr = (String) defaultValue;
                        try {
                            // 尝试解析ISO格式日期
                            SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            // SimpleDateFormat.parse reads from the start and ignores trailing
                            // text, so a value with milliseconds or a zone suffix parses with
                            // those parts dropped, in the JVM default time zone; date-only text
                            // fails here and is taken by the second format.
                            return iso8601.parse(dateStr);
                        } catch (ParseException e) {
                            // 尝试其他格式
                            try {
                                SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
                                return simple.parse(dateStr);
                            } catch (ParseException e2) {
                                throw new RuntimeException(ResManager.loadKDString("无法解析日期: %1$s","JsonSchemaToParamDefinitionConverter_7",
                                        "ai-gai-core",new Object[]{dateStr}));
                            }
                        }
                    }
                    return null;

                default:
                    return defaultValue.toString();
            }
        } catch (Exception e) {
            // Every failure, including the date error above, is wrapped again here, and
            // convertSchema catches it and prints it.
            throw new RuntimeException(ResManager.loadKDString("转换默认值失败: %1$s","JsonSchemaToParamDefinitionConverter_8",
                    "ai-gai-core",new Object[]{e.getMessage()}), e);
        }
    }

    /**
     * 解析JsonSchema的definitions部分
     */
    public static Map<String, ParamDefinition> fromJsonSchemaDefinitions(String jsonSchemaStr) {
        // Parses and delegates; unlike fromJsonSchema, parse errors are not wrapped.
        JSONObject schema = JSON.parseObject(jsonSchemaStr);
        return fromJsonSchemaDefinitions(schema);
    }

    /**
     * 解析JsonSchema的definitions部分
     */
    public static Map<String, ParamDefinition> fromJsonSchemaDefinitions(JSONObject schema) {
        Map<String, ParamDefinition> result = new HashMap<>();

        // $defs is used only when definitions is absent; when both exist, only definitions is
        // converted.
        JSONObject definitions = schema.getJSONObject("definitions");
        if (definitions == null) {
            // 也尝试$defs
            definitions = schema.getJSONObject("$defs");
        }

        if (definitions != null) {
            // One context serves all definitions, so cached results carry over from one
            // definition to the next.
            ConversionContext context = new ConversionContext(schema);

            for (String defName : definitions.keySet()) {
                JSONObject defSchema = definitions.getJSONObject(defName);
                // A definition whose schema is null is left out of the result map.
                if (defSchema != null) {
                    // The path matches the "#/definitions/Name" ref form, so a definition that
                    // refers to itself that way is caught as a cycle on the first recursion;
                    // entries from $defs get the same path prefix.
                    ParamDefinition paramDef = convertSchema(defSchema, defName, context, "#/definitions/" + defName);
                    result.put(defName, paramDef);
                }
            }
        }

        return result;
    }

    /**
     * 验证JsonSchema格式
     */
    public static boolean isValidJsonSchema(String jsonSchemaStr) {
        try {
            // Any exception, from parsing or from checking the result, yields false; nested
            // content is not checked, so {"type":"nonsense"} counts as valid.
            JSONObject schema = JSON.parseObject(jsonSchemaStr);
            // 简单验证：须有$schema、type、properties、definitions或$defs字段之一
            return schema.containsKey("$schema") || schema.containsKey("type")
                    || schema.containsKey("properties") || schema.containsKey("definitions")
                    || schema.containsKey("$defs");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 从OpenAPI规范的组件中提取Schema
     */
    public static ParamDefinition fromOpenApiComponent(String openApiSpec, String componentName) {
        JSONObject apiSpec = JSON.parseObject(openApiSpec);
        JSONObject components = apiSpec.getJSONObject("components");

        if (components == null) {
            throw new RuntimeException(ResManager.loadKDString("OpenAPI规范中没有找到components","JsonSchemaToParamDefinitionConverter_9",
                    "ai-gai-core",new Object[0]));
        }

        JSONObject schemas = components.getJSONObject("schemas");
        if (schemas == null) {
            throw new RuntimeException(ResManager.loadKDString("OpenAPI规范中没有找到schemas","JsonSchemaToParamDefinitionConverter_10",
                    "ai-gai-core",new Object[0]));
        }

        // The lookup is components, then schemas, then the component name, and each missing level
        // raises its own error.
        JSONObject componentSchema = schemas.getJSONObject(componentName);
        if (componentSchema == null) {
            throw new RuntimeException(ResManager.loadKDString("找不到组件: %1$s","JsonSchemaToParamDefinitionConverter_11",
                    "ai-gai-core",new Object[]{componentName}));
        }

        // The whole spec is the root for $ref resolution, and the component name
        // becomes the parameter name.
        ConversionContext context = new ConversionContext(apiSpec);
        // The path equals the "#/components/schemas/Name" ref text, so a component that refers to
        // itself is caught as a cycle at once.
        return convertSchema(componentSchema, componentName, context, "#/components/schemas/" + componentName);
    }
}
