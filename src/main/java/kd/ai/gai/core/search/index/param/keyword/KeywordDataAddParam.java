/*
 * Immutable parameter object for adding keyword records, filled through its nested Builder.
 * withIndexName asks KeywordServiceHelper.enableFTVDB at the moment it is called and picks the
 * naming scheme from the answer. When that check is true only indexName is set and oldIndexName
 * stays null. When it is false, both a sanitised name and an unsanitised old name are derived from
 * the same schema. build performs no validation, so fields that no setter filled remain null.
 */
package kd.ai.gai.core.search.index.param.keyword;

import java.util.List;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordDataAddParam {

    private final String indexName;

    /**
     * Set only in the branch where enableFTVDB is false; it can differ from indexName when the
     * tenant id holds characters outside letters, digits and underscore.
     */
    private final String oldIndexName;

    private final List<KeywordData> keywordDatas;

    public String getIndexName() {
        return indexName;
    }

    public String getOldIndexName() {
        return oldIndexName;
    }

    public List<KeywordData> getKeywordDatas() {
        return keywordDatas;
    }

    public static Builder newBuilder(){
        return new Builder();
    }

    public KeywordDataAddParam(@NotNull Builder builder) {
        this.indexName = builder.indexName;
        this.oldIndexName = builder.oldIndexName;
        // The list reference is stored as given, so later changes to the caller's list show
        // through getKeywordDatas.
        this.keywordDatas = builder.keywordDatas;
    }

    public static class Builder {
        private String indexName;

        private String oldIndexName;

        private List<KeywordData> keywordDatas;

        private Builder() {
        }

        /**
         * Calling this twice overwrites indexName, but an oldIndexName set by an earlier non-FT
         * call is not cleared by a later FT call.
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

        public Builder withIndexDatas(List<KeywordData> keywordDatas) {
            this.keywordDatas = keywordDatas;
            return this;
        }

        public KeywordDataAddParam build() {
            return new KeywordDataAddParam(this);
        }
    }
}
