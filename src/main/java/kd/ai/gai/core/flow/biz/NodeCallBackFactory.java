/*
 * Maps six node types to their Callback classes and builds one for a given action. getCallBack
 * looks up the action's node type, returns null when the type is unregistered, and otherwise calls
 * a constructor taking Context, Flow and the action's runtime class. Any reflection or constructor
 * failure is rethrown as a RuntimeException naming the action class.
 */
package kd.ai.gai.core.flow.biz;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.biz.callback.AskUserNodeCallbackImpl;
import kd.ai.gai.core.flow.biz.callback.PromptNodeCallbackImpl;
import kd.ai.gai.core.flow.biz.callback.QueryEntityNodeCallbackImpl;
import kd.ai.gai.core.flow.biz.callback.QuestionRewriteNodeCallbackImpl;
import kd.ai.gai.core.flow.biz.callback.QuestionSplitNodeCallbackImpl;
import kd.ai.gai.core.flow.biz.callback.RepoReplyNodeCallbackImpl;
import kd.ai.gai.flow.flow.core.plugin.Callback;

public class NodeCallBackFactory {
    
    private static final Map<ProcessNodeType, Class<? extends Callback>> mapCallBack = new HashMap<>(3);
    
    static {
        mapCallBack.put(ProcessNodeType.AskUser, AskUserNodeCallbackImpl.class);
        mapCallBack.put(ProcessNodeType.Llm, PromptNodeCallbackImpl.class);
        mapCallBack.put(ProcessNodeType.RepoReply, RepoReplyNodeCallbackImpl.class);
        mapCallBack.put(ProcessNodeType.QueryEntity, QueryEntityNodeCallbackImpl.class);
        mapCallBack.put(ProcessNodeType.QuestionSplit, QuestionSplitNodeCallbackImpl.class);
        mapCallBack.put(ProcessNodeType.QuestionRewrite, QuestionRewriteNodeCallbackImpl.class);
    }
    
    public static Callback getCallBack(Context context, Flow gaiFlow, Action action) {
        Class<? extends Action> actionClass = action.getClass();
        Class<? extends Callback> callbackClazz = mapCallBack.getOrDefault(action.getNodeType(), null);
        if (callbackClazz == null) {
            return null;
        }
        try {
            // getConstructor matches parameter types exactly, so each callback class needs a
            // public constructor whose third parameter is the concrete action class of its node
            // type.
            return callbackClazz.getConstructor(Context.class, Flow.class, actionClass).newInstance(context, gaiFlow, action);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Failed to create NodeCallBack of [%s]", actionClass.getSimpleName()), e);
        }
    }
}
