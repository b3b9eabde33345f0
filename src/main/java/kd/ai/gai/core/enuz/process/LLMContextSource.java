/*
 * Lists three sources of conversation context. Each is identified by a lowercase code equal to its
 * constant name and shown by a bridge-backed display name. getByCode maps a stored code back to
 * its constant.
 */
package kd.ai.gai.core.enuz.process;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * @description: 上下文来源
 */
public enum LLMContextSource {

    node_history("node_history",new MultiLangEnumBridge("本节点对话历史","LLMContextSource_0","ai-gai-core")),
    process_history("process_history",new MultiLangEnumBridge("任务流对话历史","LLMContextSource_1","ai-gai-core")),
    session_variable_history("session_variable_history",new MultiLangEnumBridge("自定义会话变量","LLMContextSource_2","ai-gai-core")),
    ;

    private String code;
    private MultiLangEnumBridge name;

    LLMContextSource(String code,MultiLangEnumBridge bridge){
        this.code = code;
        this.name = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The code must match exactly and is case-sensitive: getByCode("node_history") gives
     * node_history, while null or an unknown code gives null.
     */
    public static LLMContextSource getByCode(String code){
        for(LLMContextSource item : values()){
            if(item.getCode().equals(code)){
                return item;
            }
        }
        return null;
    }
}
