/*
 * A plain serializable data holder: a public no-argument constructor plus a getter and a setter
 * for each field, with no checks or derived values, so every field stays null until it is set.
 */
package kd.ai.gai.core.aicreator.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 指标计算结果：指标 id、编码、名称、类型、公式、值，所属表单与应用，以及复合指标引用的指标 id。
 * Parsed with fastjson from the indicator script's JSON result, so the property names are these.
 */
public class IndicatorResult implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String type;
    private String formula;
    /**
     * Typed as Object, so it holds whatever value was set with no type constraint; callers must
     * check its runtime type before use.
     */
    private Object value;
    private String formId;
    private String appId;
    /**
     * Null when never set; the setter stores the given list itself and the getter returns it,
     * without copying.
     */
    private List<String> refIndicators;

    public IndicatorResult() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getRefIndicators() {
        return refIndicators;
    }

    public void setRefIndicators(List<String> refIndicators) {
        this.refIndicators = refIndicators;
    }
}
