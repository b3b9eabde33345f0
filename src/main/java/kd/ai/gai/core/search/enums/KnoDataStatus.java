/*
 * Enumerates knowledge data statuses. getValue returns the lowercase code that the status callback
 * compares case-insensitively, and getName loads the localized label through MultiLangEnumBridge
 * on every call.
 */
package kd.ai.gai.core.search.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 知识库数据状态
 *
 */
public enum KnoDataStatus {

    SUCCESS("success", new MultiLangEnumBridge("成功", "KnoDataStatus_0", "ai-gai-core")),
    FAILED("failed", new MultiLangEnumBridge("失败", "KnoDataStatus_1", "ai-gai-core"));


    private final String value;

    private final MultiLangEnumBridge name;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    KnoDataStatus(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }
}
