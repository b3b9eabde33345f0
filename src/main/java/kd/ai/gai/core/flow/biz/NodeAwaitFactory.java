/*
 * Decides per node type whether a node gets an Await plugin. Seven node types map to
 * EndPointAwait, and every other type gets null. Unlike the application and callback factories,
 * the constructor is looked up with the declared type Action, so one public (Context, Flow,
 * Action) constructor serves every registered type. Reflection failures are rethrown as
 * RuntimeException.
 */
package kd.ai.gai.core.flow.biz;

import java.util.EnumMap;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.biz.await.EndPointAwait;
import kd.ai.gai.flow.flow.core.plugin.Await;

public class NodeAwaitFactory {
    
    private static final EnumMap<ProcessNodeType, Class<? extends Await>> mapAwait = new EnumMap<>(ProcessNodeType.class);
    
    static {
        // extend nodeAwait
        mapAwait.put(ProcessNodeType.AskUser, EndPointAwait.class);
        mapAwait.put(ProcessNodeType.Llm, EndPointAwait.class);
        mapAwait.put(ProcessNodeType.RepoReply, EndPointAwait.class);
        mapAwait.put(ProcessNodeType.QueryEntity, EndPointAwait.class);
        mapAwait.put(ProcessNodeType.CusOption, EndPointAwait.class);
        mapAwait.put(ProcessNodeType.QuestionRewrite, EndPointAwait.class);
        mapAwait.put(ProcessNodeType.QuestionSplit, EndPointAwait.class);
    }
    
    public static Await getAwait(Context context, Flow gaiFlow, Action action) {
        Class<? extends Action> actionClass = action.getClass();
        Class<? extends Await> awaitClazz = mapAwait.getOrDefault(action.getNodeType(), null);
        if (awaitClazz == null) {
            return null;
        }
        try {
            // Because the parameter type is Action rather than the runtime class, any Action
            // subclass passed in matches the same constructor.
            return awaitClazz.getConstructor(Context.class, Flow.class, Action.class).newInstance(context, gaiFlow,
                action);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Failed to create NodeAwait of [%s]", actionClass.getSimpleName()), e);
        }
    }
}
