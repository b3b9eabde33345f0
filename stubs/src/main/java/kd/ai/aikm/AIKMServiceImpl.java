// Stand-in for the knowledge app's micro-service ai/aikm AIKMService: retrieval over the knowledge
// bases of KnowledgeBase (kd.ai.vdb collections) and the conversion of hits to search results.
package kd.ai.aikm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;

/**
 * retrieval / retrievalWithFilter / retrievalWithGroups answer the hits (VectorResult: id, the
 * bound entity row, content, score, similarity type COSINE, or RERANK with rerank; metadata:
 * knowledgeId, chunkId, kind, chunk, title, question, answer, noun, synonym, extendContent,
 * group). Knowledge bases with groups are given as maps {"k": id, "g": [group, ...]}.
 * convertToKMSearchResults(hits, mode) answers {"results": [{"chunkId", "order" (1, 2, ...),
 * "chunk" (a text; {"Q", "A"} JSON for a Q&amp;A item; {"n", "s"} JSON for a noun), "content",
 * "extendContent", "title", "knowledgeId", "score", "similarityType", "entityNumber", "pkId"}]}; in
 * mode Q_CONTENT_ONLY "content" is the answer bound to the question.
 */
public class AIKMServiceImpl {

    public List<VectorResult> retrieval(String query, List<Long> repoIdList, String searchMode, Integer topK,
            Float similarity, Boolean rerank, String rerankNumber) {
        return KnowledgeBase.search(query, ids(repoIdList), null, searchMode, topK, similarity, rerank, null);
    }

    public List<VectorResult> retrievalWithFilter(String query, List<Long> repoIdList, String searchMode, Integer topK,
            Float similarity, Boolean rerank, String rerankNumber, List<QFilter> filters) {
        return KnowledgeBase.search(query, ids(repoIdList), null, searchMode, topK, similarity, rerank, filters);
    }

    public List<VectorResult> retrievalWithGroups(String query, List<Map<String, Object>> repoList, String searchMode,
            Integer topK, Float similarity, Boolean rerank, String rerankNumber) {
        List<Long> ids = new ArrayList<>();
        Map<Long, Set<String>> groups = KnowledgeBase.groupsOf(repoList, ids);
        return KnowledgeBase.search(query, ids, groups, searchMode, topK, similarity, rerank, null);
    }

    public Map<String, Object> convertToKMSearchResults(List<VectorResult> vectorResults, String searchMode) {
        List<Map<String, Object>> results = new ArrayList<>();
        int order = 0;
        if (vectorResults != null) {
            for (VectorResult r : vectorResults) {
                if (r == null) {
                    continue;
                }
                Map<String, Object> meta = r.getMetadata() == null ? new LinkedHashMap<>() : r.getMetadata();
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("chunkId", meta.get("chunkId") != null ? meta.get("chunkId") : r.getId());
                item.put("order", ++order);
                Object chunk = meta.get("chunk") != null ? meta.get("chunk") : r.getContent();
                item.put("chunk", chunk);
                if ("Q_CONTENT_ONLY".equals(searchMode) && meta.get("answer") != null) {
                    item.put("content", meta.get("answer"));
                } else {
                    item.put("content", r.getContent());
                }
                item.put("extendContent", meta.get("extendContent"));
                item.put("title", meta.get("title"));
                item.put("knowledgeId", meta.get("knowledgeId"));
                item.put("score", r.getScore());
                item.put("similarityType", r.getSimilarityType());
                item.put("entityNumber", r.getEntityNumber());
                item.put("pkId", r.getPkId());
                results.add(item);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("results", results);
        return out;
    }

    static List<Long> ids(List<?> raw) {
        List<Long> out = new ArrayList<>();
        if (raw != null) {
            for (Object o : raw) {
                if (o != null) {
                    out.add(Long.valueOf(o.toString().trim()));
                }
            }
        }
        return out;
    }
}
