/*
 * Describes one attachment by key, name, type, size, access URL and storage path, all set through
 * bean accessors after the no-arg constructor. Because it keeps both a URL and a path, code that
 * reads the file must choose the one it needs.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

/**
 * 附件：附件主键、文件名、类型、大小、访问地址与存储路径。
 */
public class Attachment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key is stored as a String, not a number.
     */
    private String attPk;
    private String fileName;
    private String fileType;
    /**
     * The size is a boxed Long, so an unknown size stays null rather than 0, unlike the primitive
     * size in RepoFileParam.
     */
    private Long fileSize;
    /**
     * The access address is separate from filePath below; this class does not keep the two in
     * step.
     */
    private String fileUrl;
    private String filePath;

    public Attachment() {
    }

    public String getAttPk() {
        return attPk;
    }

    public void setAttPk(String attPk) {
        this.attPk = attPk;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
