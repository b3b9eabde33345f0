/*
 * Enumerates the kinds of prompt template, each with an integer code and a localized description,
 * and resolves a code back to its constant.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum PromptTemplateType {
    CUSTOM_PROMPT(0, new MultiLangEnumBridge( "自定义提示词", "PromptTemplateType_0","ai-gai-core")),
    QUERY_CLASSIFICATION(1, new MultiLangEnumBridge("问题分类", "PromptTemplateType_1","ai-gai-core")),
    QUERY_REWRITING(2, new MultiLangEnumBridge("问题改写", "PromptTemplateType_2","ai-gai-core")),
    TEMPLATE_PROMPT(3, new MultiLangEnumBridge("使用模板", "PromptTemplateType_3","ai-gai-core"));
    private final int code;
    private final MultiLangEnumBridge desc;
    /**
     * Caches values() once, since each values() call returns a fresh array copy.
     */
    private static final PromptTemplateType[] VALUES = values();

    /**
     * The code arrives as an Integer and is unboxed into the int field; getCode boxes it again on
     * the way out.
     */
    private PromptTemplateType(Integer code, MultiLangEnumBridge bridge){
        this.code = code;
        this.desc = bridge;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getDesc() {
        return this.desc.loadKDString();
    }

    public static PromptTemplateType valueOf(int code) {
        PromptTemplateType[] items = VALUES;
        int length = items.length;

        for(int i = 0; i < length; ++i) {
            PromptTemplateType item = items[i];
            if (item.getCode().intValue() == code) {
                return item;
            }
        }
        // Unknown codes yield null rather than an exception, e.g. valueOf(4) returns null, so
        // callers must check the result.
        return null;
    }
}
