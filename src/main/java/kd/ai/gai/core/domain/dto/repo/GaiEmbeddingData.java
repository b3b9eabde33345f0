/*
 * Carries one available embedding model as a number and display name. Both are null until set,
 * either through the two-argument constructor or through the setters.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * 可用的向量模型：编码与名称。
 */
public class GaiEmbeddingData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;

    public GaiEmbeddingData() {
    }

    /**
     * Assigns both values directly without validation.
     */
    public GaiEmbeddingData(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
