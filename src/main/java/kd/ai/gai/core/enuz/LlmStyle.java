/*
 * Maps each model style to a stored code from "1" to "4" and a localized display name; parse turns
 * a stored code or a name back into a constant, falling back to BALANCE.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 模型风格：决定调用大模型时的推理参数（temperature、top_p 等）。CUSTOM means the parameters come
 * from the custom JSON of the prompt instead of a preset.
 */
public enum LlmStyle {
    // 创造
    CREATIVITY("1", new MultiLangEnumBridge("创造", "LlmStyle_0", "ai-gai-core")),
    // 平衡
    BALANCE("2", new MultiLangEnumBridge("平衡", "LlmStyle_1", "ai-gai-core")),
    // 精确
    PRECISION("3", new MultiLangEnumBridge("精确", "LlmStyle_2", "ai-gai-core")),
    // 自定义
    CUSTOM("4", new MultiLangEnumBridge("自定义", "LlmStyle_3", "ai-gai-core")),
    ;

    private final String value;
    private final MultiLangEnumBridge bridge;

    LlmStyle(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Resolves the display text through the bridge on every call rather than caching it.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Accepts the stored value or the constant name (ignoring case). A null, blank or unknown
     * string gives BALANCE, the style used when nothing is chosen, because the parameter builders
     * switch on the result.
     */
    public static LlmStyle parse(String str) {
        if (str != null) {
            // Trimming lets " 2 " match BALANCE's code; the code comparison is exact while the
            // name comparison ignores case, so "precision" gives PRECISION.
            String s = str.trim();
            for (LlmStyle style : values()) {
                if (style.value.equals(s) || style.name().equalsIgnoreCase(s)) {
                    return style;
                }
            }
        }
        return BALANCE;
    }
}
