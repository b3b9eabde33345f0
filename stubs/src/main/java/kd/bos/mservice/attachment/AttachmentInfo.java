// Stand-in for the host platform class kd.bos.mservice.attachment.AttachmentInfo.
package kd.bos.mservice.attachment;

import java.util.Date;

/**
 * The record linking a stored file to the bill (and field) it is attached to.
 */
public class AttachmentInfo {
    private String appId;
    private String attKey;
    private Long attPkId;
    private AttachmentType attSourceType;
    private String billno;
    private String billPkId;
    private String client;
    private Date createTime;
    private String createUserId;
    private String downloadUrl;
    private String entityNum;
    private String ext;
    private String fieldKey;
    private FieldType fieldType;
    private String fileName;
    private Long fileSize;
    private Date modifyTime;
    private String previewUrl;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAttKey() { return attKey; }
    public void setAttKey(String attKey) { this.attKey = attKey; }
    public Long getAttPkId() { return attPkId; }
    public void setAttPkId(Long attPkId) { this.attPkId = attPkId; }
    public AttachmentType getAttSourceType() { return attSourceType; }
    public void setAttSourceType(AttachmentType attSourceType) { this.attSourceType = attSourceType; }
    public String getBillno() { return billno; }
    public void setBillno(String billno) { this.billno = billno; }
    public String getBillPkId() { return billPkId; }
    public void setBillPkId(String billPkId) { this.billPkId = billPkId; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getCreateUserId() { return createUserId; }
    public void setCreateUserId(String createUserId) { this.createUserId = createUserId; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
    public String getEntityNum() { return entityNum; }
    public void setEntityNum(String entityNum) { this.entityNum = entityNum; }
    public String getExt() { return ext; }
    public void setExt(String ext) { this.ext = ext; }
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public FieldType getFieldType() { return fieldType; }
    public void setFieldType(FieldType fieldType) { this.fieldType = fieldType; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public Long getFileSize() { return fileSize; }
    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }
    public Date getModifyTime() { return modifyTime; }
    public void setModifyTime(Date modifyTime) { this.modifyTime = modifyTime; }
    public String getPreviewUrl() { return previewUrl; }
    public void setPreviewUrl(String previewUrl) { this.previewUrl = previewUrl; }
}
