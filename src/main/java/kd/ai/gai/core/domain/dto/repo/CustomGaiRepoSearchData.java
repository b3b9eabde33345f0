/*
 * Carries one cached knowledge-search item as the reference preview reads it. It has a public
 * no-argument constructor and a setter for each property, which fastjson uses to create the object
 * and fill it. A property absent from the cached JSON leaves its field null.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * 缓存中的一条知识检索结果（引用预览时读取）：文件 id、文件名、文件路径、来源、链接与标题。
 * Parsed with fastjson from the cached JSON of search results, so the property names are those of
 * the search result items.
 */
public class CustomGaiRepoSearchData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so a cached item without a fileId yields null rather than 0; check for null before
     * unboxing.
     */
    private Long fileId;
    private String fileName;
    private String filePath;
    /**
     * Kept as plain text; this class gives it no meaning.
     */
    private String source;
    private String url;
    private String title;

    public CustomGaiRepoSearchData() {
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
