/*
 * Lowercase key strings for agent configuration, plus file-type lists kept both as JSON array text
 * and as a comma-separated string. There is no logic or state.
 */
package kd.ai.gai.core.constant.agent;

public class AgentKeyConst {

    //assistant
    public static final String CTRLSTRATEGY = "ctrlstrategy";
    public static final String PICTURE = "picture";
    public static final String BGCOLOR = "bgcolor";
    public static final String TYPE = "type";
    public static final String AGENTNAME = "agentname";
    public static final String VERSION = "version";
    public static final String REMEMBERCOUNT = "remembercount";
    public static final String PROLOGUE = "prologue";
    public static final String INPUTTIPS = "inputtips";
    public static final String ISINPUTGUIDE = "isinputguide";
    public static final String DESCRIPTION = "description";
    public static final String ROLEDESC_TAG = "roledesc_tag";
    // 大模型FK
    public static final String LLM = "llm";
    public static final String LLMNAME = "llmname";
    public static final String LLMSTYLE = "llmstyle";
    public static final String ROLE_MODE = "rolemode";
    // 输入参数
    public static final String GAI_AGENT_START = "gai_agent_start";
    public static final String QUESTION = "question";
    // 技能

    public static final String GAI_AGENT_PREFIX = "gai_agent_";

    public static final String GAI_AGENT_REPO = "gai_agent_repo";
    public static final String REPO = "repo";

    public static final String GAI_AGENT_TOOL = "gai_agent_tool";
    public static final String TOOL = "tool";

    public static final String GAI_AGENT_PROMPT = "gai_agent_prompt";
    public static final String PROMPT = "prompt";

    public static final String GAI_AGENT_PROCESS = "gai_agent_process";
    public static final String GAI_AGENT_OPENAPI = "gai_agent_openapi";

    public static final String PROCESS = "process";
    // 技能通用字段
    // 助手技能仓库自动调用
    public static final String REPO_AUTO_CALL = "repoautocall";
    public static final String ISPRESET="ispreset";
    public static final String IS_NEW="isnew";
    /**
     * FILE_TYPES and FILETYPES list the same eight extensions in the same order, once as JSON
     * array text and once comma-separated. An edit to one needs the same edit to the other.
     */
    public static final String FILE_TYPES = "[\"jpg\",\"png\",\"bmp\",\"pdf\",\"docx\",\"doc\",\"xlsx\",\"xls\"]";
    public static final String FILETYPES = "jpg,png,bmp,pdf,docx,doc,xlsx,xls";
    /**
     * Fifteen extensions as JSON array text, a superset of the eight in FILE_TYPES.
     */
    public static final String ALL_TYPES = "[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]";
    public static final String MAXUPLOADNUMS = "maxuploadnums";
    public static final String ISUPLOAD = "isupload";
    /**
     * The name is FILETYPS but the value is "filetypes". FILETYPES above is a different constant
     * that holds the extension list itself.
     */
    public static final String FILETYPS = "filetypes";
    public static final String REPORT_GEN_AGENT = "reportgenagent";
}
