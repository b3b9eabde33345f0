/*
 * Gives each enable state an int key and its decimal text, so YES yields 1 and "1", and NO yields
 * 0 and "0".
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 启用状态。The key is what the host stores in an "enable" field: "1" enabled, "0" disabled.
 * Filters compare the field with getKeyStr(); getKey() gives the same value as an int.
 */
public enum EnableEnum {
    // 启用
    YES(1),
    // 禁用
    NO(0),
    ;

    private final int key;

    EnableEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }
}
