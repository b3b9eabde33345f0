/*
 * Runs flow runtime work for one chat session and flow under a platform distributed lock whose
 * name is built from both ids. Each call creates its own DLock handle and unlocks it in finally,
 * so the lock is released even if the work throws.
 */
package kd.ai.gai.core.flow.runtime;

import java.util.function.Supplier;

import kd.bos.dlock.DLock;

/**
 * 流程运行时分布式锁相关工具
 **/
public class FlowRuntimeLock {
    private FlowRuntimeLock() {
    }

    private static DLock getFlowRuntimeLock(String chatSessionId, long flowId) {
        // Calls with the same session id and flow id build the same name and so contend for one
        // lock.
        return DLock.create(String.format("GaiFlowRuntimeLock-%s-%s", chatSessionId, flowId));
    }

    public static <T> T invokeWithLock(String chatSessionId, long flowId, Supplier<T> function) {
        DLock flowRuntimeLock = getFlowRuntimeLock(chatSessionId, flowId);
        flowRuntimeLock.lock();
        try {
            return function.get();
        } finally {
            flowRuntimeLock.unlock();
            flowRuntimeLock.close();
        }
    }

    public static void invokeWithLock(String chatSessionId, long flowId, Runnable runnable) {
        DLock flowRuntimeLock = getFlowRuntimeLock(chatSessionId, flowId);
        flowRuntimeLock.lock();
        try {
            runnable.run();
        } finally {
            flowRuntimeLock.unlock();
            flowRuntimeLock.close();
        }
    }

    public static void invokeWithTryLock(String chatSessionId, long flowId, Runnable runnable) {
        DLock flowRuntimeLock = getFlowRuntimeLock(chatSessionId, flowId);
        // Does not block: if the lock is already held, the runnable is skipped and the caller gets
        // no signal.
        if (flowRuntimeLock.tryLock()) {
            try {
                runnable.run();
            } finally {
                flowRuntimeLock.unlock();
                flowRuntimeLock.close();
            }
        }
    }
}
