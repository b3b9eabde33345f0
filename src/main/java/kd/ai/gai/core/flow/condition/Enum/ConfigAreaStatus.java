/*
 * Two-state open/close flag; getValue gives the lowercase text, while the constant names are
 * uppercase.
 */
package kd.ai.gai.core.flow.condition.Enum;

import java.io.Serializable;

public enum ConfigAreaStatus implements Serializable {
OPEN("open"),
CLOSE("close");

    private final String value;

    ConfigAreaStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
