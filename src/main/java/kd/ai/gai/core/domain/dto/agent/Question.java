/*
 * Pairs an id with the text of one suggested question.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 推荐问题。
 */
public class Question implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String value;

    public Question() {
    }

    /**
     * Sets both fields at once; the no-argument constructor leaves them null for setters or
     * deserialization to fill.
     */
    public Question(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
