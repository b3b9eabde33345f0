/*
 * Holds a knowledge search node's retrieval settings as plain bean state, with no validation.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * Retrieval settings of a knowledge search node: minimum similarity, search mode (the request
 * type of the search, e.g. TEXT_QA), number of results and the rerank model (empty for none).
 */
public class RetrievalConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive float, so it reads 0.0 until set; no range is enforced here.
     */
    private float similarity;
    private String mode;
    /**
     * Also primitive and unchecked, so an unset value reads 0 and a negative value is stored as
     * given.
     */
    private int topK;
    private String rerankModelNumber;

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public String getRerankModelNumber() {
        return rerankModelNumber;
    }

    public void setRerankModelNumber(String rerankModelNumber) {
        this.rerankModelNumber = rerankModelNumber;
    }
}
