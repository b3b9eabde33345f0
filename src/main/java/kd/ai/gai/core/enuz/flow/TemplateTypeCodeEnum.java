/*
 * Ties each vision template type code to the form holding its business-object mappings;
 * getEnumByCode resolves a stored code back to a constant.
 */
package kd.ai.gai.core.enuz.flow;

/**
 * 视觉识别节点的模板类型。The code is the template type stored on the node ("preset", "custom",
 * "ie"); the relate form is the entity of the business-object mapping record read for it.
 */
public enum TemplateTypeCodeEnum {
    // 预置 OCR 模板
    OCR_TEMPLATE("preset", "cvp_template_relate"),
    // 自定义模板
    CUSTOM_TEMPLATE("custom", "cvp_template_relate"),
    // 信息抽取方案
    IE_PLAN("ie", "cvp_ie_plan_relate"),
    ;

    private final String code;
    private final String relateFormid;

    TemplateTypeCodeEnum(String code, String relateFormid) {
        this.code = code;
        this.relateFormid = relateFormid;
    }

    public String getCode() {
        return code;
    }

    public String getRelateFormid() {
        return relateFormid;
    }

    /**
     * Exact match on the code. Null or unknown gives null.
     */
    public static TemplateTypeCodeEnum getEnumByCode(String code) {
        for (TemplateTypeCodeEnum type : values()) {
            // The code is never null, so a null argument makes every equals false and yields null;
            // OCR_TEMPLATE and CUSTOM_TEMPLATE share one relate form, so only the code tells them
            // apart.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
