/*
 * Carries the subset of a file's details needed to describe a stored file: its id, name, size,
 * type and real storage address.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 文件元数据：文件 id、名称、大小、类型及实际存储地址。
 */
public class FileMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A String here, whereas FileInfo.id is a Long, so copying between the two needs an explicit
     * conversion.
     */
    private String fileId;
    private String name;
    private Long fileSize;
    private String fileType;
    private String realUrl;

    public FileMetadata() {
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }
}
