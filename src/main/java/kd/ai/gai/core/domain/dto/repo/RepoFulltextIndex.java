/*
 * Describes one field of a full-text index: its name, its data type as an ESDataType, and its
 * tokenizer as an ESTokenizerType. Both enum fields are null until set through the constructor or
 * the setters.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

import kd.ai.gai.core.enuz.es.ESDataType;
import kd.ai.gai.core.enuz.es.ESTokenizerType;

/**
 * 全文索引的一个字段：字段名、数据类型与分词器。
 */
public class RepoFulltextIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private ESDataType dataType;
    private ESTokenizerType tokenizerType;

    public RepoFulltextIndex() {
    }

    /**
     * Assigns all three values as given; it does not check that the tokenizer suits the data type.
     */
    public RepoFulltextIndex(String field, ESDataType dataType, ESTokenizerType tokenizerType) {
        this.field = field;
        this.dataType = dataType;
        this.tokenizerType = tokenizerType;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public ESDataType getDataType() {
        return dataType;
    }

    public void setDataType(ESDataType dataType) {
        this.dataType = dataType;
    }

    public ESTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    public void setTokenizerType(ESTokenizerType tokenizerType) {
        this.tokenizerType = tokenizerType;
    }
}
