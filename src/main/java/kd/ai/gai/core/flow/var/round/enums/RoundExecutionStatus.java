/*
 * These are round lifecycle states, which RoundMeta moves between through its lifecycle methods.
 */
package kd.ai.gai.core.flow.var.round.enums;

/**
 * 执行状态枚举
 */
public enum RoundExecutionStatus {
    INITIALIZING,
    IN_PROGRESS,
    COMPLETED,
    EXPIRED,
    ERROR,
    STOP;
}
