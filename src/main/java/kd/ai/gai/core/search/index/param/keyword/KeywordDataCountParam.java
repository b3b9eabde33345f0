/*
 * Holds the index name pair for a count request, set through the Builder's withIndexName. That
 * method picks the naming helper from KeywordServiceHelper.enableFTVDB. If the check is true, only
 * indexName is filled and oldIndexName remains null; otherwise both names are derived from the
 * same schema.
 */
package kd.ai.gai.core.search.index.param.keyword;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordDataCountParam {

    private final String indexName;

    private final String oldIndexName;

    public static Builder newBuilder(){
        return new Builder();
    }

    public KeywordDataCountParam(@NotNull Builder builder) {
        this.indexName = builder.indexName;
        this.oldIndexName = builder.oldIndexName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getOldIndexName() {
        return oldIndexName;
    }

    public static class Builder {
        private String indexName;

        private String oldIndexName;

        private Builder() {
        }

        /**
         * Both branches throw RuntimeException for an empty tenant id, because biuldIndexVDBName
         * or biuldIndexName runs before anything else here.
         */
        public Builder withIndexName(KeywordIndexSchema keywordIndexSchema) {
            if (KeywordServiceHelper.enableFTVDB()) {
                indexName = KeywordServiceHelper.biuldIndexVDBName(keywordIndexSchema);
            } else {
                indexName = KeywordServiceHelper.biuldIndexName(keywordIndexSchema);
                oldIndexName = KeywordServiceHelper.biuldOldIndexName(keywordIndexSchema);
            }
            return this;
        }

        public KeywordDataCountParam build() {
            return new KeywordDataCountParam(this);
        }
    }
}
