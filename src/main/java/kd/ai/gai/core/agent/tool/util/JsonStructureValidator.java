package kd.ai.gai.core.agent.tool.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Checks that a data JSON has the shape of a template JSON. Every template key must exist in the
 * data, and keys that only the data has are ignored. Object and array nodes must match in kind,
 * and leaf nodes must match in node type.
 */
public class JsonStructureValidator {
    private static final ObjectMapper mapper = new ObjectMapper();
    private String outputDesc= "";
    private String dataDesc = "";

    public JsonStructureValidator(String outputDesc,String dataDesc) {
        this.outputDesc = outputDesc;
        this.dataDesc = dataDesc;
    }

    /**
     *     校验结果
     * @param data  数据JSON
     * @param template  模板JSON
     * @throws Exception 异常时抛出
     */
    public List<ValidationError> validate(String data, String template) throws Exception {
        // Malformed data or template JSON makes readTree throw, and the exception reaches the
        // caller instead of becoming a ValidationError.
        JsonNode nodeData = mapper.readTree(data);
        JsonNode nodeTemplate = mapper.readTree(template);
        List<ValidationError> errors = new ArrayList<>();
        // The root path is empty, so top-level fields are reported as "name" rather than ".name".
        validateStructure(nodeData, nodeTemplate, "", errors);
        return errors;
    }

    /**
     * 校验数据类型的定义是否一致
     * @param nodeData 输入的数据
     * @param nodeTemplate 输出的模板
     * @param currentPath 当前的路径
     * @param errors 错误列表
     * @return 是否校验通过
     */
    private boolean validateStructure(JsonNode nodeData, JsonNode nodeTemplate, String currentPath, List<ValidationError> errors) {

        // Check for object structure
        if (nodeTemplate.isObject()) {
            // A non-object where the template expects an object gives one error, and none of its
            // children are checked.
            if (!nodeData.isObject()) {
                errors.add(new ValidationError(
                        currentPath,
                        "OBJECT",
                        nodeData.getNodeType().toString(),
                        String.format(ResManager.loadKDString("类型不匹配：%1$s中此处定义为对象类型，与%2$s中实际类型%3$s不一致", "JsonStructureValidator_0", "ai-gai-core"), outputDesc,dataDesc,nodeData.getNodeType().toString())
                ));
                return false;
            }

            Iterator<Map.Entry<String, JsonNode>> fields = nodeTemplate.fields();
            boolean isValid = true;
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String key = entry.getKey();
                // The path grows like "" + "a" -> "a", then "a" + "b" -> "a.b".
                String newPath = currentPath.isEmpty() ? key : currentPath + "." + key;

                // has() is true for a key whose value is JSON null. That null then fails if the
                // template child is an object or array, and passes if it is a leaf.
                if (!nodeData.has(key)) {
                    errors.add(new ValidationError(
                            newPath,
                            "FIELD_EXISTS_IN_A",
                            "FIELD_MISSING_IN_A",
                            ResManager.loadKDString("%1$s中定义了%2$s中不存在的字段%3$s", "JsonStructureValidator_1", "ai-gai-core", outputDesc,dataDesc,key)
                    ));
                    isValid = false;
                    // Continue instead of returning, so every missing field of this object is
                    // collected.
                    continue;
                }

                JsonNode aChild = nodeData.get(key);
                JsonNode bChild = entry.getValue();
                // Keep looping after a failed child so that errors in sibling fields are also
                // reported.
                if (!validateStructure(aChild, bChild, newPath, errors)) {
                    isValid = false;
                }
            }
            return isValid;

        } else if(nodeTemplate.isArray()){ // Check for array structure，Ignore array element length
            if (!nodeData.isArray()) {
                errors.add(new ValidationError(
                        currentPath,
                        "ARRAY",
                        nodeData.getNodeType().toString(),
                        ResManager.loadKDString("类型不匹配：%1$s中此处定义为数组类型，与%2$s中实际类型%3$s不一致", "JsonStructureValidator_2", "ai-gai-core", outputDesc,dataDesc,nodeData.getNodeType().toString())
                ));
                return false;
            }

            // Only the first template element is used, and any further template elements are
            // ignored. An empty template array, or an empty data array, accepts the array as it
            // is.
            if (!nodeTemplate.isEmpty()) { // Validate each element against the first template element
                JsonNode template = nodeTemplate.get(0);
                int index = 0;
                for (JsonNode aElement : nodeData) {
                    // Element paths look like "items[0]"; at the root they are just "[0]".
                    String elementPath = currentPath + "[" + index + "]";
                    if (!validateStructure(aElement, template, elementPath, errors)) {
                        // This stops at the first failing element, so only that element's errors
                        // get into the list.
                        return false;
                    }
                    index++;
                }
            }
            return true;

        } else { // Check for primitive type

            // Check whether nodeData is a NULL node.
            // If it is NULL, the next step of validation will be skipped.
            if(nodeData.getNodeType()==JsonNodeType.NULL){
                // A null value passes against any leaf template type, but not against an object or
                // array template.
                return true;
            }

            // Jackson gives integers and decimals the same NUMBER type, so 1 and 1.5 match here,
            // while "1" and 1 do not.
            if (nodeData.getNodeType() != nodeTemplate.getNodeType()) {
                errors.add(new ValidationError(
                        currentPath,
                        nodeData.getNodeType().toString(),
                        nodeTemplate.getNodeType().toString(),
                        String.format(ResManager.loadKDString("类型不匹配：%1$s中定义的类型与%2$s中实际类型%3$s不一致", "JsonStructureValidator_3", "ai-gai-core"), outputDesc,dataDesc,nodeData.getNodeType().toString())
                ));
                return false;
            }
            return true;
        }
    }

    /**
     * Search for a specific flag in a given Json data and return a list of paths that contain that flag
     * @param json 带有特定flag的Json
     * @param flag 定位的flag
     * @return 从根节点（$）开始，到 flag 的全路径
     * @throws Exception 异常时抛出
     */
    public static List<String> findPathsByFlag(String json, String flag) throws Exception {
        JsonNode rootNode = mapper.readTree(json);
        return traverse(rootNode, "$", flag);
    }

    /**
     *
     * @param node JsonNode to traverse
     * @param currentPath Current path prefix (starting from "$")
     * @param flag The target flag to search for
     * @return List of paths containing the flag
     */
    private static List<String> traverse(JsonNode node, String currentPath, String flag) {
        // Paths are collected in document order, with a parent's hit before its descendants'.
        List<String> resultPaths = new ArrayList<String>(0);

        if (node.isObject()) {
            // Iterate through all fields of the object
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String key = entry.getKey();
                JsonNode value = entry.getValue();
                // Paths look like "$.a.b", and array elements look like "$.list[0]".
                String newPath = currentPath + "." + key;
                // Check for target flag
                if(value.isObject()){
                    // The flag is detected only as a key of an object that is the value of an
                    // object field. A flag on the root object or directly on an array element is
                    // never reported.
                    if(value.has(flag)){
                        resultPaths.add(newPath+"."+flag);
                    }
                }

                // Recursively traverse the children and get their paths
                List<String> paths = traverse(value, newPath, flag);
                resultPaths.addAll(paths);
            }
        } else if (node.isArray()) {
            // Iterate through all elements of the array
            int index = 0;
            for (JsonNode element : node) {
                String arrayPath = currentPath + "[" + index + "]";
                // Recursively traverse the array elements and get their paths
                List<String> paths = traverse(element, arrayPath, flag);
                resultPaths.addAll(paths);
                index++;
            }
        }

        return resultPaths;
    }

    /**
     * expected and actual hold node type names or marker strings, and message holds the localized
     * text.
     */
    public static class ValidationError {
        private String path;
        private String expected;
        private String actual;
        private String message;

        public ValidationError(String path, String expected, String actual, String message) {
            this.path = path;
            this.expected = expected;
            this.actual = actual;
            this.message = message;
        }

        public String getPath() {
            return this.path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getExpected() {
            return this.expected;
        }

        public void setExpected(String expected) {
            this.expected = expected;
        }

        public String getActual() {
            return this.actual;
        }

        public void setActual(String actual) {
            this.actual = actual;
        }

        public String getMessage() {
            return this.message;
        }

        public void setMessage(String message) {
            this.message = message;
        }


    }
}
