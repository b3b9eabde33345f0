/*
 * Plain serializable view of one saved schema row and its field rows, returned by the
 * IKnowledgeRepoService lookups and passed to IKnowledgeDataService.queryRepoData. Every property
 * is a boxed type or a String and may be null, since nothing here sets defaults. The SchemaField
 * entries are what row data is keyed by, and their vectorIndexEnable flag is what EmbDataCacheDTO
 * reads to choose the fields to embed.
 */
package kd.ai.gai.core.search.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A saved knowledge schema (gai_repo_schema) with its field rows (gai_repo_sche_field_list).
 */
public class RepoSchemaDTO implements Serializable {

    /**
     * Fixed at 1 here and in SchemaField: under Java serialization, a field added later reads as
     * null from data written before it existed, without a version error.
     */
    private static final long serialVersionUID = 1L;

    /**
     * schemaId, schemaNumber, repoId and repoNumber are the four keys that the repo service
     * lookups accept.
     */
    private Long schemaId;
    private String schemaNumber;
    private String schemaName;
    private Long repoId;
    private String repoNumber;
    private String repoName;
    private String repoType;
    private String searchType;
    /**
     * The vector properties, fullSearchType and fullSearchIndex are stored as free strings;
     * nothing in this class checks them against a fixed set of values.
     */
    private String vectorModel;
    private String vectorDbType;
    private String vectorMetricType;
    private String vectorCollectionName;
    private String fullSearchType;
    private String fullSearchIndex;
    private String dataSrcNumber;
    /**
     * Boxed Boolean, so it has three states: TRUE, FALSE, and null when the value was never set.
     */
    private Boolean external;
    private String mserviceCallBack;
    private String tokenizerType;
    /**
     * The three data counters are boxed and may be null, so arithmetic on them needs a null check
     * first; adding to a null total throws NullPointerException on unboxing.
     */
    private Long dataTotalCount;
    private Long dataSuccessCount;
    private Long dataFailedCount;
    /**
     * Null when no field rows were set; EmbDataCacheDTO checks for null before iterating, and
     * other readers need to do the same.
     */
    private List<SchemaField> fields;

    public Long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public String getRepoNumber() {
        return repoNumber;
    }

    public void setRepoNumber(String repoNumber) {
        this.repoNumber = repoNumber;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getVectorModel() {
        return vectorModel;
    }

    public void setVectorModel(String vectorModel) {
        this.vectorModel = vectorModel;
    }

    public String getVectorDbType() {
        return vectorDbType;
    }

    public void setVectorDbType(String vectorDbType) {
        this.vectorDbType = vectorDbType;
    }

    public String getVectorMetricType() {
        return vectorMetricType;
    }

    public void setVectorMetricType(String vectorMetricType) {
        this.vectorMetricType = vectorMetricType;
    }

    public String getVectorCollectionName() {
        return vectorCollectionName;
    }

    public void setVectorCollectionName(String vectorCollectionName) {
        this.vectorCollectionName = vectorCollectionName;
    }

    public String getFullSearchType() {
        return fullSearchType;
    }

    public void setFullSearchType(String fullSearchType) {
        this.fullSearchType = fullSearchType;
    }

    public String getFullSearchIndex() {
        return fullSearchIndex;
    }

    public void setFullSearchIndex(String fullSearchIndex) {
        this.fullSearchIndex = fullSearchIndex;
    }

    public String getDataSrcNumber() {
        return dataSrcNumber;
    }

    public void setDataSrcNumber(String dataSrcNumber) {
        this.dataSrcNumber = dataSrcNumber;
    }

    public Boolean getExternal() {
        return external;
    }

    public void setExternal(Boolean external) {
        this.external = external;
    }

    public String getMserviceCallBack() {
        return mserviceCallBack;
    }

    public void setMserviceCallBack(String mserviceCallBack) {
        this.mserviceCallBack = mserviceCallBack;
    }

    public String getTokenizerType() {
        return tokenizerType;
    }

    public void setTokenizerType(String tokenizerType) {
        this.tokenizerType = tokenizerType;
    }

    public Long getDataTotalCount() {
        return dataTotalCount;
    }

    public void setDataTotalCount(Long dataTotalCount) {
        this.dataTotalCount = dataTotalCount;
    }

    public Long getDataSuccessCount() {
        return dataSuccessCount;
    }

    public void setDataSuccessCount(Long dataSuccessCount) {
        this.dataSuccessCount = dataSuccessCount;
    }

    public Long getDataFailedCount() {
        return dataFailedCount;
    }

    public void setDataFailedCount(Long dataFailedCount) {
        this.dataFailedCount = dataFailedCount;
    }

    /**
     * Returns the stored list itself, and the setter below stores the caller's list without
     * copying, so changes made through either alter this DTO.
     */
    public List<SchemaField> getFields() {
        return fields;
    }

    public void setFields(List<SchemaField> fields) {
        this.fields = fields;
    }

    /**
     * Omits schemaName, fullSearchType, dataSrcNumber, mserviceCallBack and the success and failed
     * counters, so a log line alone does not show them; the field list prints through
     * SchemaField.toString.
     */
    @Override
    public String toString() {
        return "RepoSchemaDTO{schemaId=" + schemaId + ", schemaNumber='" + schemaNumber + "', repoId=" + repoId
                + ", repoNumber='" + repoNumber + "', repoName='" + repoName + "', repoType='" + repoType
                + "', searchType='" + searchType + "', vectorModel='" + vectorModel + "', vectorDbType='" + vectorDbType
                + "', vectorMetricType='" + vectorMetricType + "', vectorCollectionName='" + vectorCollectionName
                + "', fullSearchIndex='" + fullSearchIndex + "', external=" + external + ", tokenizerType='" + tokenizerType
                + "', dataTotalCount=" + dataTotalCount + ", fields=" + fields + '}';
    }

    /**
     * One field row of a schema. Its JSON form carries the same property names as
     * {@code SaveKnoSchemaParam.SchemaFieldInfo}, so the two convert into each other.
     */
    public static class SchemaField implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;
        private Long fieldId;
        /**
         * The name that row data is keyed by: queryRepoData returns maps keyed by it, EmbContent
         * carries it, and vectorFieldKeys collects it.
         */
        private String fieldKey;
        private String fieldType;
        private String fieldName;
        private Boolean fullIndexEnable;
        /**
         * Read with Boolean.TRUE.equals where the vector fields are chosen, so there null counts
         * the same as FALSE.
         */
        private Boolean vectorIndexEnable;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getFieldId() {
            return fieldId;
        }

        public void setFieldId(Long fieldId) {
            this.fieldId = fieldId;
        }

        public String getFieldKey() {
            return fieldKey;
        }

        public void setFieldKey(String fieldKey) {
            this.fieldKey = fieldKey;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public Boolean getFullIndexEnable() {
            return fullIndexEnable;
        }

        public void setFullIndexEnable(Boolean fullIndexEnable) {
            this.fullIndexEnable = fullIndexEnable;
        }

        public Boolean getVectorIndexEnable() {
            return vectorIndexEnable;
        }

        public void setVectorIndexEnable(Boolean vectorIndexEnable) {
            this.vectorIndexEnable = vectorIndexEnable;
        }

        /**
         * Leaves out id, so two rows with the same fieldId print alike.
         */
        @Override
        public String toString() {
            return "SchemaField{fieldId=" + fieldId + ", fieldKey='" + fieldKey + "', fieldName='" + fieldName
                    + "', fieldType='" + fieldType + "', fullIndexEnable=" + fullIndexEnable
                    + ", vectorIndexEnable=" + vectorIndexEnable + '}';
        }
    }
}
