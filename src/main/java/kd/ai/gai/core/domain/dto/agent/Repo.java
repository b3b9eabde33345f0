/*
 * Identifies a knowledge base linked to an agent by id, number, name and description; the class
 * holds state only and performs no checks.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 智能体关联的知识库。
 */
public class Repo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null marks an unset id, and unboxing it throws NullPointerException.
     */
    private Long id;
    private String number;
    private String name;
    private String description;

    public Repo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
