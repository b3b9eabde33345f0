/*
 * These are node execution states, and NodeStatusGroups keeps a separate map for each one.
 */
package kd.ai.gai.core.flow.var.round.enums;

/**
 * 节点执行状态枚举
 */
public enum NodeExecutionStatus {
    IN_PROGRESS,
    COMPLETED,
    ERROR,
    STOP
}
