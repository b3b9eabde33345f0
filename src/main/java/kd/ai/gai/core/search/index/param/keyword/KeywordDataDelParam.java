/*
 * Describes a delete request: the index name or names resolved from a KeywordIndexSchema, plus a
 * list of DelData entries that each identify one record by data id and property key. The Builder
 * resolves names the same way as the other keyword params, filling oldIndexName only when
 * KeywordServiceHelper.enableFTVDB is false. Each DelData derives a composite string id from its
 * two parts when it is constructed.
 */
package kd.ai.gai.core.search.index.param.keyword;

import java.util.List;

import javax.validation.constraints.NotNull;

import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;

public class KeywordDataDelParam {

    private final String indexName;

    private final String oldIndexName;

    private final List<DelData> datas;

    public static Builder newBuilder(){
        return new Builder();
    }

    public KeywordDataDelParam(@NotNull Builder builder) {
        this.indexName = builder.indexName;
        this.oldIndexName = builder.oldIndexName;
        // Stored by reference; the list may be null if withIndexDelDatas was never called.
        this.datas = builder.datas;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getOldIndexName() {
        return oldIndexName;
    }

    public List<DelData> getDatas() {
        return datas;
    }

    public static class Builder {
        private String indexName;

        private String oldIndexName;

        private List<DelData> datas;

        private Builder() {
        }

        public Builder withIndexName(KeywordIndexSchema indexSchema) {
            if (KeywordServiceHelper.enableFTVDB()) {
                indexName = KeywordServiceHelper.biuldIndexVDBName(indexSchema);
            } else {
                indexName = KeywordServiceHelper.biuldIndexName(indexSchema);
                oldIndexName = KeywordServiceHelper.biuldOldIndexName(indexSchema);
            }
            return this;
        }

        public Builder withIndexDelDatas(List<DelData> datas) {
            this.datas = datas;
            return this;
        }

        public KeywordDataDelParam build() {
            return new KeywordDataDelParam(this);
        }
    }

    /**
     * Has no setters, so id always matches the dataId and propertyKey it was built from.
     */
    public static class DelData{

        private String id;
        private Long dataId;
        private String propertyKey;

        public DelData(Long dataId,String propertyKey){
            // Both parts make up id, and without these checks a null would be formatted into it as
            // the text "null".
            if(dataId == null){throw new RuntimeException("dataId is not null");}
            if(propertyKey == null){throw new RuntimeException("propertyKey is not null");}
            // Composite key in the form dataId_propertyKey; for example, dataId 42 and propertyKey
            // "title" give id "42_title".
            this.id = String.format("%s_%s",dataId,propertyKey);
            this.dataId = dataId;
            this.propertyKey = propertyKey;
        }

        public String getId() {
            return id;
        }

        public Long getDataId() {
            return dataId;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }

}
