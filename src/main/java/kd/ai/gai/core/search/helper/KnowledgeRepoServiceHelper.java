/*
 * Hands out the repo, data and status services through static getters. The nested holder builds
 * all three the first time any getter reads it, and every later call returns the same objects.
 */
package kd.ai.gai.core.search.helper;

import kd.ai.gai.core.search.IKnowledgeDataService;
import kd.ai.gai.core.search.IKnowledgeRepoService;
import kd.ai.gai.core.search.IKnowledgeStatusService;
import kd.ai.gai.core.search.impl.KnowLedgeStatusService;
import kd.ai.gai.core.search.impl.KnowledgeDataService;
import kd.ai.gai.core.search.impl.KnowledgeRepoService;

/**
 * Entry to the structured knowledge services. Each service is one shared instance: they keep no
 * per-call state.
 */
public class KnowledgeRepoServiceHelper {

    /**
     * Private, so the class is used only through its static getters.
     */
    private KnowledgeRepoServiceHelper() {
    }

    /**
     * Created together on first use; class initialisation makes this thread-safe.
     */
    private static class Holder {
        private static final IKnowledgeRepoService REPO_SERVICE = new KnowledgeRepoService();
        private static final IKnowledgeDataService DATA_SERVICE = new KnowledgeDataService();
        /**
         * If any of these constructors throws, holder initialisation fails, and every later getter
         * call fails with NoClassDefFoundError instead of retrying.
         */
        private static final IKnowledgeStatusService STATUS_SERVICE = new KnowLedgeStatusService();
    }

    /**
     * The first call to any of the three getters also constructs the other two services, since
     * they share one holder class.
     */
    public static IKnowledgeRepoService getRepoService() {
        return Holder.REPO_SERVICE;
    }

    public static IKnowledgeDataService getDataService() {
        return Holder.DATA_SERVICE;
    }

    public static IKnowledgeStatusService getStatusService() {
        return Holder.STATUS_SERVICE;
    }
}
