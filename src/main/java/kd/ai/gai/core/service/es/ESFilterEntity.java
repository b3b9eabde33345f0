/*
 * Immutable holder of one field condition, read by ESService.buildSearchRequest, which treats
 * every type other than TERMS as a match clause.
 */
package kd.ai.gai.core.service.es;

import kd.ai.gai.core.enuz.es.ESFilterType;

/**
 * One condition of a full-text query: TERMS matches any of the values exactly (the value is a
 * collection or array), MATCH matches the analysed text.
 */
public class ESFilterEntity {

    private final String key;

    /**
     * For TERMS, a single value is also accepted; ESService.toValues wraps it into a one-element
     * list.
     */
    private final Object value;

    private final ESFilterType filterType;

    public ESFilterEntity(String key, Object value, ESFilterType filterType) {
        this.key = key;
        this.value = value;
        this.filterType = filterType;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public ESFilterType getFilterType() {
        return filterType;
    }

    @Override
    public String toString() {
        return "ESFilterEntity{key='" + key + "', value=" + value + ", filterType=" + filterType + '}';
    }
}
