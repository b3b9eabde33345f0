/*
 * Holds the index name pair derived from a KeywordIndexSchema through the Builder. The pair is
 * resolved exactly as in the other keyword params: the ft-prefixed name alone when
 * KeywordServiceHelper.enableFTVDB is true, and otherwise the sanitised name plus the unsanitised
 * old name.
 */
package kd.ai.gai.core.search.index.param.keyword;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordIndexNameParam {

    private final String indexName;

    private final String oldIndexName;

    public static Builder newBuilder(){
        return new Builder();
    }

    public KeywordIndexNameParam(@NotNull Builder builder) {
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
         * Throws RuntimeException for an empty tenant id in either branch, before any field is
         * assigned.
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

        public KeywordIndexNameParam build() {
            return new KeywordIndexNameParam(this);
        }
    }
}
