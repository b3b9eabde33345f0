// Stand-in for kd.ai.vdb.objects.TokenizeType of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb.objects;

/**
 * How a text field and a text query are cut into tokens. DEFAULT: jieba in search mode, tokens
 * lower-cased, tokens without a letter or digit dropped.
 */
public enum TokenizeType {
    DEFAULT
}
