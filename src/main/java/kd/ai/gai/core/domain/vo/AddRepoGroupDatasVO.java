/*
 * Returns a repository id together with the groups just added to it, each as a GaiRepoGroupData.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.dto.repo.GaiRepoGroupData;

/**
 * 向数据库型知识库新增分组数据的结果：知识库 id 与新增的分组。
 */
public class AddRepoGroupDatasVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is primitive, so it reads as 0 when unset.
     */
    private long repoId;
    /**
     * The no-arg constructor leaves this list null, unlike the list fields in the other view
     * objects here, which start empty.
     */
    private List<GaiRepoGroupData> groupDatas;

    public AddRepoGroupDatasVO() {
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public List<GaiRepoGroupData> getGroupDatas() {
        return groupDatas;
    }

    public void setGroupDatas(List<GaiRepoGroupData> groupDatas) {
        this.groupDatas = groupDatas;
    }
}
