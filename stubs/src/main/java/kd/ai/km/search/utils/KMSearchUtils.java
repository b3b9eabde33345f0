// Stand-in for kd.ai.km.search.utils.KMSearchUtils of the maker's knowledge-management library.
package kd.ai.km.search.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.search.model.KMSearchResult;
import kd.bos.gptas.api.vector.VectorResult;

/**
 * Turns the vector hits of the knowledge service into search results. A hit is read through its
 * bean properties (then its metadata map): the text from content/text/chunk, the Q&A parts from
 * question/q and answer/a, the title from title/fileName/name, the base from knowledgeId/repoId,
 * everything else as its source data.
 */
public final class KMSearchUtils {

    private static final String[] ID_KEYS = {"id", "chunkId", "dataId"};
    private static final String[] CONTENT_KEYS = {"content", "text", "chunk"};
    private static final String[] QUESTION_KEYS = {"question", "q"};
    private static final String[] ANSWER_KEYS = {"answer", "a"};
    private static final String[] TITLE_KEYS = {"title", "fileName", "name"};
    private static final String[] KNOWLEDGE_KEYS = {"knowledgeId", "repoId", "kmId"};

    private KMSearchUtils() {
    }

    /**
     * @param vectorResults the hits, best first
     * @param withScore     keep each hit's score and similarity type
     * @param withSource    keep title, knowledge base and the remaining properties of each hit
     * @param qContentOnly  the search matched questions only (mode Q_CONTENT_ONLY): the result
     *                      text is the content or answer bound to the question, and the question
     *                      itself is left out
     * @return one result per hit, in the same order; hits with no text are skipped
     */
    public static List<KMSearchResult> getKMSearchResultByVector(List<VectorResult> vectorResults, boolean withScore,
                                                                 boolean withSource, boolean qContentOnly) {
        List<KMSearchResult> results = new ArrayList<>();
        if (vectorResults == null) {
            return results;
        }
        for (VectorResult vr : vectorResults) {
            if (vr == null) {
                continue;
            }
            Object json = JSON.toJSON(vr);
            JSONObject props = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
            KMSearchResult r = new KMSearchResult();
            r.setId(first(props, ID_KEYS));
            String question = first(props, QUESTION_KEYS);
            String answer = first(props, ANSWER_KEYS);
            String content = first(props, CONTENT_KEYS);
            if (qContentOnly) {
                r.setContent(content != null ? content : answer);
                r.setAnswer(answer);
            } else {
                r.setQuestion(question);
                r.setAnswer(answer);
                r.setContent(content != null ? content : join(question, answer));
            }
            if (r.getContent() == null || r.getContent().isEmpty()) {
                continue;
            }
            if (withScore) {
                r.setScore(Double.valueOf(String.valueOf(vr.getScore())));
                Object similarityType = vr.getSimilarityType();
                r.setSimilarityType(similarityType == null ? null : similarityType.toString());
            }
            if (withSource) {
                r.setTitle(first(props, TITLE_KEYS));
                String kid = first(props, KNOWLEDGE_KEYS);
                if (kid != null) {
                    try {
                        r.setKnowledgeId(Long.parseLong(kid));
                    } catch (NumberFormatException ignored) {
                        // a non-numeric base id stays in the source map
                    }
                }
                Map<String, Object> source = new LinkedHashMap<>(props);
                for (String[] keys : new String[][]{ID_KEYS, CONTENT_KEYS, QUESTION_KEYS, ANSWER_KEYS, {"score", "similarityType"}}) {
                    for (String k : keys) {
                        source.remove(k);
                    }
                }
                r.setSource(source);
            }
            results.add(r);
        }
        return results;
    }

    /** The first non-empty value under the keys, in the hit's properties, then in its metadata. */
    private static String first(JSONObject props, String[] keys) {
        for (String k : keys) {
            Object v = props.get(k);
            if (v != null && !v.toString().isEmpty()) {
                return v.toString();
            }
        }
        Object meta = props.get("metadata");
        if (meta instanceof Map) {
            for (String k : keys) {
                Object v = ((Map<?, ?>) meta).get(k);
                if (v != null && !v.toString().isEmpty()) {
                    return v.toString();
                }
            }
        }
        return null;
    }

    private static String join(String question, String answer) {
        if (question == null) {
            return answer;
        }
        if (answer == null) {
            return question;
        }
        return question + "\n" + answer;
    }
}
