/*
 * Carries the full definition of a structured knowledge schema: its identity (schema number, repo
 * id, number and name), vector model and metric, tokenizer, data source, the external flag with
 * its callback string, and its SchemaFieldInfo list. It is filled either by setters or by the
 * nested builder. The builder writes into a private working instance and copies that into a new
 * param on each build. SchemaFieldInfo describes one field and defines equality and hashing over
 * all six of its properties, so field lists can be compared element by element or placed in hash
 * sets.
 */
package kd.ai.gai.core.search.param.schema;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Creates (no schema number) or replaces (with the number returned on creation) the schema of a
 * structured knowledge base: the repo it belongs to, the embedding model and metric, the keyword
 * tokenizer, whether its data lives in another app (external, with the micro-service callbacks
 * to reach it) and its fields.
 */
public class SaveKnoSchemaParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String schemaNumber;
    private Long repoId;
    private String repoNumber;
    private String repoName;
    private String vectorModel;
    private String repoType;
    private String vectorMetricType;
    private String dataSrcNumber;
    /**
     * Boxed Boolean with three states: true, false and unset (null). Readers must test for null,
     * because unboxing a null Boolean throws NullPointerException.
     */
    private Boolean external;
    /**
     * Kept as an opaque string. The class does not check its format, or that it is set when
     * external is true.
     */
    private String mserviceCallBack;
    /**
     * Order and content are up to the caller. Because SchemaFieldInfo.equals compares all six
     * properties, a field whose fieldId is null differs from the same field carrying its id.
     */
    private List<SchemaFieldInfo> fields;
    private String tokenizerType;

    /**
     * This is the only constructor, so values come from the setters or from the builder.
     */
    public SaveKnoSchemaParam() {
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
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

    public String getVectorModel() {
        return vectorModel;
    }

    public void setVectorModel(String vectorModel) {
        this.vectorModel = vectorModel;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public String getVectorMetricType() {
        return vectorMetricType;
    }

    public void setVectorMetricType(String vectorMetricType) {
        this.vectorMetricType = vectorMetricType;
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

    public List<SchemaFieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<SchemaFieldInfo> fields) {
        this.fields = fields;
    }

    public String getTokenizerType() {
        return tokenizerType;
    }

    public void setTokenizerType(String tokenizerType) {
        this.tokenizerType = tokenizerType;
    }

    @Override
    public String toString() {
        // Prints every property plus the field list, with each field rendered by
        // SchemaFieldInfo.toString.
        return "SaveKnoSchemaParam{schemaNumber='" + schemaNumber + "', repoId=" + repoId + ", repoNumber='" + repoNumber
                + "', repoName='" + repoName + "', vectorModel='" + vectorModel + "', repoType='" + repoType
                + "', vectorMetricType='" + vectorMetricType + "', dataSrcNumber='" + dataSrcNumber + "', external=" + external
                + ", mserviceCallBack='" + mserviceCallBack + "', tokenizerType='" + tokenizerType + "', fields=" + fields + '}';
    }

    /**
     * Unlike the other builders in this package, it keeps no fields of its own. Each call writes
     * straight into one working param through its setter, so a later call on the same property
     * overwrites the earlier value.
     */
    public static class SaveKnoSchemaParamBuilder {
        /**
         * Never handed to callers: build returns copies, so this instance can keep changing after
         * a build without affecting params already built.
         */
        private final SaveKnoSchemaParam param = new SaveKnoSchemaParam();

        public SaveKnoSchemaParamBuilder schemaNumber(String schemaNumber) {
            param.setSchemaNumber(schemaNumber);
            return this;
        }

        public SaveKnoSchemaParamBuilder repoId(Long repoId) {
            param.setRepoId(repoId);
            return this;
        }

        public SaveKnoSchemaParamBuilder repoNumber(String repoNumber) {
            param.setRepoNumber(repoNumber);
            return this;
        }

        public SaveKnoSchemaParamBuilder repoName(String repoName) {
            param.setRepoName(repoName);
            return this;
        }

        public SaveKnoSchemaParamBuilder vectorModel(String vectorModel) {
            param.setVectorModel(vectorModel);
            return this;
        }

        public SaveKnoSchemaParamBuilder repoType(String repoType) {
            param.setRepoType(repoType);
            return this;
        }

        public SaveKnoSchemaParamBuilder vectorMetricType(String vectorMetricType) {
            param.setVectorMetricType(vectorMetricType);
            return this;
        }

        public SaveKnoSchemaParamBuilder dataSrcNumber(String dataSrcNumber) {
            param.setDataSrcNumber(dataSrcNumber);
            return this;
        }

        public SaveKnoSchemaParamBuilder external(Boolean external) {
            param.setExternal(external);
            return this;
        }

        public SaveKnoSchemaParamBuilder mserviceCallBack(String mserviceCallBack) {
            param.setMserviceCallBack(mserviceCallBack);
            return this;
        }

        public SaveKnoSchemaParamBuilder fields(List<SchemaFieldInfo> fields) {
            param.setFields(fields);
            return this;
        }

        public SaveKnoSchemaParamBuilder tokenizerType(String tokenizerType) {
            param.setTokenizerType(tokenizerType);
            return this;
        }

        /**
         * Each call returns a new param with the values set so far.
         */
        public SaveKnoSchemaParam build() {
            // Copies all twelve properties one by one, so a property added to the class must also
            // be added here, or built params will not carry it. The fields list is passed by
            // reference, so a change to that list after build is seen by the builder and by every
            // param built from it.
            SaveKnoSchemaParam copy = new SaveKnoSchemaParam();
            copy.setSchemaNumber(param.getSchemaNumber());
            copy.setRepoId(param.getRepoId());
            copy.setRepoNumber(param.getRepoNumber());
            copy.setRepoName(param.getRepoName());
            copy.setVectorModel(param.getVectorModel());
            copy.setRepoType(param.getRepoType());
            copy.setVectorMetricType(param.getVectorMetricType());
            copy.setDataSrcNumber(param.getDataSrcNumber());
            copy.setExternal(param.getExternal());
            copy.setMserviceCallBack(param.getMserviceCallBack());
            copy.setFields(param.getFields());
            copy.setTokenizerType(param.getTokenizerType());
            return copy;
        }
    }

    /**
     * One field of a schema. Its JSON form matches RepoSchemaDTO.SchemaField, and two infos are
     * equal when all six properties are equal, which is how a save detects changed fields.
     */
    public static class SchemaFieldInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Takes part in equality like every other property, so two infos that differ only in
         * fieldId are not equal.
         */
        private Long fieldId;
        private String fieldKey;
        private String fieldName;
        private String fieldType;
        /**
         * Both index flags are Boolean, so null, true and false are three distinct values for
         * equals. A field with a null vectorIndexEnable is not equal to the same field with false.
         */
        private Boolean vectorIndexEnable;
        private Boolean fullIndexEnable;

        public SchemaFieldInfo() {
        }

        /**
         * Arguments follow the field order. fieldKey, fieldName and fieldType are all Strings and
         * the two flags are both Boolean, so misordered arguments still compile.
         */
        public SchemaFieldInfo(Long fieldId, String fieldKey, String fieldName, String fieldType,
                               Boolean vectorIndexEnable, Boolean fullIndexEnable) {
            this.fieldId = fieldId;
            this.fieldKey = fieldKey;
            this.fieldName = fieldName;
            this.fieldType = fieldType;
            this.vectorIndexEnable = vectorIndexEnable;
            this.fullIndexEnable = fullIndexEnable;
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

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }

        public Boolean getVectorIndexEnable() {
            return vectorIndexEnable;
        }

        public void setVectorIndexEnable(Boolean vectorIndexEnable) {
            this.vectorIndexEnable = vectorIndexEnable;
        }

        public Boolean getFullIndexEnable() {
            return fullIndexEnable;
        }

        public void setFullIndexEnable(Boolean fullIndexEnable) {
            this.fullIndexEnable = fullIndexEnable;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // instanceof rejects null and accepts subclasses. Each property is then compared with
            // Objects.equals, so two nulls count as equal.
            if (!(o instanceof SchemaFieldInfo)) {
                return false;
            }
            SchemaFieldInfo that = (SchemaFieldInfo) o;
            return Objects.equals(fieldId, that.fieldId) && Objects.equals(fieldKey, that.fieldKey)
                    && Objects.equals(fieldName, that.fieldName) && Objects.equals(fieldType, that.fieldType)
                    && Objects.equals(vectorIndexEnable, that.vectorIndexEnable)
                    && Objects.equals(fullIndexEnable, that.fullIndexEnable);
        }

        @Override
        public int hashCode() {
            // Hashes the same six properties that equals compares, so equal infos always hash
            // alike, as HashSet and HashMap require. Changing a property of an info already in
            // such a set breaks its lookup.
            return Objects.hash(fieldId, fieldKey, fieldName, fieldType, vectorIndexEnable, fullIndexEnable);
        }

        @Override
        public String toString() {
            return "SchemaFieldInfo{fieldId=" + fieldId + ", fieldKey='" + fieldKey + "', fieldName='" + fieldName
                    + "', fieldType='" + fieldType + "', vectorIndexEnable=" + vectorIndexEnable
                    + ", fullIndexEnable=" + fullIndexEnable + '}';
        }
    }
}
