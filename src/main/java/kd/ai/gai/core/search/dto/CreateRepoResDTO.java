/*
 * Serializable carrier of the schema number that saveSchema returns; that number is the key for
 * later schema lookups, existence checks and counter updates.
 */
package kd.ai.gai.core.search.dto;

import java.io.Serializable;

/**
 * Result of saving a knowledge schema: the number that identifies it from then on.
 */
public class CreateRepoResDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String schemaNumber;

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    @Override
    public String toString() {
        return "CreateRepoResDTO{schemaNumber='" + schemaNumber + "'}";
    }
}
