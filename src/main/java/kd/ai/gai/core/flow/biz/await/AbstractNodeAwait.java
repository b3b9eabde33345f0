/*
 * Common base for await handlers: it combines node execution behaviour from NodeExecution with the
 * Await plugin contract, and passes context, flow and action straight to the parent constructor.
 */
package kd.ai.gai.core.flow.biz.await;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.biz.NodeExecution;
import kd.ai.gai.flow.flow.core.plugin.Await;

public abstract class AbstractNodeAwait<T extends Action> extends NodeExecution<T> implements Await {

    public AbstractNodeAwait(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
    }
}
