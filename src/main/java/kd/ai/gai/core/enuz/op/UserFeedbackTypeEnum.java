/*
 * Enumerates five kinds of user feedback, each with a string id and a display name that comes from
 * a MultiLangEnumBridge.
 */
package kd.ai.gai.core.enuz.op;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * @description: 用户反馈类型枚举
 */
public enum UserFeedbackTypeEnum {

    TAP("0", new MultiLangEnumBridge("点踩","UserFeedbackTypeEnum_0","ai-gai-core")),
    LIKE("1", new MultiLangEnumBridge("点赞","UserFeedbackTypeEnum_1","ai-gai-core")),
    OK("2", new MultiLangEnumBridge("正常","UserFeedbackTypeEnum_2","ai-gai-core")),
    ERROR("3", new MultiLangEnumBridge("异常","UserFeedbackTypeEnum_3","ai-gai-core")),
    STOP("4", new MultiLangEnumBridge("停止生成","UserFeedbackTypeEnum_4","ai-gai-core")),
    ;

    /**
     * The ids are the numeric strings 0 to 4 in declaration order, so TAP is 0 and STOP is 4. This
     * enum offers no reverse lookup from an id.
     */
    private final String id;
    private final MultiLangEnumBridge name;

    UserFeedbackTypeEnum(String id,MultiLangEnumBridge bridge) {
        this.id = id;
        this.name = bridge;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }
}
