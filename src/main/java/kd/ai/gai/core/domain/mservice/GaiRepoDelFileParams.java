/*
 * Names a document repository and the ids of the files to remove from it.
 */
package kd.ai.gai.core.domain.mservice;

/**
 * 删除文档型知识库中文件的请求。
 */
public class GaiRepoDelFileParams extends AbsRagParams {

    private long repoId;
    /**
     * The array holds primitive longs, so a single id cannot be null, though the array itself can
     * be.
     */
    private long[] fileIds;

    public GaiRepoDelFileParams() {
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public long[] getFileIds() {
        return fileIds;
    }

    public void setFileIds(long[] fileIds) {
        this.fileIds = fileIds;
    }
}
