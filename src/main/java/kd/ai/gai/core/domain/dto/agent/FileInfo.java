/*
 * Holds one gai_file record as it moves between the file service and callers. The descriptive
 * fields are ordinary serialized state, while the content travels only as an InputStream used at
 * save time. Because that stream is transient, an instance that has been through Java
 * serialization keeps its metadata but returns null from getInputStream. Saving therefore has to
 * happen on the same instance the stream was set on.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * 文件记录（gai_file）：名称、编码、大小、类型、访问地址、实际存储地址、预览地址、来源及用途。
 * When a file is saved its content comes from inputStream (or from realUrl in the file service).
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null is the unset value and callers must check it before unboxing.
     */
    private Long id;
    private String name;
    private String number;
    private Long fileSize;
    private String fileType;
    private String fileUrl;
    private String realUrl;
    private String previewUrl;
    /**
     * Stored and returned by reference; Date is mutable, so changing the returned object changes
     * this record's time.
     */
    private Date createTime;
    private String source;
    private Long sourceId;
    private String description;
    private String purpose;
    // 文件内容，仅在保存时使用，不参与序列化
    private transient InputStream inputStream;

    public FileInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    /**
     * Returns whatever stream was set, or null after deserialization. This class never reads,
     * resets or closes the stream, so the caller that opened it is responsible for closing it.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
