/*
 * Serializable settings for how a skill takes user input: an input type, an input template with
 * its variables, an iframe URL and a highlight process id. It can be built empty and filled
 * through setters, or built in one call with all five values.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.List;

public class AicreatorConfig implements Serializable {
    private String userInputType;
    private String inputTemplate;
    private String iframeUrl;
    /**
     * Java serialization of this object also serializes this list and each of its elements.
     */
    private List<InputTemplateVar> varList;
    private String highLightProcessId;

    public AicreatorConfig() {
    }

    /**
     * The list reference is stored as given, so later changes to the caller's list show through
     * getVarList.
     */
    public AicreatorConfig(String userInputType, String inputTemplate, String iframeUrl, List<InputTemplateVar> varList, String highLightProcessId) {
        this.userInputType = userInputType;
        this.inputTemplate = inputTemplate;
        this.iframeUrl = iframeUrl;
        this.varList = varList;
        this.highLightProcessId = highLightProcessId;
    }

    public String getUserInputType() {
        return userInputType;
    }

    public void setUserInputType(String userInputType) {
        this.userInputType = userInputType;
    }

    public String getInputTemplate() {
        return inputTemplate;
    }

    public void setInputTemplate(String inputTemplate) {
        this.inputTemplate = inputTemplate;
    }

    public String getIframeUrl() {
        return iframeUrl;
    }

    public void setIframeUrl(String iframeUrl) {
        this.iframeUrl = iframeUrl;
    }

    public List<InputTemplateVar> getVarList() {
        return varList;
    }

    public void setVarList(List<InputTemplateVar> varList) {
        this.varList = varList;
    }

    public String getHighLightProcessId() {
        return highLightProcessId;
    }

    public void setHighLightProcessId(String highLightProcessId) {
        this.highLightProcessId = highLightProcessId;
    }
}
