/*
 * Serializable limits for attachments: whether attachments are supported, the maximum picture
 * size, the maximum size for other files, the maximum number of files, and a resources string.
 * None of these values are checked here.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

public class ResourceVO implements Serializable {
    /**
     * A Boolean wrapper, so null can mark "not set" apart from false; because the accessors are
     * getSupport and setSupport, the bean property name is support.
     */
    private Boolean isSupport;
    /**
     * The int limits default to 0 when no setter has been called.
     */
    private int picMaxSize;
    private int otherMaxSzie;
    private int maxNumber;

    private String resources;

    public Boolean getSupport() {
        return isSupport;
    }

    public void setSupport(Boolean support) {
        isSupport = support;
    }

    public int getPicMaxSize() {
        return picMaxSize;
    }

    public void setPicMaxSize(int picMaxSize) {
        this.picMaxSize = picMaxSize;
    }

    public int getOtherMaxSzie() {
        return otherMaxSzie;
    }

    public void setOtherMaxSzie(int otherMaxSzie) {
        this.otherMaxSzie = otherMaxSzie;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    public void setMaxNumber(int maxNumber) {
        this.maxNumber = maxNumber;
    }

    public String getResources() {
        return resources;
    }

    public void setResources(String resources) {
        this.resources = resources;
    }
}
