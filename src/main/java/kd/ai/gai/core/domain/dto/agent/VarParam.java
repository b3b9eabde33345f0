/*
 * Serializable holder for one prompt variable. The three-argument constructor sets key, name and
 * type in one step; the no-argument constructor leaves all three null until the setters fill them.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 提示词变量：变量键、显示名与类型。
 */
public class VarParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    private String type;

    public VarParam() {
    }

    /**
     * Stores the arguments as given, with no check for null or blank values.
     */
    public VarParam(String key, String name, String type) {
        this.key = key;
        this.name = name;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
