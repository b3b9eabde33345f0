/*
 * Lists the kinds of chat message, each with a fixed numeric ID and a localized name that the
 * bridge loads.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum ChatMessageTypeEnum {

    // 用户创建
    USER(0L, new MultiLangEnumBridge("用户创建", "ChatMessageTypeEnum_0", "ai-gai-core")),
    // 助手创建的结果消息
    ASSISTANT(1L, new MultiLangEnumBridge("助手创建的结果消息", "ChatMessageTypeEnum_1", "ai-gai-core")),
    // 助手创建的中间步骤（RunStep）消息
    RUNSTEP(2L, new MultiLangEnumBridge("助手创建的中间步骤（RunStep）消息", "ChatMessageTypeEnum_2", "ai-gai-core")),
    // GPT任务过程中产生的其他消息（非大模型消息，如：文本、超链接、iframe、图片）
    PROCESS(3L, new MultiLangEnumBridge("GPT任务过程中产生的其他消息（非大模型消息，如：文本、超链接、iframe、图片）", "ChatMessageTypeEnum_3", "ai-gai-core")),
    // 视觉识别服务的消息(包含提取以及回填内容)
    VISION(4L, new MultiLangEnumBridge("视觉识别服务的消息(包含提取以及回填内容)", "ChatMessageTypeEnum_4", "ai-gai-core")),
    /**
     * The IDs are 0 to 4 in declaration order. The enum has no lookup from an ID back to a
     * constant.
     */
    ;

    private final Long id;

    private final MultiLangEnumBridge bridge;

    ChatMessageTypeEnum(Long id, MultiLangEnumBridge bridge) {
        this.id = id;
        this.bridge = bridge;
    }

    public Long getId() {
        return id;
    }

    /**
     * Each call resolves the label through the bridge in the current language.
     */
    public String getName() {
        return bridge.loadKDString();
    }

}
