/*
 * Registers form identifiers, pairing each id string with a display label. Every constant except
 * GPT_GAI_FORM supplies a MultiLangEnumBridge whose default text and resource key yield a
 * localized label; GPT_GAI_FORM passes a plain string instead. Callers read getId for the form id
 * and getName for the label. getName prefers the plain string and otherwise asks the bridge. The
 * enum offers no reverse lookup from id to constant.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

/**
 * Constant names do not always mirror the id, so use getId rather than name() or a lowercased
 * constant name when a form id is needed.
 */
public enum GaiFormIdEnum {
    /**
     * Each bridge receives a default text, a resource key of the form GaiFormIdEnum_n and the
     * module name "ai-gai-core"; loadKDString later turns these into the label.
     */
    AICC_AGENT_SERVICE("aicc_agent_service",
            new MultiLangEnumBridge("Agent服务", "GaiFormIdEnum_0","ai-gai-core")),
    GAI_AGENT("gai_agent",
            new MultiLangEnumBridge("Agent智能体", "GaiFormIdEnum_1","ai-gai-core")),
    GAI_ASS("gai_gpt_assistant_config",
            new MultiLangEnumBridge("新增助手", "GaiFormIdEnum_2","ai-gai-core")),
    GAI_AGENT_BASE("gai_agent_base",
            new MultiLangEnumBridge("新建智能体", "GaiFormIdEnum_3","ai-gai-core")),
    GAI_RUN("gai_run",
            new MultiLangEnumBridge("执行", "GaiFormIdEnum_4","ai-gai-core")),
    GAI_CHAT_ITEM("gai_chat_item",
            new MultiLangEnumBridge("历史记录详情", "GaiFormIdEnum_5","ai-gai-core")),
    GAI_CHAT_SESSION("gai_chat_session",
            new MultiLangEnumBridge("会话", "GaiFormIdEnum_6","ai-gai-core")),
    GAI_CHAT_MESSAGE("gai_chat_message",
            new MultiLangEnumBridge("消息", "GaiFormIdEnum_7","ai-gai-core")),
    GAI_CHAT_MSG_FEEDBACK("gai_chat_msg_feedback",
            new MultiLangEnumBridge("消息反馈", "GaiFormIdEnum_8","ai-gai-core")),
    GAI_TOOL("gai_tool",
            new MultiLangEnumBridge("工具", "GaiFormIdEnum_9","ai-gai-core")),
    GAI_FILE("gai_file",
            new MultiLangEnumBridge("文件", "GaiFormIdEnum_10","ai-gai-core")),
    GAI_PROMPT("gai_prompt",
            new MultiLangEnumBridge("提示词", "GaiFormIdEnum_11","ai-gai-core")),
    GAI_PROCESS("gai_process",
            new MultiLangEnumBridge("任务流", "GaiFormIdEnum_12","ai-gai-core")),
    GAI_REPO_INFO("gai_repo_info",
            new MultiLangEnumBridge("知识库详情", "GaiFormIdEnum_13","ai-gai-core")),
    /**
     * The id here is "entry_treedatas", without the gai_ prefix that the constant name suggests,
     * so matching ids on that prefix will not find it.
     */
    GAI_STRUCTURE_INFO("entry_treedatas",
            new MultiLangEnumBridge("层级知识库详情", "GaiFormIdEnum_14","ai-gai-core")),
    GAI_GPT_ASSISTANT_CONFIG("gai_gpt_assistant_config",
            new MultiLangEnumBridge("cosmic助手", "GaiFormIdEnum_15","ai-gai-core")),
    GAI_SKILL("gai_skill",
            new MultiLangEnumBridge("技能", "GaiFormIdEnum_16","ai-gai-core")),
    GAI_PICTURE_DLG("gai_picture_dlg",
            new MultiLangEnumBridge("图标选择", "GaiFormIdEnum_17","ai-gai-core")),
    GAI_PROCESS_ENGINE_TOOL("gai_process_engine_tool",
            new MultiLangEnumBridge("引擎工具", "GaiFormIdEnum_18","ai-gai-core")),
    /**
     * Built with the plain-string constructor: name is "gpt_gai_form", bridge stays null, and
     * getName returns the id text unlocalized.
     */
    GPT_GAI_FORM("gpt_gai_form",
            "gpt_gai_form"),
    GAI_GPT_CONVERSATION("gai_gpt_conversation",
            new MultiLangEnumBridge("GPT对话", "GaiFormIdEnum_19","ai-gai-core")),
    GAI_OPERATION("gai_operation",
            new MultiLangEnumBridge("GPT操作", "GaiFormIdEnum_20","ai-gai-core")),
    GAI_PROCESS_IMPORT_DLG("gai_process_import_dlg",
            new MultiLangEnumBridge("上传文件", "GaiFormIdEnum_21","ai-gai-core")),
    GAI_CODE_EDIT_FULLSCREEN("gai_code_edit_fullscreen",
            new MultiLangEnumBridge("代码全屏编辑", "GaiFormIdEnum_22","ai-gai-core")),
    GAI_TRACE_TAB("gai_trace_tab",
            new MultiLangEnumBridge("Trace列表", "GaiFormIdEnum_23","ai-gai-core")),
    GAI_SESSION_TAB("gai_session_tab",
            new MultiLangEnumBridge("会话列表", "GaiFormIdEnum_24","ai-gai-core")),
    GAI_SIMPLE_CHAT("gai_simple_chat",
            new MultiLangEnumBridge("提示词优化", "GaiFormIdEnum_25","ai-gai-core")),
    GAI_PROMPT_TEMPLATE("gai_prompt_template",
            new MultiLangEnumBridge("提示词模板", "GaiFormIdEnum_26","ai-gai-core")),
    GAI_PROMPT_TEMP_GROUP("gai_prompt_temp_group",
            new MultiLangEnumBridge("提示词模板分组", "GaiFormIdEnum_27","ai-gai-core")),
    GAI_PROCESS_TEMPLATE("gai_process_template",
            new MultiLangEnumBridge("任务流模板", "GaiFormIdEnum_28","ai-gai-core")),
    /**
     * The stored id is "gai_process_tpl_group", shorter than the constant name
     * GAI_PROCESS_TEMP_GROUP.
     */
    GAI_PROCESS_TEMP_GROUP("gai_process_tpl_group",
            new MultiLangEnumBridge("任务流模板分类", "GaiFormIdEnum_29","ai-gai-core")),
    GAI_USER_FEEDBACK("gai_user_feedback",
            new MultiLangEnumBridge("用户行为反馈", "GaiFormIdEnum_30","ai-gai-core")),
    GAI_CLIENT_TYPE("gai_client_type",
            new MultiLangEnumBridge("终端", "GaiFormIdEnum_31","ai-gai-core")),
    GAI_N2A_PARAM_CONFIG("gai_n2a_param_config",
            new MultiLangEnumBridge("参数", "GaiFormIdEnum_32","ai-gai-core")),
    GAI_TOOL_GROUP("gai_tool_group",
            new MultiLangEnumBridge("工具分组", "GaiFormIdEnum_33","ai-gai-core")),
    GAI_TOOL_MCP_TEST("gai_tool_mcp_test",
            new MultiLangEnumBridge("测试MCP工具", "GaiFormIdEnum_34","ai-gai-core")),
    GAI_MCP_TOOL_DETAIL("gai_mcp_tool_detail",
            new MultiLangEnumBridge("MCP接口详情", "GaiFormIdEnum_35","ai-gai-core")),
    /**
     * Ids starting with bos_, aicc_ and aikm_ also appear, so a gai_ prefix test does not select
     * every entry.
     */
    BOS_DEVPORTAL_BIZAPP("bos_devportal_bizapp",
            new MultiLangEnumBridge("业务应用", "GaiFormIdEnum_36","ai-gai-core")),
    GAI_AGENT_TYPE_SELECT("gai_agent_type_select",
            new MultiLangEnumBridge("选择智能体类型弹窗", "GaiFormIdEnum_37","ai-gai-core")),
    GAI_AGENT_REPO_SEARCH_CFG("gai_agent_repo_search_cfg",
            new MultiLangEnumBridge("检索设置", "GaiFormIdEnum_38","ai-gai-core")),
    AIKM_KNL_MANAGER("aikm_knl_manager",
            new MultiLangEnumBridge("知识库管理", "GaiFormIdEnum_39","ai-gai-core")),
    GAI_AGENT_ADD_VAR("gai_agent_add_var",
            new MultiLangEnumBridge("添加变量", "GaiFormIdEnum_40","ai-gai-core")),
    GAI_AGENT_ADV_SETTING("gai_agent_adv_setting",
            new MultiLangEnumBridge("高级设置", "GaiFormIdEnum_41","ai-gai-core")),
    GAI_AGENT_REPORT_GEN("gai_agent_report_gen",
            new MultiLangEnumBridge("报告生成智能体", "GaiFormIdEnum_42","ai-gai-core")),
    GAI_AGENT_REPO_FILTER_CFG("gai_agent_repo_filter_cfg",
            new MultiLangEnumBridge("知识库标签过滤配置", "GaiFormIdEnum_43","ai-gai-core")),
    GAI_EG_GRAPHIZE_SCHEMA("gai_eg_graphize_schema",
            new MultiLangEnumBridge("图谱构建方案", "GaiFormIdEnum_44","ai-gai-core")),
    GAI_EG_ENTITY_FILTER_CFG("gai_eg_entity_filter_cfg",
            new MultiLangEnumBridge("增量与过滤配置", "GaiFormIdEnum_45","ai-gai-core")),
    GAI_EG_GRAPH_SCHEMA_SCH("gai_eg_graph_schema_sch",
            new MultiLangEnumBridge("图谱构建方案定时配置", "GaiFormIdEnum_46","ai-gai-core")),
    GAI_EG_GRAPHIZE_LOG("gai_eg_graphize_log",
            new MultiLangEnumBridge("图谱构建日志", "GaiFormIdEnum_47","ai-gai-core")),
    GAI_ERGRAPH_ENTITY_SCHEMA("gai_ergraph_entity_schema",
            new MultiLangEnumBridge("实体图谱", "GaiFormIdEnum_48","ai-gai-core")),
    GAI_EG_ENTITY_FIELD_SEL("gai_eg_entity_field_sel",
            new MultiLangEnumBridge("实体字段选择", "GaiFormIdEnum_49","ai-gai-core")),
    GAI_EG_ENTITY_FIELD_DLG("gai_eg_entity_field_dlg",
            new MultiLangEnumBridge("实体字段选择", "GaiFormIdEnum_49","ai-gai-core")),
    GAI_EG_TABLE("gai_eg_table",
            new MultiLangEnumBridge("表格", "GaiFormIdEnum_50","ai-gai-core")),
    AICC_EMBEDDING_CONFIG("aicc_embedding_config",
            new MultiLangEnumBridge("embedding配置", "GaiFormIdEnum_51","ai-gai-core")),
    GAI_RG_INDICATOR_HIS("gai_rg_indicator_his",
            new MultiLangEnumBridge("指标历史", "GaiFormIdEnum_52","ai-gai-core")),
    /**
     * With the semicolon on its own line, a new constant can be added above it by appending one
     * comma-terminated entry.
     */
    ;

    /**
     * Form identifier returned by getId; it is the only field every constructor sets, hence final.
     */
    private final String id;
    /**
     * Holds the plain-string label; it is null for every bridge constant.
     */
    private String name;

    /**
     * Holds the localized label source; it is null for GPT_GAI_FORM, the single constant built
     * with a plain string.
     */
    private MultiLangEnumBridge bridge;

    /**
     * The name passed here must be non-empty, because an empty name makes getName fall through to
     * bridge, which this constructor leaves null.
     */
    GaiFormIdEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Used by every constant but one; it leaves name null, so getName always goes to the bridge.
     */
    GaiFormIdEnum(String id, MultiLangEnumBridge bridge) {
        this.id = id;
        this.bridge = bridge;
    }

    public String getId() {
        return id;
    }

    /**
     * StringUtils.isEmpty treats null and "" as empty. Bridge constants (name null) therefore get
     * bridge.loadKDString(), resolved afresh on each call, while GPT_GAI_FORM returns its stored
     * string.
     */
    public String getName() {
        if(StringUtils.isEmpty(name)){
            return bridge.loadKDString();
        }
        return name;
    }
}
