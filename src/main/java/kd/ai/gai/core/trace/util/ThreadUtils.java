/*
 * Two small helpers for background work and waiting: execute hands the task to AgentThreadUtils,
 * and sleep pauses the current thread.
 */
package kd.ai.gai.core.trace.util;

import kd.ai.gai.core.util.AgentThreadUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 后台任务与等待。任务交给平台线程池执行（即 AgentThreadUtils 的共享线程池，带上提交时的请求上下文），
 * 调用方立即返回。
 */
public final class ThreadUtils {

    private static final Log log = LogFactory.getLog(ThreadUtils.class);

    private ThreadUtils() {
    }

    /**
     * Runs the task on the shared pool with the caller's request context.
     */
    public static void execute(Runnable runnable) {
        AgentThreadUtils.execute(runnable);
    }

    /**
     * Sleeps the given milliseconds. An interrupt ends the sleep early and keeps the thread's
     * interrupt flag set.
     */
    public static void sleep(long millis) {
        // Zero or negative durations return at once and leave the interrupt flag untouched.
        if (millis <= 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            log.warn("sleep interrupted");
            // Catching InterruptedException clears the flag, so it is set again for callers
            // further up to see.
            Thread.currentThread().interrupt();
        }
    }
}
