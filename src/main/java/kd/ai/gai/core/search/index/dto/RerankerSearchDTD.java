/*
 * Bundles the two results of a reranking pass. The constructor keeps both references as given and
 * the getters return them unchanged, so the list and map stay shared with whoever built them.
 */
package kd.ai.gai.core.search.index.dto;

import java.util.List;
import java.util.Map;

/**
 * Outcome of reranking structured search hits: the rows that passed the threshold, and the score
 * of each hit by inner id ("dataId_fieldKey") in reranker order.
 */
public class RerankerSearchDTD {

    private final List<Map<String, Object>> metaDatas;

    /**
     * Keyed by strings such as "5_name"; the order described above holds only if the map passed in
     * keeps insertion order, such as a LinkedHashMap.
     */
    private final Map<String, Float> dataScore;

    public RerankerSearchDTD(List<Map<String, Object>> metaDatas, Map<String, Float> dataScore) {
        this.metaDatas = metaDatas;
        this.dataScore = dataScore;
    }

    public List<Map<String, Object>> getMetaDatas() {
        return metaDatas;
    }

    public Map<String, Float> getDataScore() {
        return dataScore;
    }
}
