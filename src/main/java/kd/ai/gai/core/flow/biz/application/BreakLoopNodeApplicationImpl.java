/*
 * Resolves the enclosing block of the node and checks that it is a loop. It then sets that loop's
 * break flag input to true through the param manager and logs the flag. In every other case it
 * logs a warning and returns without failing the flow.
 */
package kd.ai.gai.core.flow.biz.application;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BreakLoopAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.flow.build.impl.LoopNodeBuilderFactory;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 终止循环节点
 * <p>
 * Sets the break flag of the loop it sits in; the loop stops when its current pass has finished,
 * instead of starting the next one.
 */
public class BreakLoopNodeApplicationImpl extends AbstractNodeApplication<BreakLoopAction> {

    private static final Log log = LogFactory.getLog(BreakLoopNodeApplicationImpl.class);

    public BreakLoopNodeApplicationImpl(Context context, Flow gaiFlow, BreakLoopAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        // Checked before the lookup, so a node placed outside any block never asks the flow for a
        // block id.
        if (!action.isBlockInnerNode()) {
            log.warn(String.format("break-loop node %s is not inside a loop, nothing to break", action.getId()));
            return;
        }
        Action blockAction = gaiFlow.findActionById(action.getBlockNodeId());
        if (!(blockAction instanceof LoopAction)) {
            log.warn(String.format("break-loop node %s sits in node %s, which is not a loop", action.getId(),
                    action.getBlockNodeId()));
            return;
        }
        // The flag is written as an input of the loop node, not of this node, so the loop reads it
        // under its own id.
        getParamManager().setParamValue(e, blockAction.getId(), LoopNodeBuilderFactory.PARAM_LOOP_BREAK_FLAG,
                ParamDirection.INPUT, true);
        getLog(e).logOutput(LoopNodeBuilderFactory.PARAM_LOOP_BREAK_FLAG, true);
    }
}
