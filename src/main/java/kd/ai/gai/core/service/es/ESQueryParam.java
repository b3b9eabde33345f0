/*
 * Immutable input to ESService.buildSearchRequest. The list and array are stored as given, not
 * copied.
 */
package kd.ai.gai.core.service.es;

import java.util.Arrays;
import java.util.List;

/**
 * A full-text query: the index, its conditions, the source fields to return and the hit limit.
 */
public class ESQueryParam {

    private final String index;

    /**
     * May be null or empty, which yields a bool query with no clauses, so every document matches.
     */
    private final List<ESFilterEntity> filters;

    private final String[] fields;

    /**
     * buildSearchRequest clamps negative values to 0, and a limit of 0 returns no hits.
     */
    private final int topK;

    public ESQueryParam(String index, List<ESFilterEntity> filters, String[] fields, int topK) {
        this.index = index;
        this.filters = filters;
        this.fields = fields;
        this.topK = topK;
    }

    public String getIndex() {
        return index;
    }

    public List<ESFilterEntity> getFilters() {
        return filters;
    }

    public String[] getFields() {
        return fields;
    }

    public int getTopK() {
        return topK;
    }

    @Override
    public String toString() {
        return "ESQueryParam{index='" + index + "', filters=" + filters + ", fields=" + Arrays.toString(fields)
                + ", topK=" + topK + '}';
    }
}
