/*
 * Maps each registered ProcessNodeType to the AbstractNodeApplication subclass that runs it, and
 * builds instances by reflection. The static block fills the map once when the class loads;
 * afterwards it is only read. getNodeApplication looks up the action's node type and calls a
 * constructor taking Context, Flow and the action's runtime class. An unregistered type prints a
 * message and yields null, and any reflection failure is rethrown as a RuntimeException naming the
 * action class.
 */
package kd.ai.gai.core.flow.biz;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.biz.application.AbstractNodeApplication;
import kd.ai.gai.core.flow.biz.application.AskUserNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.BatchProcessNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.BillOperateNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.BillQueryNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.BillSaveNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.BreakLoopNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.CodeNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.ConditionNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.EndNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.FileParseNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.JavaActionNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.LoopNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.MessageNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.PromptNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.QueryEntityNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.QuestionRewriteNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.QuestionSplitNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.RecommendNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.RepoNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.RepoReplyNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.SetSessionVarNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.SetVariableNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.StartNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.ToolNodeApplicationImpl;
import kd.ai.gai.core.flow.biz.application.VisionNodeApplicationImpl;

public class NodeApplicationFactory {
    
    /**
     * This map is private and written only in the static block below, so after class loading it is
     * only read.
     */
    private static final Map<ProcessNodeType, Class<? extends AbstractNodeApplication<? extends Action>>> 
            mapApplication = new HashMap<>();
    
    static {
        // 注册nodeApplication实例
        mapApplication.put(ProcessNodeType.Start, StartNodeApplicationImpl.class);
        // Each node type maps to exactly one class; putting a type again would replace the earlier
        // entry.
        mapApplication.put(ProcessNodeType.End, EndNodeApplicationImpl.class);

        mapApplication.put(ProcessNodeType.AskUser, AskUserNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.Code, CodeNodeApplicationImpl.class);
        // Keys and class names do not always match (CusOption to JavaAction, Llm to Prompt,
        // RecommendQuestion to Recommend), so check the key when looking for a type's
        // implementation.
        mapApplication.put(ProcessNodeType.CusOption, JavaActionNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.Llm, PromptNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.Message, MessageNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.RecommendQuestion, RecommendNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.Repo, RepoNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.RepoReply, RepoReplyNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.SetVariable, SetVariableNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.Tool, ToolNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.BreakLoop, BreakLoopNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.Loop, LoopNodeApplicationImpl.class);
        // The Parallel node type is served by the BatchProcess implementation.
        mapApplication.put(ProcessNodeType.Parallel, BatchProcessNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.Vision, VisionNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.BILLQUERY, BillQueryNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.QueryEntity, QueryEntityNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.BillOperate, BillOperateNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.BILLSave, BillSaveNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.FileParse, FileParseNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.QuestionRewrite, QuestionRewriteNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.QuestionSplit, QuestionSplitNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.SetSessionVariable, SetSessionVarNodeApplicationImpl.class);
        mapApplication.put(ProcessNodeType.ConditionNode, ConditionNodeApplicationImpl.class);

    }
    
    /**
     * The constructor is looked up with the action's exact runtime class. An action of class X
     * therefore needs a public constructor (Context, Flow, X); one declared with the Action
     * supertype is not found by getConstructor.
     */
    public static AbstractNodeApplication<? extends Action> getNodeApplication(Context context, Flow gaiFlow, Action action) {
        Class<? extends Action> actionClass = action.getClass();
        Class<? extends AbstractNodeApplication<? extends Action>> appclazz = mapApplication.getOrDefault(action.getNodeType(), null);
        // Unregistered types are reported on standard output and yield null, so callers must
        // handle a null result.
        if (appclazz == null) {
            System.out.println("No nodeApplication registered for action type: " + actionClass);
            return null;
        }
        try {
            // Failures in lookup or construction, including exceptions thrown by the constructor,
            // are caught below and rethrown with the action's simple class name.
            return appclazz.getConstructor(Context.class, Flow.class, actionClass).newInstance(context, gaiFlow, action);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Failed to create nodeApplication of [%s]", actionClass.getSimpleName()), e);
        }
    }
}
