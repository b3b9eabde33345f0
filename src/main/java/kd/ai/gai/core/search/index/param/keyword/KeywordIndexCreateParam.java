/*
 * Holds what is needed to create a keyword index: its name, a description and an ESTokenizerType.
 * Unlike the other keyword params it carries no oldIndexName. withIndexName only chooses between
 * biuldIndexVDBName and biuldIndexName according to KeywordServiceHelper.enableFTVDB, so creation
 * uses only the sanitised naming.
 */
package kd.ai.gai.core.search.index.param.keyword;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordIndexCreateParam {

    private final String indexName;

    private final String desc;

    private final ESTokenizerType tokenizerType;

    public static Builder newBuilder(){
        return new Builder();
    }

    public KeywordIndexCreateParam(@NotNull Builder builder) {
        this.indexName = builder.indexName;
        this.desc = builder.desc;
        this.tokenizerType = builder.tokenizerType;
    }

    public ESTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    public String getDesc() {
        return desc;
    }

    public String getIndexName() {
        return indexName;
    }

    public static class Builder {
        private String indexName;

        private String desc;

        /**
         * Left null when withTokenizerType is not called; the constructor supplies no default.
         */
        private ESTokenizerType tokenizerType;

        private Builder() {
        }

        /**
         * Both helper branches throw RuntimeException for an empty tenant id, so an incomplete
         * schema fails here rather than at build.
         */
        public Builder withIndexName(KeywordIndexSchema keywordIndexSchema) {
            if (KeywordServiceHelper.enableFTVDB()) {
                indexName = KeywordServiceHelper.biuldIndexVDBName(keywordIndexSchema);
            } else {
                indexName = KeywordServiceHelper.biuldIndexName(keywordIndexSchema);
            }
            return this;
        }

        public Builder withDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder withTokenizerType(ESTokenizerType tokenizerType) {
            this.tokenizerType = tokenizerType;
            return this;
        }

        public KeywordIndexCreateParam build() {
            return new KeywordIndexCreateParam(this);
        }
    }
}
