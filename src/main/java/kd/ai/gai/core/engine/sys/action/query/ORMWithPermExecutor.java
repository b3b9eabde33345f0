/*
 * Adds nothing to ORMExecutor, so invoking it returns an empty map.
 */
package kd.ai.gai.core.engine.sys.action.query;

public class ORMWithPermExecutor extends ORMExecutor {
}
