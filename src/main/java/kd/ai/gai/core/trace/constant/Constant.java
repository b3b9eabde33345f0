/*
 * Constants for the gai trace log. They include form identifiers, field keys for the trace header,
 * its step entry rows, its nested sub-entry rows and its event rows, and enums that map stored
 * short codes to localized labels through MultiLangEnumBridge. StepType does the most work:
 * parseStepType turns a stored code into an enum constant, matching without regard to case and
 * falling back to OTHER. isLLMStep and isProcessStep build on that parse to sort a raw code into
 * one of two groups. getStepTypeName does a similar lookup to turn a code into a display label.
 * The nested classes hold no state and have no call order to follow.
 */
package kd.ai.gai.core.trace.constant;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

public class Constant {

    public static final String GAI_LOG_BILL_FORM_ID = "gai_log";
    public static final String APP_NUMBER = "gai";

    public static final String APP_CLOUD_AI = "ai";

    public static final String GAI_LOG_VIEW_FORM_ID = "gai_log_view";
    public static final String CUSTOM_CONTROL_EVENT_NAME = "eventName";
    public static final String CUSTOM_CONTROL_PAGE_ID = "pageId";

    public static final String ENTITY_NUMBER = "number";
    public static final String ENTITY_NAME = "name";

    public static final String NODE_NAME = "nodeName";
    public static final String PROCESS_FLOW_ID = "flowId";
    public static final String LLM_TASK_ID = "taskId";
    public static final String EVENT_PARAMS = "eventParams";

    public static final String FEED_BACK_COSMIC_APP = "COSMIC_APP";

    public static final String CHAT_SESSION_ASSISTANT_CACHE_KEY = "_chat_session_assistant_cache_";
    public static final String CHAT_SESSION_AGENT_CACHE_KEY = "_chat_session_agent_cache_";

    /**
     * Pairs a one-letter status code ("A", "B" or "C") with a label. getName calls loadKDString on
     * every call and the enum caches nothing, so each call goes back to the bridge for the text.
     */
    public static enum BillStatus {
        TEMP("A", new MultiLangEnumBridge("暂存", "BillStatus_0", "ai-gai-core")),
        SUBMIT("B", new MultiLangEnumBridge("已提交", "BillStatus_1", "ai-gai-core")),
        AUDIT("C", new MultiLangEnumBridge("已审核", "BillStatus_2", "ai-gai-core"));
        // 定义私有变量
        private String status;
        private MultiLangEnumBridge name;

        // 构造函数，枚举类型只能为私有
        private BillStatus(String status, MultiLangEnumBridge name) {
            this.status = status;
            this.name = name;
        }

        public String getStatus() {
            return status;
        }
        public String getName() {
            return name.loadKDString();
        }
    }

    /**
     * Maps the stored flag "1" to enabled and "0" to disabled. getName loads the label through the
     * bridge each time, the same way BillStatus does.
     */
    public static enum Enable {
        ENABLE("1", new MultiLangEnumBridge("启用", "Enable_0", "ai-gai-core")),
        DISABLED("0", new MultiLangEnumBridge("禁用", "Enable_1", "ai-gai-core"));
        ;
        // 定义私有变量
        private String enable;
        private MultiLangEnumBridge name;

        // 构造函数，枚举类型只能为私有
        private Enable(String enable, MultiLangEnumBridge name) {
            this.enable = enable;
            this.name = name;
        }

        public String getEnable() {
            return enable;
        }
        public String getName() {
            return name.loadKDString();
        }
    }


    /**
     * Codes are lowercase, but the separators differ: "vector-retriever" and "trust-layer" use
     * hyphens, while "ask_user", "repo_reply" and others use underscores. Lookups ignore case
     * only, so a caller that writes "vector_retriever" gets OTHER. The resource keys Constant_0 to
     * Constant_22 follow declaration order.
     */
    public static enum StepType {
        LLM("llm", new MultiLangEnumBridge("提示词", "Constant_0", "ai-gai-core")),
        PROCESS("process", new MultiLangEnumBridge("任务流", "Constant_1", "ai-gai-core")),
        GPT_PROCESS_START("gpt_process_start", new MultiLangEnumBridge("开始", "Constant_2", "ai-gai-core")),
        GPT_PROCESS_END("gpt_process_end", new MultiLangEnumBridge("结束", "Constant_3", "ai-gai-core")),
        GPT_PROMPT("prompt", new MultiLangEnumBridge("提示词组装", "Constant_4", "ai-gai-core")),
        GPT_PROCESS_ACTION("action", new MultiLangEnumBridge("自定义操作", "Constant_5", "ai-gai-core")),
        GPT_PROCESS_MESSAGE("message", new MultiLangEnumBridge("消息", "Constant_6", "ai-gai-core")),
        GPT_VECTOR_RETRIEVER("vector-retriever", new MultiLangEnumBridge("向量检索", "Constant_7", "ai-gai-core")),
        GPT_GENERATION("generation", new MultiLangEnumBridge("LLM生成", "Constant_8", "ai-gai-core")),
        ASK_USER("ask_user", new MultiLangEnumBridge("用户澄清", "Constant_9", "ai-gai-core")),
        GPT_TRUST_LAYER("trust-layer", new MultiLangEnumBridge("敏感词审查", "Constant_10", "ai-gai-core")),
        CODE("code", new MultiLangEnumBridge("代码", "Constant_11", "ai-gai-core")),
        REPO("repo", new MultiLangEnumBridge("知识库", "Constant_12", "ai-gai-core")),
        REPO_REPLY("repo_reply", new MultiLangEnumBridge("知识库回复", "Constant_13", "ai-gai-core")),
        VIRTUAL("virtual", new MultiLangEnumBridge("虚拟节点", "Constant_14", "ai-gai-core")),
        TOOL("tool", new MultiLangEnumBridge("工具", "Constant_15", "ai-gai-core")),
        RECOMMEND("recommend", new MultiLangEnumBridge("问题推荐", "Constant_16", "ai-gai-core")),
        OTHER("other", new MultiLangEnumBridge("其它", "Constant_17", "ai-gai-core")),
        BATCH_PROCESS("batch_process", new MultiLangEnumBridge("批处理", "Constant_18", "ai-gai-core")),
        LOOP("loop", new MultiLangEnumBridge("循环", "Constant_19", "ai-gai-core")),
        QUESTION_REWRITE("question_rewrite", new MultiLangEnumBridge("问题改写", "Constant_20", "ai-gai-core")),
        QUESTION_SPLIT("question_split", new MultiLangEnumBridge("问题拆分", "Constant_21", "ai-gai-core")),
        CONDITION("condition", new MultiLangEnumBridge("条件分支", "Constant_22", "ai-gai-core"));

        // 定义私有变量
        private String type;
        private MultiLangEnumBridge name;

        // 构造函数，枚举类型只能为私有
        StepType(String type, MultiLangEnumBridge name) {
            this.type = type;
            this.name = name;
        }

        /**
         * Parses first, so an unknown or null code becomes OTHER and returns false. For example,
         * "Generation" parses to GPT_GENERATION and returns true. "llm" parses to LLM, which is
         * not in this set, so it returns false.
         */
        public static boolean isLLMStep(String st) {
            StepType stepType = parseStepType(st);
            return stepType == GPT_VECTOR_RETRIEVER ||
                    stepType == GPT_TRUST_LAYER ||
                    stepType == GPT_PROMPT ||
                    stepType == GPT_GENERATION;
        }

        /**
         * Uses the same parse as isLLMStep. No constant belongs to both groups. PROCESS, LLM,
         * TOOL, QUESTION_REWRITE, QUESTION_SPLIT, CONDITION and OTHER belong to neither group, so
         * both checks return false for them. For example, "LOOP" returns true, but "process"
         * returns false.
         */
        public static boolean isProcessStep(String st) {
            StepType stepType = parseStepType(st);
            return stepType == GPT_PROCESS_START ||
                    stepType == GPT_PROCESS_END ||
                    stepType == GPT_PROCESS_ACTION ||
                    stepType == GPT_PROCESS_MESSAGE ||
                    stepType == ASK_USER ||
                    stepType == CODE ||
                    stepType == REPO ||
                    stepType == REPO_REPLY ||
                    stepType == BATCH_PROCESS ||
                    stepType == LOOP ||
                    stepType == RECOMMEND ||
                    stepType == VIRTUAL;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose code matches,
         * ignoring case. StringUtils.equalsIgnoreCase is null-safe and matches null only to null,
         * and no constant has a null code, so a null input falls through to OTHER. The method
         * never returns null. An input of "other" also yields OTHER, so a caller cannot tell an
         * explicit "other" from an unrecognised code.
         */
        public static StepType parseStepType(String type) {
            for (Constant.StepType item : StepType.values()) {
                if (StringUtils.equalsIgnoreCase(item.getType(), type)) {
                    return item;
                }
            }
            return StepType.OTHER;
        }

        /**
         * Matches the same way as parseStepType but returns the localized label instead of the
         * constant. String.equalsIgnoreCase(null) is false, so a null input reaches the fallback
         * and comes back as null. For example, "code" returns the CODE label, while "foo" returns
         * "foo".
         */
        public static String getStepTypeName(String stepType){

            StepType[] values = Constant.StepType.values();
            // An exception thrown while matching or while loading a label is caught and ignored.
            // The method then returns the raw code in place of a label.
            try {
                for (StepType value : values) {
                    if (value.getType().equalsIgnoreCase(stepType)){
                        return value.getName();
                    }
                }
            }catch (Exception e){
            }
            //找不到对应枚举则返回原值
            return stepType;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name.loadKDString();
        }
    }

    /**
     * Plain constants with no stored code. name() yields the upper-case spelling, such as "STEP".
     */
    public static enum NodeType {
        SESSION, TRACE, STEP, EVENT
    }

    public static class UserInfo{
        public static final String USER_PICTURE_FIELD = "picturefield";
        public static final String USER_HEADER_AVATAR = "avatar";
        public static final String USER_HEADER_PICTURE = "picture";
    }

    public static class Session {
        public static final String CHAT_SESSION_ID = "chatsessionid";
        public static final String SESSION_ID = "sessionid";
    }

    /**
     * Field keys for the trace header, together with the dotted paths that reach its entry rows.
     */
    public static class Trace {
        public static final String ID = "id";
        public static final String TRACE_ID = "traceid";
        public static final String TRACE_NUM = "tracenum";
        // 基础字段
        public static final String BASEDATA_NUMBER = "number";
        public static final String BASEDATA_NAME = "name";
        public static final String BASEDATA_STATUS = "status";
        public static final String BASEDATA_ENABLE = "enable";
        public static final String BASEDATA_USEORG = "useorg";
        public static final String BASEDATA_CREATEORG = "createorg";
        public static final String BASEDATA_CREATEORG_NAME = "createorg_name";
        // 业务信息
        public static final String ORG = "org";
        public static final String USER_ID = "userid";
        public static final String USER_NAME = "username";
        public static final String CLOUD_ID = "cloudid";
        public static final String APP_ID = "appid";
        public static final String CREATE_TIME = "createtime";
        public static final String MODIFY_TIME = "modifytime";
        public static final String AUDIT_DATE = "auditdate";
        public static final String CREATOR = "creator";
        public static final String MODIFIER = "modifier";
        public static final String AUDITOR = "auditor";
        public static final String ENTRYENTITY = "entryentity";
        /**
         * Evaluates to "entryentity.stepid", a path from the header into the stepid column of the
         * entry rows. Because it comes from String.format, it is not a compile-time constant, so
         * it cannot appear in a switch case label or an annotation value.
         */
        public static final String ENTRYENTITY_STEP_ID = String.format("%s.%s", ENTRYENTITY, "stepid");
        // Trace 基础信息
        public static final String TRACE_INPUT = "traceinput";
        public static final String TRACE_OUTPUT = "traceoutput";
        public static final String TRACE_THOUGHT_OUTPUT = "tracethoughtoutput";
        // 上层实体字段
        public static final String MONITOR_TRACE_ID = "monitortraceid";
        public static final String ASSISTANT_ID = "assistant";
        public static final String AGENT_ID = "agent";
        public static final String PROMPT_ID = "prompt";
        public static final String PROCESS_ID = "process";
        public static final String VECTOR_MODEL = "vectormodel";
        public static final String LLM_MODEL = "generationmodel";

    }

    /**
     * Field keys for step rows. TRACE_ID and CREATE_TIME carry a "step_" prefix, so they differ
     * from Trace.TRACE_ID ("traceid") and Trace.CREATE_TIME ("createtime").
     */
    public static class Step {
        public static final String ID = "id";
        public static final String TRACE_ID = "step_traceid";
        public static final String STEP_ID = "stepid";
        public static final String PARENT_STEP_ID = "parentstepid";
        public static final String STEP_TYPE = "steptype";
        public static final String STEP_TYPE_NAME = "steptype_name";
        public static final String STEP_INPUT = "stepinput";
        public static final String STEP_OUTPUT = "stepoutput";
        public static final String STEP_INPUT_TAG = "stepinput_tag";
        public static final String STEP_OUTPUT_TAG = "stepoutput_tag";
        public static final String GPT_PROCESS_ID = "gptprocessid";
        public static final String GPT_PROCESS_NAME = "gptprocessname";
        public static final String GPT_PROCESS_NUMBER = "gptprocessnumber";
        public static final String GPT_PROCESS_NODE_ID = "gptprocessnodeid";
        public static final String GPT_PROCESS_NODE_NAME = "gptprocessnodename";
        public static final String MODEL_NAME = "modelname";
        public static final String TAGS = "tags";
        public static final String METADATA = "metadata";
        public static final String METADATA_TAG = "metadata_tag";
        public static final String TOTAL_TOKEN = "totaltoken";
        public static final String STEP_BEGIN_TIME = "stepbegintime";
        public static final String STEP_FINISH_TIME = "stepfinishtime";
        public static final String LATENCY = "latency";
        public static final String CREATE_TIME = "step_createtime";
        public static final String SUBENTRYENTITY = "subentryentity";
        /**
         * Evaluates to "entryentity.subentryentity.stepid", a three-level path that goes through
         * Trace.ENTRYENTITY. Like the Trace path, it is built at class initialisation and is not a
         * compile-time constant.
         */
        public static final String SUBENTRYENTITY_STEP_ID = String.format("%s.%s.%s", Trace.ENTRYENTITY, SUBENTRYENTITY, "stepid");
        public static final String THOUGHT = "thought";
        public static final String CONVERSATION = "conversation";
        public static final String THOUGHT_TAG = "thought_tag";
        public static final String CONVERSATION_TAG = "conversation_tag";
        public static final String ERROR_CODE = "errorcode";
        public static final String FIRST_TOKEN_TIME = "firsttokentime";
        public static final String ENTRY_ID = "entryid";
    }

    /**
     * Every key here starts with "event_", so none of them equals a Step key of the same meaning.
     * For example, Step.STEP_ID is "stepid" while Event.STEP_ID is "event_stepid", and Step.TAGS
     * is "tags" while Event.TAGS is "event_tags".
     */
    public static class Event {
        public static final String STEP_ID = "event_stepid";
        public static final String EVENT_ID = "event_eventid";
        public static final String EVENT_NAME = "event_eventname";
        public static final String STEP_TYPE = "event_steptype";
        public static final String EVENT_INPUT = "event_eventinput";
        public static final String EVENT_OUTPUT = "event_eventoutput";
        public static final String EVENT_INPUT_TAG = "event_eventinput_tag";
        public static final String EVENT_OUTPUT_TAG = "event_eventoutput_tag";
        public static final String GPT_PROCESS_ID = "event_gptprocessid";
        public static final String GPT_PROCESS_NODE_ID = "event_gptprocessnodeid";
        public static final String MODEL_NAME = "event_modelname";
        public static final String TAGS = "event_tags";
        public static final String METADATA = "event_metadata";
        public static final String METADATA_TAG = "event_metadata_tag";
        public static final String TOTAL_TOKEN = "event_totaltoken";
        public static final String EVENT_TIME = "event_eventtime";
        public static final String CREATE_TIME = "event_createtime";
    }

    /**
     * The keys are camelCase strings, unlike the lowercase codes used by the other enums.
     */
    public enum CustomControlEventNameEnum {
        CREATE_NEW_DATA("createNewData"),
        CUSTOM_EVENT("customEvent");

        private final String key;

        CustomControlEventNameEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Matches with plain equals, so case matters. "customevent" returns null rather than
         * CUSTOM_EVENT. A null or unknown key also returns null, so callers have to check the
         * result before using it.
         */
        public static CustomControlEventNameEnum fromKey(String key) {
            for (CustomControlEventNameEnum e : values()) {
                if (e.getKey().equals(key)) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Each key is the lowercase form of the constant's name. There is no reverse lookup, so
     * turning a stored key back into a constant needs valueOf on the upper-cased text or a scan of
     * values().
     */
    public enum LogType {
        SESSION("session"), TRACE("trace"), STEP("step");
        private final String key;

        LogType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
