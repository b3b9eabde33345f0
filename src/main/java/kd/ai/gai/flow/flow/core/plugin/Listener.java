/*
 * Single callback for node events, told apart through the execution's current event.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;

/**
 * Receives the events of a node's executions; Execution.current() names the event.
 */
public interface Listener {

    void execute(Execution e);
}
