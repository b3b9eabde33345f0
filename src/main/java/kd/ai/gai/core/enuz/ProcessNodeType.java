/*
 * Maps each kind of process-flow node to a numeric code, a localized display name, the form id of
 * its designer page and the fully qualified class name of the action that runs it. Callers turn a
 * stored code back into a constant with valueOf(short) or valueOf(int), then read the form id or
 * action class name from it. Lookup is a linear scan over values(), and an unknown code raises a
 * KDException instead of returning null.
 */
package kd.ai.gai.core.enuz;

import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.BillQueryAction;
import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.BreakLoopAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.ConditionAction;
import kd.ai.gai.core.engine.flow.FileParseAction;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.QuestionRewriteAction;
import kd.ai.gai.core.engine.flow.QuestionSplitAction;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.StartLoopAction;
import kd.ai.gai.core.engine.flow.StartParallelAction;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.flow.VisionAction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.multilang.MultiLangEnumBridge;

/**
 * Declaration order is not code order: codes 0 to 18 run in sequence, but the later entries use
 * 40, 34, 35, 36, 33, 37, 38, 39, 42 and 43, so ordinal() cannot stand in for getValue(). Codes
 * must stay unique, because valueOf returns the first match in declaration order.
 */
public enum ProcessNodeType {
	/**
	 *              _nCode, name, nodeDesignerFormId, actionClassName
	 */
	Start(0, new MultiLangEnumBridge("输入", "ProcessNodeType_0", "ai-gai-core"), "gai_process_operation", kd.ai.gai.core.engine.flow.Start.class.getName()),
	End(1, new MultiLangEnumBridge("输出", "ProcessNodeType_1", "ai-gai-core"), "gai_process_operation", kd.ai.gai.core.engine.flow.End.class.getName()),
	Llm(2, new MultiLangEnumBridge("大模型", "ProcessNodeType_2", "ai-gai-core"), "gai_process_prompt", LLMAction.class.getName()),
	/**
	 * PresetOption and CusOption run the same JavaPluginAction class and differ only in code,
	 * label and designer form, so code that must tell them apart has to check the constant or its
	 * code, not the action class name.
	 */
	PresetOption(3, new MultiLangEnumBridge("预置操作", "ProcessNodeType_3", "ai-gai-core"), "gai_process_sysoperation", JavaPluginAction.class.getName()),
	CusOption(4, new MultiLangEnumBridge("自定义操作", "ProcessNodeType_4", "ai-gai-core"), "gai_process_operation", JavaPluginAction.class.getName()),
	Message(5, new MultiLangEnumBridge("消息", "ProcessNodeType_5", "ai-gai-core"), "gai_process_message", MessageAction.class.getName()),
	/**
	 * Condition and ConditionNode are separate node types with different codes, forms and action
	 * classes (Transfer versus ConditionAction).
	 */
	Condition(6, new MultiLangEnumBridge("条件", "ProcessNodeType_6", "ai-gai-core"), "gai_process_transfer", Transfer.class.getName()),
	AskUser(7, new MultiLangEnumBridge("用户澄清", "ProcessNodeType_7", "ai-gai-core"), "gai_process_ask_user", AskUserAction.class.getName()),
	Repo(8, new MultiLangEnumBridge("知识库检索", "ProcessNodeType_8", "ai-gai-core"), "gai_process_repo", RepoAction.class.getName()),
	RepoReply(9, new MultiLangEnumBridge("回复", "ProcessNodeType_9", "ai-gai-core"), "gai_process_repo_reply", RepoReplyAction.class.getName()),
	Loop(10, new MultiLangEnumBridge("循环处理", "ProcessNodeType_10", "ai-gai-core"), "gai_process_loop", LoopAction.class.getName()),
	SetVariable(11, new MultiLangEnumBridge("循环变量设置", "ProcessNodeType_11", "ai-gai-core"), "gai_process_set_variable", SetVariableAction.class.getName()),
	BreakLoop(12, new MultiLangEnumBridge("终止循环", "ProcessNodeType_12", "ai-gai-core"), "gai_process_break_loop", BreakLoopAction.class.getName()),
	StartLoop(13, new MultiLangEnumBridge("开始循环", "ProcessNodeType_13", "ai-gai-core"), "gai_process_start_loop", StartLoopAction.class.getName()),
	Code(14, new MultiLangEnumBridge("代码", "ProcessNodeType_14", "ai-gai-core"), "gai_process_code", CodeAction.class.getName()),
	Parallel(15, new MultiLangEnumBridge("并行", "ProcessNodeType_15", "ai-gai-core"), "gai_process_parallel", ParallelAction.class.getName()),
	StartParallel(16, new MultiLangEnumBridge("开始并行", "ProcessNodeType_16", "ai-gai-core"), "gai_process_start_parallel", StartParallelAction.class.getName()),
	Tool(17, new MultiLangEnumBridge("工具", "ProcessNodeType_17", "ai-gai-core"), "gai_process_tool", ToolAction.class.getName()),
	RecommendQuestion(18, new MultiLangEnumBridge("问题推荐", "ProcessNodeType_18", "ai-gai-core"), "gai_process_recommend", RecommendAction.class.getName()),
	/**
	 * Resource keys are not derived from codes: Vision has code 40 but key ProcessNodeType_19, and
	 * the entries down to QuestionSplit carry keys 20 to 26 while their codes run from 33 to 39.
	 */
	Vision(40, new MultiLangEnumBridge("文档信息提取", "ProcessNodeType_19", "ai-gai-core"), "gai_process_vision", VisionAction.class.getName()),
	QueryEntity(34, new MultiLangEnumBridge("自然语言查单", "ProcessNodeType_20", "ai-gai-core"), "gai_process_query_entity", BillNLQueryAction.class.getName()),
	BILLSave(35, new MultiLangEnumBridge("业务对象保存", "ProcessNodeType_21", "ai-gai-core"), "gai_process_bill_save", BillSaveAction.class.getName()),
	BILLQUERY(36, new MultiLangEnumBridge("业务对象查询", "ProcessNodeType_22", "ai-gai-core"), "gai_process_bill_query", BillQueryAction.class.getName()),
	BillOperate(33, new MultiLangEnumBridge("业务对象操作", "ProcessNodeType_23", "ai-gai-core"), "gai_process_bill_operate", BillOperateAction.class.getName()),
	FileParse(37, new MultiLangEnumBridge("文件解析", "ProcessNodeType_24", "ai-gai-core"), "gai_process_file_ps", FileParseAction.class.getName()),
	QuestionRewrite(38, new MultiLangEnumBridge("问题改写", "ProcessNodeType_25", "ai-gai-core"), "gai_flow_config_rewrite", QuestionRewriteAction.class.getName()),
	QuestionSplit(39, new MultiLangEnumBridge("问题拆分", "ProcessNodeType_26", "ai-gai-core"), "gai_flow_config_split", QuestionSplitAction.class.getName()),
	ConditionNode(42, new MultiLangEnumBridge("条件分支", "ProcessNodeType_42", "ai-gai-core"), "gai_flow_config_condition", ConditionAction.class.getName()),
	SetSessionVariable(43, new MultiLangEnumBridge("变量设置", "ProcessNodeType_43", "ai-gai-core"), "gai_flow_config_setvar", SetSessionVariableAction.class.getName());

    private MultiLangEnumBridge name;
    /**
     * Held as a short; the constructor narrows the int argument, which loses nothing for the codes
     * declared here since all lie between 0 and 43.
     */
    private short nCode;

    private String nodeDesignerFormId;
    private String actionClassName;
    private ProcessNodeType(int _nCode, MultiLangEnumBridge name, String nodeDesignerFormId, String actionClassName) {
        this.nCode = (short) _nCode;
        this.name = name;
        this.nodeDesignerFormId = nodeDesignerFormId;
        this.actionClassName = actionClassName;
    }

    public String getNodeDesignerFormId(){
        return nodeDesignerFormId;
    }

    public String getName() {
        // The label is resolved through the bridge on each call rather than stored as a String.
        return name.loadKDString();
    }

    public short getValue() {
        return nCode;
    }

    /**
     * For example, valueOf((short) 36) scans until BILLQUERY and returns it, while 19 matches no
     * constant and falls through to the exception.
     */
    public static ProcessNodeType valueOf(short value) {
        for (ProcessNodeType item:values()){
            if(item.getValue()==value){
                return item;
            }
        }
        // The message template is loaded as a localized string and filled with the rejected value
        // through %d.
        throw new KDException(String.format(ResManager.loadKDString("无法把数值%d转换为ServiceNodeType枚举类型", "ProcessNodeType_27", "ai-gai-core"), value));
    }

    /**
     * The int is narrowed to short before lookup, so values beyond the short range wrap: 65538
     * becomes 2 and returns Llm instead of failing.
     */
    public static ProcessNodeType valueOf(int value) {
        return valueOf((short)value);
    }

	/**
	 * Returns the name as the string produced by Class.getName() in each constant, not the Class
	 * object itself.
	 */
	public String getActionClassName() {
		return actionClassName;
	}
}
