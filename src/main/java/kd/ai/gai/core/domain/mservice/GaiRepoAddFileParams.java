/*
 * Names a document repository and lists the files to add to it, reusing RepoFileParam from the
 * create request.
 */
package kd.ai.gai.core.domain.mservice;

import java.util.List;

/**
 * 向文档型知识库添加文件的请求。
 */
public class GaiRepoAddFileParams extends AbsRagParams {

    /**
     * The id is a primitive long, so an unset id is 0 rather than null, unlike the boxed ids in
     * the group requests.
     */
    private long repoId;
    private List<GaiRepoCreateParams.RepoFileParam> fileInfos;

    public GaiRepoAddFileParams() {
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public List<GaiRepoCreateParams.RepoFileParam> getFileInfos() {
        return fileInfos;
    }

    public void setFileInfos(List<GaiRepoCreateParams.RepoFileParam> fileInfos) {
        this.fileInfos = fileInfos;
    }
}
