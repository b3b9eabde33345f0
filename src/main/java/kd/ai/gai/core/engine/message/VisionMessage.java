/*
 * Holds the inputs of an image-recognition step of a workflow as a Message subclass: the flow and
 * node it belongs to, the recognition template, the attachment to read, and the business object
 * and app it relates to. It is a mutable bean with no logic. The ten-argument constructor covers
 * the template, attachment and flag fields. businessObjectId, appId, mapId and fileTaskId are
 * reachable only through setters. The flags live in fields named isBackFill and isShowStatus but
 * are exposed as bean properties backFill and showStatus via isBackFill/setBackFill and
 * isShowStatus/setShowStatus.
 */
package kd.ai.gai.core.engine.message;

import kd.ai.gai.core.engine.Message;

public class VisionMessage extends Message {

    /**
     * 流程id
     */
    private long flowId;
    /**
     * 关联节点id
     */
    private int nodeId;
    /**
     * 是否回填
     */
    private boolean isBackFill;

    /**
     * 是否显示状态
     */
    private boolean isShowStatus;

    /**
     * 图片识别模板id
     */
    private long templateId;

    /**
     * 图片识别模板名称
     */
    private String templateName;

    /**
     * 图片识别模板类型
     */
    private String templateType;

    /**
     * 图片识别模板编码
     */
    private String templateNumber;

    //附件id
    private String attachmentId;

    /**
     * 业务对象id
     */
    private long businessObjectId;

    /**
     * Unlike businessObjectId above, this is also assigned by the full constructor.
     */
    private String businessObjectNumber;

    private String appId;

    /**
     * Primitive, so it reads as 0 until setMapId is called; no constructor assigns it.
     */
    private long mapId;

    /**
     * Null until setFileTaskId is called; no constructor assigns it.
     */
    private String fileTaskId;

    public String getFileTaskId() {
        return fileTaskId;
    }

    public void setFileTaskId(String fileTaskId) {
        this.fileTaskId = fileTaskId;
    }

    public long getMapId() {
        return mapId;
    }

    public void setMapId(long mapId) {
        this.mapId = mapId;
    }

    public VisionMessage() {
    }

    public long getBusinessObjectId() {
        return businessObjectId;
    }

    public void setBusinessObjectId(long businessObjectId) {
        this.businessObjectId = businessObjectId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isBackFill() {
        return isBackFill;
    }

    public void setBackFill(boolean backFill) {
        isBackFill = backFill;
    }

    public boolean isShowStatus() {
        return isShowStatus;
    }

    public void setShowStatus(boolean showStatus) {
        isShowStatus = showStatus;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getBusinessObjectNumber() {
        return businessObjectNumber;
    }

    public void setBusinessObjectNumber(String businessObjectNumber) {
        this.businessObjectNumber = businessObjectNumber;
    }

    /**
     * Leaves businessObjectId and mapId at 0 and appId and fileTaskId null, so callers needing
     * those must set them afterwards.
     */
    public VisionMessage(long flowId, int nodeId, boolean isBackFill, boolean isShowStatus, long templateId, String templateName, String templateType, String templateNumber, String attachmentId, String businessObjectNumber) {
        this.flowId = flowId;
        this.nodeId = nodeId;
        this.isBackFill = isBackFill;
        this.isShowStatus = isShowStatus;
        this.templateId = templateId;
        this.templateName = templateName;
        this.templateType = templateType;
        this.templateNumber = templateNumber;
        this.attachmentId = attachmentId;
        this.businessObjectNumber = businessObjectNumber;
    }
}
