// Stand-in for the host platform class kd.bos.gptas.api.audio.AudioModelConfig: how to reach a speech
// model: URL, URL parameters and frame body.
package kd.bos.gptas.api.audio;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioModelConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private Map<String, Object> params = new LinkedHashMap<>();
    private AudioConfigBody body;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public AudioConfigBody getBody() {
        return body;
    }

    public void setBody(AudioConfigBody body) {
        this.body = body;
    }
}
