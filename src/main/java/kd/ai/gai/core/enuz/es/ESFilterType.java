/*
 * Two query condition kinds, distinguished only by constant name.
 */
package kd.ai.gai.core.enuz.es;

/**
 * ES 查询条件类型：TERMS 为多值精确匹配，MATCH 为分词全文匹配。
 */
public enum ESFilterType {
    TERMS,
    MATCH,
}
