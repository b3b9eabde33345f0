/*
 * Returned by MaskingEngine.masking: the masked text and the mappings used, in replacement order,
 * one per replaced span.
 */
package kd.ai.gai.core.trust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一段文本的脱敏结果：脱敏后的文本，以及本次替换用到的映射。
 */
public class MaskingResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String maskingText;
    private List<MaskingInfo> maskingInfos = new ArrayList<>();

    public MaskingResult() {
    }

    public MaskingResult(String maskingText, List<MaskingInfo> maskingInfos) {
        this.maskingText = maskingText;
        // A null list becomes an empty one here; the setter stores its argument as given, null
        // included.
        this.maskingInfos = maskingInfos == null ? new ArrayList<>() : maskingInfos;
    }

    public String getMaskingText() {
        return maskingText;
    }

    public void setMaskingText(String maskingText) {
        this.maskingText = maskingText;
    }

    public List<MaskingInfo> getMaskingInfos() {
        return maskingInfos;
    }

    public void setMaskingInfos(List<MaskingInfo> maskingInfos) {
        this.maskingInfos = maskingInfos;
    }
}
