/*
 * Holds one OpenAPI parameter as fastjson binds it, with the "default" and "$ref" keys mapped onto
 * Java-legal names through JSONField. The only logic is the default fallback in getDefaultValue,
 * which checks the parameter's own value first and then the schema's, so callers get one answer
 * without looking in both places. Every other member is a plain accessor whose value stays null
 * when the JSON omits it.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * OpenAPI 3 Parameter 对象：名称、位置（header、query、path、cookie）、说明、是否必填、schema、示例与默认值。
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String in;

    private String description;

    /**
     * Boxed so that an absent "required" stays null and is distinct from an explicit false;
     * callers must null-check before unboxing.
     */
    private Boolean required;

    private Boolean deprecated;

    private Schema schema;

    private String example;

    @JSONField(name = "default")
    private Object defaultValue;

    @JSONField(name = "$ref")
    private String $ref;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    /**
     * 示例的文本形式；非文本示例（数字、对象）在绑定时转为 JSON 文本。
     */
    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    /**
     * 参数自身的 default，没有时取 schema 中的 default。
     */
    @JSONField(name = "default")
    public Object getDefaultValue() {
        // Only null triggers the fallback, so an explicit parameter default of 0, false or "" wins
        // over the schema: parameter null with schema 10 gives 10, while parameter 0 with schema
        // 10 gives 0. Because this annotated getter is what serialization reads, writing a
        // Parameter out emits the schema's default as the parameter's own.
        if (defaultValue == null && schema != null) {
            return schema.getDefaultValue();
        }
        return defaultValue;
    }

    @JSONField(name = "default")
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @JSONField(name = "$ref")
    public String get$ref() {
        return $ref;
    }

    @JSONField(name = "$ref")
    public void set$ref(String $ref) {
        this.$ref = $ref;
    }
}
