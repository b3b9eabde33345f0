/*
 * Bundles one batch of exported vectors. Nothing in the class keeps the three lists the same
 * length, so entry i of each list belongs together only as far as whoever fills them keeps them
 * aligned.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Exported chunk vectors as three parallel lists: chunk ids, their repo ids and their vectors.
 */
public class FileRepoVectorExportData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No constructor sets the lists, so they stay null until their setters are called.
     */
    private List<Long> chunkIds;
    private List<Long> repoIds;
    private List<List<Float>> vectors;

    public List<Long> getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(List<Long> chunkIds) {
        this.chunkIds = chunkIds;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public List<List<Float>> getVectors() {
        return vectors;
    }

    public void setVectors(List<List<Float>> vectors) {
        this.vectors = vectors;
    }
}
