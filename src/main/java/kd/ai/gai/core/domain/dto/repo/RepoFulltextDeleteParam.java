/*
 * Describes which full-text index data to delete: a repository id plus optional file-id and
 * chunk-id arrays. Which fields a caller fills decides how narrow the deletion is. This class only
 * carries the values; it does not check that repoId is present.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * 删除全文索引数据的条件：知识库 id（必填），以及可选的文件 id、片段 id（为空表示不按其过滤）。
 */
public class RepoFulltextDeleteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long repoId;
    /**
     * The array is stored as passed, not copied, so changes the caller makes afterwards show
     * through.
     */
    private Long[] fileIds;
    private Long[] chunkIds;

    public RepoFulltextDeleteParam() {
    }

    /**
     * Leaves chunkIds null, so only the repository and file ids take part in the filter.
     */
    public RepoFulltextDeleteParam(Long repoId, Long[] fileIds) {
        this.repoId = repoId;
        this.fileIds = fileIds;
    }

    /**
     * A null array in either position means no filter on that level, as the class comment states.
     */
    public RepoFulltextDeleteParam(Long repoId, Long[] fileIds, Long[] chunkIds) {
        this.repoId = repoId;
        this.fileIds = fileIds;
        this.chunkIds = chunkIds;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Long[] getFileIds() {
        return fileIds;
    }

    public void setFileIds(Long[] fileIds) {
        this.fileIds = fileIds;
    }

    public Long[] getChunkIds() {
        return chunkIds;
    }

    public void setChunkIds(Long[] chunkIds) {
        this.chunkIds = chunkIds;
    }
}
