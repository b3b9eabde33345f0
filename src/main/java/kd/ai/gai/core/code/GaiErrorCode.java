/*
 * Defines the fixed set of outcomes, success plus a catalogue of errors, that the AI module
 * reports, each constant carrying a string code and a bridge to a localized message. Callers pick
 * a constant, read getCode() for the identifier and getMsg() for the message text. Both values are
 * set once per constant when the enum class initializes, and nothing here changes them afterwards.
 * Messages containing format placeholders come back from getMsg() unfilled, so the caller supplies
 * the values.
 */
package kd.ai.gai.core.code;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * Each entry is built from a code string and a MultiLangEnumBridge that holds a default message
 * template, a resource key and the module string "ai-gai-core". Declaration order fixes ordinal()
 * and values() order, so inserting an entry in the middle shifts the ordinals of every later
 * entry.
 */
public enum GaiErrorCode {

    /**
     * OK is the only entry whose message reports success. Its code "0" does not follow the dotted
     * "ai.gai." form that most entries use.
     */
    OK("0",new MultiLangEnumBridge("success", "GaiErrorCode_78", "ai-gai-core")),

    /**
     * Codes in the 100xx block are mostly configuration, prompt, knowledge-base and microservice
     * failures. Later blocks (20xxx, 30xxx, 40xxx, 50xxx, 60xxx, 70xxx, 80xxx, 90xxx) group input
     * checks, OpenAPI, assistant, licensing and privacy, retrieval, skill, masking and app-session
     * errors.
     */
    LANGUAGE_MODEL_INIT_ERROR("ai.gai.10000",
        new MultiLangEnumBridge("【模型参数-语言模型】参数初始化失败，参数配置为空。","GaiErrorCode_0","ai-gai-core")),
    VAR_FIELD_TYPE_INIT_ERROR("ai.gai.10001",
        new MultiLangEnumBridge("【提示词-变量字段类型】参数初始化失败，参数配置为空。","GaiErrorCode_1","ai-gai-core")),
    OUT_FIELD_TYPE_INIT_ERROR("ai.gai.10002",
        new MultiLangEnumBridge("【提示词-输出类型】参数初始化失败，参数配置为空。","GaiErrorCode_2","ai-gai-core")),
    EMBEDDING_INIT_ERROR("ai.gai.10003",
        new MultiLangEnumBridge("【知识库-索引方式】参数初始化失败，参数配置为空。","GaiErrorCode_3","ai-gai-core")),
    PROMPT_MS_ASYNC_ERROR("ai.gai.10004",
        new MultiLangEnumBridge("【GPT提示-微服务】异步调用异常。","GaiErrorCode_4","ai-gai-core")),
    MESSAGE_TYPE_INIT_ERROR("ai.gai.10005",
        new MultiLangEnumBridge("【消息配置-消息类型】参数初始化失败，参数配置为空。","GaiErrorCode_5","ai-gai-core")),
    MESSAGE_CALLBACK_ERROR("ai.gai.10006",
        new MultiLangEnumBridge("【Agent 平台-微服务异步调用】大模型回调异常。","GaiErrorCode_6","ai-gai-core")),
    OCR_MSERVICE_ERROR("ai.gai.10007",
        new MultiLangEnumBridge("【Agent 平台-OCR预置操作】微服务调用异常。","GaiErrorCode_7","ai-gai-core")),
    OCR_OPREATE_ERROR("ai.gai.10008",
        new MultiLangEnumBridge("【Agent 平台-OCR预置操作】操作名称配置错误，操作名称为：ocr。","GaiErrorCode_8","ai-gai-core")),
    PRAMPT_NO_EXIET_ERROR("ai.gai.10009",
        new MultiLangEnumBridge("无法查询到许可分组，当前提示词不存在","GaiErrorCode_9","ai-gai-core")),
    PROMPT_MS_SYNC_ERROR("ai.gai.10010",
        new MultiLangEnumBridge("【GPT提示-微服务】LLM同步调用异常。","GaiErrorCode_10","ai-gai-core")),
    REPO_CHUNK_FILE_ERR("ai.gai.10011",
        new MultiLangEnumBridge("【知识库-文件分块】文件不能为空。","GaiErrorCode_11","ai-gai-core")),
    REPO_CHUNK_FILE_TYPE_ERR("ai.gai.10012",
        new MultiLangEnumBridge("【知识库-文件分块】不支持的文件类型。","GaiErrorCode_12","ai-gai-core")),
    REPO_CHUNK_METHOD_ERR("ai.gai.10013",
        new MultiLangEnumBridge("【知识库-文件分块】chunk方式暂未支持。","GaiErrorCode_13","ai-gai-core")),
    REPO_MILVUES_INIT_ERR("ai.gai.10014",
        new MultiLangEnumBridge("【向量数据库】连接失败，请检查配置参数。","GaiErrorCode_14","ai-gai-core")),
    REPO_FILE_SOURCE_ERR("ai.gai.10015",
        new MultiLangEnumBridge("【知识库-社区】Json文件格式不规范。","GaiErrorCode_15","ai-gai-core")),
    ATT_FILE_ERR("ai.gai.10016",
        new MultiLangEnumBridge("【苍穹-附件服务】获取文件IO异常。","GaiErrorCode_16","ai-gai-core")),
    MESSAGE_CHAT_SESSION_ERROR("ai.gai.10017",
        new MultiLangEnumBridge("【Agent 平台-微服务调用】调用历史对话异常，参数 chatSessionId 为空。","GaiErrorCode_17","ai-gai-core")),
    REPO_FILE_SOURCE_KDCODE_ERR("ai.gai.10018",
        new MultiLangEnumBridge("【知识库-代码生成】训练数据，Json文件格式不规范。","GaiErrorCode_18","ai-gai-core")),
    REPO_EMBEDDING_ERR("ai.gai.10019",
        new MultiLangEnumBridge("【知识库】Embedding模型配置为空。","GaiErrorCode_19","ai-gai-core")),
    REPO_EMBEDDING_PARAM_ERR("ai.gai.10020",
        new MultiLangEnumBridge("【知识库】Embedding参数错误。","GaiErrorCode_20","ai-gai-core")),
    /**
     * This template carries one %s slot for a detail string. For example,
     * String.format(REPO_EMBEDDING_ASYN_ERR.getMsg(), "timeout") puts "timeout" before the final
     * full stop. Without formatting, the literal %s stays in the text.
     */
    REPO_EMBEDDING_ASYN_ERR("ai.gai.10021",
        new MultiLangEnumBridge("【知识库】Embedding异步调用异常,%s。","GaiErrorCode_21","ai-gai-core")),
    RAG_REPO_PARAMS_ERR("ai.gai.10022",
        new MultiLangEnumBridge("【知识库-文本问答】参数有误，请检查。","GaiErrorCode_22","ai-gai-core")),
    RAG_REPO_RUNNING_ERR("ai.gai.10023",
        new MultiLangEnumBridge("【知识库-文本问答】知识库正在初始化中，请完成后再执行该操作。","GaiErrorCode_23","ai-gai-core")),
    RAG_REPO_EMBEDDING_LLM_ERR("ai.gai.10024",
        new MultiLangEnumBridge("【知识库-文本问答】知识库未配置可用的向量化模型（Embedding），请先配置。","GaiErrorCode_24","ai-gai-core")),
    RAG_REPO_EXEIT_ERR("ai.gai.10025",
        new MultiLangEnumBridge("【知识库-文本问答】知识库不存在，请检查数据是否正常。","GaiErrorCode_25","ai-gai-core")),
    RAG_PROMPT_REPO_ERR("ai.gai.10026",
        new MultiLangEnumBridge("【GPT提示-文本问答】参数有误，请检查。","GaiErrorCode_26","ai-gai-core")),
    RAG_REPO_TASK_ERR("ai.gai.10027",
        new MultiLangEnumBridge("【知识库】任务启动失败，请联系管理员。","GaiErrorCode_27","ai-gai-core")),
    PROCESS_NO_EXIET_ERR("ai.gai.10028",
        new MultiLangEnumBridge("【GPT任务】数据不存在，请联系管理员。","GaiErrorCode_28","ai-gai-core")),
    /**
     * Like the other %s entries in this block, the detail must be formatted into the template by
     * the caller. getMsg() takes no arguments and so cannot do it.
     */
    REPO_FILE_CUSTOM_ERR("ai.gai.10029",
        new MultiLangEnumBridge("【知识库-自定分块】数据异常，%s 。","GaiErrorCode_29","ai-gai-core")),
    PRAMPT_MS_CALl_ERROR("ai.gai.10030",
        new MultiLangEnumBridge("【GPT提示-微服务】调用异常：%s。","GaiErrorCode_30","ai-gai-core")),
    RAG_REPO_CHUNK_EXEIT_ERR("ai.gai.10031",
        new MultiLangEnumBridge("【知识库-文本问答】知识库中块数据不存在，请检查数据是否正常。","GaiErrorCode_31","ai-gai-core")),
    REPO_DEL_ERR("ai.gai.10032",
        new MultiLangEnumBridge("【知识库】操作异常,%s。","GaiErrorCode_32","ai-gai-core")),
    PARAM_TYPE_INIT_ERROR("ai.gai.10033",
        new MultiLangEnumBridge("【节点参数类型】参数初始化失败，参数配置为空。","GaiErrorCode_33","ai-gai-core")),
    NO_PROMPT_QUERY_PERM_ERR("ai.gai.10034",
        new MultiLangEnumBridge("【提示词-功能权限】该用户没有提示词的查询权限，请联系管理员授权。","GaiErrorCode_34","ai-gai-core")),
    /**
     * The %d slot needs an integral argument such as a long trace id:
     * String.format(PROMPT_ERROR.getMsg(), 42L) yields "...(traceId=42)". Passing a String instead
     * makes String.format throw IllegalFormatConversionException.
     */
    PROMPT_ERROR("ai.gai.prompttest.10035",
        new MultiLangEnumBridge("提示词调用返回异常，请联系管理员。(traceId=%d)","GaiErrorCode_35","ai-gai-core")),
    /**
     * The code has an extra "process" segment, and the template again uses %d for the trace id, so
     * the same integral-argument rule applies as for PROMPT_ERROR.
     */
    PROCESS_ERROR("ai.gai.process.10036",
        new MultiLangEnumBridge("工作流大模型节点调用返回异常，请联系管理员查看详细日志。(agent开发平台-》运营管理-》会话日志-》traceId=%d)","GaiErrorCode_36","ai-gai-core")),
    LLM_NOT_EXIST("ai.gai.10037",
        new MultiLangEnumBridge("指定的大模型不存在", "GaiOpenAIErrorCode_37","ai-gai-core")),
    NO_PROMPT_ID("ai.gai.20001",
        new MultiLangEnumBridge("提示id要大于0.", "GaiErrorCode_37","ai-gai-core")),
    NO_PROMPT("ai.gai.20002",
        new MultiLangEnumBridge("没有对应提示.", "GaiErrorCode_38","ai-gai-core")),
    NO_USER_INPUT("ai.gai.20003",
        new MultiLangEnumBridge("用户输入不能为空.", "GaiErrorCode_39","ai-gai-core")),
    OPEN_FLOW_NO_INPUT("ai.gai.20004",
        new MultiLangEnumBridge("openFlow操作输入预置的 entityNumber 参数不能为空.", "GaiErrorCode_40","ai-gai-core")),
    ERR_MAP_OBJECT("ai.gai.20005",
        new MultiLangEnumBridge("aicc notify 返回对象转换出错.", "GaiErrorCode_41","ai-gai-core")),
    ERR_ENGINECACHE_KEY("ai.gai.20006",
        new MultiLangEnumBridge("EngineCache 一级缓存key 不为 Null", "GaiErrorCode_42","ai-gai-core")),
    NO_GPT_LICENSE_ERR("ai.gai.20007",
        new MultiLangEnumBridge("没有AI相关许可，请联系管理员。", "GaiErrorCode_43","ai-gai-core")),
    ERR_OPEN_API("ai.gai.30001",
        new MultiLangEnumBridge("【GPT提示-OpenAPI】调用异常,请重试", "GaiErrorCode_44","ai-gai-core")),
    ERR_ASSISTANT("ai.gai.40001",
        new MultiLangEnumBridge("【助手】调用异常,%s", "GaiErrorCode_45","ai-gai-core")),
    /**
     * The code "ai.gai.encrypt.10037" differs as a string from LLM_NOT_EXIST's "ai.gai.10037"
     * because of the extra segment. Matching on code strings therefore keeps the two apart.
     */
    ENCRYPT_ERROR("ai.gai.encrypt.10037",
        new MultiLangEnumBridge("系统异常，解密异常。", "GaiErrorCode_45","ai-gai-core")),
    /**
     * The single %s names the missing license. In LIC_PARAMS_ERR below, %s likewise carries the
     * detail of the failed check.
     */
    LIC_ASSISTANT_ERR("ai.gai.50001",
        new MultiLangEnumBridge("没有%s许可，请联系管理员。", "GaiErrorCode_46","ai-gai-core")),
    LIC_BIND_DATA_ERR("ai.gai.50002",
        new MultiLangEnumBridge("绑定的许可分组ID值异常，请联系管理员。", "GaiErrorCode_47","ai-gai-core")),
    PRIVACY_TENANTE_ERR("ai.gai.50003",
        new MultiLangEnumBridge("未签署苍穹大模型服务协议，请联系管理员。", "GaiErrorCode_48","ai-gai-core")),
    PRIVACY_USER_ERR("ai.gai.50004",
        new MultiLangEnumBridge("未签署苍穹大模型隐私协议，请签署。", "GaiErrorCode_49","ai-gai-core")),
    PRIVACY_ERR_TENANTE_AGREEMENT_LOAD_FAILED("ai.gai.50005",
        new MultiLangEnumBridge("加载苍穹大模型服务协议内容失败", "GaiErrorCode_50","ai-gai-core")),
    PRIVACY_ERR_USER_AGREEMENT_LOAD_FAILED("ai.gai.50006",
        new MultiLangEnumBridge("加载苍穹大模型隐私协议内容失败", "GaiErrorCode_51","ai-gai-core")),
    LIC_PARAMS_ERR("ai.gai.50007",
        new MultiLangEnumBridge("许可检查，%s。", "GaiErrorCode_52","ai-gai-core")),
    OPENAPI_RAG_REPO_PARAMS_ERR("ai.gai.60001",
        new MultiLangEnumBridge("【知识库-文本问答】OpenAPI接口参数有误，请检查。", "GaiErrorCode_53","ai-gai-core")),
    RAG_REPO_MS_PARAMS_ERR("ai.gai.60002",
        new MultiLangEnumBridge("【知识库-检索】接口参数有误,%s,请检查。", "GaiErrorCode_54","ai-gai-core")),
    GAI_ES_ERR("ai.gai.60003",
        new MultiLangEnumBridge("【知识库-全文索引】连接不上es服务，请检查mc参数(elasticsearch.server.gaisearch)是否正确,请检查。", "GaiErrorCode_55","ai-gai-core")),
    REPO_FT_ERR("ai.gai.60004",
        new MultiLangEnumBridge("【全文索引】全文索引异常,%s,请检查。", "GaiErrorCode_56","ai-gai-core")),
    REPO_HYBRID_ERR("ai.gai.60005",
        new MultiLangEnumBridge("【知识库-混合检索】混合检索异常,%s,请检查。", "GaiErrorCode_57","ai-gai-core")),
    REPO_SEARCH_ERR("ai.gai.60006",
        new MultiLangEnumBridge("【知识库-检索】检索异常,%s,请检查。", "GaiErrorCode_58","ai-gai-core")),
    REPO_MILVUS_ERR("ai.gai.60006",
        new MultiLangEnumBridge("【向量库】服务异常,%s,请检查。", "GaiErrorCode_59","ai-gai-core")),
    SKILL_NO_EXIET_ERROR("ai.gai.70001",
        new MultiLangEnumBridge("GPT技能不存在，请联系管理员。", "GaiErrorCode_60","ai-gai-core")),
    /**
     * The %s slot takes the class name that lacks annotated masking fields. The next two entries
     * take two arguments.
     */
    TRUSTY_ERROR_NO_MASKING_FIELD("ai.gai.80001",
        new MultiLangEnumBridge("类(%s)的属性中未找到任何掩蔽字段，请使用（注解@MaskingField）标注掩蔽字段。", "GaiErrorCode_61","ai-gai-core")),
    /**
     * Indexed placeholders %1$s and %2$s bind the first and second format arguments by index, not
     * by where they appear in the text. Callers pass the class name first and the property name
     * second, e.g. String.format(t, "Order", "phone").
     */
    TRUSTY_ERROR_SET_FIELD_VALUE("ai.gai.80002",
        new MultiLangEnumBridge("设置(%1$s)类对象的属性(%2$s)的值失败。", "GaiErrorCode_62","ai-gai-core")),
    TRUSTY_ERROR_GET_FIELD_VALUE("ai.gai.80003",
        new MultiLangEnumBridge("获取(%1$s)类对象的属性(%2$s)的值失败。", "GaiErrorCode_63","ai-gai-core")),
    COSMIC_APP_NO_ASSISTANT("ai.gai.90001",
        new MultiLangEnumBridge("系统中没有预置助手", "GaiErrorCode_64","ai-gai-core")),
    COSMIC_APP_PARAMS_LESS("ai.gai.90002",
        new MultiLangEnumBridge("缺少必要参数", "GaiErrorCode_65","ai-gai-core")),
    COSMIC_APP_PARAMS_PERMISSION("ai.gai.90003",
        new MultiLangEnumBridge("无权访问该智能体", "GaiErrorCode_66","ai-gai-core")),
    COSMIC_APP_PARAMS_INVALID("ai.gai.90004",
        new MultiLangEnumBridge("参数JSON格式不合法", "GaiErrorCode_67","ai-gai-core")),
    /**
     * This code "-201" is a bare negative number outside the dotted naming scheme. Code that
     * parses or prefix-matches codes must allow for it.
     */
    COSMIC_APP_SESSIONID_EXPIRE("-201",
        new MultiLangEnumBridge("session过期", "GaiErrorCode_68","ai-gai-core")),
    SSE_ERROR_UNKHNOW("ai.gai.sse.1001",
        new MultiLangEnumBridge("流式接口发生异常。异常信息：%s", "GaiErrorCode_69","ai-gai-core")),
    /**
     * The 3600-second figure exists only inside the message text. No timeout is enforced by this
     * enum, so changing the real limit elsewhere also calls for updating this template.
     */
    SSE_ERROR_OUTPUT_TIMEOUT("ai.gai.sse.1002",
        new MultiLangEnumBridge("对话内容流式输出超时（3600s），终止输出。", "GaiErrorCode_70","ai-gai-core")),
    /**
     * The %s slot receives the session id that still has an unfinished request.
     */
    SSE_ERROR_SESSION_NOT_SUPPORT_BATCH_REQUEST("ai.gai.sse.1003",
        new MultiLangEnumBridge("相同会话不支持并发请求。sessionId[%s]存在未处理完成的请求。", "GaiErrorCode_71","ai-gai-core")),
    SSE_ERROR_SESSIONID_ILEGAL("ai.gai.sse.1004",
        new MultiLangEnumBridge("会话ID非法。", "GaiErrorCode_72","ai-gai-core")),
    /**
     * This entry reuses resource key GaiErrorCode_65 and the same default text as
     * COSMIC_APP_PARAMS_LESS, so editing that translation changes the message of both constants.
     */
    VISION_FLOW_PARAM_ERROR("ai.gai.flow.1001",
        new MultiLangEnumBridge("缺少必要参数", "GaiErrorCode_65","ai-gai-core")),
    VISION_FLOW_NOT_SUPPORT_TEMPLATE("ai.gai.flow.1002",
        new MultiLangEnumBridge("未知的模版类型，请核实后再试。", "GaiErrorCode_73","ai-gai-core")),
    VISION_FLOW_CVP_TEMPLATE_NOT_EXIST("ai.gai.flow.1003",
        new MultiLangEnumBridge("模版不存在，请核实后再试。", "GaiErrorCode_74","ai-gai-core")),
    VISION_FLOW_CVP_RELATION_NOT_EXIST("ai.gai.flow.1004",
        new MultiLangEnumBridge("业务关联信息不存在，请核实后再试。", "GaiErrorCode_75","ai-gai-core")),
    VISION_FLOW_CVP_EXTRACT_ERROR("ai.gai.flow.1005",
        new MultiLangEnumBridge("视觉识别服务提取结果异常，请检查视觉识别服务提取结果。", "GaiErrorCode_76","ai-gai-core")),
    VISION_FLOW_CVP_STRUCT_ERROR("ai.gai.flow.1006",
        new MultiLangEnumBridge("结构处理异常", "GaiErrorCode_77","ai-gai-core")),
    /**
     * This last entry ends the constant list. New constants go before the semicolon on the
     * following line, and each needs both a code and a bridge argument to match the constructor.
     */
    UPDATE_CHAT_SESSION_INFO_ERROR("ai.gai.session.1000",
        new MultiLangEnumBridge("更新会话信息异常", "UpdateChatSessionInfoAction_0","ai-gai-core"))
    ;

    /**
     * The bridge holds the message template and resource key. It is read lazily in getMsg(), so
     * localization happens at call time rather than when the enum initializes.
     */
    private MultiLangEnumBridge bridge;

    /**
     * The identifier returned by getCode(). Only the constructor assigns it.
     */
    private String code;


    /**
     * Enum constructors are implicitly private, so the constants above are the only instances that
     * can exist. Both arguments are stored as given, with no null check.
     */
    GaiErrorCode(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Returns the stored code unchanged. It is the value to compare against when distinguishing
     * outcomes, since message text varies by language.
     */
    public String getCode() {
        return code;
    }

    /**
     * Delegates to the bridge each time it is called rather than caching, so the text reflects the
     * language in effect at that call. No arguments are substituted here, and any %s, %d or %1$s
     * slots remain for the caller to fill.
     */
    public String getMsg() {
        return bridge.loadKDString();
    }


}
