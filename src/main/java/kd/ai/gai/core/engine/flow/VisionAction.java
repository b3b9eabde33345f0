/*
 * Plain serializable settings bean for a vision node: it holds configuration and runs nothing
 * itself. Ids that are never set read as 0 and flags as false, so backfill and progress display
 * stay off unless they are set.
 */
package kd.ai.gai.core.engine.flow;

/**
 * Extracts information from a document or picture with an OCR template or an extraction plan
 * (templateType; the template by id, number and name), optionally backfilling a business object
 * (businessObjectId/Number of application appId, with field mapping mapId) and showing progress.
 */
public class VisionAction extends Action {

    /**
     * Fixed at 1 so Java serialization can still read stored instances after compatible field
     * additions.
     */
    private static final long serialVersionUID = 1L;

    private String businessObjectNumber;
    /**
     * The business object's id and number are stored side by side and are set independently of
     * each other.
     */
    private long businessObjectId;
    private String templateName;
    private String templateNumber;
    private String templateType;
    /**
     * templateId, templateNumber and templateName are likewise set independently; templateType
     * tells which kind of template they name.
     */
    private long templateId;
    /**
     * Matters only together with the business object fields and mapId; it is false by default.
     */
    private boolean backFill;
    private boolean showStatus;
    private String appId;
    /**
     * Id of the field mapping used when backfilling; it is 0 when none has been set.
     */
    private long mapId;

    public String getBusinessObjectNumber() {
        return businessObjectNumber;
    }

    public void setBusinessObjectNumber(String businessObjectNumber) {
        this.businessObjectNumber = businessObjectNumber;
    }

    public long getBusinessObjectId() {
        return businessObjectId;
    }

    public void setBusinessObjectId(long businessObjectId) {
        this.businessObjectId = businessObjectId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public boolean isBackFill() {
        return backFill;
    }

    public void setBackFill(boolean backFill) {
        this.backFill = backFill;
    }

    public boolean isShowStatus() {
        return showStatus;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getMapId() {
        return mapId;
    }

    public void setMapId(long mapId) {
        this.mapId = mapId;
    }
}
