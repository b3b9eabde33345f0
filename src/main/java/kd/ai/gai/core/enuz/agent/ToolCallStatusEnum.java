/*
 * Gives the three states of a tool call, loading, success and error, each as a lowercase id plus a
 * translatable label. Unlike the run-step enums it offers no fromId lookup.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum ToolCallStatusEnum {

    LOADING("loading",new MultiLangEnumBridge( "加载中","ToolCallStatusEnum_0", "ai-gai-core")),
    SUCCESS("success", new MultiLangEnumBridge( "成功","ToolCallStatusEnum_1", "ai-gai-core")),
    ERROR("error", new MultiLangEnumBridge( "错误","ToolCallStatusEnum_2", "ai-gai-core"));

    private final String id;
    private final MultiLangEnumBridge name;

    ToolCallStatusEnum(String id, MultiLangEnumBridge name) {
        this.id = id;
        this.name = name;
    }


    public String getId() {
        return id;
    }


    /**
     * The text comes from the bridge at call time.
     */
    public String getName() {
        return name.loadKDString();
    }
}
