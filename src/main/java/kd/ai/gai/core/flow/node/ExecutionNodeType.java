/*
 * Maps each executable flow node kind to a numeric code, a localized label and the engine Node
 * class that implements it. fromType looks up by code; fromDesignNode matches a node object with
 * Class.isInstance, so subclasses count; getAllFromDesignClass and fromDesignClass match a Class
 * by exact equality. Because LLM, LLM_QUESTION_CLASSIFY and LLM_QUESTION_REWRITE all use
 * LLMAction, lookups by node or class can find several constants, and the caller passes a function
 * to choose one; the one-argument overloads take the first in declaration order. Lookups that find
 * nothing return null rather than throwing.
 */
package kd.ai.gai.core.flow.node;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.BreakLoopAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.MserviceAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.ScriptAction;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.StartLoopAction;
import kd.ai.gai.core.engine.flow.StartParallelAction;
import kd.ai.gai.core.engine.flow.VirtualAction;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 流程节点对应的数字
 *
 *
 */
public enum ExecutionNodeType {
    /**
     * Declaration order matters: it is the order values() returns, so it decides which constant
     * the default chooser picks when several share a class.
     */
    START(1, new MultiLangEnumBridge("流程开始", "ExecutionNodeType_0", "ai-gai-core"), Start.class),
    END(2, new MultiLangEnumBridge("流程结束", "ExecutionNodeType_1", "ai-gai-core"), End.class),
    MESSAGE(3, new MultiLangEnumBridge("消息展示", "ExecutionNodeType_2", "ai-gai-core"), MessageAction.class),
    ASK_USER(4, new MultiLangEnumBridge("询问用户", "ExecutionNodeType_3", "ai-gai-core"), AskUserAction.class),
    LLM(5, new MultiLangEnumBridge("大模型", "ExecutionNodeType_4", "ai-gai-core"), LLMAction.class),
    /**
     * Codes 51 and 52 are declared between 5 and 6 and share LLMAction with LLM, so a lookup by
     * LLMAction finds three constants, LLM first.
     */
    LLM_QUESTION_CLASSIFY(51, new MultiLangEnumBridge("问题分类", "ExecutionNodeType_5", "ai-gai-core"), LLMAction.class),
    LLM_QUESTION_REWRITE(52, new MultiLangEnumBridge("问题改写", "ExecutionNodeType_6", "ai-gai-core"), LLMAction.class),
    REPO(6, new MultiLangEnumBridge("知识库查询", "ExecutionNodeType_7", "ai-gai-core"), RepoAction.class),
    REPO_REPLY(7, new MultiLangEnumBridge("知识库回复", "ExecutionNodeType_8", "ai-gai-core"), RepoReplyAction.class),
    SET_VARIABLE(8, new MultiLangEnumBridge("设置变量", "ExecutionNodeType_9", "ai-gai-core"), SetVariableAction.class),
    CODE(9, new MultiLangEnumBridge("代码脚本", "ExecutionNodeType_10", "ai-gai-core"), CodeAction.class),
    SCRIPT(10, new MultiLangEnumBridge("脚本", "ExecutionNodeType_11", "ai-gai-core"), ScriptAction.class),
    LOOP(11, new MultiLangEnumBridge("循环处理", "ExecutionNodeType_12", "ai-gai-core"), LoopAction.class),
    START_LOOP(12, new MultiLangEnumBridge("开始循环", "ExecutionNodeType_13", "ai-gai-core"), StartLoopAction.class),
    BREAK_LOOP(13, new MultiLangEnumBridge("中断循环", "ExecutionNodeType_14", "ai-gai-core"), BreakLoopAction.class),
    PARALLEL(14, new MultiLangEnumBridge("并行处理", "ExecutionNodeType_15", "ai-gai-core"), ParallelAction.class),
    START_PARALLEL(15, new MultiLangEnumBridge("开始并行", "ExecutionNodeType_16", "ai-gai-core"), StartParallelAction.class),
    JAVA_PLUGIN(16, new MultiLangEnumBridge("Java插件", "ExecutionNodeType_17", "ai-gai-core"), JavaPluginAction.class),
    MSERVICE(17, new MultiLangEnumBridge("微服务", "ExecutionNodeType_18", "ai-gai-core"), MserviceAction.class),
    VIRTUAL(18, new MultiLangEnumBridge("虚拟节点", "ExecutionNodeType_19", "ai-gai-core"), VirtualAction.class);

    /**
     * 节点类型
     */
    private final int type;

    /**
     * 所属设计节点
     */
    private final Class<? extends Node> designNodeClass;

    /**
     * 描述
     */
    private final MultiLangEnumBridge desc;

    /**
     * The constructor takes the label before the class; keep that order when adding constants.
     */
    ExecutionNodeType(int type, MultiLangEnumBridge desc, Class<? extends Node> designNodeClass) {
        this.type = type;
        this.desc = desc;
        this.designNodeClass = designNodeClass;
    }

    /**
     * 获取节点对应值
     *
     * @return 节点值
     */
    public int getType() {
        return type;
    }

    /**
     * 获取节点描述
     *
     * @return 节点描述
     */
    public String getDesc() {
        // The label is produced by loadKDString on every call rather than stored in the constant
        // as a string.
        return desc.loadKDString();
    }

    public Class<? extends Node> getDesignNodeClass() {
        return designNodeClass;
    }

    /**
     * 根据设计节点获取节点类型
     *
     * @param designNode       设计节点
     * @param multirepeatCheck 当映射到多个节点类型
     * @return 节点类型
     */
    public static ExecutionNodeType fromDesignNode(Node designNode, Function<List<ExecutionNodeType>, ExecutionNodeType> multirepeatCheck) {
        // A null node returns null without calling the chooser.
        if (designNode == null) {
            return null;
        }
        List<ExecutionNodeType> list = new ArrayList<>();
        for (ExecutionNodeType executionNodeType : values()) {
            Class<? extends Node> curDesignNodeClass = executionNodeType.getDesignNodeClass();
            // isInstance also matches subclasses, so an instance of a class extending a mapped
            // class collects that mapping too; an LLMAction node collects LLM,
            // LLM_QUESTION_CLASSIFY and LLM_QUESTION_REWRITE.
            if (curDesignNodeClass.isInstance(designNode)) {
                list.add(executionNodeType);
            }
        }
        // A node whose class matches no constant gives null rather than an exception.
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() == 1) {
            return list.get(0);
        }
        // The chooser is called only when two or more constants match, and its result, even null
        // or a constant outside the list, is returned as is.
        return multirepeatCheck.apply(list);
    }

    /**
     * 根据设计节点获取节点类型，默认取第一个
     *
     * @param designNode 设计节点
     * @return 节点类型
     */
    public static ExecutionNodeType fromDesignNode(Node designNode) {
        // The default chooser returns the first match, so any LLMAction node resolves to LLM,
        // never to the classify or rewrite types.
        return fromDesignNode(designNode, list -> list.get(0));
    }


    /**
     * 从设计节点类寻找所有执行节点类型
     *
     * @param designNodeClass 设计节点类
     * @return 节点类型
     */
    public static List<ExecutionNodeType> getAllFromDesignClass(Class<? extends Node> designNodeClass) {
        // A null class gives an empty list instead of null.
        if (designNodeClass == null) {
            return new ArrayList<>();
        }
        List<ExecutionNodeType> list = new ArrayList<>();
        for (ExecutionNodeType executionNodeType : values()) {
            Class<? extends Node> curDesignNodeClass = executionNodeType.getDesignNodeClass();
            // Exact equality, unlike fromDesignNode: a subclass of LLMAction matches nothing here,
            // while an instance of it would still match there.
            if (curDesignNodeClass.equals(designNodeClass)) {
                list.add(executionNodeType);
            }
        }
        return list;
    }

    /**
     * 根据设计节点类获取执行节点类型
     *
     * @param designNodeClass  设计节点
     * @param multirepeatCheck 当映射到多个节点类型
     * @return 节点类型
     */
    public static ExecutionNodeType fromDesignClass(Class<? extends Node> designNodeClass, Function<List<ExecutionNodeType>, ExecutionNodeType> multirepeatCheck) {
        // Same selection as fromDesignNode, but by exact class: none gives null, one is returned
        // directly, and two or more go to the chooser.
        List<ExecutionNodeType> allExectionNodes = getAllFromDesignClass(designNodeClass);
        if (allExectionNodes.isEmpty()) {
            return null;
        }
        if (allExectionNodes.size() == 1) {
            return allExectionNodes.get(0);
        }
        return multirepeatCheck.apply(allExectionNodes);
    }

    /**
     * 根据设计节点类获取执行节点类型,默认取第一个
     *
     * @param designNodeClass 设计节点
     * @return 节点类型
     */
    public static ExecutionNodeType fromDesignClass(Class<? extends Node> designNodeClass) {
        // fromDesignClass(LLMAction.class) gives LLM, the first of its three matches in
        // declaration order.
        return fromDesignClass(designNodeClass, list -> list.get(0));
    }

    /**
     * 根据节点类型获取节点
     *
     * @param type 节点类型
     * @return 节点
     */
    public static ExecutionNodeType fromType(int type) {
        // A linear scan over every constant; fromType(51) gives LLM_QUESTION_CLASSIFY, while an
        // unused code such as 19 gives null.
        for (ExecutionNodeType executionNodeType : values()) {
            if (executionNodeType.getType() == type) {
                return executionNodeType;
            }
        }
        return null;
    }
}
