// Stand-in for kd.ai.vdb.objects.ScoreFieldMeta of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb.objects;

/**
 * The relevance or distance column "_score" that search and keyword-query results carry (a
 * Double).
 */
public class ScoreFieldMeta extends FieldMeta {

    public static final String DEFAULT_NAME = "_score";

    public ScoreFieldMeta() {
        super(DEFAULT_NAME, DataType.DOUBLE);
    }
}
