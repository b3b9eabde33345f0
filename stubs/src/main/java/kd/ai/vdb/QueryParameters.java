// Stand-in for kd.ai.vdb.QueryParameters of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb;

/**
 * A query on one collection: the rows passing the filter, skipping {@code offset} rows and
 * returning at most {@code limit}, with the named fields (all non-vector fields when none are
 * named) plus the id.
 */
public class QueryParameters {

    private final String collectionName;
    private final int offset;
    private final int limit;
    private final String[] fields;
    private Filter filter;

    public QueryParameters(String collectionName, int topK, String[] fields) {
        this(collectionName, 0, topK, fields);
    }

    public QueryParameters(String collectionName, int offset, int limit, String[] fields) {
        this.collectionName = collectionName;
        this.offset = Math.max(offset, 0);
        this.limit = limit;
        this.fields = fields;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public String[] getFields() {
        return fields;
    }
}
