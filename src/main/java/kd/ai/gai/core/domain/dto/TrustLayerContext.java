/*
 * Carries the masking state of one call: whether masking is on, the entity types chosen, and the
 * set of masking entries already applied. All three start unset (false and null), so a reader must
 * handle null collections when masking was never configured.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.MaskingInfo;

/**
 * 可信层脱敏上下文：一次调用中开启的脱敏类型和已替换的脱敏信息，回调时据此还原输出。
 */
public class TrustLayerContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enableMasking;
    private List<EntityType> entityTypeList;
    /**
     * This is a Set despite the field name, so duplicate masking entries collapse according to
     * MaskingInfo's own equals and hashCode.
     */
    private Set<MaskingInfo> maskingInfoList;

    public TrustLayerContext() {
    }

    public boolean isEnableMasking() {
        return enableMasking;
    }

    public void setEnableMasking(boolean enableMasking) {
        this.enableMasking = enableMasking;
    }

    public List<EntityType> getEntityTypeList() {
        return entityTypeList;
    }

    public void setEntityTypeList(List<EntityType> entityTypeList) {
        this.entityTypeList = entityTypeList;
    }

    public Set<MaskingInfo> getMaskingInfoList() {
        return maskingInfoList;
    }

    public void setMaskingInfoList(Set<MaskingInfo> maskingInfoList) {
        this.maskingInfoList = maskingInfoList;
    }
}
