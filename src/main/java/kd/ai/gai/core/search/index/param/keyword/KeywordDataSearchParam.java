/*
 * Parameter object for a keyword search: the resolved index name or names, the query text and a
 * topK count. The Builder sets the names through KeywordServiceHelper, which fills oldIndexName
 * only when enableFTVDB is false. The other setters store their values unchanged. Nothing is
 * checked at build time, so an unset query is null and an unset topK is 0.
 */
package kd.ai.gai.core.search.index.param.keyword;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordDataSearchParam {

    private final String indexName;

    private final String oldIndexName;

    private final String query;

    /**
     * A primitive int, so it defaults to 0 when withTopK is not called; no bounds are enforced
     * here.
     */
    private final int topK;

    public static Builder newBuilder(){
        return new Builder();
    }

    public KeywordDataSearchParam(@NotNull Builder builder) {
        this.indexName = builder.indexName;
        this.oldIndexName = builder.oldIndexName;
        this.query = builder.query;
        this.topK = builder.topK;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getQuery() {
        return query;
    }

    public int getTopK() {
        return topK;
    }

    public String getOldIndexName() {
        return oldIndexName;
    }

    public static class Builder {
        private String indexName;

        private String oldIndexName;

        private String query;

        private int topK;

        private Builder() {
        }

        /**
         * Evaluates enableFTVDB on each call, so the chosen names follow the system property and
         * VDB state at build time.
         */
        public Builder withIndexName(KeywordIndexSchema indexSchema) {
            if (KeywordServiceHelper.enableFTVDB()) {
                indexName = KeywordServiceHelper.biuldIndexVDBName(indexSchema);
            } else {
                indexName = KeywordServiceHelper.biuldIndexName(indexSchema);
                oldIndexName = KeywordServiceHelper.biuldOldIndexName(indexSchema);
            }
            return this;
        }

        public Builder withQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder withTopK(int topK) {
            this.topK = topK;
            return this;
        }

        public KeywordDataSearchParam build() {
            return new KeywordDataSearchParam(this);
        }
    }
}
