/*
 * Immutable settings passed along with merged chunks: all four values are fixed in the constructor
 * and only read back.
 */
package kd.ai.gai.core.rag;

import java.io.Serializable;

/**
 * Where merged chunks go: the repo and file they belong to, the order number of the first chunk
 * and the maximum chunk length.
 */
public class MergeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long repoId;

    private final long fileId;

    private final int startChunk;

    private final int maxLen;

    /**
     * No value is checked, so zero or negative numbers are stored as given.
     */
    public MergeConfig(long repoId, long fileId, int startChunk, int maxLen) {
        this.repoId = repoId;
        this.fileId = fileId;
        this.startChunk = startChunk;
        this.maxLen = maxLen;
    }

    public long getRepoId() {
        return repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public int getStartChunk() {
        return startChunk;
    }

    public int getMaxLen() {
        return maxLen;
    }

    @Override
    public String toString() {
        // Lists all four values, for example MergeConfig{repoId=1, fileId=2, startChunk=0,
        // maxLen=500}.
        return "MergeConfig{repoId=" + repoId + ", fileId=" + fileId + ", startChunk=" + startChunk + ", maxLen=" + maxLen + '}';
    }
}
