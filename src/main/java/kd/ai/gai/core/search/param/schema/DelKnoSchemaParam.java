/*
 * Carries up to three keys that identify a schema to delete, set by the constructor, the setters
 * or the nested builder. Nothing here checks that at least one key is set, so a param with all
 * three null can be built.
 */
package kd.ai.gai.core.search.param.schema;

import java.io.Serializable;

/**
 * Identifies the schema to delete: by schema number, else by repo id, else by repo number.
 */
public class DelKnoSchemaParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String schemaNumber;
    private Long repoId;
    private String repoNumber;

    public DelKnoSchemaParam() {
    }

    /**
     * schemaNumber and repoNumber are both Strings, first and third, so passing them in swapped
     * positions still compiles.
     */
    public DelKnoSchemaParam(String schemaNumber, Long repoId, String repoNumber) {
        this.schemaNumber = schemaNumber;
        this.repoId = repoId;
        this.repoNumber = repoNumber;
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

    @Override
    public String toString() {
        return "DelKnoSchemaParam{schemaNumber='" + schemaNumber + "', repoId=" + repoId + ", repoNumber='" + repoNumber + "'}";
    }

    /**
     * Fluent builder whose setters each record one key and return this. build passes the three
     * values to the constructor in the same order, and keys never set stay null. A builder may be
     * reused, and each build makes a new param.
     */
    public static class DelKnoSchemaParamBuilder {
        private String schemaNumber;
        private Long repoId;
        private String repoNumber;

        public DelKnoSchemaParamBuilder schemaNumber(String schemaNumber) {
            this.schemaNumber = schemaNumber;
            return this;
        }

        public DelKnoSchemaParamBuilder repoId(Long repoId) {
            this.repoId = repoId;
            return this;
        }

        public DelKnoSchemaParamBuilder repoNumber(String repoNumber) {
            this.repoNumber = repoNumber;
            return this;
        }

        public DelKnoSchemaParam build() {
            return new DelKnoSchemaParam(schemaNumber, repoId, repoNumber);
        }
    }
}
