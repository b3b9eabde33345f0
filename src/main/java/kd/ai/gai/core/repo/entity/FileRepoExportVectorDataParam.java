/*
 * Holds the paging request for exporting a document repo's chunk vectors; it has the same shape as
 * the chunk-row request but is a separate type.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;

/**
 * Which page of a document repo's chunk vectors to export: startNum is 1-based.
 */
public class FileRepoExportVectorDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are boxed, so a value that was never set stays null.
     */
    private Long repoId;
    private Long pageSize;
    private Long startNum;

    public FileRepoExportVectorDataParam() {
    }

    /**
     * All three parameters are Long; repoId comes first, then pageSize, then startNum.
     */
    public FileRepoExportVectorDataParam(Long repoId, Long pageSize, Long startNum) {
        this.repoId = repoId;
        this.pageSize = pageSize;
        this.startNum = startNum;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Long getPageSize() {
        return pageSize;
    }

    public void setPageSize(Long pageSize) {
        this.pageSize = pageSize;
    }

    public Long getStartNum() {
        return startNum;
    }

    public void setStartNum(Long startNum) {
        this.startNum = startNum;
    }
}
