/*
 * Projects JSON data onto the shape of a template, keeping only the keys the template names, and
 * checks whether text is valid JSON or YAML. The string methods parse with a shared Jackson
 * ObjectMapper and run the recursive extractByStructure; extract2StringByStructure also writes the
 * result back as text. YAML is checked by converting it to JSON with SnakeYAML and Gson, then
 * running the JSON check.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * 描述: JSON提取器
 *
 */
public class JsonExtractor {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static JsonNode extractByStructure(String jsonSource, String template) throws JsonProcessingException {
        return extractByStructure(parserJsonNode(jsonSource), parserJsonNode(template));
    }

    public static String extract2StringByStructure(String jsonSource, String template) throws JsonProcessingException {
        return toJsonString(extractByStructure(parserJsonNode(jsonSource), parserJsonNode(template)));
    }

    /**
     * 核心提取方法
     * @param source 原始JSON数据
     * @param template 结构模板（只关心键名）
     * @return 结构匹配的新JSON
     */
    public static JsonNode extractByStructure(JsonNode source, JsonNode template) {
        // An object template keeps only the template keys that exist in source, recursing into
        // each one. With source {"a":1,"b":[{"c":2,"d":3}]} and template {"b":[{"c":0}]}, the
        // result is {"b":[{"c":2}]}. A primitive template copies the whole source subtree, so
        // template {"b":""} would keep the full array.
        if (template.isObject()) {
            ObjectNode result = mapper.createObjectNode();
            template.fields().forEachRemaining(entry -> {
                String key = entry.getKey();
                JsonNode templateChild = entry.getValue();
                JsonNode sourceChild = source.get(key);

                if (sourceChild != null) {
                    JsonNode extracted = extractByStructure(sourceChild, templateChild);
                    result.set(key, extracted);
                }
            });
            return result;

        } else if (template.isArray()) {
            ArrayNode result = mapper.createArrayNode();
            // 获取模板数组的第一个元素作为结构参考
            JsonNode templateElement = template.isEmpty() ? mapper.nullNode() : template.get(0);

            source.forEach(element -> {
                JsonNode extracted = extractByStructure(element, templateElement);
                result.add(extracted);
            });
            return result;
        } else {
            // 处理基本类型（值直接复制）
            return source.deepCopy();
        }
    }

    /**
     * 解析JSON字符串
     *
     * @param json 原始JSON数据
     * @return JsonNode
     * @throws JsonProcessingException JSON格式错误时抛出
     */
    public static JsonNode parserJsonNode(String json) throws JsonProcessingException {
        return mapper.readTree(json);
    }

    /**
     * 转换为String
     *
     * @param node 原始JsonNode
     * @return JsonString
     * @throws JsonProcessingException 序列化失败时抛出
     */
    public static String toJsonString(JsonNode node)  throws JsonProcessingException {
        return mapper.writeValueAsString(node);
    }

    /**
     * 检测Json数据是否正确
     *
     * @param json 待检测的JSON字符串
     * @return 能被解析为JSON对象时返回 true，否则返回 false
     */
    public static boolean isValidJson(String json) {
        try {
            // 1. 快速结构检查
            new ObjectMapper().readTree(json);
            // 2. 完整解析验证
            JSONObject.parseObject(json);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when the YAML converts to text that isValidJson accepts; any exception
     * during conversion gives false.
     */
    public static boolean isValidYaml(String yaml) {
        try {
            String str = JsonExtractor.convertString(yaml);
            return JsonExtractor.isValidJson(str);
        } catch (Exception e) {
            return false;
        }
    }

    public static String convertString(String yamlContent) {
        // SafeConstructor builds only standard YAML types, so Gson receives maps, lists and
        // scalars; the JSON text it writes is pretty-printed.
        Yaml yamlParser = new Yaml(new SafeConstructor());
        Object yamlObject = yamlParser.load(yamlContent);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(yamlObject);
    }

}
