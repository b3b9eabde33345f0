/*
 * Collects the string keys, numeric limits, status codes and a few localized texts that other code
 * reads, sorted into nested static holder classes by subject: prompts, knowledge repositories,
 * text chunks, task cache keys and the flow engine. Almost every field is a compile-time constant,
 * either a literal or a concatenation of literals and other constants, and Java copies such values
 * into each class that reads them, so a changed value takes effect in a reader only after that
 * reader is recompiled. The exceptions are RepoInfo.handle_file_type, an array; ENGINE.scriptCtx,
 * a shared map filled once when ENGINE is initialized; and five static methods that fetch
 * localized text through ResManager on every call. Several key strings appear again, as separate
 * literals, in more than one nested class.
 */
package kd.ai.gai.core;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.flow.connector.sys.GetContext;
import kd.ai.gai.core.flow.connector.sys.JavaActionInvoker;
import kd.ai.gai.core.flow.connector.sys.MessageInvoker;
import kd.ai.gai.core.flow.connector.sys.MicroServiceInvoker;
import kd.ai.gai.core.flow.connector.sys.MicroServiceInvoker2;
import kd.ai.gai.core.flow.connector.sys.openapi.OpenAPIToolKit;
import kd.bos.dataentity.resource.ResManager;

/**
 * Holds only static members; the top-level class carries cross-cutting keys, and each nested
 * static class groups the keys of one form, entity or subsystem, so the same string, such as "id"
 * or "output", can be declared under several owners.
 */
public class Constant {

	/**
	 * RepoInfo, RepoSchema, GaiPrompt and GaiTextChunk declare some of these same strings again as
	 * their own literals, so changing a value here leaves those copies unchanged.
	 */
	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String MASTERID = "masterid";
	
	public static final String DB_KEY = "aidb";

	// 云类型
	public static final String CLOUD_ID = "ai";
	// 云服务
	public static final String AICC_APPID = "aicc";
	/**
	 * Holds the same value as RepoSchema.APP_ID, but the two are declared separately, so keeping
	 * them equal means editing both.
	 */
	public static final String GAI_APPID = "gai";
	public static final String AICC_SERVICE = "AiccService";
	public static final String AICC_SYNC_METHOD = "syncService";
	public static final String AICC_ASYNC_METHOD = "asyncService";
	public static final String AICC_INIT_TENANT = "initTenant";
	public static final String AICC_DEL_INSTANCE = "deleteInstance";
	public static final String AICC_SAVE_INSTANCE = "saveInstance";
	public static final String AICC_QUERY_INSTANCES = "queryInstance";
	public static final String AICC_GET_SERVICE = "getService";
	public static final String AICC_STOP_METHOD = "stopStream";

	// 对话表单使用
	public static final String SOURCE_CODE_KEY = "sourceCode";
	public static final String SCENE_SESSIONID = "sceneSessionId";
	public static final String SCENE_FLAG = "scene";
	public static final String MAAS_PARAM_KEY = "maasParam";
	public static final String AICC_LOG_KEY = "aiccLogKey";
	public static final String AGENT_SOURCE_CODE = "agent_platform";
	public static final String KEY_SEND_USER_CHAT = "sendUserChat";
	/**
	 * The number and the id are unrelated literals; nothing in this class derives one from the
	 * other, so changing one does not update the other.
	 */
	public static final String GAI_GROUP_NUMBER = "AI_GAI";
	public static final long GAI_GROUP_ID = 606L;

	public static final String GPT_STREAM = "stream";

	public static final String IS_ENCRYPT = "isEncrypt"; // 是否是加密提示词对话

	/**
	 * All four keys start with notify_ms_ and end with cloudid, appid, service_name or
	 * method_name; their values are fixed strings that do not depend on CLOUD_ID, AICC_APPID or
	 * the callback names below.
	 */
	public static final String AICC_CLOUD_ID_FIELD = "notify_ms_cloudid";
	public static final String AICC_APP_ID_FIELD = "notify_ms_appid";
	public static final String AICC_SERVICE_FIELD = "notify_ms_service_name";
	public static final String AICC_METHOD_FIELF = "notify_ms_method_name";

	// 回调相关的固定配置
	public static final String AICC_CALLBACK_SERVICE = "GaiCallBackService";
	public static final String AICC_LLM_CALLBACK_METHOD = "llmNotify";
	public static final String AICC_EMBEDDING_CALLBACK_METHOD = "embeddingNotify";
	public static final String AICC_EMBEDDING_STRUCTURED_CALLBACK_METHOD = "embeddingStructuredNotify";
	// 回调优先级
	public static final String AICC_CONTEXT_KEY_PRIORITY = "priority";

	/**
	 * plugin的返回值
	 */
	public static final String OK = "0";

	/**
	 * 自控gai key
	 */
	public static final String SELF_CONTROL_GAI = "gpt_gai";
	/**
	 * 自控技能roll_gai key
	 */
	public static final String SELF_CONTROL_SKILL_GAI = "gpt_skill";
	/**
	 * 流程编辑页面的key
	 */
	public static final String SELF_CONTROL_FLOW = "ai_gai_gpt_flow";
	/**
	 * Both this key and SELF_CONTROL_FLOW_CODE_EDIT repeat the text of SELF_CONTROL_FLOW and add a
	 * suffix (_debug, _codeedit), but they are written out literally rather than built from it, so
	 * renaming the base key leaves both of them unchanged.
	 */
	public static final String SELF_CONTROL_FLOW_DEBUG = "ai_gai_gpt_flow_debug";

	public static final String SELF_CONTROL_FLOW_CODE_EDIT = "ai_gai_gpt_flow_codeedit";
	/**
	 * playground
	 */
	public static final String SELF_CONTROL_PLAYGROUND = "gai_gpt_playground";

	/**
	 * 提示词表单
	 */
	public static final String SELF_CONTROL_OPTIMIZATION_STREAM = "gai_optimization_stream";

	/**
	 * LLM 调用缓存 key
	 */
	public static final String CACHE_SEND_PRE = "ai_gai_send_cache_";

	/**
	 * Same text as the "ai-gai-core" literal passed to every ResManager.loadKDString call in this
	 * class; those calls use the literal, not this field.
	 */
	public static final String PROJECT_NAME = "ai-gai-core";

	/**
	 * 流完成标识
	 */
	public static final String LLM_DONE = "[DONE]";
	/**
	 * 流完成标识 data: [DONE]
	 */
	public static final String LLM_DONE_FULL = "data: [DONE]";

	/**
	 * Uses the underscore form that java.util.Locale.toString() gives for Chinese (China), not the
	 * hyphenated language tag "zh-CN", so it does not equal the output of Locale.toLanguageTag().
	 */
	public static final String LOCALEID_ZH_CN = "zh_CN";

	public static final String KEY_FLOW = "flow";

	/**
	 * The pattern letters read the same in java.text.SimpleDateFormat and
	 * java.time.format.DateTimeFormatter: MM is the month, mm the minutes and HH the hour from 0
	 * to 23. Formatted values are 19 characters long here, 10 with DATE_FORMAT and 23 with
	 * DATE_TIME_FORMAT_MS, which adds .SSS milliseconds.
	 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final String DATE_FORMAT = "yyyy-MM-dd";

	public static final String DATE_TIME_FORMAT_MS = "yyyy-MM-dd HH:mm:ss.SSS";

	public static final String AI_GAI_THREAD_POOL_PREFIX = "ai-gai-threadPool";

	/**
	 * 32767 equals Short.MAX_VALUE and matches the per-cell character limit of Excel worksheets,
	 * so a cell cannot hold a longer text.
	 */
	public static final int EXCEL_CELL_MAX_LENGTH = 32767;

	public static final String DEFAULT_CLIENT_TYPE = "cosmicPC";

	/**
	 * AI填报
	 */
	public static final String PARSE_FLOW = "parse_flow";
	public static final String FILE_PROCESS = "file_process";
	/**
	 * 是否开启AI助手
	 */
	public static final String ENABLE_AI_REPORT = "enableAIReport";
	/**
	 * AI助手初始配置
	 */
	public static final String AI_REPORT_INIT_CONFIG = "ai_report_init_config";
	/**
	 * 导出定制符号内容的配置
	 */
	public static final String AI_REPORT_EXPORT_CONFIG = "ai_report_export_config";
	/**
	 * 是否开启AI创可贴
	 */
	public static final String ENABLE_AI_CREATOR = "enableAICreator";
	/**
	 * AI创可贴 快捷项
	 */
	public static final String AI_CREATOR_CONFIG = "ai_creator_config";

	/**
	 * 是否开启报告编辑功能
	 */
	public static final String ENABLE_REPORT_EDIT = "enableReportEdit";

	/**
	 * 默认的自定义样式配置
	 */
	public static final String DEFAULT_CUSTOM_CONFIG = "{\"heading1\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":16,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},"

			+ "\"heading2\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":14,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},"

			+ "\"heading3\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":12,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},"

			+ "\"heading4\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":11,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},"

			+ "\"heading5\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},"

			+ "\"heading6\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#000000\",\"bold\":true,\"lineSpacing\":1.0},"

			+ "\"paragraph\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10.5,\"color\":\"#000000\",\"bold\":false,\"lineSpacing\":1.0},"

			+ "\"toc\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10.5,\"color\":\"#000000\",\"bold\":false,\"lineSpacing\":1.0},"

			+ "\"header\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#666666\",\"bold\":true,\"align\":\"center\",\"imageWidth\":100,\"imageHeight\":30},"

			+ "\"footer\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":10,\"color\":\"#666666\",\"bold\":false,\"align\":\"center\",\"imageWidth\":100,\"imageHeight\":30},"

			+ "\"watermark\":{\"fontFamily\":\"Microsoft YaHei\",\"fontSize\":45,\"color\":\"#dddddd\",\"bold\":true,\"rotation\":-30}}";

	// 报告相关流程ID
	public static final long PROCESS_ID_REPORT_GEN = 2464051778581195776L;
	/**
	 * The three process ids are long literals beyond the int range, hence the L suffix. When
	 * comparing them with boxed Long values, use equals or longValue(), because == on two Long
	 * objects matches reliably only for the small cached range from -128 to 127.
	 */
	public static final long PROCESS_ID_OUTLINE_PARSE = 2464051657407752192L;
	public static final long PROCESS_ID_HIGH_LIGHT = 2464051884663532544L;

	/**
	 * Looks the text up through ResManager on every call instead of storing it, so each call
	 * returns whatever the lookup gives at that moment; the second argument is a literal used by
	 * no other call in this class.
	 */
	public static String getGaiAppName() {
		return ResManager.loadKDString("Agent平台", "Constant_15095460", "ai-gai-core", new Object[0]);
	}

	/**
	 * Keys for a single form. CALLBACK_ACTION_ID is FORM_ID's text with _callback appended, but it
	 * is written as its own literal, and SERVICE_NUMBER has the same value as
	 * SimpleChat.SERVICE_NUMBER.
	 */
	public static class GaiPromptStyle {
		public static final String FORM_ID = "gai_prompt_style";
		public static final String CALLBACK_ACTION_ID = "gai_prompt_style_callback";
		// 编号
		public static final String SERVICE_NUMBER = "serviceNumber";
		// 风格分录
		public static final String ENTRYENTITY = "entryentity";
		// 大模型风格
		public static final String LLMSTYLE = "llmStyle";
		// 进阶风格详细说明
		public static final String ADVANCED_STYLE = "advanced_style";

	}

	/**
	 * MESSAGE shares the value "message" with Vision.MESSAGE and BillOperate.output_var_message;
	 * the three are independent fields.
	 */
	public static class SimpleChat {
		public static final String USER_INPUT = "userInput";
		public static final String INIT_CONTENT = "initConent";
		public static final String SERVICE_NUMBER = "serviceNumber";
		public static final String SIMPLE_CHAT_RESULT = "simpleChatResult";
		public static final String MESSAGE = "message";
	}

	/**
	 * The six type, name and desc values here are the same strings as in the deprecated
	 * GaiProcess, so code can move from GaiProcess to these fields without changing any key it
	 * reads or writes.
	 */
	public static class Operation {
		public static final String KEY_ENTRYENTITY_INPUT = "input";
		public static final String KEY_ENTRYENTITY_OUTPUT = "output";
		public static final String KEY_INPUT_TYPE = "input_type";
		public static final String KEY_INPUT_NAME = "input_name";
		public static final String KEY_INPUT_DESC = "input_desc";
		public static final String KEY_OUTPUT_TYPE = "output_type";
		public static final String KEY_OUTPUT_NAME = "output_name";
		public static final String KEY_OUTPUT_DESC = "output_desc";
	}

	/**
	 * AI流程属性
	 */
	@Deprecated
	public static class GaiProcess {

		/**
		 * AI结构化处理表 输出参数 参数key
		 */
		public static final String KEY_OUTPUT_NAME = "output_name";
		public static final String KEY_OUTPUT_TYPE = "output_type";
		public static final String KEY_OUTPUT_DESC = "output_desc";

		/**
		 * AI流程表 其它分录
		 */

		// 文件关联 附件key
		public static final String KEY_FILEIDS = "fileids";

		/**
		 * 输入参数entity
		 */
		public static final String KEY_INPUT_NAME = "input_name";
		public static final String KEY_INPUT_TYPE = "input_type";
		public static final String KEY_INPUT_DESC = "input_desc";
	}
	
	/**
	 * The button keys fall into sets told apart by their suffix or number: the _out set for the
	 * output entry, the _cus set for the custom entry and advconbaritemap2 to 5 for the answer
	 * reference entry; most keys are plain lower-case strings matching their field names.
	 */
	public static class GaiPrompt {
		public static final String form_id = "gai_prompt";
		/**
		 * Same value as Constant.SELF_CONTROL_PLAYGROUND, but a separate literal, so the two can
		 * drift apart if only one is edited.
		 */
		public static final String prompt_test_control = "gai_gpt_playground";
		// 编号
		public static final String number = "number";
		// 名称
		public static final String name = "name";
		// 智能助手
		public static final String blgids = "blgids";
		// 描述
		public static final String desc = "desc";
		// 是否预设
		public static final String ispreset = "ispreset";
		// 是否加密
		public static final String isencrypted = "isencrypted";
		// 结果
		public static final String result = "result";
		// 输出变量分录
		public static final String out_entry_id = "out_var_configs";
		// 是否json结构
		public static final String analysis_json = "analysis_json";
		// 输出字段
		public static final String out_var = "out_var";
		// 参数名称
		public static final String out_var_name = "out_var_name";
		// 参数类型
		public static final String out_var_type = "out_var_type";
		// 输出结果解析
		public static final String out_json_analysis = "out_json_analysis";
		// 新增操作按钮
		public static final String out_var_newentry = "newentry_out";
		// 删除操作按钮
		public static final String out_var_deleteentry_out = "deleteentry_out";
		// 上移操作按钮
		public static final String out_var_moveentryup_out = "moveentryup_out";
		// 下移操作按钮
		public static final String out_var_moveentrydown_out = "moveentrydown_out";
		// 其它参数分录
		// 用户输入
		public static final String user_input = "user_input";

		// 模版变量新增值，固定传newentry
		public static final String operate_newentry = "newentry";
		// 存量知识库名称
		public static final String pre_var = "pre_var";
		// 模版变量名称
		public static final String field_var = "var";
		// 模版变量名称 新的
		public static final String var_name = "var_name";
		// 变量类型
		public static final String var_type = "var_type";
		// 模型风格
		public static final String model_style = "model_style";
		// 设置智能大脑
		public static final String language_model = "language_model";
		// 输出类型
		public static final String out_field_type = "out_field_type";

		// 自定义分录
		public static final String var_newentry = "newentry_cus";
		// 删除操作按钮
		public static final String var_deleteentry = "deleteentry_cus";
		// 上移操作按钮
		public static final String var_moveentryup = "moveentryup_cus";
		// 下移操作按钮
		public static final String var_moveentrydown = "moveentrydown_cus";

		// 提示词模版
		public static final String prompt = "prompt";

		// 是否大批量标识
		public static final String prompt_tag = "prompt_tag";
		public static final String prompt_largecontent_tag = "largecontent_tag";

		// 是否二次确认
		public static final String confirm = "confirm";
		// 二次确认弹框内容
		public static final String confirm_desc = "confirm_desc";

		// 自定义变量
		public static final String var_configs = "var_configs";
		/**
		 * Repeats the value of out_entry_id, so both fields name the same entry; renaming the
		 * entry means updating both literals.
		 */
		public static final String out_var_configs = "out_var_configs";
		// 回答参考分录
		public static final String pompt_repo_config = "prompt_repo_config";
		// 上下文记忆轮次
		public static final String remember_count = "remembercount";
		// 知识库ID
		public static final String repoid = "repoid";
		// 知识库名称
		public static final String repo_name = "repo_name";
		// 知识库文档总数
		public static final String doc_total = "doc_total";
		// 知识库类型
		public static final String repo_type = "repotype";

		// 回答参考分录 按钮
		public static final String repo_newentry = "advconbaritemap2";
		/**
		 * The four reference-entry buttons form one numbered run from 2 to 5, in this order: new,
		 * delete, move up, move down.
		 */
		public static final String repo_deleteentry = "advconbaritemap3";
		public static final String repo_moveup = "advconbaritemap4";
		public static final String repo_movedown = "advconbaritemap5";
		// 新增知识库操作
		public static final String op_newrepo = "custom_newrepo";
		// 新聊天知识库操作，在聊天页面隐藏“非预设提示词不能创建知识库”提示
		public static final String tap_newrepo = "tap_newrepo";

		// ------参数收集器
		public static final String BOS_LIST_F7 = "bos_listf7";

		// 提示词优化模版名称
		public static final String PROMPT_OPTIMITIZE_TEMPLATE_NAME = "{{name}}";

		// 提示词优化模版
		public static final String PROMPT_OPTIMITIZE_TEMPLATE_PROMPT = "{{prompt}}";

		/**
		 * Builds the default prompt-optimization text through ResManager on each call, passing
		 * eight newline arguments for the %s slots. The text contains {{name}} and {{prompt}}, the
		 * exact values of PROMPT_OPTIMITIZE_TEMPLATE_NAME and PROMPT_OPTIMITIZE_TEMPLATE_PROMPT,
		 * so the placeholders in the text and those two constants must be edited together.
		 */
		public static String getTemplateDefaultPrompt() {

			// Slot count: four %s in the opening part, up to and including the one after the
			// requirements heading, then one after each of rules 1 to 4, giving eight, and these
			// match the eight "\n" entries one to one. Adding a slot without an argument, or an
			// argument without a slot, breaks that pairing.
			return ResManager.loadKDString(
					"你是一位大模型提示词优化专家，请根据提示词名称和内容优化以下提示词内容，来指导大模型进行内容生成。%s**提示词名称**：{{name}}%s**提示词内容**：{{prompt}}%s要求：%s"
							+ "1.如果**提示词内容**为空，则只根据提示词名称进行构思并生成提示词内容。如果提示词内容不为空，则只根据提示词内容，输出优化后的提示词。%s"
							+ "2.从这些维度优化：消除歧义性、增强逻辑连贯性、提高可执行性、确保意图明确性。%s"
							+ "3.提示词内容要清晰、精确、易于理解，在保持质量的同时，尽可能简洁。%s"
							+ "4.保留原提示词内容的核心功能。%s5.只需要输出提示词内容即可，不要输出任何描述或解释。",
					"Constant_15096312", "ai-gai-core", new Object[] { "\n", "\n", "\n", "\n", "\n", "\n", "\n", "\n" });
		}

		/**
		 * ENCRYPT has the same value as GaiPromptEnDecrypt.ENCRYPT, while Constant.IS_ENCRYPT
		 * ("isEncrypt") and GaiPrompt.isencrypted are different strings, not aliases of it.
		 */
		public static final String CUSTOM_STYLE = "customstyle";

		// 是否加密
		public static final String ENCRYPT = "encrypt";

	}

	/**
	 * Statuses here are single letters stored as strings, and the enable and full-text flags are
	 * the strings "1" and "0", not booleans, so a test against them needs String equals with these
	 * constants.
	 */
	public static class RepoInfo {
		// gai数据动作视图
		public static final String upload_view = "gai_repo_upload_files";
		public static final String show_chunk_view = "gai_repo_show_chunk";
		// 支持的文件类型
		public static final String[] handle_file_type = new String[] { "text", "pdf", "json", "docx", "doc" };
		/**
		 * Three of the five entries in handle_file_type have a single constant here (text, pdf,
		 * json); docx and doc have none, and handle_db's value "db" is not in the array.
		 */
		public static final String handle_text = "text";
		public static final String handle_pdf = "pdf";
		/**
		 * Standard MIME types: application/msword for the binary .doc format, and the OOXML
		 * wordprocessingml type for .docx.
		 */
		public static final String MIMU_word = "application/msword";
		public static final String MIMU_words = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		public static final String handle_json = "json";
		public static final String handle_db = "db";
		public static final String form_id = "gai_repo_info";
		public static final String id = "id";
		public static final String number = "number";
		public static final String name = "name";
		public static final String useorg = "useorg";
		public static final String creator = "creator";
		public static final String modifytime = "modifytime";
		public static final String index_method = "index_method";
		public static final String file_total = "file_total";
		// 处理状态
		public static final String status = "status";
		/**
		 * Repository status uses the letters A to D; GaiTextChunk.status and file_status reuse
		 * some of the same letters with their own meanings, so a letter can only be read together
		 * with the field it came from.
		 */
		public static final String status_init = "A"; // 待执行
		public static final String status_running = "B"; // 执行中
		public static final String status_useable = "C"; // 可用
		public static final String status_error = "D"; // 执行异常

		// 是否启用
		public static final String enable = "enable";
		/**
		 * Only "1" and "0" are defined; null, an empty string or any other value matches neither
		 * constant.
		 */
		public static final String enable_Y = "1";
		public static final String enable_N = "0";

		// 是否启用全文检索
		public static final String isfulltext = "isfulltext";
		public static final String isfulltext_Y = "1";// 启用
		public static final String isfulltext_N = "0";// 禁用

		// 计算相似度的算法
		public static final String metric_type = "metric_type";
		/**
		 * Both values are lower case, so a value such as "L2" fails an equals test against
		 * metric_type_L2.
		 */
		public static final String metric_type_L2 = "l2";
		public static final String metric_type_COSINE = "cosine";

		// 知识库来源
		public static final String repo_source = "repo_source";
		/**
		 * repo_source_ms_db is repo_source_ms followed by _db, so startsWith("ms") accepts both,
		 * while equals tells them apart.
		 */
		public static final String repo_source_dev = "dev"; // 自己研发的知识库
		public static final String repo_source_ms = "ms"; // 云服务知识库
		public static final String repo_source_ms_db = "ms_db"; // 云服务知识库

		// 知识库类型
		public static final String type = "type";
		public static final String type_QA = "qa"; // 问答
		public static final String type_code_gen = "kd_code_gen"; // 代码生成

		public static final String chunk_strategy = "chunk_strategy";
		public static final String chunk_maxlength = "chunk_maxlength";

		// 定制切割标识符
		public static final String identifierType = "identifiertype";
		/**
		 * PRESET and CUSTOM are ints, unlike the string codes elsewhere in this class, so they are
		 * compared with == or against a parsed number, not with equals on a string.
		 */
		public static final int PRESET = 1;// 预设
		public static final int CUSTOM = 2;// 自定义
		public static final String combo_presetIdentifier = "combo_presetidentifier";
		public static final String text_customIdentifier = "text_customidentifier";

		// 文本预处理
		public static final String checkbox_replacesymbol = "checkbox_replacesymbol"; // 替换表格和代码中的换行符
		public static final String checkbox_deleteurl = "checkbox_deleteurl"; // 删除文本中的超链接

		// 描述
		public static final String desc = "desc";

		// 文档管理
		public static final String doc_manage = "doc_manage";
		// 文件名称
		public static final String file_name = "file_name";
		// 文件类型
		public static final String file_type = "file_type";
		// 文件地址
		public static final String file_path = "file_path";
		// 进度条
		public static final String file_progress = "progress";
		// 处理日志
		public static final String file_log = "log";
		// 文件链接
		public static final String file_url = "url";
		// 标题
		public static final String file_title = "title";
		// 文件大小
		public static final String file_size = "file_size";
		// 文字总数
		public static final String string_num = "string_num";
		// 命中次数
		public static final String hit_num = "hit_num";
		// 创建时间
		public static final String create_date = "create_date";
		// 临时地址
		public static final String file_tmp_path = "file_tmp_path";

		// 文件来源
		public static final String file_source = "file_source";
		/**
		 * file_source_db has the same value "db" as handle_db and GaiTextChunk.source_db, but
		 * these constants belong to different fields.
		 */
		public static final String file_source_doc = "doc"; // 本地文档
		public static final String file_source_html = "html"; // html 文件转为知识
		public static final String file_source_code_gen = "code"; // 代码知识库
		public static final String file_source_db = "db"; // 单据转为知识库
		public static final String file_source_bill = "bill"; // 反单据转为知识库

		// 链接替换的域名，站点地址标识
		public static final String link_domain_identifying = "{domainContextUrl}";
		/**
		 * Regex-escaped form of link_domain_identifying. In java.util.regex, { and } mark a
		 * repetition count, so a pattern has to escape them; this value suits replaceAll, and the
		 * unescaped value suits the literal String.replace. Editing one without the other breaks
		 * the match.
		 */
		public static final String link_domain_identifying_replace = "\\{domainContextUrl\\}";

		public static final String file_status = "file_status";

		/**
		 * file_status uses eleven distinct letters, A to K, one per state, and they do not follow
		 * the processing order: B and F are the two running states, C is success, E is temporary
		 * and H is invalid. Every letter from A to K is already taken.
		 */
		public static final String file_status_upload = "A"; // 待执行
		public static final String file_status_running_chunk = "B"; // 文本切割中
		public static final String file_status_running_embedding = "F"; // 文本分词中
		public static final String file_status_success = "C"; // 成功
		public static final String file_status_err_chunk = "D"; // 文本切割异常
		public static final String file_status_err_embedding = "G"; // 文本分词异常
		public static final String file_status_err_del = "H"; // 失效

		public static final String file_status_temp = "E"; // 暂存

		/**
		 * The I, J, K trio has its own running, success and error letters, separate from C and
		 * D/G, so a success test against file_status_success alone does not match J.
		 */
		public static final String file_status_running_ft = "I"; // 文本分词中
		public static final String file_status_success_ft = "J"; // 成功
		public static final String file_status_err_ft = "K"; // 文本分词异常

		// 切片页面显示
		public static final String show_repo_id = "showRepoId";
		public static final String show_file_id = "showFileId";

		public static final String structRepoFormId = "gai_struct_repo";

	}

	public static class RepoTask {

		/**
		 * The factors all carry the L suffix, so the product is computed in long arithmetic: 120 ×
		 * 60 × 1000 = 7,200,000.
		 */
		public static final long ms_max_task_time = 120L * 60L * 1000L;// 任务超时时间，2小时

	}

	/**
	 * F_REPOD_ID's value is the camel-case "repoId", unlike the lower-case "repoid" of
	 * GaiTextChunk.repo_id, GaiPrompt.repoid and RepoSchema.REPO_ID, so these keys are not
	 * interchangeable.
	 */
	public static class RepoVector {
		// 向量化维度
		public static final int VECTOR_SIZE = 1536;

		public static final String F_ID = "id";
		public static final String F_VECTOR = "vector";
		public static final String F_REPOD_ID = "repoId";
	}

	/**
	 * ai文本分段
	 * 
	 */
	public static class GaiTextChunk {

		public static final String form_id = "gai_text_chunk";
		public static final String ID = "id";

		// 数据處理狀態
		public static final String status = "status";
		public static final String status_init = "A"; // 待执行
		public static final String status_embedding_running = "B"; // 执行中
		public static final String status_success = "C"; // 执行完成
		public static final String status_error = "D"; // 执行异常

		// 知识库repoid
		public static final String repo_id = "repoid";

		// 文件主键ID
		public static final String file_id = "fileid";

		// 分页序号
		public static final String page_id = "pageid";

		// 任务id
		public static final String task_id = "taskid";

		/**
		 * The only camel-case key among the lower-case chunk keys; it must be used with exactly
		 * this casing.
		 */
		public static final String businessId = "businessId";

		// 分段来源
		public static final String source = "source";
		public static final String source_link = "link"; // 文件链接
		public static final String source_db = "db"; // 文档库

		// 分段序号
		public static final String order = "order";
		// 分段标题
		public static final String title = "title";

		public static final String url = "url";
		// 分段内容
		public static final String content = "content";
		// 分段内容文本结构化
		public static final String content_tag = "content_tag";

		// 代码分段
		public static final String code_content = "code_content";
		// 代码分段文本结构化
		public static final String code_content_tag = "code_content_tag";
		
		//总字符串大小
		public static final String strigtotal = "strigtotal";

	}
	
	/**
	 * TAG is the first character shared by THINKBEGIN and THINKEND, so a "<" seen on its own can
	 * be the start of either tag; the full tags are 7 and 8 characters long.
	 */
	public static class DeepSeekConstant {

	    public static final String TAG = "<";
	    public static final String THINKBEGIN = "<think>";
	    public static final String THINKEND = "</think>";

	    /**
	     * Both keys end in an underscore, so an appended suffix stays separate from the base text;
	     * for example, THINK_TAG_FLAG + "42" gives "thinkTagFlag_42".
	     */
	    public static final String THINK_TAG_FLAG = "thinkTagFlag_";//记录标签[心记录,截止DONE 结束心等待下一个标签 ]
	    public static final String THINK_TAG_BUFFER = "thinkTagBuffer_";
	    

	    // 工具类不需要实例化
	    private DeepSeekConstant() {
	    }
	}

	// 知识库引用标识符
	public static class KnowledgeQuote {
		/**
		 * Eight '#' characters. Outside COMMENTS mode, '#' has no special meaning in
		 * java.util.regex, so the value can be passed to split or replaceAll unescaped.
		 */
		public static final String IDENTIFIER = "########";
		
		/**
		 * The private constructor stops code outside Constant from creating instances; the class
		 * only carries IDENTIFIER.
		 */
		private KnowledgeQuote() {
        }
	}

	// 缓存处理逻辑
	public static class TaskCache {

		// llm 任务id缓存前缀
		public static final String LLM_TASK_PRE = "llmTask";

		// 向量化任务缓存前缀
		public static final String EMBEDDING_TASK_PRE = "EbTask";

		// 向量化任务缓存前缀
		public static final String STRUCTURED_EMBEDDING_TASK_PROCESSING_PRE = "SebTask_processing";
		/**
		 * SebTask_success is also the leading text of SebTask_success_content, so a startsWith
		 * scan for the first prefix also matches keys built on the second. The same overlap exists
		 * between prompt and prompt_react, and between usedKnowledge and usedKnowledge_chunk.
		 */
		public static final String STRUCTURED_EMBEDDING_TASK_SUCCESS_PRE = "SebTask_success";
		public static final String STRUCTURED_EMBEDDING_TASK_FAILED_PRE = "SebTask_failed";
		public static final String STRUCTURED_EMBEDDING_TASK_SUCCESS_CONTENT_PRE = "SebTask_success_content";

		// 累计文本缓存
		public static final String CHAT_TASK_STREAM_BUFFER_PRE = "streamBuffer";

		public static final String CHAT_TASK_STREAM_BUFFER_HAS_THINK_PRE = "streamHasThink";

		// 思考bufffer
		public static final String CHAT_TASK_STREAM_BUFFER_THINK_PRE = "streamThinkBuffer";
		public static final String CHAT_TASK_STREAM_BUFFER_THINK_NEWLINE = "streamThinkNewLine";

		// 累计文本缓存(知识库渲染)
		public static final String CHAT_TASK_STREAM_REPO_BUFFER_PRE = "streamRepoBuffer";

		// 累计思考缓存(知识库渲染)
		public static final String CHAT_TASK_STREAM_REPO_BUFFER_THINK_PRE = "streamRepoThinkBuffer";

		//知识库引用表引用的chunkId(流式返回)
		public static final String CHAT_TASK_STREAM_USED_FILE_IDS = "usedFileIds"; 
		public static final String CHAT_TASK_STREAM_USED_KNOWLEDGE = "usedKnowledge";
		//知识库引用表引用的chunkId(流式返回 ,最后返回使用)
		public static final String CHAT_TASK_STREAM_USED_KNOWLEDGE_CHUNK = "usedKnowledge_chunk"; 
		//知识库需要缓存的字段id
		public static final String CHAT_TASK_STREAM_NEEDCACHED_KNOWLEDGE = "needcachedKnowledge";
		
		// 技能任务的prompt缓存前缀
		public static final String CHAT_TASK_PROMPT_PRE = "prompt";

		/**
		 * Built from CHAT_TASK_PROMPT_PRE at compile time as "prompt_react", so changing the base
		 * value changes this one too, once readers are recompiled.
		 */
		public static final String CHAT_TASK_PROMPT_PRE_REACT = CHAT_TASK_PROMPT_PRE + "_react";

		// 聊天消息文件预览缓存
		public static final String CHAT_FILE_PREVIEW = "filePreview";

		// 停止流
		public static final String STOP_STREAM = "stop_stream";

		// 记录标签[]
		public static final String CHAT_TASK_THINK_TAG = "streamThinkTag_";
		
		// 累积文本缓存(真实的累计，存储时由于缓冲分割区的原因)
		public static final String CHAT_TASK_STREAM_TRUSTY_BUFFER = "streamTrustyBuffer";

		// 累积深度标签思考(真实的累计，存储时由于缓冲分割区的原因)
		public static final String CHAT_TASK_STREAM_TRUSTY_THINK_BUFFER = "streamTrustyThinkBuffer";
		
		//缓冲的消息队列，最后按趟持久化
		public static final String CHAT_TASK_STREAM_MESSAGEQUEUE_BUFFER="streamMessageQueueBuffer";

	}

	/**
	 * 任务回调重试配
	 */
	public static class CallbackRetry {

		/**
		 * Doubling from 100 ms gives 100, 200, 400, 800, so a cap of 500 ms binds from the fourth
		 * step on. If each of the eight retries waited one interval, the total would be 100 + 200
		 * + 400 + 5 × 500 = 3,200 ms.
		 */
		public static final int MAX_RETRIES = 8;
		// 初始最小延迟时间
		public static final long INITIAL_RETRY_INTERVAL_MS = 100;
		// 最大延迟时间
		public static final long MAX_RETRY_INTERVAL_MS = 500;
		// 指数倍率
		public static final double BACKOFF_MULTIPLIER = 2.0;

		private CallbackRetry() {
		}
	}

	/**
	 * Node ids 0 and 1 are fixed for start and end, and the *_PROPERTY_NAME values address
	 * start-node variables as "<node id>.<variable>".
	 */
	public static class ENGINE {
		public static final int START_NODE_ID = 0;
		public static final int END_NODE_ID = 1;

		public static final String START_FLOW_MESSAGE = "startFlowMessage";

		/**
		 * The prefix ends with a dot, so every variable built from it takes the form
		 * system.<name>, for example system.user_input and system.chat_history.
		 */
		public static final String SYSTEM_VAR_PREFIX = "system.";
		public static final String USER_INPUT = Constant.ENGINE.SYSTEM_VAR_PREFIX + "user_input";
		/**
		 * The int 0 is concatenated with "." and USER_INPUT at compile time, giving
		 * "0.system.user_input"; the next two lines give "0.system.chat_history" and
		 * "0.system.chat_sessionid".
		 */
		public static final String USER_INPUT_PROPERTY_NAME = START_NODE_ID + "." + USER_INPUT;
		/**
		 * CHAT_HISTORY and CHAT_SESSION are declared further down. The qualified forward reference
		 * compiles and yields the full text only because both are constant expressions inlined at
		 * compile time; if either stopped being a constant, this line would read it before
		 * initialization and produce "0.null".
		 */
		public static final String CHAT_HISTORY_PROPERTY_NAME = START_NODE_ID + "." + Constant.ENGINE.CHAT_HISTORY;
		public static final String CHAT_SESSION_PROPERTY_NAME = START_NODE_ID + "." + Constant.ENGINE.CHAT_SESSION;

		public static final String USER_ATTACHMENTS = Constant.ENGINE.SYSTEM_VAR_PREFIX + "user_attachments";

		public static final String USER_GAI_ATTACHMENTS_ID = Constant.ENGINE.SYSTEM_VAR_PREFIX + "user_gai_attachments_id";

		/**
		 * These three output keys have no system. prefix, unlike the variables built from
		 * SYSTEM_VAR_PREFIX.
		 */
		public static final String PROMPT_OUTPUT = "prompt_output";

		public static final String REASONING_OUTPUT = "reasoning_output";

		public static final String PROMPT_REFERENCE_OUTPUT = "reference_output";

		// 画布异步生成结果内容时用于关联根分录ID
		public static final String PAGE_ID = "PAGE_ID";
		// 画布异步生成结果内容时用于关联子项的根ID
		public static final String ROOT_PAGE_ID = "ROOT_PAGE_ID";

		// 用户聊天历史
		public static final String CHAT_HISTORY = SYSTEM_VAR_PREFIX + "chat_history";
		// 用户聊天会话信息
		public static final String CHAT_SESSION = SYSTEM_VAR_PREFIX + "chat_sessionid";
		// 用户聊天环境
		public static final String CHAT_ENVIRONMENT = SYSTEM_VAR_PREFIX + "chat_environment";

		public static final String SKILL_ID = SYSTEM_VAR_PREFIX + "skill_id";

		// 用户最近N条对话历史
		public static final String USER_CHAT_HISTORY = SYSTEM_VAR_PREFIX + "user_chat_history";

		public static final String FILES = SYSTEM_VAR_PREFIX + "files";

		public static final String EXECUTE_DATE = SYSTEM_VAR_PREFIX + "execute_date"; // 任务执行日期

		public static final String CONTEXT = SYSTEM_VAR_PREFIX + "context"; // 执行上下文

		public static class UserChatHistory {
			public static final String USER = "user";
			public static final String ASSISTANT = "assistant";
			public static final String ROLE = "role";
			public static final String CONTENT = "content";
		}

		public static class Files {
			public static final String ID = "id";
			public static final String NAME = "name";
			public static final String URL = "url";
		}

		/**
		 * All keys are camel-case except LANGUAGE, whose value is the short "lang".
		 */
		public static class FlowContext {
			public static final String USER_ID = "userId";
			public static final String USER_NAME = "userName";
			public static final String USER_NUMBER = "userNumber";
			public static final String ORG_ID = "orgId";
			public static final String ACCOUNT_ID = "accountId";
			public static final String TENANT_ID = "tenantId";
			public static final String LANGUAGE = "lang";
			public static final String DOMAIN_URL = "domainUrl";
		}

		/**
		 * The flag is the upper-case string "TRUE". Boolean.toString(true) gives "true", which
		 * equals() does not match, while equalsIgnoreCase and Boolean.parseBoolean both accept
		 * "TRUE".
		 */
		public static final String STOPPED_FLAG = "TRUE";
		public static final String ASK_USER_OUTPUT = "askUser_output";
		public static final String ASK_USER_RESPONSE = "user_response";
		public static final String ASK_USER_OPTION_ID = "optionId";
		public static final String ASK_USER_OPTION_CONTENT = "optionContent";

		public static final String ALLOW_USER_INPUT = "allowUserInput";

		public static final String SSE_AUTO_CLOSE = "sseAutoClose"; 

		/**
		 * The suffix begins with an underscore, so appending it keeps a separator; for example,
		 * "abc" + this suffix gives "abc_ASK_USER". FLOW_PROFILE follows the same pattern.
		 */
		public static final String ASK_USER_CACHE_KEY_SUFFIX = "_ASK_USER";
		public static final String SUP_INDEX_CACHE_KEY = "supIndex";

		/**
		 * Same number as MAX_PROCESS_LIMIT below, but the two are separate constants.
		 */
		public static final int MAX_LOOP_COUNT = 200;
		public static final String LOOP_BREAK = "loopBreak";
		public static final String LOOP_INDEX = "loopIndex";

		public static final String PARALLEL_INDEX = "parallelIndex";
		public static final String PARALLEL_LIMIT = "parallelLimit";

		public static final String PARENT_MEMORY_PROPERTIES = "parentMemoryProperties";

		public static final String PARALLEL_BLOCK_INPUT_PREFIX = "parallelBlockInput";

		/**
		 * -1 lies below any non-negative index, so it cannot equal a real position; the defaults 3
		 * and 100 sit within their maximums of 10 and 200.
		 */
		public static final int DEFAULT_PARALLEL_INDEX = -1;
		public static final int MAX_PARALLEL_LIMIT = 10;
		public static final int DEFAULT_PARALLEL_LIMIT = 3;
		public static final int MAX_PROCESS_LIMIT = 200;
		public static final int DEFAULT_PROCESS_LIMIT = 100;
		public static final String FLOW_PARALLEL_THREAD_POOL_PREFIX = "ai-gai-flow-parallel-threadPool";
		/**
		 * Computed in int arithmetic: 10 × 60 × 1000 = 600,000, well within the int range.
		 */
		public static final int TRY_LOCK_TIMEOUNT = 10 * 60 * 1000;

		/**
		 * These are exactly what String.format(VAR_STR, "item") and String.format(VAR_STR,
		 * "index") produce, so either route gives the same placeholder text.
		 */
		public static final String ARRAY_ITEM_VAR = "{{item}}";
		public static final String ARRAY_INDEX_VAR = "{{index}}";

		public static final String DEBUG_IS_DEBUG = "debug_is_debug";
		public static final String DEBUG_INFO = "debug_info";
		public static final String DEBUG_PROCESS_RESULT = "debugProcessResult";
		public static final String VAR_VALUE_PREFIX = "VAR_VALUE_";
		public static final String VAR_TYPE_PREFIX = "VAR_TYPE_";

		public static final String $INPUT = "$input";
		public static final String VAR_STR = "{{%s}}";
		/**
		 * The same "output" string as Vision.OUTPUT and Operation.KEY_ENTRYENTITY_OUTPUT.
		 */
		public static final String OUTPUT = "output";

		public static final String FLOW_RUNTIME_DOC = "FLOW_RUNTIME_DOC";

		public static final String FLOW_CANCELLED = "flowCancelled";
		public static final String FLOW_PROFILE = "_Profile";

		/**
		 * Both getters fetch localized text on every call; the first call to either one
		 * initializes ENGINE, which also runs the static block that fills scriptCtx.
		 */
		public static String getNodeNameParallelBlockStart() {
			return ResManager.loadKDString("_并行开始", "Constant_15095458", "ai-gai-core", new Object[0]);
		}

		public static String getNodeNameParallelBlockEnd() {
			return ResManager.loadKDString("_并行结束", "Constant_15095459", "ai-gai-core", new Object[0]);
		}

		private ENGINE() {
		}

		/**
		 * Class-wide map from fixed names to connector instances; the 2 passed to HashMap is only
		 * an initial size hint, and the map grows to hold its six entries. The static block fills
		 * it when ENGINE is initialized; reading a compile-time constant such as START_NODE_ID
		 * does not trigger that, but reading this field or calling an ENGINE method does.
		 */
		public static final Map<String, Object> scriptCtx = new HashMap<>(2);

		static {
			// Each key gets one instance, and every reader of the map shares it. If a constructor
			// here throws, ENGINE initialization fails with ExceptionInInitializerError, and later
			// uses of ENGINE fail with NoClassDefFoundError. A repeated key would replace the
			// earlier instance.
			scriptCtx.put("invokeMicroService", new MicroServiceInvoker());
			scriptCtx.put("invokeMicroService2", new MicroServiceInvoker2());
			scriptCtx.put("invokeJavaAction", new JavaActionInvoker());
			scriptCtx.put("OpenAPI", new OpenAPIToolKit());
			scriptCtx.put("sendMessage", new MessageInvoker());
			scriptCtx.put("GetContext", new GetContext());
		}

	}

	public static class OpenAPI {
		/**
		 * 任务执行最长时间
		 */
		public static final long TASK_MAX_TIME = 300;
	}

	/**
	 * Every key starts with "MsgSplit.", and TrustLayer below uses "TrustLayer." the same way, so
	 * keys from the two groups cannot collide.
	 */
	public static class MsgSplit {

		//是否开启消息分流
		public static final String ENABLE = "MsgSplit.Enable";
		//当前分流的状态，表明目前分流到哪个阶段
		public static final String STATE = "MsgSplit.State";
		
		public static final String STREAM_BUFFER="MsgSplit.streamBuffer";

		public static final String STREAM_TTINK_BUFFER="MsgSplit.streamThinkBuffer";
		
		public static final String SEQ_NO="MsgSplit.seqNo";
		
 		public static final String LLM="MsgSplit.LLM";
 		
 		
 		/**
		 * 保存搜索过程
		 */
		public static final String SEARCH_INFO = "MsgSplit.searchInfo";
	}
	public static class TrustLayer{
		
		public static final String MASKING_CONTEXT= "TrustLayer.MaskingContext";
		/**
		 * 标识敏感检测是否开启
		 */
		public static final String SENSITIVE_CHECK_ENABLE= "TrustLayer.SensitiveCheck.Enable";
		
	}

	/**
	 * dynamic_universal contains both "dynamic" and "universal" as substrings, so a contains check
	 * matches it for either word, while equals does not.
	 */
	public static class Repo {
		public static final String REPO_TYPE_SELECT = "select";
		public static final String REPO_TYPE_STRUCTURE = "structure";
		public static final String REPO_TYPE_DYNAMIC = "dynamic";
		public static final String REPO_TYPE_META = "meta";
		public static final String REPO_TYPE_UNIVERSAL = "universal";
		public static final String REPO_TYPE_DYNAMIC_UNIVERSAL = "dynamic_universal";

		public static final String QUERY = "query";
		public static final String OUTPUT_LIST = "outputList";
	}

	public static class RepoReply {
		public static final String QUESTION_CONTENT = "question";
		public static final String RETRIEVAL_CONTENT = "retrievalContent";
		public static final String ANSWER = "answer";
		public static final String ANSWER_THOUGHT = "answerThought";
		public static final String REFERENCE = "reference";
	}

	public static class Recommend {
		public static final String USER_QUESTION = "userQuestion";
		public static final String RECOMMEND_QUESTION = "recommendQuestion";
	}

	/**
	 * KDVision智能助手数据
	 */
	public static class Vision {
		/**
		 * Several keys repeat common words used elsewhere, such as output, status, data and
		 * message, but they are separate fields.
		 */
		public static final String ATTACHMENTS = "attachments";
		public static final String OUTPUT = "output";

		public static final String TEMPLATE = "template";
		public static final String BUSINESS_OBJECT = "businessObject";

		public static final String BUSINESS_OBJECT_NUMBER = "businessObjectNumber";

		public static final String SAVE_PERMISSION = "savePermission";

		public static final String IS_BACK_FILL = "isBackFill";

		public static final String STATUS = "status";
		public static final String DATA = "data";

		public static final String MESSAGE = "message";

		public static final String BIZAPPID = "bizAppId";

		public static final String BIZFORMID = "bizFormId";

		/**
		 * 业务表输出多个
		 */
		public static final String BIZOUTPUT = "bizOutput";
		// 模板输出
		public static final String TEMPLATEOUTPUT = "templateOutput";
		// 单据信息
		public static final String BILLDATA = "billData";
		// 模板信息
		public static final String TEMPLATEDATA = "templateData";
	}

	/**
	 * input_var_ids is the only input key; the other six are output keys.
	 */
	public static class BillOperate {

		public static final String input_var_ids = "ids";

		public static final String output_var_data = "data";

		public static final String output_var_result = "result";

		public static final String output_var_errorIds = "errorIds";

		public static final String output_var_successIds = "successIds";

		public static final String output_var_message = "message";

		public static final String output_var_status = "status";
	}

	/**
	 * FUNCTION_SPLIT joins names, so "a" and "b" become "a&b". Because '&' is not a regex
	 * metacharacter, String.split("&") recovers them, as long as no name itself contains '&'.
	 */
	public static class Agent {

		/**
		 * Both values are dotted paths; '.' is a regex metacharacter, so splitting them needs an
		 * escaped pattern such as "\\.".
		 */
		public static final String FUNCTION_NAME = "function.name";

		public static final String FUNCTION_ARGUMENS = "function.arguments";

		/**
		 * The two values differ only by the underscore, so the exact one has to be chosen.
		 */
		public static final String FUNCTIONCALL = "functioncall";

		public static final String FUNCTION_CALL = "function_call";

		/**
		 * gpt返回方法调用的tool_call模式
		 */
		public static final String TOOL_CALL = "tool_call";

		/**
		 * 如果一次指令返回了多个调度的方法，用该拼接符号
		 */
		public static final String FUNCTION_SPLIT = "&";

		public static final String FUNCTION_CALL_MASK = "function_call_mask";

	}

	public static class RepoSchema {

		/**
		 * The prefix ends in an underscore. PURE_DATETIME_PATTERN formats to 12 digits with a
		 * two-digit year, so the prefix plus one formatted time would be 23 characters.
		 */
		public static final String NUMBER_PREFIX = "repoSchema_";
		/**
		 * 精确到秒的时间格式,例如：yyMMddHHmmss
		 */
		public static final String PURE_DATETIME_PATTERN = "yyMMddHHmmss";

		/**
		 * FIELDS_ENTITY_NAME is also the path prefix for the field-list keys in ALL_FIELD.
		 */
		public static final String ENTITY_NAME = "gai_repo_schema";
		public static final String FIELDS_ENTITY_NAME = "gai_repo_sche_field_list";

		public static final String ID = "id";
		public static final String NUMBER = "number"; // 编号
		public static final String NAME = "name"; // 名称
		public static final String REPO_ID = "repoid"; // 知识库ID
		public static final String REPO_NUMBER = "repo_number"; // 知识库编码
		public static final String REPO_NAME = "repo_name"; // 知识库名称
		public static final String REPO_TYPE = "repo_type"; // 知识库类型
		public static final String VECTOR_MODEL = "vector_model"; // 向量模型
		public static final String VECTOR_DB_TYPE = "vector_db_type"; // 向量库类型
		public static final String VECTOR_METRIC_TYPE = "vector_metric_type"; // 向量距离计算公式
		public static final String VECTOR_COLLECTION_NAME = "vector_collection_name"; // 向量collection名称
		public static final String SEARCH_TYPE = "search_type"; // 搜索方式
		public static final String FULL_SEARCH_TYPE = "full_search_type"; // 全文搜索引擎类型
		public static final String FULL_SEARCH_INDEX_NAME = "full_search_index_name"; // 全文搜索索引名称
		public static final String TOKENIZER_TYPE = "tokenizer_type"; // 分词器类型
		public static final String DATA_SRC_NUMBER = "data_src_number"; // 字段数据来源，外部调用
		public static final String EXTERNAL = "external"; // 字段数据来源，外部调用
		public static final String MSERVICE_CALL_BACK = "mservice_call_back"; // 异步任务回调
		public static final String DATA_TOTAL_COUNT = "data_total_count";
		public static final String DATA_SUCCESS_COUNT = "data_success_count";
		public static final String DATA_FAILED_COUNT = "data_failed_count";
		public static final String STATUS = "status"; // 知识库状态
		public static final String ENABLE = "enable"; // 知识库状态
		public static final String FIELD_ID = "fieldid"; // 字段ID
		public static final String FIELD_KEY = "field_key"; // 字段Key
		public static final String FIELD_NAME = "field_name"; // 字段名称
		public static final String FIELD_TYPE = "field_type"; // 字段类型
		public static final String VECTOR_INDEX_ENABLE = "vector_index_enable"; // 是否开启向量化
		public static final String FULL_INDEX_ENABLE = "full_index_enable"; // 是否开启全文搜索建模
		/**
		 * A comma-joined list of 18 names built at compile time, starting id,number,name,repoid;
		 * VECTOR_METRIC_TYPE, TOKENIZER_TYPE and the three DATA_*_COUNT keys are declared above
		 * but not part of this string. The leading "id" literal equals ID.
		 */
		public static final String BASIC_FIELD = "id" + "," + NUMBER + "," + NAME + "," + REPO_ID + "," + REPO_NUMBER
				+ "," + REPO_NAME + "," + REPO_TYPE + "," + VECTOR_MODEL + "," + VECTOR_DB_TYPE + ","
				+ VECTOR_COLLECTION_NAME + "," + SEARCH_TYPE + "," + FULL_SEARCH_TYPE + "," + FULL_SEARCH_INDEX_NAME
				+ "," + DATA_SRC_NUMBER + "," + EXTERNAL + "," + MSERVICE_CALL_BACK + "," + STATUS + "," + ENABLE;
		/**
		 * Appends to BASIC_FIELD the six field-list keys, each qualified as
		 * gai_repo_sche_field_list.<key> (for example gai_repo_sche_field_list.field_key), for 24
		 * names in all.
		 */
		public static final String ALL_FIELD = BASIC_FIELD + "," + FIELDS_ENTITY_NAME + "." + FIELD_ID + ","
				+ FIELDS_ENTITY_NAME + "." + FIELD_KEY + "," + FIELDS_ENTITY_NAME + "." + FIELD_NAME + ","
				+ FIELDS_ENTITY_NAME + "." + FIELD_TYPE + "," + FIELDS_ENTITY_NAME + "." + VECTOR_INDEX_ENABLE + ","
				+ FIELDS_ENTITY_NAME + "." + FULL_INDEX_ENABLE + ",";
		/**
		 * If 1,200 records were split by these sizes, that would give 3 batches at 500 (500, 500,
		 * 200) or 6 batches at 200.
		 */
		public static final int INDEX_BATCH_SIZE = 500;
		public static final int VECTOR_BATCH_SIZE = 200;

		public static final String THREAD_NAME_PREFIX = "gai-repo-schema-";

		public static final String APP_ID = "gai";

		/**
		 * Calls ResManager each time; no value is stored in RepoSchema.
		 */
		public static String getLogPrefix() {
			return ResManager.loadKDString("<结构化知识库>", "Constant_15095461", "ai-gai-core", new Object[0]);
		}
	}

	public static class CustomOperation {
		public static final String KEY_SERVICENAME = "servicename";
		public static final String KEY_APP = "app";
		public static final String KEY_APPID = "appid";
		public static final String KEY_ACTION = "action";
		public static final String KEY_OPERATION = "operationtype";
	}

	/**
	 * 模型参数的Key
	 */
	public static class ModelParam {
		/**
		 * The first eight keys are short attribute words (min, max, ranger, desc, name, title,
		 * value, stepvalue); the rest are snake_case parameter names such as top_p and max_tokens,
		 * plus thinking.
		 */
		public static final String MIN_KEY = "min";
		public static final String MAX_KEY = "max";
		public static final String RANGER_KEY = "ranger";
		public static final String DESC_KEY = "desc";
		public static final String NAME_KEY = "name";
		public static final String TITLE_KEY = "title";
		public static final String VALUE_KEY = "value";
		public static final String STEPVALUE_KEY = "stepvalue";
		public static final String TEMPERATURE = "temperature";
		public static final String TOP_P = "top_p";
		public static final String TOP_K = "top_k";
		public static final String PENALTY_SCORE = "penalty_score";
		public static final String PRESENCE_PENALTY = "presence_penalty";
		public static final String FREQUENCY_PENALTY = "frequency_penalty";
		public static final String MAX_TOKNES = "max_tokens";
		public static final String THINKING = "thinking";
	}

	/**
	 * FILE_URL's value "files" is the same word that ENGINE.FILES carries after its system.
	 * prefix.
	 */
	public static class FileParse {
		public static final String FILE_URL = "files";
		public static final String ATTACHMENT_CONTENT = "attachmentContent";

	}

	/**
	 * CALLBACK_ACTION_ID is the form key plus _callback, written as a literal in the same way as
	 * GaiPromptStyle.CALLBACK_ACTION_ID; ENCRYPT equals GaiPrompt.ENCRYPT.
	 */
	public static class GaiPromptEnDecrypt {
		public static final String GAI_PROMPT_ENDECRYPT_CONT = "gai_prompt_endecrypt_cont";
		public static final String PROMPT_PK_VALUE = "promptPkValue";
		public static final String ENDECRYPT_TYPE = "endecrypt_type";
		public static final String CALLBACK_ACTION_ID = "gai_prompt_endecrypt_cont_callback";
		public static final String ENCRYPT = "encrypt";
		public static final String DECRYPT = "decrypt";

		/**
		 * Equals GaiPrompt.user_input, but differs from ENGINE.USER_INPUT ("system.user_input")
		 * and SimpleChat.USER_INPUT ("userInput").
		 */
		public static final String USER_INPUT = "user_input";
	}

	/**
	 * ERGraph应用标识
	 */
	public static class ERGraph {
		/**
		 * A fully qualified class name held as a string, so the compiler does not check it;
		 * renaming or moving that class leaves this value naming a class that no longer exists.
		 */
		public static final String JOB_EXECUTION_PLUGIN = "kd.ai.gai.plugin.ergraph.job.ERGraphJobExecutionTask";
		public static final int JOB_TASK_RETRY_TIME = 3;
		/**
		 * The two suffixes have equal length and differ in one character, so a check has to
		 * compare the whole suffix.
		 */
		public static final String JOB_SUFFIX = "_SKDJ_S";
		public static final String PLAN_SUFFIX = "_SKDP_S";
	}

}
