/*
 * Lists three notification kinds (warning, success, error) whose ids are camelCase strings, each
 * with a translatable label. There is no lookup from id back to constant.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum TipsTypeEnum {

    SHOW_TIP_NOTIFICATION("showTipNotification",new MultiLangEnumBridge("告警提示","TipsTypeEnum_0", "ai-gai-core")),
    SHOW_SUCCESS_NOTIFICATION("showSuccessNotification",new MultiLangEnumBridge("成功提示","TipsTypeEnum_1", "ai-gai-core")),
    SHOW_ERROR_NOTIFICATION("showErrorNotification",new MultiLangEnumBridge("错误提示","TipsTypeEnum_2", "ai-gai-core"));

    private final String id;
    private final MultiLangEnumBridge name;

    TipsTypeEnum(String id,MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }


    /**
     * The id is returned exactly as written, with its mixed case.
     */
    public String getId() {
        return id;
    }


    public String getName() {
        return name.loadKDString();
    }
}
