/*
 * Three constants with no fields or methods, chosen by identity or name.
 */
package kd.ai.gai.core.enuz.repo;

public enum SearchDataSource {

    ES,
    ES_VECTOR,
    MILVUS

}
