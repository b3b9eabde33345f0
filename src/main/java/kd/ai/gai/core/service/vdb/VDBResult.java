/*
 * Mutable holder for the chunk id and score of one vector hit; the converter fills it from store
 * rows, and VDBService.searchIds reads only the id.
 */
package kd.ai.gai.core.service.vdb;

/**
 * One vector search hit in the platform vector store: the chunk id and the store's score (the
 * cosine similarity in [-1, 1], or the L2 distance).
 */
public class VDBResult {

    private long id;

    /**
     * A higher score is nearer for cosine and a lower one is nearer for L2, so compare scores only
     * within one metric.
     */
    private float score;

    public VDBResult() {
    }

    public VDBResult(long id, float score) {
        this.id = id;
        this.score = score;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return "VDBResult{id=" + id + ", score=" + score + '}';
    }
}
