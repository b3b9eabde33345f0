/*
 * Carries one full-text index entry, either as written to the index or as read back by a search
 * with a score. The two constructors differ only in whether they set the score. Content type,
 * title and description can be filled only through setters. All id fields are primitives and read
 * 0 when never set.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * 全文索引中的一条数据：知识库、文件、片段 id，内容、内容类型、标题、描述，检索时带上得分。
 */
public class RepoFulltextData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long repoId;
    private long fileId;
    private long chunkId;
    private String content;
    private String contentType;
    private String title;
    private String desc;
    /**
     * A primitive float, so an entry built without a score reads 0.0f, the same value as a genuine
     * zero score.
     */
    private float score;

    public RepoFulltextData() {
    }

    /**
     * Leaves score at 0.0f and contentType, title and desc null.
     */
    public RepoFulltextData(long repoId, long fileId, long chunkId, String content) {
        this.repoId = repoId;
        this.fileId = fileId;
        this.chunkId = chunkId;
        this.content = content;
    }

    /**
     * Same as the four-argument form, plus the score a search returned for this entry.
     */
    public RepoFulltextData(long repoId, long fileId, long chunkId, String content, float score) {
        this.repoId = repoId;
        this.fileId = fileId;
        this.chunkId = chunkId;
        this.content = content;
        this.score = score;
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

    public long getChunkId() {
        return chunkId;
    }

    public void setChunkId(long chunkId) {
        this.chunkId = chunkId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
