/*
 * Lists the agent-side parameter keys, each pairing a lowercase snake_case id with a multilingual
 * label. Callers use getId for the stored key and getName for display text.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum ParamConfigEnum {

    STRUCTURE_REPO_ENABLE("structure_repo_enable", new MultiLangEnumBridge("是否启用结构化知识库","ParamConfigEnum_0", "ai-gai-core")),
    PROMPT_REPO_ENABLE("prompt_repo_enable", new MultiLangEnumBridge("提示词-知识库配置","ParamConfigEnum_1", "ai-gai-core")),
    PROMPT_OPTIMITIZE_TEMPLATE("prompt_optimitize_template", new MultiLangEnumBridge("自动优化提示词配置","ParamConfigEnum_2", "ai-gai-core")),
    ALLOW_ACCESS_INTERNAL_IP("allow_access_internal_ip", new MultiLangEnumBridge("是否允许访问内网IP段","ParamConfigEnum_3", "ai-gai-core")),
    MCP_TOOL_ENABLE("mcp_tool_enable", new MultiLangEnumBridge("启用MCP工具","ParamConfigEnum_4", "ai-gai-core")),
    MANUS_CONFIG("manus_config", new MultiLangEnumBridge("manus配置","ParamConfigEnum_5","ai-gai-core")),
    OVER_SEA_PRODUCT_ALLOW_VIEW_PRESET_DATA("over_sea_product_allow_view_preset_data", new MultiLangEnumBridge("海外产品是否允许查看预设数据","ParamConfigEnum_6", "ai-gai-core")),
    /**
     * The label text describes a comma-separated list of origins, but nothing in this enum parses
     * or checks that format.
     */
    NET_URL_ALLOWLIST("net_url_allowlist", new MultiLangEnumBridge("URL访问域名白名单（多个origin用英文逗号分隔，如 https://example.com,http://192.168.1.1:8080）","ParamConfigEnum_7", "ai-gai-core")),
    /**
     * The label states the value is in milliseconds with 600000 as the default; the enum itself
     * holds no default value.
     */
    FLOW_AWAIT_CALLBACK_TIMEOUT("flow_await_callback_timeout", new MultiLangEnumBridge("等待外部完成信号超时时间（毫秒，默认600000即10分钟）","ParamConfigEnum_8", "ai-gai-core")),
    MD_FIRST_H1_CENTER_ENABLE("md_first_h1_center_enable", new MultiLangEnumBridge("Markdown转Word时首个一级标题是否居中（默认关闭）","ParamConfigEnum_9","ai-gai-core"));

    private final String id;
    /**
     * Kept as the bridge, and getName calls loadKDString on every request, so no resolved text is
     * cached here.
     */
    private final MultiLangEnumBridge name;

    ParamConfigEnum(String id, MultiLangEnumBridge biz) {
        this.id = id;
        this.name = biz;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }

}
