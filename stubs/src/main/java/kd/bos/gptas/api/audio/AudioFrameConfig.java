// Stand-in for the host platform class kd.bos.gptas.api.audio.AudioFrameConfig: the message template
// of one frame sent to a speech service ("{{AUDIO}}" marks where the audio or text goes).
package kd.bos.gptas.api.audio;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioFrameConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Object> template;

    public static Builder builder() {
        return new Builder();
    }

    public Map<String, Object> getTemplate() {
        return template;
    }

    public void setTemplate(Map<String, Object> template) {
        this.template = template;
    }

    public static final class Builder {
        private Map<String, Object> template;

        private Builder() {
        }

        public Builder template(Map<String, Object> template) {
            this.template = template == null ? null : new LinkedHashMap<>(template);
            return this;
        }

        public AudioFrameConfig build() {
            AudioFrameConfig config = new AudioFrameConfig();
            config.setTemplate(template);
            return config;
        }
    }
}
