/*
 * Pairs a blocking wait on a callback id with a signal from another party; the id is what links
 * the waiting node to the result delivered for it.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.i.c.app.AwaitResult;
import kd.bos.exception.ErrorCode;

/**
 * Blocks a node until an outside result for a callback id arrives. Execution.awaitCallBack calls
 * {@link #wait(Execution, String, long)} on the node's own thread; whoever receives the result
 * calls {@link #signal}.
 */
public interface Await {

    AwaitResult wait(Execution e, String callBackId, long timeout);

    void signal(String callBackId, Object params, ErrorCode errorCode);
}
