/*
 * Runs tasks on one shared fixed pool of 50 threads, giving each task a request context built by
 * RequestContextCreator for thread-pool use.
 */
package kd.ai.gai.core.util;

import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public final class AgentThreadUtils {

    private static final Log log =  LogFactory.getLog(AgentThreadUtils.class);

    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-gai-agent-threadPool",50,"gai");

    private AgentThreadUtils(){}

    public static void execute(Runnable runnable){
        threadPool.execute(runnable, RequestContextCreator.createForThreadPool());
    }

}
