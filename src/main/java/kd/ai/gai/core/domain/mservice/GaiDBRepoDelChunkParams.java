/*
 * Names a repository, a group and the ids of the chunks to remove from that group.
 */
package kd.ai.gai.core.domain.mservice;

/**
 * 删除数据库型知识库某个分组中片段的请求。
 */
public class GaiDBRepoDelChunkParams extends AbsRagParams {

    private Long repoId;
    private Long groupId;
    /**
     * Both the ids and the array elements are boxed Long, so an unset repoId or an array with null
     * entries is passed on unchanged.
     */
    private Long[] chunkIds;

    public GaiDBRepoDelChunkParams() {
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

    public Long[] getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(Long[] chunkIds) {
        this.chunkIds = chunkIds;
    }
}
