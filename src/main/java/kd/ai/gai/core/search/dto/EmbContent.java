/*
 * Carries one field value of one row between the embedding request and the vector write. dataId
 * and fieldKey say where the text came from, content is what gets embedded, and vectors holds the
 * model's answer. Instances come from the constructor or from EmbContentBuilder, and EmbTaskDTO
 * groups many of them into one request.
 */
package kd.ai.gai.core.search.dto;

import java.io.Serializable;
import java.util.List;

/**
 * One field value of one knowledge data row, sent to the embedding model. After the model answers
 * it also carries the vector.
 */
public class EmbContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataId;
    private String fieldKey;
    private String fieldName;
    private String content;
    /**
     * Null until the model has answered for this content; the list is stored by reference.
     */
    private List<Float> vectors;

    public EmbContent() {
    }

    public EmbContent(String dataId, String fieldKey, String fieldName, String content, List<Float> vectors) {
        this.dataId = dataId;
        this.fieldKey = fieldKey;
        this.fieldName = fieldName;
        this.content = content;
        this.vectors = vectors;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Float> getVectors() {
        return vectors;
    }

    public void setVectors(List<Float> vectors) {
        this.vectors = vectors;
    }

    /**
     * Logs only the content length and the vector size, keeping the text and the numbers out of
     * log lines; a null content or vector list counts as 0.
     */
    @Override
    public String toString() {
        return "EmbContent{dataId='" + dataId + "', fieldKey='" + fieldKey + "', fieldName='" + fieldName
                + "', contentLength=" + (content == null ? 0 : content.length())
                + ", vectorSize=" + (vectors == null ? 0 : vectors.size()) + '}';
    }

    /**
     * Each setter stores its value and returns the builder, and build can be called repeatedly.
     * Unlike EmbTaskDTOBuilder it copies nothing, so every object built shares the vectors list
     * passed in.
     */
    public static class EmbContentBuilder {
        private String dataId;
        private String fieldKey;
        private String fieldName;
        private String content;
        private List<Float> vectors;

        public EmbContentBuilder dataId(String dataId) {
            this.dataId = dataId;
            return this;
        }

        public EmbContentBuilder fieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
            return this;
        }

        public EmbContentBuilder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public EmbContentBuilder content(String content) {
            this.content = content;
            return this;
        }

        public EmbContentBuilder vectors(List<Float> vectors) {
            this.vectors = vectors;
            return this;
        }

        public EmbContent build() {
            return new EmbContent(dataId, fieldKey, fieldName, content, vectors);
        }
    }
}
