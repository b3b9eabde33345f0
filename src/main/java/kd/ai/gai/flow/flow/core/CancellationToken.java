/*
 * The caller that cancels and the runtime that polls isCancelled share one token, which reports
 * its flow id through getFlowId.
 */
package kd.ai.gai.flow.flow.core;

/**
 * Lets a running flow be cancelled from outside. The runtime checks it before each node starts and
 * terminates itself once it is cancelled; node code may check it more often.
 */
public interface CancellationToken {

    boolean isCancelled();

    void cancel();

    long getFlowId();
}
