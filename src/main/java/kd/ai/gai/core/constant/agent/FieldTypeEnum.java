/*
 * Enumerates seven field types. Each pairs a string id equal to its constant name with a
 * MultiLangEnumBridge carrying Chinese default text, a resource key from FieldTypeEnum_0 to
 * FieldTypeEnum_6, and the ai-gai-core project. getName resolves the localized text through
 * loadKDString on every call, with no caching.
 */
package kd.ai.gai.core.constant.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/***
 * @Description: 字段类型枚举
 */
public enum FieldTypeEnum {

    STRING("STRING", new MultiLangEnumBridge("文本", "FieldTypeEnum_0", "ai-gai-core")),
    INT("INT", new MultiLangEnumBridge("整数", "FieldTypeEnum_1", "ai-gai-core")),
    LONG("LONG", new MultiLangEnumBridge("长整数", "FieldTypeEnum_2", "ai-gai-core")),
    DECIMAL("DECIMAL", new MultiLangEnumBridge("小数", "FieldTypeEnum_3", "ai-gai-core")),
    BOOLEAN("BOOLEAN", new MultiLangEnumBridge("布尔", "FieldTypeEnum_4", "ai-gai-core")),
    DATE("DATE", new MultiLangEnumBridge("日期", "FieldTypeEnum_5", "ai-gai-core")),
    DATETIME("DATETIME", new MultiLangEnumBridge("日期时间", "FieldTypeEnum_6", "ai-gai-core")),
    /**
     * The lone semicolon after the trailing comma ends the constant list, so a new constant can be
     * added above it without editing other lines.
     */
    ;

    private final String id;
    private final MultiLangEnumBridge name;

    FieldTypeEnum(String id, MultiLangEnumBridge bridge) {
        this.id = id;
        this.name = bridge;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return this.name.loadKDString();
    }

}
