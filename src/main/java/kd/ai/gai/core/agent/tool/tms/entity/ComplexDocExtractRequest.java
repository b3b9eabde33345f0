/*
 * Carries the inputs of one document reconstruction call. Each field and accessor pair is
 * annotated with the capitalized JSON name, so fastjson writes and reads the names the service
 * expects. All fields are boxed, so anything left unset stays null and drops out of the payload.
 * The class validates nothing: picking between fileUrl and fileBase64 and keeping the page range
 * consistent is up to the caller.
 */
package kd.ai.gai.core.agent.tool.tms.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 复杂文档解析请求：文件地址或文件的 Base64 内容（二选一）、解析的起止页与解析选项。
 * 序列化时使用接口要求的字段名，值为 null 的字段不发送。
 */
public class ComplexDocExtractRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @JSONField(name = "FileUrl")
    private String fileUrl;

    /**
     * Holds the whole file as Base64 text, so the payload is about a third larger than the file
     * itself.
     */
    @JSONField(name = "FileBase64")
    private String fileBase64;

    /**
     * Integer rather than int, so an unset page bound is omitted instead of being sent as 0.
     */
    @JSONField(name = "FileStartPageNumber")
    private Integer fileStartPageNumber;

    @JSONField(name = "FileEndPageNumber")
    private Integer fileEndPageNumber;

    /**
     * Serialized as its own nested JSON object under "Config"; null leaves it out entirely.
     */
    @JSONField(name = "Config")
    private ReconstructDocumentConfig config;

    @JSONField(name = "FileUrl")
    public String getFileUrl() {
        return fileUrl;
    }

    @JSONField(name = "FileUrl")
    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    @JSONField(name = "FileBase64")
    public String getFileBase64() {
        return fileBase64;
    }

    @JSONField(name = "FileBase64")
    public void setFileBase64(String fileBase64) {
        this.fileBase64 = fileBase64;
    }

    @JSONField(name = "FileStartPageNumber")
    public Integer getFileStartPageNumber() {
        return fileStartPageNumber;
    }

    @JSONField(name = "FileStartPageNumber")
    public void setFileStartPageNumber(Integer fileStartPageNumber) {
        this.fileStartPageNumber = fileStartPageNumber;
    }

    @JSONField(name = "FileEndPageNumber")
    public Integer getFileEndPageNumber() {
        return fileEndPageNumber;
    }

    @JSONField(name = "FileEndPageNumber")
    public void setFileEndPageNumber(Integer fileEndPageNumber) {
        this.fileEndPageNumber = fileEndPageNumber;
    }

    @JSONField(name = "Config")
    public ReconstructDocumentConfig getConfig() {
        return config;
    }

    @JSONField(name = "Config")
    public void setConfig(ReconstructDocumentConfig config) {
        this.config = config;
    }
}
