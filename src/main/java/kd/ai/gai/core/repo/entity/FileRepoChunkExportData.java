/*
 * Carries one chunk row of a document knowledge base through export and re-import as a plain
 * serializable bean. All values are boxed types or strings, so an absent column stays null instead
 * of becoming 0 or false. Nothing is checked or converted when a value goes in or comes out.
 */
package kd.ai.gai.core.repo.entity;

import java.io.Serializable;

/**
 * One exported chunk row (gai_text_chunk) of a document knowledge base, as exported and imported
 * again.
 */
public class FileRepoChunkExportData implements Serializable {

    /**
     * The value is fixed at 1 rather than computed, so this number alone matches the serialized
     * form; renaming or retyping a field changes what older serialized data reads into.
     */
    private static final long serialVersionUID = 1L;

    private Long chunkId;
    private Long fileId;
    private Long repoId;
    private Integer pageId;
    private Integer order;
    private String content;
    private String title;
    private String url;
    private String source;
    private Long businessid;
    private String status;
    private Long strigtotal;
    private String codeContent;

    /**
     * Leaves every field null; values are then filled through the setters.
     */
    public FileRepoChunkExportData() {
    }

    /**
     * Arguments follow the order in which the fields are declared. Neighbouring arguments often
     * share a type (three Longs, then two Integers, then strings), so swapped arguments still
     * compile and land in the wrong field.
     */
    public FileRepoChunkExportData(Long chunkId, Long fileId, Long repoId, Integer pageId, Integer order, String content,
                                   String title, String url, String source, Long businessid, String status,
                                   Long strigtotal, String codeContent) {
        this.chunkId = chunkId;
        this.fileId = fileId;
        this.repoId = repoId;
        this.pageId = pageId;
        this.order = order;
        this.content = content;
        this.title = title;
        this.url = url;
        this.source = source;
        this.businessid = businessid;
        this.status = status;
        this.strigtotal = strigtotal;
        this.codeContent = codeContent;
    }

    public Long getChunkId() {
        return chunkId;
    }

    /**
     * Setters store the value as given, null included, with no validation.
     */
    public void setChunkId(Long chunkId) {
        this.chunkId = chunkId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Long getRepoId() {
        return repoId;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Integer getPageId() {
        return pageId;
    }

    public void setPageId(Integer pageId) {
        this.pageId = pageId;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getBusinessid() {
        return businessid;
    }

    public void setBusinessid(Long businessid) {
        this.businessid = businessid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getStrigtotal() {
        return strigtotal;
    }

    public void setStrigtotal(Long strigtotal) {
        this.strigtotal = strigtotal;
    }

    public String getCodeContent() {
        return codeContent;
    }

    public void setCodeContent(String codeContent) {
        this.codeContent = codeContent;
    }
}
