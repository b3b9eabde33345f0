/*
 * Serializable pair of an agreement version and its text, filled either by the two-argument
 * constructor or by the no-argument one followed by the setters.
 */
package kd.ai.gai.core.privacy.model;

import java.io.Serializable;

/**
 * 隐私协议：版本号与协议内容。
 */
public class PrivacyAgreement implements Serializable {

    /**
     * Kept constant; changing it stops earlier serialized instances from reading back.
     */
    private static final long serialVersionUID = 1L;

    private String version;
    private String content;

    public PrivacyAgreement() {
    }

    public PrivacyAgreement(String version, String content) {
        this.version = version;
        this.content = content;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
