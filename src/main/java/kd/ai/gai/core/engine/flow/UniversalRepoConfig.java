/*
 * Serializable settings bean for a repository lookup. It holds a manager id, an entity number, a
 * priority string and three label-filter settings: an on/off switch, a filter type and a filter
 * text. Accessors store and return values unchanged, with no checks. kmManagerId is a boxed Long
 * and may be null, while enableLabelFilter is a primitive that starts false.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

public class UniversalRepoConfig implements Serializable {

    private Long kmManagerId;
    private String kmEntityNumber;
    private String priority;
    /**
     * Off by default. labelFilterType and labelFilterStr are plain strings whose format is not
     * checked here.
     */
    private boolean enableLabelFilter;
    private String labelFilterType;
    private String labelFilterStr;

    public Long getKmManagerId() {
        return kmManagerId;
    }

    public void setKmManagerId(Long kmManagerId) {
        this.kmManagerId = kmManagerId;
    }

    public String getKmEntityNumber() {
        return kmEntityNumber;
    }

    public void setKmEntityNumber(String kmEntityNumber) {
        this.kmEntityNumber = kmEntityNumber;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public boolean isEnableLabelFilter() {
        return enableLabelFilter;
    }

    public void setEnableLabelFilter(boolean enableLabelFilter) {
        this.enableLabelFilter = enableLabelFilter;
    }

    public String getLabelFilterType() {
        return labelFilterType;
    }

    public void setLabelFilterType(String labelFilterType) {
        this.labelFilterType = labelFilterType;
    }

    public String getLabelFilterStr() {
        return labelFilterStr;
    }

    public void setLabelFilterStr(String labelFilterStr) {
        this.labelFilterStr = labelFilterStr;
    }
}
