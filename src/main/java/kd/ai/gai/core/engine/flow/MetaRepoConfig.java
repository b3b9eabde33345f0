/*
 * Serializable holder for one meta repository selection: its id, a priority kept as a string, and
 * label-filter settings.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

public class MetaRepoConfig implements Serializable {
    private String metaId;
    private String priority;
    /**
     * False by default. labelFilterType and labelFilterStr are set on their own, and nothing here
     * checks them against this flag.
     */
    private boolean enableLabelFilter;
    private String labelFilterType;
    private String labelFilterStr;

    public String getMetaId(){
        return metaId;
    }

    public void setMetaId(String metaId){
        this.metaId = metaId;
    }

    public String getPriority(){
        return priority;
    }

    public void setPriority(String priority){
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
