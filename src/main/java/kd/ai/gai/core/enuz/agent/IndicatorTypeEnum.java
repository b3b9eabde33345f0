/*
 * Three indicator kinds, each carrying a lowercase key; getKey returns that key, which equals the
 * lowercased constant name.
 */
package kd.ai.gai.core.enuz.agent;

public enum IndicatorTypeEnum {
    SIMPLE("simple"),
    COMPOSITE("composite"),
    GROUP("group");

    private final String key;

    IndicatorTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
