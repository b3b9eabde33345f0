/*
 * Groups, for one source code of a business object, the business type and id, a display name, a
 * scene and the assistant jump address, all as strings set through setters. Unlike its
 * serializable sibling objects, it does not implement Serializable, so Java object serialization
 * rejects it as it stands.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 来源编码信息：业务对象来源码对应的名称、场景和助手跳转地址。
 */
public class SourceCodeInfo {

    private String bizType;
    private String businessId;
    private String name;
    private String scene;
    private String assistantJumpUrl;

    public SourceCodeInfo() {
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getAssistantJumpUrl() {
        return assistantJumpUrl;
    }

    public void setAssistantJumpUrl(String assistantJumpUrl) {
        this.assistantJumpUrl = assistantJumpUrl;
    }
}
