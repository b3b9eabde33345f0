/*
 * Collects the error codes the engine and its related services report. Each entry pairs a stable
 * code string with a message, and most messages are loaded as localized text through ResManager,
 * where the second argument is the resource key and the third the resource group. Codes come in
 * three forms: constant fields built once when the class initializes, no-argument getters that
 * build a fresh ErrorCode on every call, and factory methods that also pass caller values for the
 * placeholders in the message template. Most localized entries go through ErrorCodeProxy and
 * return its getErrorCode result, while a few construct ErrorCode directly. builErrorCode is the
 * only method here that formats a message itself, filling an existing code's template with
 * String.format.
 */
package kd.ai.gai.core.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Errors class will hold all the engine's error code.
 */
public class Errors {
	/**
	 * OK, FAKE_OK, MESSAGE_REPLACE_OK and STOP_STREAM carry literal English messages rather than
	 * resource lookups, so their text never depends on localization; OK alone uses the bare code
	 * "0".
	 */
	public static final ErrorCode OK = new ErrorCode("0", "OK");

	public static final ErrorCode FAKE_OK = new ErrorCode("gaillm_fake.ok", "fake OK");

	public static final ErrorCode MESSAGE_REPLACE_OK = new ErrorCode("gaillm_message.replace", "message replace");

	public static final ErrorCode STOP_STREAM = new ErrorCode("gaillm_stopstream", "stream stop");

	/**
	 * Getters of this getX form run the resource lookup on every call and return a new ErrorCode
	 * each time, unlike static fields whose text is resolved once at class initialization. Two
	 * calls therefore give distinct objects, so comparing them by identity fails; the code string
	 * is the part that stays the same.
	 */
	public static final ErrorCode getFLOW_NOT_INIT() {
		return new ErrorCodeProxy("gaiengine_000001",
				ResManager.loadKDString("流程未初始化", "gaiengine_000001", "ai-gai-core")).getErrorCode();
	}

	/**
	 * The arguments follow the template in the order of its positional placeholders, so type goes
	 * with %1$s and the int id with %2$s; for example, idNotExisted("prompt", 5) supplies "prompt"
	 * and 5 in that order.
	 */
	public static ErrorCode idNotExisted(String type, int id) {
		return new ErrorCodeProxy("gaiengine_000002",
				ResManager.loadKDString("数据%1$s[id=%2$s]不存在", "gaiengine_000002", "ai-gai-core"), type, id)
						.getErrorCode();
	}

	/**
	 * Built directly with ErrorCode at class initialization under code gai.aicc.000001.
	 * getNO_AICC_SERVICE further down uses gaiaicc_000001 with slightly different text, so any
	 * match on the code string treats the two as different errors.
	 */
	public static final ErrorCode NO_AICC_SERVICE = new ErrorCode("gai.aicc.000001",
			ResManager.loadKDString("提示对应的模型服务不存在，请在【Agent平台】-【配置中心】-【模型服务】确认。", "gai.aicc.000001",
					"ai-gai-core"));

	public static ErrorCode notSupportActionType(String type) {
		return new ErrorCodeProxy("gaiengine_000003",
				ResManager.loadKDString("不支持的Action 类型：%s", "gaiengine_000003", "ai-gai-core"), type)
						.getErrorCode();
	}

	public static ErrorCode actionJsonDataError(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000004",
				ResManager.loadKDString("Action JSON 数据错误：%s", "gaiengine_000004", "ai-gai-core"), errorMsg)
						.getErrorCode();
	}

	public static ErrorCode instanceHandlerError(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000005",
				ResManager.loadKDString("实例化handler失败：%s", "gaiengine_000005", "ai-gai-core"), errorMsg)
						.getErrorCode();
	}

	public static ErrorCode handlerNotExistedError(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000006",
				ResManager.loadKDString("Handler类型不存在：%s", "gaiengine_000006", "ai-gai-core"), errorMsg)
						.getErrorCode();
	}

	public static ErrorCode flowNotExistedError(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000007",
				ResManager.loadKDString("流程不存在 id：%s", "gaiengine_000007", "ai-gai-core"), errorMsg).getErrorCode();
	}

	/**
	 * Uses code gaiengine_100007, which is distinct from gaiengine_000007 used by
	 * flowNotExistedError. The id arrives here as a String, whereas flowInstanceNotExisted takes a
	 * long and uses gaiengine_000024.
	 */
	public static ErrorCode flowInstanceNotExistedError(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_100007",
				ResManager.loadKDString("流程实例不存在 id：%s", "gaiengine_100007", "ai-gai-core"), errorMsg)
						.getErrorCode();
	}

	public static ErrorCode flowNotDataError(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000008",
				ResManager.loadKDString("任务没有编排数据 id：%s", "gaiengine_000008", "ai-gai-core"), errorMsg)
						.getErrorCode();
	}

	public static ErrorCode operationNotExistedError(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000009",
				ResManager.loadKDString("操作数据不存在 id：%s", "gaiengine_000009", "ai-gai-core"), errorMsg).getErrorCode();
	}

	public static ErrorCode promptNotExistedError(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000010",
				ResManager.loadKDString("GPT提示数据不存在 id：%s", "gaiengine_000010", "ai-gai-core"), errorMsg)
						.getErrorCode();
	}

	/**
	 * Unlike the other get-prefixed methods, this one takes an argument, and errorMsg fills the
	 * single %s in its template.
	 */
	public static ErrorCode getFlowContextIsNull(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000011",
				ResManager.loadKDString("Context不存在,err：%s", "gaiengine_000011", "ai-gai-core"), errorMsg)
						.getErrorCode();
	}

	public static ErrorCode noUserInputError() {
		return new ErrorCodeProxy("gaiengine_000012",
				ResManager.loadKDString("用户输入没有值.", "gaiengine_000012", "ai-gai-core")).getErrorCode();
	}

	/**
	 * A generic wrapper: errorMsg is the only detail carried, so callers put the whole cause text
	 * into it.
	 */
	public static ErrorCode internalError(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000013",
				ResManager.loadKDString("系统错误：%s", "gaiengine_000013", "ai-gai-core"), errorMsg).getErrorCode();
	}

	public static final ErrorCode getAPPCACHE_KEY_ISNULL() {
		return new ErrorCodeProxy("gaiengine_000014",
				ResManager.loadKDString("APP cache 一级缓存key为空", "gaiengine_000014", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getASSISTANT_NOT_INIT() {
		return new ErrorCodeProxy("gaiengine_000015",
				ResManager.loadKDString("助手未初始化", "gaiengine_000015", "ai-gai-core")).getErrorCode();
	}

	/**
	 * pageId fills %1$s and errMsg fills %2$s. The template places a literal "is null" directly
	 * after %2$s, so errMsg ends up as the subject of that phrase.
	 */
	public static ErrorCode getAppIdError(String pageId, String errMsg) {
		return new ErrorCodeProxy("gaiengine_000016",
				ResManager.loadKDString("获取页面%1$s的APP ID出错，原因是%2$s is null", "gaiengine_000016", "ai-gai-core"),
				pageId, errMsg).getErrorCode();
	}

	public static final ErrorCode getASSISTANT_NO_FLOW() {
		return new ErrorCodeProxy("gaiengine_000017",
				ResManager.loadKDString("助手没有可用技能", "gaiengine_000017", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getASSISTANT_NO_PROMPT() {
		return new ErrorCodeProxy("gaiengine_000018",
				ResManager.loadKDString("助手没有定义提示", "gaiengine_000018", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getDECRYPT_PROMPT_ERR() {
		return new ErrorCodeProxy("gaiengine_000019",
				ResManager.loadKDString("解密提示出错", "gaiengine_000019", "ai-gai-core")).getErrorCode();
	}

	public static ErrorCode flowDefineError(String nodeName) {
		return new ErrorCodeProxy("gaiengine_000020",
				ResManager.loadKDString("流程定义错误,节点[%1$s]没有下游节点", "gaiengine_000020", "ai-gai-core"), nodeName)
						.getErrorCode();
	}

	/**
	 * script fills %1$s and errorMsg fills %2$s, so the script text and the failure text both
	 * appear in the message in that order.
	 */
	public static ErrorCode runScriptError(String script, String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000021",
				ResManager.loadKDString("执行脚本[%1$s]出错：%2$s", "gaiengine_000021", "ai-gai-core"), script, errorMsg)
						.getErrorCode();
	}

	/**
	 * The single errorMsg argument fills %1$s, which sits in the middle of the template rather
	 * than at its end.
	 */
	public static ErrorCode conditionConfigError(String errorMsg) {
		return new ErrorCodeProxy("gaiengine_000022",
				ResManager.loadKDString("分支条件%1$s配置错误", "gaiengine_000022", "ai-gai-core"), errorMsg)
						.getErrorCode();
	}

	public static final ErrorCode getFLOW_RUN_TIMEOUT() {
		return new ErrorCodeProxy("gaiengine_000023",
				ResManager.loadKDString("解密提示出错", "gaiengine_000023", "ai-gai-core")).getErrorCode();
	}

	/**
	 * Takes the instance id as a long and passes it straight to the proxy as %1$s, with no
	 * conversion to String first.
	 */
	public static ErrorCode flowInstanceNotExisted(long flowInstanceId) {
		return new ErrorCodeProxy("gaiengine_000024",
				ResManager.loadKDString("任务[%1$s]实例不存在或者已经结束。", "gaiengine_000024", "ai-gai-core"), flowInstanceId)
						.getErrorCode();
	}

	public static ErrorCode flowRunError(String errMsg) {
		return new ErrorCodeProxy("gaiengine_000025",
				ResManager.loadKDString("任务[%1$s]没有满足条件的分支", "gaiengine_000025", "ai-gai-core"), errMsg)
						.getErrorCode();
	}

	public static ErrorCode startSkillError(String errMsg) {
		return new ErrorCodeProxy("gaiengine_000026",
				ResManager.loadKDString("启动技能失败，发生错误[%1$s]", "gaiengine_000026", "ai-gai-core"), errMsg)
						.getErrorCode();
	}

	public static ErrorCode notSupportVarFieldType(String type) {
		return new ErrorCodeProxy("gaiengine_000027",
				ResManager.loadKDString("不支持的参数类型：%1$s", "gaiengine_000027", "ai-gai-core"), type)
						.getErrorCode();
	}

	public static ErrorCode flowLoopNoBreakLoop(String nodeName) {
		return new ErrorCodeProxy("gaiengine_000028",
				ResManager.loadKDString("流程定义错误，节点【%1$s】必须定义循环数组或终止循环节点", "gaiengine_000028",
						"ai-gai-core"),
				nodeName).getErrorCode();
	}

	/**
	 * nodeName fills %1$s and the int maxLoopCount fills %2$s; for example,
	 * loopIndexOverMaxLimit("loop1", 100) supplies "loop1" and 100 in that order.
	 */
	public static ErrorCode loopIndexOverMaxLimit(String nodeName, int maxLoopCount) {
		return new ErrorCodeProxy("gaiengine_000029",
				ResManager.loadKDString("节点【%1$s】循环次数超最大限制：%2$s", "gaiengine_000029", "ai-gai-core"),
				nodeName, maxLoopCount).getErrorCode();
	}

	/**
	 * These three code factories share the same shape, with nodeName as %1$s and errMsg as %2$s.
	 * They differ only in code, 000030 to 000032, and in which stage of code handling the template
	 * names.
	 */
	public static ErrorCode codeCompileError(String nodeName, String errMsg) {
		return new ErrorCodeProxy("gaiengine_000030",
				ResManager.loadKDString("节点【%1$s】代码编译错误：%2$s", "gaiengine_000030", "ai-gai-core"), nodeName,
				errMsg).getErrorCode();
	}

	public static ErrorCode codeExecuteError(String nodeName, String errMsg) {
		return new ErrorCodeProxy("gaiengine_000031",
				ResManager.loadKDString("节点【%1$s】代码执行异常：%2$s", "gaiengine_000031", "ai-gai-core"), nodeName,
				errMsg).getErrorCode();
	}

	public static ErrorCode codeResultParseError(String nodeName, String errMsg) {
		return new ErrorCodeProxy("gaiengine_000032",
				ResManager.loadKDString("节点【%1$s】代码执行结果解析异常：%2$s", "gaiengine_000032", "ai-gai-core"), nodeName,
				errMsg).getErrorCode();
	}

	public static ErrorCode nodeExecuteError(String nodeName, String errMsg) {
		return new ErrorCodeProxy("gaiengine_000033",
				ResManager.loadKDString("节点【%1$s】执行异常：%2$s", "gaiengine_000033", "ai-gai-core"), nodeName, errMsg)
						.getErrorCode();
	}

	public static ErrorCode flowBuildError(String errMsg) {
		return new ErrorCodeProxy("gaiengine_000034",
				ResManager.loadKDString("流程解析构建发生异常：%1$s", "gaiengine_000034", "ai-gai-core"), errMsg)
						.getErrorCode();
	}

	public static ErrorCode flowBuildNodeError(String nodeName, String errMsg) {
		return new ErrorCodeProxy("gaiengine_000035",
				ResManager.loadKDString("节点 [%1$s] 构建失败：%2$s", "gaiengine_000035", "ai-gai-core"), nodeName, errMsg)
						.getErrorCode();
	}

	/**
	 * Takes no arguments but is still a method, so each call performs a fresh lookup and returns a
	 * new ErrorCode.
	 */
	public static ErrorCode skillIsNullError() {
		return new ErrorCodeProxy("gaiengine_000036",
				ResManager.loadKDString("获取技能失败，用户无权限或者无许可。", "gaiengine_000036", "ai-gai-core")).getErrorCode();
	}

	/**
	 * Codes from here on jump to higher number ranges (002110, 0025xx, 0011xx) under the same
	 * gaiengine prefix, so a code's prefix alone does not give its place in this file.
	 */
	public static final ErrorCode getNO_CONTEXT() {
		return new ErrorCodeProxy("gaiengine_002110",
				ResManager.loadKDString("会话上下文不存在", "gaiengine_002110", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getTOOL_NO_RETURN() {
		return new ErrorCodeProxy("gaiengine_002501",
				ResManager.loadKDString("工具调用返回值为空", "gaiengine_002501", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getTOOL_REQUEST_FAILED() {
		return new ErrorCodeProxy("gaiengine_002502",
				ResManager.loadKDString("工具调用失败", "gaiengine_002502", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getASSISTANT_ISNULL() {
		return new ErrorCodeProxy("gaiengine_001114",
				ResManager.loadKDString("助手不存在", "gaiengine_001114", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getASSISTANT_IS_DISABLE() {
		return new ErrorCodeProxy("gaiengine_001115",
				ResManager.loadKDString("助手未启用", "gaiengine_001115", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getUSER_BLG_ISNULL() {
		return new ErrorCodeProxy("gaiengine_001116",
				ResManager.loadKDString("用户无许可", "gaiengine_001116", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getUSER_NO_ASSISTANT() {
		return new ErrorCodeProxy("gaiengine_001117",
				ResManager.loadKDString("用户无助手权限", "gaiengine_001117", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getGET_PERMISSION_ERROR() {
		return new ErrorCodeProxy("gaiengine_001118",
				ResManager.loadKDString("获取权限异常", "gaiengine_001118", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getLLM_ERROR() {
		return new ErrorCodeProxy("gaillm_003001",
				ResManager.loadKDString("LLM 大模型处理错误", "gaillm_003001", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getEMBEDDING_ERROR() {
		return new ErrorCodeProxy("gaillm_003002",
				ResManager.loadKDString("Embedding失败", "gaillm_003002", "ai-gai-core")).getErrorCode();
	}

	/**
	 * A field rather than a getter, so the proxy runs only once, during class initialization, and
	 * every caller shares that single ErrorCode and its text.
	 */
	public static final ErrorCode LLM_TIME_OUT_ERROR = new ErrorCodeProxy("gaillm_003003",
			ResManager.loadKDString("LLM大模型处理超时", "gaillm_003003", "ai-gai-core")).getErrorCode();

	/**
	 * LLM_ERROR and EMBEDDING_ERROR use gai.llm codes, while getLLM_ERROR and getEMBEDDING_ERROR
	 * use gaillm_ codes with the same text. A check against one code will not match the other.
	 */
	public final static ErrorCode LLM_ERROR = new ErrorCode("gai.llm.003001",
			ResManager.loadKDString("LLM 大模型处理错误", "gai.llm.003001", "ai-gai-core"));

	public final static ErrorCode EMBEDDING_ERROR = new ErrorCode("gai.llm.003002",
			ResManager.loadKDString("Embedding失败", "gai.llm.003002", "ai-gai-core"));

	/**
	 * The code prefix is spelled gaimservie here and in the next getter and in the two MSERVICE
	 * getters, while getM_SERVICE_ERROR uses gaimservice. Code strings must be matched exactly as
	 * written.
	 */
	public static ErrorCode getSIDEBAR_LOADING_MSG() {
		return new ErrorCodeProxy("gaimservie_000003",
				ResManager.loadKDString("侧边栏正在加载，请稍后。", "gaimservie_000003", "ai-gai-core")).getErrorCode();
	}

	public static ErrorCode getSIDEBAR_NO_PER_MSG() {
		return new ErrorCodeProxy("gaimservie_000004",
				ResManager.loadKDString("选中的技能不存在，无权限或者无许可使用该技能。", "gaimservie_000004", "ai-gai-core"))
						.getErrorCode();
	}

	/**
	 * A static field resolved once at class initialization. Its number, 003003, is also used by
	 * LLM_TIME_OUT_ERROR, but the two prefixes differ, so the full codes stay distinct.
	 */
	public static final ErrorCode CHUNK_CHECK_FILE_ERR = new ErrorCodeProxy("gaichunk_003003",
			ResManager.loadKDString("chunk查询文件失败", "gaichunk_003003", "ai-gai-core")).getErrorCode();

	public static final ErrorCode getMSERVICE_NO_ROOT_PAGE_ID() {
		return new ErrorCodeProxy("gaimservie_000001",
				ResManager.loadKDString("微服务入参RootPageId不能为空", "gaimservie_000001", "ai-gai-core"))
						.getErrorCode();
	}

	public static final ErrorCode getMSERVICE_NO_CHAT_SESSION_ID() {
		return new ErrorCodeProxy("gaimservie_000002",
				ResManager.loadKDString("RootPageId没有查询到对应的chatSessionId", "gaimservie_000002", "ai-gai-core"))
						.getErrorCode();
	}

	public static final ErrorCode getINPUT_NOT_EMPTY_ERROR() {
		return new ErrorCodeProxy("gaiplugin_000001",
				ResManager.loadKDString("插件指令入参不对", "gaiplugin_000001", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getM_SERVICE_ERROR() {
		return new ErrorCodeProxy("gaimservice_003001",
				ResManager.loadKDString("mservice入参错误", "gaimservice_003001", "ai-gai-core")).getErrorCode();
	}

	/**
	 * Resolved once at class initialization, like the other field-based codes, rather than on each
	 * use.
	 */
	public static final ErrorCode ASSISTANT_IS_NONE_ERROR = new ErrorCodeProxy("gaiassistant_000001",
			ResManager.loadKDString("助手没有预置数据", "gaiassistant_000001", "ai-gai-core")).getErrorCode();

	public static final ErrorCode getASSISTANT_USER_ERROR() {
		return new ErrorCodeProxy("gaiassistant_000002",
				ResManager.loadKDString("chatSessionId有误", "gaiassistant_000002", "ai-gai-core")).getErrorCode();
	}

	/**
	 * No resource lookup, proxy or formatting is involved: errorMsg becomes the whole message
	 * exactly as the caller passes it, null included.
	 */
	public static ErrorCode containSensitiveWord(String errorMsg) {
		return new ErrorCode("gaitrust_000001", errorMsg);
	}

	/**
	 * Keeps the code of errorCode and builds a new ErrorCode whose message is
	 * String.format(errorCode.getMessage(), arg); the errorCode passed in is left as it was. For a
	 * message "error: %s" and arg "timeout", the result's message is "error: timeout". Fewer args
	 * than placeholders throws MissingFormatArgumentException, extra args are ignored, and a
	 * message with no placeholders comes back unchanged. A null errorCode, or a null message,
	 * throws NullPointerException.
	 */
	public static ErrorCode builErrorCode(ErrorCode errorCode, Object... arg) {
		return new ErrorCode(errorCode.getCode(), String.format(errorCode.getMessage(), arg));
	}

	/**
	 * The resource key Errors_15095495 differs from the code gaitrust_000002. The lookup uses the
	 * key and the returned ErrorCode carries the code, so changing one has no effect on the other.
	 * The same split applies to the three trust getters that follow.
	 */
	public static final ErrorCode TRUSTY_THIRD_CHECK_POSSIBLE = new ErrorCodeProxy("gaitrust_000002", ResManager.loadKDString(
			"内容安全机审服务：检测到您的请求中存在可疑的安全行为。", "Errors_15095495", "ai-gai-core")).getErrorCode();

	public static final ErrorCode getTRUSTY_THIRD_CHECK_NOT_PASS() {
		return new ErrorCodeProxy("gaitrust_000003",
				ResManager.loadKDString("您提问的内容我还没有学习到，请换个话题再试试吧。", "Errors_15095496", "ai-gai-core"))
						.getErrorCode();
	}

	/**
	 * The template keeps a %s, and no argument is passed for it here. If the returned message
	 * still holds that %s, builErrorCode in this class can fill it, for example
	 * builErrorCode(getTRUSTY_THIRD_CHECK_ERROR(), detail).
	 */
	public static final ErrorCode getTRUSTY_THIRD_CHECK_ERROR() {
		return new ErrorCodeProxy("gaitrust_000004",
				ResManager.loadKDString("内容安全机审服务发生异常，%s", "Errors_15095497", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getTRUSTY_SPLIT_ERROR() {
		return new ErrorCodeProxy("gaitrust_000005",
				ResManager.loadKDString("可信层处理流式数据时发生异常，%s", "Errors_15095498", "ai-gai-core")).getErrorCode();
	}

	public static ErrorCode getAGENT_NO_MODEL() {
		return new ErrorCodeProxy("gaiagent_000001", ResManager
				.loadKDString("助手未配置服务地址、语言模型或风格，请前往【AI能力中心 -> Agent服务】中配置。", "gaiagent_000001", "ai-gai-core"))
				.getErrorCode();
	}

	public static final ErrorCode AGENT_QUERY_ENTITY_NO_REPO = new ErrorCodeProxy("gaiagent_000002",
			ResManager.loadKDString("表单查询助手未配置知识库。", "gaiagent_000002", "ai-gai-core")).getErrorCode();

	public static final ErrorCode AGENT_NO_USER_MESSAGE = new ErrorCodeProxy("gaiagent_000003",
			ResManager.loadKDString("未查询到用户消息。", "gaiagent_000003", "ai-gai-core")).getErrorCode();

	public static ErrorCode plannerNotExisted(String planner) {
		return new ErrorCodeProxy("gaiagent_000004",
				ResManager.loadKDString("不支持的智能体执行器[%s]", "gaiagent_000004", "ai-gai-core"), planner).getErrorCode();
	}

	/**
	 * These three parse errors carry no argument and differ only by code, 000005 to 000007.
	 * parserLLMOutputError below is the one that includes the text that could not be parsed.
	 */
	public static final ErrorCode getFINAL_ANSWER_AND_PARSABLE_ACTION_ERROR_MESSAGE() {
		return new ErrorCodeProxy("gaiagent_000005",
				ResManager.loadKDString("解析出错：最终答案和动作节点同时存在。", "gaiagent_000005", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getMISSING_ACTION_AFTER_THOUGHT_ERROR_MESSAGE() {
		return new ErrorCodeProxy("gaiagent_000006",
				ResManager.loadKDString("解析出错：思考节点后缺少动作节点。", "gaiagent_000006", "ai-gai-core")).getErrorCode();
	}

	public static final ErrorCode getMISSING_ACTION_INPUT_AFTER_ACTION_ERROR_MESSAGE() {
		return new ErrorCodeProxy("gaiagent_000007",
				ResManager.loadKDString("解析出错：动作节点缺少输入。", "gaiagent_000007", "ai-gai-core")).getErrorCode();
	}

	/**
	 * The text is passed in full as the %s value, so the message grows with the size of the text.
	 */
	public static ErrorCode parserLLMOutputError(String text) {
		return new ErrorCodeProxy("gaiagent_000008",
				ResManager.loadKDString("无法解析LLM输出:%s", "gaiagent_000008", "ai-gai-core"), text).getErrorCode();
	}

	/**
	 * Uses the gairepo prefix with number 004001, while notSupportRepoType further down uses the
	 * same prefix with 000001.
	 */
	public static final ErrorCode getREPO_ID_CONVERT_ERROR() {
		return new ErrorCodeProxy("gairepo_004001",
				ResManager.loadKDString("REPO id转换出错，请检查输入的知识库id是否正确", "gairepo_004001", "ai-gai-core"))
						.getErrorCode();
	}

	public static final ErrorCode getNO_AICC_SERVICE() {
		return new ErrorCodeProxy("gaiaicc_000001",
				ResManager.loadKDString("提示词对应的模型服务不存在，请在【Agent平台】-【配置中心】-【模型服务】确认。", "gaiaicc_000001",
						"ai-gai-core"))
						.getErrorCode();
	}

	/**
	 * A method despite its constant-style name. number fills the single %s, which sits in
	 * parentheses at the end of the template.
	 */
	public static ErrorCode NO_LLM_4_AICC_SERVICE(String number) {
		return new ErrorCodeProxy("gaiaicc_000002",
				ResManager.loadKDString("模型服务没有关联模型或是暂时不支持的大模型类型,模型服务：(%s)", "gaiaicc_000002", "ai-gai-core"),
				number).getErrorCode();
	}

	/**
	 * Uses the gaichunk prefix rather than gairepo, even though the template refers to a
	 * knowledge-base recall JSON error; code matches must use gaichunk_003019.
	 */
	public static ErrorCode repoJsonDataError(String errorMsg) {
		return new ErrorCodeProxy("gaichunk_003019",
				ResManager.loadKDString("知识库召回 JSON 数据错误：%s", "gaichunk_003019", "ai-gai-core"), errorMsg)
						.getErrorCode();
	}

	/**
	 * errorMsg fills the %s that follows the validation text, and the code uses the gaiaicc prefix
	 * with number 000003.
	 */
	public static ErrorCode rerankParamError(String errorMsg) {
		return new ErrorCodeProxy("gaiaicc_000003",
				ResManager.loadKDString("rerank模型请求参数校验失败：%s", "gaiaicc_000003", "ai-gai-core"), errorMsg)
						.getErrorCode();
	}

	public static ErrorCode notSupportRepoType(String type) {
		return new ErrorCodeProxy("gairepo_000001",
				ResManager.loadKDString("不支持的知识库类型：%s", "gairepo_000001", "ai-gai-core"), type).getErrorCode();
	}
	
	/**
	 * billOperateError and billIdConvertionError share the gaioperate prefix and each pass msg as
	 * their single %s.
	 */
	public static ErrorCode billOperateError(String msg) {
		return new ErrorCodeProxy("gaioperate_000001",
				ResManager.loadKDString("对象操作错误：%s", "gaioperate_000001", "ai-gai-core"), msg).getErrorCode();
	}

	public static ErrorCode billIdConvertionError(String msg) {
		return new ErrorCodeProxy("gaioperate_000002",
				ResManager.loadKDString("【单据ID参数值】与【目标操作单据】ID类型不一致：%s", "gaioperate_000002", "ai-gai-core"), msg).getErrorCode();
	}
}
