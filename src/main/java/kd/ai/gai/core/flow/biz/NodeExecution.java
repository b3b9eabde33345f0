/*
 * Holds the flow context, the flow and the node action that every node executor works on, and
 * gives subclasses a shared cancellation check to call before a node runs. The nested Properties
 * class names the execution-level keys that AbstractNodeApplication clears when a node terminates
 * or is transferred.
 */
package kd.ai.gai.core.flow.biz;

import java.util.HashSet;
import java.util.Set;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.flow.flow.core.CancellationToken;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 节点执行
 */
public abstract class NodeExecution<T extends Action> {
    private static final Log logger = LogFactory.getLog(NodeExecution.class);

    /**
     * 流程执行上下文
     */
    protected Context context;

    /**
     * 流程
     */
    protected Flow gaiFlow;

    /**
     * 流程节点
     */
    protected T action;

    /**
     * 构造方法
     * 
     * @param context
     * @param gaiFlow
     */
    public NodeExecution(Context context, Flow gaiFlow, T action){
        // The constructor stores the references as passed, with no null checks or copies.
        this.context = context;
        this.gaiFlow = gaiFlow;
        this.action = action;
    }

    /**
     * 取流程执行上下文
     * 
     * @return
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * 获取流程
     * 
     * @return
     */
    public Flow getGaiFlow() {
        return this.gaiFlow;
    }

    /**
     * 用于控制节点的中断
     * @param context
     * @return
     */
    protected boolean flowCancelledJudge(Context context, Execution e){
        // Once the flowCancelled flag is set on the runtime, later calls return true without
        // closing or terminating again, so that cleanup runs only once for each runtime.
        if(e.getRuntime().getProperty("flowCancelled") != null){
            return true;
        }
        // When the cancellation token has been cancelled, the method closes the chat message
        // channel for this session and flow, sets the flag, and terminates both the runtime and
        // this execution. It then logs the flow, runtime and node ids.
        CancellationToken cancellationToken = e.getRuntime().getCancellationToken();
        if(cancellationToken != null && cancellationToken.isCancelled()){
            FlowMessageSystem.close(context.getChatSessionId(), this.gaiFlow.getId());
            e.getRuntime().setProperty("flowCancelled", true);
            e.getRuntime().terminate();
            // The cast needs the execution to be an ExecutionImpl; any other implementation raises
            // ClassCastException here.
            ExecutionImpl execution = (ExecutionImpl)e;
            execution.terminate();
            logger.info(String.format("flow stop. flowId=%s, runtimeId=%s,nodeId=%s,nodeName=%s", this.gaiFlow.getId(), e.getRuntime().getId(), this.action.getId(), this.action.getName()));
            return true;
        }
        return false;
    }

    /**
     * These keys are stored per execution, and AbstractNodeApplication.clearProperties removes
     * each one.
     */
    public static class Properties{
        /** 节点日志 **/
        public static final String NODE_LOG = "NODE_LOG";

        /** 当前节点日志 **/
        public static final String CURRENT_PARENT_LOG = "CURRENT_PARENT_LOG";

        /** 是否正在执行判断 **/
        public static final String IS_EXECUTING_CONDITION = "EXECUTING_CONDITION";

        /** 执行判断 连线目标节点id **/
        public static final String EXECUTING_CONDITION_TONODE_ID = "EXECUTING_CONDITION_TONODE_ID";

        /*** 所有属性 **/
        private static Set<String> ALL_PROPERTIES = new HashSet<>(4);
        static{
            ALL_PROPERTIES.add(NODE_LOG);
            ALL_PROPERTIES.add(CURRENT_PARENT_LOG);
            ALL_PROPERTIES.add(IS_EXECUTING_CONDITION);
            ALL_PROPERTIES.add(EXECUTING_CONDITION_TONODE_ID);
        }

        /**
         * The method returns the live static set itself, so anything a caller adds or removes
         * changes what gets cleared for every node.
         */
        public static Set<String> getAllProperties(){
            return ALL_PROPERTIES;
        }
    }

}
