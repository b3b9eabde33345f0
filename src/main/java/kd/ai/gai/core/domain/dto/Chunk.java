/*
 * A mutable bean with three constructors that fill different subsets of its fields. The (id,
 * repositoryId, vectors) constructor suits a vectorised entry. The nine-argument one describes a
 * new chunk before it has an id or vectors. Whatever a constructor skips stays null, or 0 for page
 * and order.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 知识片段（gai_text_chunk 的一行）：所属知识库、文件、页码、序号、来源、业务 id、标题、链接与内容；
 * 向量化后带上向量。代码类知识库的片段另有 kdCode（答案代码）。
 */
public class Chunk implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long ids stay null until set, unlike page and order, which default to 0.
     */
    private Long id;
    private Long repositoryId;
    private Long fileId;
    private int page;
    private int order;
    private String source;
    private Long businessId;
    private String title;
    private String url;
    private String chunk;
    private String kdCode;
    /**
     * One Float per vector dimension; null until the chunk is vectorised.
     */
    private List<Float> vectors;

    public Chunk() {
    }

    /**
     * Fills only id, repositoryId and vectors; every text field stays null and page and order stay
     * 0.
     */
    public Chunk(Long id, Long repositoryId, List<Float> vectors) {
        this.id = id;
        this.repositoryId = repositoryId;
        this.vectors = vectors;
    }

    /**
     * Leaves id, kdCode and vectors unset, so id is null until one is assigned.
     */
    public Chunk(Long repositoryId, Long fileId, int page, int order, String source, Long businessId, String title, String url, String chunk) {
        this.repositoryId = repositoryId;
        this.fileId = fileId;
        this.page = page;
        this.order = order;
        this.source = source;
        this.businessId = businessId;
        this.title = title;
        this.url = url;
        this.chunk = chunk;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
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

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    public String getKdCode() {
        return kdCode;
    }

    public void setKdCode(String kdCode) {
        this.kdCode = kdCode;
    }

    public List<Float> getVectors() {
        return vectors;
    }

    public void setVectors(List<Float> vectors) {
        this.vectors = vectors;
    }
}
