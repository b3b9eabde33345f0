/*
 * These modes are switched on by RoundConfigManager.shouldRecord to decide which nodes record
 * parameters.
 */
package kd.ai.gai.core.flow.var.round.enums;

/**
 * 轮次保存模式枚举
 */
public enum RoundRecordMode {
    DISABLED,
    DEBUG_FULL,
    PRECISE
}
