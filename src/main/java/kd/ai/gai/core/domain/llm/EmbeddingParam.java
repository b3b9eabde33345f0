/*
 * A serializable pair of ids naming the knowledge repository and the file to embed. The
 * no-argument constructor leaves both ids at 0 until the setters run.
 */
package kd.ai.gai.core.domain.llm;

import java.io.Serializable;

/**
 * 向量化参数：要向量化的知识库及文件。
 */
public class EmbeddingParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are primitive longs, so an unset id reads as 0, never null.
     */
    private long repoId;
    private long fileId;

    public EmbeddingParam() {
    }

    public EmbeddingParam(long repoId, long fileId) {
        this.repoId = repoId;
        this.fileId = fileId;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
