/*
 * Holds shared key strings, numeric limits and fixed IDs for the agent feature as public static
 * final constants, with no methods or mutable state. The long values 10000 and 0 are the general
 * and no-assistant IDs. The file size limits are byte counts built from products: 1024 * 1024 * 10
 * is 10,485,760 and 1024 * 1024 * 150 is 157,286,400, and both fit in an int. The dotted strings
 * mostly come in request./response. pairs, such as REQUEST_AGENT_START and RESPONSE_AGENT_START.
 * Several requests, for example REQUEST_TOOL_DETAIL, have no response partner.
 */
package kd.ai.gai.core.constant.agent;

/**
 * No constructor is declared, so Java supplies a public no-argument one. Every member is static,
 * so code uses AgentConstants.X directly.
 */
public class AgentConstants {

    public static final String ID = "id";
    public static final String CONTEXT_TAG = "context_tag";
    public static final String NUMBER = "number";
    public static final String SEQ = "seq";
    public static final String USEORG = "useorg";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String CTRLSTRATEGY = "ctrlstrategy";
    public static final String PICTURE = "picture";
    /**
     * DESC ("desc") and DESCRIPTION below ("description") are different strings and never compare
     * equal.
     */
    public static final String DESC = "desc";

    public static final String DESCRIPTION = "description";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String STATUS = "status";
    public static final String CREATOR = "creator";

    public static final String MODIFIER = "modifier";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String CREATEORG = "createorg";
    public static final String CREATORID = "creatorid";
    public static final String ORG = "org";
    public static final String MASTERID = "masterid";
    public static final String ISPRESET = "ispreset";
    public static final String REPORTGENAGENT = "reportgenagent";
    public static final String LIST = "list";

    public static final String TITLE = "title";

    /**
     * SKILL_TITLE and MEMORY_TITLE use camelCase values, while neighbouring keys such as TITLE are
     * lowercase. String comparison is case-sensitive, so the exact spelling matters.
     */
    public static final String SKILL_TITLE = "skillTitle";

    public static final String MEMORY_TITLE = "memoryTitle";

    /**
     * TITLE_MAX_LENGTH (25) and LAST_MESSAGE_MAX_LENGTH (45) are bare ints with no unit stated in
     * the code. As compile-time constants they are copied into every class that reads them.
     */
    public static final int TITLE_MAX_LENGTH = 25;
    public static final int LAST_MESSAGE_MAX_LENGTH = 45;

    /**
     * TASK_ID and RUN_ID are camelCase key strings, unlike the lowercase entity field keys at the
     * top of the class.
     */
    public static final String TASK_ID = "taskId";
    public static final String RUN_ID = "runId";

    public static final String SKILL_TYPE = "skillType";
    public static final String SKILL_IDS = "skillIds";

    public static final String COLOR = "color";

    public static final String TRACE = "trace";

    /**
     * GAI_CHAT_SESSION_ID ("gaiChatSessionId") and GAI_SESSION_ID differ from CHAT_SESSION_ID and
     * SESSION_ID further down only by the gai prefix. They also differ by case from
     * ChatSessionKeyConst.CHAT_SESSION_ID ("chatsessionid"), so all of these chat-session keys are
     * distinct strings.
     */
    public static final String GAI_CHAT_SESSION_ID = "gaiChatSessionId";

    public static final String GAI_SESSION_ID = "gaiSessionId";

    public static final String CALL_BACK_INFO = "callBackInfo";

    public static final String REQUIRED_PARAMS = "requiredParams";

    public static final String SLIDE_ENV = "slideEnv";

    public static final String NEED_PUSH_MSG = "needPushMsg";

    public static final String AS_TOOL = "asTool";
    public static final String NEED_REPLY = "needReply";

    public static final String SERVICE_DESC = "servicedesc";
    /**
     * The value is "discription", so it never equals DESCRIPTION ("description") or SERVICE_DESC
     * ("servicedesc").
     */
    public static final String OPEN_API_DESC = "discription";

    public static final String FLOW = "flow";

    // 通用agent id
    public static final long GENERAL_ASSISTANT_ID = 10000;

    /**
     * This is a root-relative image path held as a plain string; nothing in this class checks that
     * the resource exists.
     */
    public static final String GENERAL_AGENT_AVATAR = "/kingdee/gai/images/pc/agent/avatar/common_agent.png";

    // 未选择助手
    public static final long NO_ASSISTANT_ID = 0;

    // 实体名
    public static final String GAI_AGENT = "gai_agent";

    public static final String CHAT_SESSION_ID = "chatSessionId";

    public static final String SESSION_ID = "sessionId";

    public static final String CHAT_TRACE_ID = "chatTraceId";

    public static final String MESSAGE_ID = "messageId";

    public static final String ASSISTANT_ID = "assistantId";

    public static final String SKILL_ID = "skillId";

    public static final String CONFIG = "config";

    public static final String CONFIG_TAG = "config_tag";

    public static final String TOOL_ID = "toolId";

    public static final String FILE_ID = "fileId";

    public static final String LAST_ID = "lastId";

    public static final String PAGE_SIZE = "pageSize";

    /**
     * Default page size of 20, an int that sits beside the PAGE_SIZE key string; the key itself
     * carries no default.
     */
    public static final int PAGE_SIZE_DEFAULT = 20;

    public static final String SEARCH_KEY = "searchKey";

    public static final String INPUT = "input";

    /**
     * BOS_LIST ("bos_list") and BOS_LIST_F7 ("bos_listf7") are separate values, so matching one
     * does not match the other.
     */
    public static final String BOS_LIST = "bos_list";

    public static final String BOS_LIST_F7 = "bos_listf7";

    public static final String METHOD = "method";

    public static final String DURATION = "duration";

    public static final String MSG = "msg";

    public static final String RUN_STATUS = "runStatus";

    public static final String ENTITY_ID_LIST = "entityIdList";

    // 单个文件不能超出 10m
    public static final int MESSAGE_FILE_MAX_SIZE = 1024 * 1024 * 10;

    // 非文本类型文件不能超出150m
    public static final int MESSAGE_FILE_150M_SIZE = 1024 * 1024 * 150;

    // session文件临时存储的文件前缀
    public static final String SESSION_TEMP_FILE_PREFIX = "tempFile";

    /**
     * Six-digit hex colour with a leading '#', the notation CSS uses. It is kept as a string and
     * not parsed here.
     */
    public static final String AGENT_DEFAULT_BG_COLOR = "#EAF6FF";

    public static final String REFRESH = "refresh";

    // 实体实例查询工具(默认工具)
    public static final String AGENT_NAME_QUERY_ENTITY = "query_entity";

    // 优化提示词默认插件
    public static final String OPTIMIZE_PROMPT_PROCESS_NUMBER = "process-250319366BC95E";

    // 待发送消息
    public static final String CACHE_KEY_WAIT_TO_SEND_MEDIA_MSG = "waitToSendMediaMsg";

    // 已处理agent 版本缓存Key
    public static final String CACHE_KEY_CHECKED_AGENT_VERSION = "checkedAgentVersion";

    // Agent 请求列表查询所有
    public static final String REQUEST_AGENT_LIST_ALL = "request.agent.list.all";

    //Agent请求列表查询所有返回
    public static final String RESPONSE_AGENT_LIST_ALL = "response.agent.list.all";

    // Agent 请求详情
    public static final String REQUEST_AGENT_DETAIL = "request.agent.detail";

    //Agent请求详情返回
    public static final String RESPONSE_AGENT_DETAIL = "response.agent.detail";

    // Agent 开始运行
    public static final String REQUEST_AGENT_START = "request.agent.start";
    // Agent 开始运行返回
    public static final String RESPONSE_AGENT_START = "response.agent.start";
    // Agent 取消运行
    public static final String REQUEST_AGENT_CANCEL = "request.agent.cancel";
    // Agent 取消运行返回
    public static final String RESPONSE_AGENT_CANCEL = "response.agent.cancel";

    // Agent 编辑配置信息
    public static final String REQUEST_ASSISTANT_DETAIL = "request.assistant.detail";

    // Run 保存
    public static final String REQUEST_SESSION_RUN_SAVE = "request.session.run.save";
    // Run 保存返回
    public static final String RESPONSE_SESSION_RUN_SAVE = "response.session.run.save";


    // run 步骤保存
    public static final String REQUEST_SESSION_RUN_STEP_SAVE = "request.session.run.step.save";

    // 消息存储
    public static final String REQUEST_SESSION_MESSAGE_SAVE = "request.session.message.save";

    // 消息存储列表查询
    public static final String REQUEST_SESSION_MESSAGE_LIST_ALL = "request.session.message.list.all";


    // 远程工具检索
    public static final String REQUEST_TOOL_RETRIEVAL = "request.tool.retrieval";

    // 提示词类工具执行
    public static final String REQUEST_TOOL_GPT_PROMPT = "request.tool.gpt_prompt";

    // gpt 类流水线类工具
    public static final String REQUEST_TOOL_GPT_PROCESS = "request.tool.gpt_process";

    // 三方接口
    public static final String REQUEST_TOOL_THIRD_OPENAPI = "request.tool.third_openapi";

    // 实体的元数据信息
    public static final String REQUEST_TOOL_ENTITY_METADATA = "request.tool.entity.metadata";

    // 工具的详情信息
    public static final String REQUEST_TOOL_DETAIL = "request.tool.detail";


    // 文件元数据存储
    public static final String REQUEST_FILE_METADATA_SAVE = "request.file.metadata.save";

    // 文件元数据存储返回
    public static final String RESPONSE_FILE_METADATA_SAVE = "response.file.metadata.save";

    // 文件元数据查询
    public static final String REQUEST_FILE_DETAIL = "request.file.detail";

    // 运行过程步骤记录
    public static final String REQUEST_LOG_STEP_SAVE = "request.log.step.save";

    // 运行过程事件记录
    public static final String REQUEST_LOG_EVENT_SAVE = "request.log.event.save";

    // agent监控信息保存记录
    public static final String REQUEST_MONITOR_LOG_SAVE = "request.monitor.log.save";

    // 大模型请求工具
    public static final String REQUEST_LLM_COMPLETION = "request.llm.completion";


    // cosmic_action 请求工具
    public static final String REQUEST_TOOL_COSMIC_ACTION = "request.tool.cosmic_action";
}
