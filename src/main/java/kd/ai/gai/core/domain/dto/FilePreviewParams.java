/*
 * Four string properties with getters and setters. size is kept as text, so no unit or numeric
 * form is imposed here.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 文件预览参数：预览窗口显示的文件名、大小和类型（JSON bean）。
 */
public class FilePreviewParams {

    private String fileName;
    private String size;
    private String fileType;
    private String fileUrl;

    public FilePreviewParams() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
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
}
