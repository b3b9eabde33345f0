/*
 * Declares a single event, keyed by the number gai_report_user_feedback, whose display name is
 * loaded from its MultiLangEnumBridge on each getName() call.
 */
package kd.ai.gai.core.enuz.op;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * @description: 事件枚举
 */
public enum EventEnum {

    GAI_REPORT_USER_FEEDBACK("gai_report_user_feedback", new MultiLangEnumBridge("上报用户行为反馈","EventEnum_0","ai-gai-core"));

    private final String number;
    private final MultiLangEnumBridge name;

    /**
     * The id argument is stored as number, and getNumber() returns it.
     */
    EventEnum(String id,MultiLangEnumBridge bridge) {
        this.number = id;
        this.name = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }
}
