/*
 * Holds one embedded-page annotation, whose only data besides the inherited tag is the page
 * address, null until set.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

/**
 * 内嵌网页标注（[gaiiframe]）。
 */
public class IframeAnnotation extends BaseAnnotation {

    private String url;

    public IframeAnnotation() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
