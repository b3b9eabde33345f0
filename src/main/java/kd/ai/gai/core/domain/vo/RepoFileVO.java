/*
 * Serializable bean for one knowledge base file with id, name, status, path, file type, source,
 * url and title, built through one of two seven-argument constructors or setters. The two
 * constructors take overlapping string arguments in different orders, so each call must be matched
 * carefully to the one it means.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

/**
 * 知识库文件：名称、状态、存储路径、文件类型、来源（doc/bill/code/...）、链接、标题及文件 id。
 */
public class RepoFileVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long; it stays null when the first constructor is used.
     */
    private Long fileId;
    private String name;
    private String status;
    private String path;
    private String fileType;
    private String source;
    private String url;
    private String title;

    public RepoFileVO() {
    }

    /**
     * Order is name, status, path, fileType, source, url, title; fileId stays null.
     */
    public RepoFileVO(String name, String status, String path, String fileType, String source, String url, String title) {
        this.name = name;
        this.status = status;
        this.path = path;
        this.fileType = fileType;
        this.source = source;
        this.url = url;
        this.title = title;
    }

    /**
     * Order is name, status, source, path, url, title, fileId, with source and path swapped
     * against the other constructor and fileType left null; passing a path third would silently
     * store it as the source.
     */
    public RepoFileVO(String name, String status, String source, String path, String url, String title, Long fileId) {
        this.name = name;
        this.status = status;
        this.source = source;
        this.path = path;
        this.url = url;
        this.title = title;
        this.fileId = fileId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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
