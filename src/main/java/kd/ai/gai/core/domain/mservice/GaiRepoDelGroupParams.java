/*
 * Names a database repository and the ids of the groups to remove from it.
 */
package kd.ai.gai.core.domain.mservice;

/**
 * 删除数据库型知识库中分组的请求。
 */
public class GaiRepoDelGroupParams extends AbsRagParams {

    private Long repoId;
    /**
     * The array is boxed, so single entries may be null, unlike the primitive id array used for
     * removing files.
     */
    private Long[] groupIds;

    public GaiRepoDelGroupParams() {
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Long[] getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(Long[] groupIds) {
        this.groupIds = groupIds;
    }
}
