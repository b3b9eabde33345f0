/*
 * Carries one knowledge-search hit: the chunk and its position, the repository it came from, and
 * optional title, link, similarity and file details. The six-argument constructor fills only the
 * core fields (chunk id, repo id, business id, chunk text, page and order). Similarity, title, url
 * and the file fields stay null until their setters are called. The primitive fields default to 0
 * when an object is built empty.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * 一条知识检索结果：片段 id、知识库 id、业务 id、片段内容、页码、序号、相似度，
 * 以及标题、链接和所属文件（id、名称、路径、类型、来源）。
 */
public class GaiRepoSearchData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long chunkId;
    private long repoId;
    /**
     * Boxed, unlike chunkId and repoId, so a hit without a business id stays null.
     */
    private Long businessId;
    private String chunk;
    private int page;
    private int order;
    /**
     * Boxed, so a hit that was never scored shows null rather than a similarity of 0.
     */
    private Float similarity;
    private String title;
    private String url;
    /**
     * Boxed and independent of the constructor, so a hit made with it has no file id until
     * setFileId runs.
     */
    private Long fileId;
    private String fileName;
    private String filePath;
    private String fileType;
    private String source;

    public GaiRepoSearchData() {
    }

    /**
     * Leaves similarity, title, url and all file fields null; set them afterwards when they are
     * known.
     */
    public GaiRepoSearchData(long chunkId, long repoId, Long businessId, String chunk, int page, int order) {
        this.chunkId = chunkId;
        this.repoId = repoId;
        this.businessId = businessId;
        this.chunk = chunk;
        this.page = page;
        this.order = order;
    }

    public long getChunkId() {
        return chunkId;
    }

    public void setChunkId(long chunkId) {
        this.chunkId = chunkId;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(Float similarity) {
        this.similarity = similarity;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
