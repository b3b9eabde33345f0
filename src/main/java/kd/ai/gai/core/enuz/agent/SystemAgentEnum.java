/*
 * Lists the built-in agents, each with a code, a translatable display name and an avatar image
 * path. fromAgentName turns a stored code back into its constant.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum SystemAgentEnum {
    COMMON_AGENT("common_agent", new MultiLangEnumBridge( "通用Agent","SystemAgentEnum_0", "ai-gai-core"),"/kingdee/gai/images/pc/agent/avatar/common_agent.png"),
    /**
     * Both constants point at the same avatar image path.
     */
    DATA_ANALYST("dataanalysis", new MultiLangEnumBridge( "数据分析助手","SystemAgentEnum_1", "ai-gai-core"),"/kingdee/gai/images/pc/agent/avatar/common_agent.png");

    /**
     * Holds the code passed as the first constructor argument, e.g. "dataanalysis" for
     * DATA_ANALYST.
     */
    private final String agentName;
    private final MultiLangEnumBridge name;

    private final String picture;

    SystemAgentEnum(String code, MultiLangEnumBridge biz,String picture) {
        this.agentName = code;
        this.picture = picture;
        this.name = biz;
    }

    public String getAgentName() {
        return agentName;
    }


    public String getName() {
        return name.loadKDString();
    }

    public String getPicture() {
        return picture;
    }


    /**
     * Exact match on the code; no match or a null code gives null.
     */
    public static SystemAgentEnum fromAgentName(String code) {
        for (SystemAgentEnum status : SystemAgentEnum.values()) {
            if (status.getAgentName().equals(code)) {
                return status;
            }
        }
        return null;
    }
}
