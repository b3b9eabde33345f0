/*
 * Adds nothing to AbstractNodeApplication beyond passing the context, flow and action up, so its
 * subclasses differ from other nodes only by this type.
 */
package kd.ai.gai.core.flow.biz.application;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;

/**
 * Base of node applications that may run inside a parallel block, once per batch item on
 * several threads at once (knowledge search, knowledge reply, bill operation); the parameters of
 * each run live in that run's branch scope.
 */
public abstract class AbstractParallelNodeApplication<T extends Action> extends AbstractNodeApplication<T> {

    protected AbstractParallelNodeApplication(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
    }
}
