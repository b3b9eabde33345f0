/*
 * Holds one image-link annotation, whose only data besides the inherited tag is the image address,
 * null until set.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

/**
 * 图片链接标注（[gaiimgurl]）。
 */
public class ImgUrlAnnotation extends BaseAnnotation {

    private String url;

    public ImgUrlAnnotation() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
