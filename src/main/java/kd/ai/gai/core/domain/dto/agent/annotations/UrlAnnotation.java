/*
 * Holds one link annotation: its display name and its target address. Both stay null until set.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

/**
 * 链接标注（[gaiurl]）：链接名与地址。
 */
public class UrlAnnotation extends BaseAnnotation {

    private String urlname;
    private String urlhref;

    public UrlAnnotation() {
    }

    public String getUrlname() {
        return urlname;
    }

    public void setUrlname(String urlname) {
        this.urlname = urlname;
    }

    public String getUrlhref() {
        return urlhref;
    }

    public void setUrlhref(String urlhref) {
        this.urlhref = urlhref;
    }
}
