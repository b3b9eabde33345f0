/*
 * Lists the kinds of skill an agent can use, each with a stored id and a display name; fromId maps
 * an id back to a kind and defaults to TOOL.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public enum AgentSkillTypeEnum {


    TOOL("tool",
            new MultiLangEnumBridge( "工具", "AgentSkillTypeEnum_0","ai-gai-core")),
    /**
     * OPENAPI takes the plain-string constructor, so getName returns "OpenAPI" in every language
     * instead of doing a bridge lookup.
     */
    OPENAPI("openapi",
            "OpenAPI"),
    PROCESS("process",
            new MultiLangEnumBridge("任务流", "AgentSkillTypeEnum_1","ai-gai-core")),
    PROMPT("prompt",
            new MultiLangEnumBridge("提示词", "AgentSkillTypeEnum_2","ai-gai-core")),
    RAG("rag",
            new MultiLangEnumBridge("知识库", "AgentSkillTypeEnum_3","ai-gai-core")),
    ;

    private final String id;
    private String name;

    private MultiLangEnumBridge bridge;

    AgentSkillTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    AgentSkillTypeEnum(String id, MultiLangEnumBridge bridge) {
        this.id = id;
        this.bridge = bridge;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        if(StringUtils.isEmpty(name)){
            return bridge.loadKDString();
        }
        return name;
    }
    /**
     * Never returns null: an unknown id, a null id or a differently cased id such as "Tool" all
     * yield TOOL.
     */
    public static AgentSkillTypeEnum fromId(String id){
        for (AgentSkillTypeEnum e : values()) {
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return AgentSkillTypeEnum.TOOL;
    }


}
