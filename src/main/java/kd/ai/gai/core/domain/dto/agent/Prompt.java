/*
 * Describes a prompt an agent can call, with its identity fields and the list of variables it
 * expects.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 智能体可调用的提示词：id、编码、名称、描述及其变量（非空）。
 */
public class Prompt implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
    /**
     * Starts as an empty list so it can be appended to directly. getVarParams returns this live
     * list, and setVarParams stores the caller's list by reference, so a later setVarParams(null)
     * makes the field null again.
     */
    private List<VarParam> varParams = new ArrayList<>();

    public Prompt() {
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

    public List<VarParam> getVarParams() {
        return varParams;
    }

    public void setVarParams(List<VarParam> varParams) {
        this.varParams = varParams;
    }
}
