/*
 * Names one repository and one group in it, plus the data rows to add to that group; it reuses
 * RepoDatabase from the create request so that rows keep one shape.
 */
package kd.ai.gai.core.domain.mservice;

import java.util.List;

/**
 * 向数据库型知识库的某个分组添加片段的请求。
 */
public class GaiDBRepoAddGroupChunkDataParams extends AbsRagParams {

    private Long repoId;
    private Long groupId;
    /**
     * Each entry pairs a business id with its chunk text; a null list means that no rows were
     * given.
     */
    private List<GaiRepoCreateDBParams.RepoDatabase> groupChunks;

    public GaiDBRepoAddGroupChunkDataParams() {
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public List<GaiRepoCreateDBParams.RepoDatabase> getGroupChunks() {
        return groupChunks;
    }

    public void setGroupChunks(List<GaiRepoCreateDBParams.RepoDatabase> groupChunks) {
        this.groupChunks = groupChunks;
    }
}
