/*
 * Lists the variable types as stored codes with localized names, implementing FieldType; parse
 * maps a stored code back to its constant.
 */
package kd.ai.gai.core.enuz.field.type;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 变量类型（旧流程变量）。The type codes are the same strings as the parameter types of the new
 * engine (ParamType descs, "Array&lt;X&gt;" for lists), so stored variables read in both.
 */
public enum VarFieldType implements FieldType {
    STRING("String", new MultiLangEnumBridge("文本", "VarFieldType_0", "ai-gai-core")),
    INTEGER("Integer", new MultiLangEnumBridge("整数", "VarFieldType_1", "ai-gai-core")),
    OBJECT("Object", new MultiLangEnumBridge("对象", "VarFieldType_2", "ai-gai-core")),
    ARRAY_STRING("Array<String>", new MultiLangEnumBridge("文本列表", "VarFieldType_3", "ai-gai-core")),
    ARRAY_INTEGER("Array<Integer>", new MultiLangEnumBridge("整数列表", "VarFieldType_4", "ai-gai-core")),
    ARRAY_OBJECT("Array<Object>", new MultiLangEnumBridge("对象列表", "VarFieldType_5", "ai-gai-core")),
    ;

    private final String type;
    private final MultiLangEnumBridge bridge;

    VarFieldType(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        // The label is resolved through the bridge on each call, not cached.
        return bridge.loadKDString();
    }

    /**
     * Exact, case-sensitive match on the type code. Unknown or null input gives null.
     */
    public static VarFieldType parse(String type) {
        for (VarFieldType fieldType : values()) {
            // The type field is never null, so a null argument just fails every comparison and
            // falls through to null; "string" or "Array<string>" also give null because the match
            // is case-sensitive.
            if (fieldType.type.equals(type)) {
                return fieldType;
            }
        }
        return null;
    }
}
