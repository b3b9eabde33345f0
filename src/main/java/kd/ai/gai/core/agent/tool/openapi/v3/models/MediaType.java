/*
 * Mutable holder for what one content type of a request body or response carries. The examples and
 * encoding maps keep raw parsed values as Object rather than as typed models.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.io.Serializable;
import java.util.Map;

/**
 * OpenAPI 3 Media Type 对象：某个内容类型下的 schema 与示例。
 */
public class MediaType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Schema schema;

    /**
     * Any JSON value (string, number, object or array), held untyped as Object.
     */
    private Object example;

    private Map<String, Object> examples;

    private Map<String, Object> encoding;

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public Object getExample() {
        return example;
    }

    public void setExample(Object example) {
        this.example = example;
    }

    public Map<String, Object> getExamples() {
        return examples;
    }

    public void setExamples(Map<String, Object> examples) {
        this.examples = examples;
    }

    public Map<String, Object> getEncoding() {
        return encoding;
    }

    public void setEncoding(Map<String, Object> encoding) {
        this.encoding = encoding;
    }
}
