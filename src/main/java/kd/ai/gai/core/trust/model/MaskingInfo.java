/*
 * Holds one mapping from an original number to its replacement, together with its entity type.
 * MaskingEngine keeps these in a set shared between masking and deMasking, and equality over all
 * three fields lets that set hold each mapping once. The no-argument constructor and the setters
 * let it be rebuilt from its serialised form.
 */
package kd.ai.gai.core.trust.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 一条脱敏映射：原始文本与替换它的脱敏文本（同格式的代替值）。一次调用中同一原文总是得到同一脱敏文本，
 * 大模型返回的内容中出现的脱敏文本据此还原为原文。随脱敏上下文一起序列化（fastjson）。
 */
public class MaskingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private EntityType entityType;
    private String originalText;
    private String maskingText;

    public MaskingInfo() {
    }

    public MaskingInfo(EntityType entityType, String originalText, String maskingText) {
        this.entityType = entityType;
        this.originalText = originalText;
        this.maskingText = maskingText;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public String getMaskingText() {
        return maskingText;
    }

    public void setMaskingText(String maskingText) {
        this.maskingText = maskingText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MaskingInfo)) {
            return false;
        }
        MaskingInfo that = (MaskingInfo) o;
        // Equality compares field values, not identity: two infos built from the same type and
        // texts are equal. hashCode uses the same fields, so a field changed while the info sits
        // in a hash set leaves it stored under its old hash.
        return entityType == that.entityType
                && Objects.equals(originalText, that.originalText)
                && Objects.equals(maskingText, that.maskingText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityType, originalText, maskingText);
    }
}
