/*
 * Defines the knowledge search call shared by the local and remote implementations and picks one
 * of them by a type string.
 */
package kd.ai.gai.core.pubkm;

import java.util.List;

public interface KMToolSearchService {

    String doKMSearch(String query, List<Long> knowledgeIds, String searchMode, Integer topK, Float threshold,
                              Boolean rerank, String rerankNumber, String url);

    /**
     * Only the exact string "local" selects the local class; anything else, null included, selects
     * the remote one, and reflection failures are rethrown unchecked.
     */
    static KMToolSearchService create(String type){
        try {
            if ("local".equals(type)) {
                return (LocalKMSearchServiceImpl) Class.forName("kd.ai.gai.core.pubkm.LocalKMSearchServiceImpl").newInstance();
            }else {
                return (RemoteKMSearchServiceImpl) Class.forName("kd.ai.gai.core.pubkm.RemoteKMSearchServiceImpl").newInstance();
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
