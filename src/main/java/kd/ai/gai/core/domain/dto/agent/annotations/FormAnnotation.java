/*
 * Holds what a form annotation names: the form id and name, the bill form id, and the filter
 * conditions kept as text. Every field is null until set.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

/**
 * 表单标注（[gaiform]）：打开的表单、单据表单及过滤条件（JSON 文本）。
 */
public class FormAnnotation extends BaseAnnotation {

    private String formId;
    private String formName;
    private String billFormId;
    /**
     * Kept as an unparsed string; this class never parses or validates it, so readers must handle
     * null and malformed JSON themselves.
     */
    private String filters;

    public FormAnnotation() {
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }
}
