// Stand-in for the knowledge app's micro-service ai/aikm AINMService: retrieval over noun bases
// (the nouns, synonyms and meanings of KnowledgeBase) in modes SYN (by synonym) and SUB (by noun).
package kd.ai.aikm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.gptas.api.vector.VectorResult;

/**
 * Answers the hits as AIKMService does; AIKMService.convertToKMSearchResults turns them into
 * results whose "chunk" is {"n": noun, "s": synonym} and "extendContent" the meanings.
 */
public class AINMServiceImpl {

    public List<VectorResult> retrieval(String query, List<Long> knowledgeIds, String searchMode, Integer topK,
            Float threshold, Boolean rerank, String rerankNumber) {
        return KnowledgeBase.search(query, AIKMServiceImpl.ids(knowledgeIds), null, searchMode, topK, threshold, rerank,
                null);
    }

    public List<VectorResult> retrievalWithGroups(String query, List<Map<String, Object>> repoList, String searchMode,
            Integer topK, Float threshold, Boolean rerank, String rerankNumber) {
        List<Long> ids = new ArrayList<>();
        Map<Long, Set<String>> groups = KnowledgeBase.groupsOf(repoList, ids);
        return KnowledgeBase.search(query, ids, groups, searchMode, topK, threshold, rerank, null);
    }
}
