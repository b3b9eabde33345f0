/*
 * Bean with a default constructor and a getter and setter per field, so a parser can fill it field
 * by field from one JSON object.
 */
package kd.ai.gai.core.rag;

import java.io.Serializable;

/**
 * One line of a custom-chunk file: a JSON object giving the chunk text with its business id,
 * title, url and source.
 */
public class CustomChunk implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed Long, so a line without a business id leaves it null rather than 0.
     */
    private Long businessId;
    private String title;
    private String url;
    private String source;
    private String chunk;

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }
}
