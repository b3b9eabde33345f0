/*
 * Data types a data source field can hold. Each constant keeps a string id and a display name that
 * is localized through MultiLangEnumBridge.
 */
package kd.ai.gai.core.nl2api.enumtype;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum FieldTypeEnum {

    /**
     * 文本
     */
    STRING("STRING",new MultiLangEnumBridge("文本", "FieldTypeEnum_0", "ai-gai-core")),
    /**
     * 整数
     */
    INT("INT",new MultiLangEnumBridge("整数", "FieldTypeEnum_1", "ai-gai-core")),
    /**
     * 长整数
     */
    LONG("LONG",new MultiLangEnumBridge("长整数", "FieldTypeEnum_2", "ai-gai-core")),
    /**
     * 小数
     */
    DECIMAL("DECIMAL",new MultiLangEnumBridge("小数", "FieldTypeEnum_3", "ai-gai-core")),
    /**
     * 布尔
     */
    BOOLEAN("BOOLEAN",new MultiLangEnumBridge("布尔", "FieldTypeEnum_4", "ai-gai-core")),
    /**
     * 日期
     */
    DATE("DATE",new MultiLangEnumBridge("日期", "FieldTypeEnum_5", "ai-gai-core")),
    /**
     * 日期时间
     */
    DATETIME("DATETIME",new MultiLangEnumBridge("日期时间", "FieldTypeEnum_6", "ai-gai-core"));

    /**
     * For every constant the id equals the constant name, so "DECIMAL" maps to DECIMAL.
     */
    private final String id;

    private final MultiLangEnumBridge name;

    private FieldTypeEnum(String id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Resolved through the bridge on each call, so the result follows the current language.
     */
    public String getName() {
        return this.name.loadKDString();
    }
}
