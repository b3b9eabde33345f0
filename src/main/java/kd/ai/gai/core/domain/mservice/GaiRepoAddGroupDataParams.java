/*
 * Names a database repository and the groups to add to it, each with its name and data rows; the
 * group shape is shared with the create request.
 */
package kd.ai.gai.core.domain.mservice;

import java.util.List;

/**
 * 向数据库型知识库添加分组数据的请求。
 */
public class GaiRepoAddGroupDataParams extends AbsRagParams {

    /**
     * The id is primitive, so an unset repoId reads as 0.
     */
    private long repoId;
    private List<GaiRepoCreateDBParams.RepoGroupDataInfoParam> groupInfos;

    public GaiRepoAddGroupDataParams() {
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public List<GaiRepoCreateDBParams.RepoGroupDataInfoParam> getGroupInfos() {
        return groupInfos;
    }

    public void setGroupInfos(List<GaiRepoCreateDBParams.RepoGroupDataInfoParam> groupInfos) {
        this.groupInfos = groupInfos;
    }
}
