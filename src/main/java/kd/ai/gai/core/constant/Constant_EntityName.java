/*
 * Collects entity identifier strings as public static final String constants in a holder that
 * can't be instantiated, so code can name an entity by constant instead of repeating the literal.
 * There is no behaviour or state beyond the values, and callers read them through the class name.
 * The values do not always mirror the constant names: GAI_PROCESS_BILLSAVE is
 * "gai_process_bill_save", GAI_PROCESS_FILE_PARSE is "gai_process_file_ps", and the question
 * rewrite, split, set-variable and condition constants use gai_flow_config_ values. Search by
 * value when tracing an identifier. Each value is a compile-time constant that Java inlines into
 * referencing classes, so those classes must be recompiled after a change.
 */
package kd.ai.gai.core.constant;

/**
 * 数据实体标识常量类
 */
public class Constant_EntityName {

    /**
     * Private and empty, so the class can't be instantiated from outside itself. Every member is
     * static and is reached as Constant_EntityName.X.
     */
    private Constant_EntityName() {
    }


    /**
     * 敏感词表
     */
    public static final String GAI_SENSITIVEWORDS = "gai_sensitivewords";


    /**
     * 流水线
     */
    public static final String GAI_PROCESS = "gai_process";
    /**
     * Its value starts with the GAI_PROCESS value, so any code matching "gai_process" by prefix
     * also matches this separate identifier. Comparisons must use the exact string.
     */
    public static final String GAI_PROCESS_GROUP = "gai_process_group";

    /**
     * 个人信息设置
     */
    public static final String GAI_PIISETTING = "gai_piisetting";
    /**
     * 平台操作
     */
    public static final String GAI_PROCESS_SYSOPERATION = "gai_process_sysoperation";

    /**
     * 回复消息
     */
    public static final String GAI_PROCESS_MESSAGE = "gai_process_message";

    /**
     * 询问用户
     */
    public static final String GAI_PROCESS_ASK_USER = "gai_process_ask_user";

    /**
     * 调用提示词
     */
    public static final String GAI_PROCESS_PROMPT = "gai_process_prompt";

    /**
     * 调用操作
     */
    public static final String GAI_PROCESS_OPERATION = "gai_process_operation";

    /**
     * 调用流水线
     */
    public static final String GAI_PROCESS_TRANSFER = "gai_process_transfer";

    /**
     * This constant and the loop, set-variable and parallel-start constants below carry no doc
     * comment. As with most documented gai_process_ entries, each value is the constant name in
     * lower case.
     */
    public static final String GAI_PROCESS_LOOP = "gai_process_loop";

    /**
     * This is not the same as GAI_PROCESS_SESSION_SET_VARIABLE further down, whose value is
     * "gai_flow_config_setvar". The two set-variable identifiers are distinct strings and can't be
     * swapped.
     */
    public static final String GAI_PROCESS_SET_VARIABLE = "gai_process_set_variable";

    /**
     * GAI_PROCESS_LOOP, GAI_PROCESS_BREAK_LOOP and GAI_PROCESS_START_LOOP all share the
     * "gai_process_" prefix. They can only be told apart by an exact string comparison.
     */
    public static final String GAI_PROCESS_BREAK_LOOP = "gai_process_break_loop";

    public static final String GAI_PROCESS_START_LOOP = "gai_process_start_loop";

    /**
     * This value is distinct from GAI_PROCESS_PARALLEL ("gai_process_parallel"), so the start_
     * variant has its own identifier.
     */
    public static final String GAI_PROCESS_START_PARALLEL = "gai_process_start_parallel";

    /**
     * 并行分支
     */
    public static final String GAI_PROCESS_PARALLEL = "gai_process_parallel";

    /**
     * 调用仓库
     */
    public static final String GAI_PROCESS_REPO = "gai_process_repo";

    /**
     * 调用仓库回复
     */
    public static final String GAI_PROCESS_REPO_REPLY = "gai_process_repo_reply";

    /**
     * 调用代码
     */
    public static final String GAI_PROCESS_CODE = "gai_process_code";

    /**
     * 调用工具
     */
    public static final String GAI_PROCESS_TOOL = "gai_process_tool";

    /**
     * 调用保存单据
     */
    public static final String GAI_PROCESS_BILLSAVE = "gai_process_bill_save";

    /**
     * 租户版服务协议（签约主体）
     */
    public static final String GAI_TENANT_AGREEMENT = "gai_tenant_agreement";

    /**
     * 用户服务协议
     */
    public static final String GAI_USER_AGREEMENT = "gai_user_agreement";

    /**
     * 关于Cosmic
     */
    public static final String GAI_ABOUT_COSMIC = "gai_about_cosmic";

    /**
     * 隐私协议
     */
    public static final String GAI_PRIVACY_AGREEMENT = "gai_privacy_agreement";

    /**
     * 隐私协议M版
     */
    public static final String GAI_PRIVACY_AGREEMENT_M = "gai_privacy_agreement_m";

    /**
     * 第三方服务鉴权信息
     */
    public static final String GAI_THIRDCHECK_USER = "gai_thirdcheck_user";

    /**
     * 隐私协议签署记录
     */
    public static final String GAI_PRIVACY_SIGN_RECORD = "gai_privacy_sign_record";

    /**
     * 云隐私配置信息
     */

    public static final String GAI_CLOUD_PRIVACY = "gai_cloud_privacy";


    /**
     * 第三方审核服务
     */

    public static final String GAI_THIRDCHECK_SERVICE = "gai_thirdcheck_service";

    /**
     * 第三方服务审核类型
     */
    public static final String GAI_THIRDCHECK_TYPE = "gai_thirdcheck_type";

    /**
     * 树形数据仓库
     */
    public static final String GAI_REPO_TREE_DATA = "gai_repo_treedata";
    /**
     * This is the edit counterpart of GAI_REPO_TREE_DATA: its value appends "_edit" to
     * "gai_repo_treedata". The constant name spells the base as TREE_DATA, with an underscore the
     * value does not have.
     */
    public static final String GAI_REPO_TREE_DATA_EDIT = "gai_repo_treedata_edit";

    /**
     * 技能
     */
    public static final String GAI_SKILL = "gai_skill";
    /**
     * 引用关系
     */
    public static final String GAI_REFRENCE_RELATION = "gai_refrence_relation";

    /**
     * 知识管理
     */
    public static final String AIKM_KNL_MANAGER = "aikm_knl_manager";

    /**
     * 数字员工聚合实体
     */
    public static final String GAI_AGENT = "gai_agent";

    /**
     * 数字员工引用仓库
     */
    public static final String GAI_AGENT_REPO = "gai_agent_repo";

    /**
     * 推荐
     */
    public static final String GAI_PROCESS_RECOMMEND = "gai_process_recommend";

    /**
     * 识图
     */
    public static final String GAI_PROCESS_VISION = "gai_process_vision";
    /**
     * 查询实体
     */
    public static final String GAI_PROCESS_QUERY_ENTITY = "gai_process_query_entity";
    /**
     * 查询单据
     */
    public static final String GAI_PROCESS_BILL_QUERY = "gai_process_bill_query";
    /**
     * 单据操作
     */
    public static final String GAI_PROCESS_BILL_OPERATE = "gai_process_bill_operate";

    /**
     * 文件解析
     */
    public static final String GAI_PROCESS_FILE_PARSE = "gai_process_file_ps";


    /**
     * 知识问答流程配置 - 问题改写
     */
    public static final String GAI_PROCESS_QUESTION_REWRITE = "gai_flow_config_rewrite";

    /**
     * 知识问答流程配置 - 问题拆解
     */
    public static final String GAI_PROCESS_QUESTION_SPLIT = "gai_flow_config_split";


    /**
     * 知识问答流程配置 - 会话变量存储
     */
    public static final String GAI_FLOW_SESSION_STORE = "gai_flow_session_store";


    /**
     * 知识问答流程配置 - 设置变量
     */
    public static final String GAI_PROCESS_SESSION_SET_VARIABLE = "gai_flow_config_setvar";

    /**
     * 知识问答流程配置 - 条件
     */
    public static final String GAI_PROCESS_CONDITION = "gai_flow_config_condition";

}
