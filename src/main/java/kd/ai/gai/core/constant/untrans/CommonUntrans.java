/*
 * Holds one shared string constant, R1, for use by other classes.
 */
package kd.ai.gai.core.constant.untrans;

/**
 * @ClassName: CommonUntrans
 */
public final class CommonUntrans {
    public static final String R1 = "微软雅黑";
}
