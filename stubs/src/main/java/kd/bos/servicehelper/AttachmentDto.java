// Stand-in for the host platform class kd.bos.servicehelper.AttachmentDto.
package kd.bos.servicehelper;

/**
 * One attachment record: its id, file name and the path of its stored file.
 */
public class AttachmentDto {
    private final Long attPkId;
    private final String fileName;
    private final String resourcePath;

    public AttachmentDto(Long attPkId, String fileName, String resourcePath) {
        this.attPkId = attPkId;
        this.fileName = fileName;
        this.resourcePath = resourcePath;
    }

    public Long getAttPkId() {
        return attPkId;
    }

    public String getFilename() {
        return fileName;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
