/*
 * Describes a process skill offered to the model as a tool, carrying its identity, its description
 * and its flow definition.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 智能体可调用的技能（流程）：作为工具交给大模型时用到的 id、编码、名称、描述和流程定义。
 */
public class Process implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
    // Base64 编码的流程 JSON
    private String fflow;

    public Process() {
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

    /**
     * Returns the flow exactly as stored, still Base64 encoded, so it has to be decoded before the
     * JSON can be read; nothing here checks that it is valid Base64.
     */
    public String getFflow() {
        return fflow;
    }

    public void setFflow(String fflow) {
        this.fflow = fflow;
    }
}
