/*
 * Binds an OpenAPI schema node through fastjson. The loosely shaped keywords (properties,
 * required, example, additionalProperties) are kept as plain Objects because their JSON form
 * varies. Recursive binding into Schema happens only through items; properties stay raw, so code
 * that walks object properties must convert each value itself. The example is exposed two ways:
 * getExample returns only map-shaped examples, while getExampleValue returns the raw value and is
 * the one that takes part in JSON binding.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * OpenAPI 3 Schema 对象。properties 保持原始的 JSON 结构（属性名到属性 schema 的对象），
 * 调用方按需再转换；items 为数组元素的 schema；$ref 引用 #/components/schemas/ 下的定义。
 */
public class Schema implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;

    private String format;

    private String title;

    private String description;

    @JSONField(name = "$ref")
    private String $ref;

    /**
     * Element schema of an array, typed as Schema so that it is bound recursively, unlike the
     * values in properties.
     */
    private Schema items;

    /**
     * Each value is left as whatever fastjson produced for that property's JSON.
     */
    private Map<String, Object> properties;

    /**
     * 对象 schema 中为必填属性名列表，单个属性上也可能是布尔值。
     */
    private Object required;

    /**
     * Typed as Object so that any JSON type survives binding: string, number, array or object.
     */
    private Object example;

    @JSONField(name = "default")
    private Object defaultValue;

    @JSONField(name = "enum")
    private List<Object> enumValues;

    /**
     * Object because the JSON may hold either a boolean or a nested schema here, so callers must
     * check the runtime type.
     */
    private Object additionalProperties;

    private Boolean nullable;

    private Map<String, Object> xml;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @JSONField(name = "$ref")
    public String get$ref() {
        return $ref;
    }

    @JSONField(name = "$ref")
    public void set$ref(String $ref) {
        this.$ref = $ref;
    }

    public Schema getItems() {
        return items;
    }

    public void setItems(Schema items) {
        this.items = items;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Object getRequired() {
        return required;
    }

    public void setRequired(Object required) {
        this.required = required;
    }

    /**
     * 示例为对象时返回该对象，其他形式（字符串、数字、数组）返回 null，可用 getExampleValue 取原值。
     */
    @SuppressWarnings("unchecked")
    @JSONField(serialize = false, deserialize = false)
    public Map<String, Object> getExample() {
        // An example of {"id":1} returns that map, while "abc", 5 or [1,2] return null. The
        // annotation keeps this getter out of both serialization and binding, so it never emits a
        // second "example" key.
        return example instanceof Map ? (Map<String, Object>) example : null;
    }

    @JSONField(name = "example")
    public Object getExampleValue() {
        // This getter, not getExample, carries the JSON name, so serialization writes the example
        // in its original form whatever its type.
        return example;
    }

    @JSONField(name = "example")
    public void setExample(Object example) {
        this.example = example;
    }

    @JSONField(name = "default")
    public Object getDefaultValue() {
        return defaultValue;
    }

    @JSONField(name = "default")
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @JSONField(name = "enum")
    public List<Object> getEnumValues() {
        return enumValues;
    }

    @JSONField(name = "enum")
    public void setEnumValues(List<Object> enumValues) {
        this.enumValues = enumValues;
    }

    public Object getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Object additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }

    public Map<String, Object> getXml() {
        return xml;
    }

    public void setXml(Map<String, Object> xml) {
        this.xml = xml;
    }
}
