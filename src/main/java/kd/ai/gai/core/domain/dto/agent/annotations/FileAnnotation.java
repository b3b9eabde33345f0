/*
 * Holds the data of one file annotation: id, display name, number, file type, size, and two
 * addresses, one for the file and one for its preview. Every field starts null and is filled
 * through setters. Nothing checks the values or keeps them consistent with each other.
 * ImgAnnotation declares the same set of fields.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

/**
 * 文件标注（[gaifile]）。
 */
public class FileAnnotation extends BaseAnnotation {

    private String id;
    private String name;
    private String number;
    private String fileType;
    /**
     * Boxed, so a size that was never set stays null rather than reading as zero bytes.
     */
    private Long fileSize;
    private String fileUrl;
    private String previewUrl;

    public FileAnnotation() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }
}
