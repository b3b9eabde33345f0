/*
 * Returns one of two shared full-text service implementations and checks
 * KeywordServiceHelper.enableFTVDB() again on every getInstance call, so the choice follows the
 * current setting.
 */
package kd.ai.gai.core.rag.service;

import kd.ai.gai.core.rag.service.impl.RepoFulltextES68ServiceImpl;
import kd.ai.gai.core.rag.service.impl.RepoFulltextESVDBServiceImpl;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RepoFulltextServiceHelper {
    private static Log logger = LogFactory.getLog(RepoFulltextServiceHelper.class);

    private RepoFulltextServiceHelper() {
    }

    /**
     * Both instances are built together and only once, the first time either branch of getInstance
     * reads a Holder field.
     */
    private static class Holder {
        private static RepoFulltextES68ServiceImpl ES68_SERVICE = new RepoFulltextES68ServiceImpl();

        private static RepoFulltextESVDBServiceImpl ESVDB_SERVICE = new RepoFulltextESVDBServiceImpl();
    }

    public static IRepoFulltextService getInstance() {
        if (KeywordServiceHelper.enableFTVDB()) {
            logger.info("【RAG】structured repo enable VDB");
            return Holder.ESVDB_SERVICE;
        } else {
            return Holder.ES68_SERVICE;
        }
    }

}
