/*
 * Mutable holder for the pieces needed to call an audio model: endpoint URL, query parameters,
 * request body and several call settings. AudioConfigExtService fills url, body, urlParams,
 * audioType and modelType. The remaining fields are only read and written through the accessors
 * shown here.
 */
package kd.ai.gai.core.audio;

import java.util.Map;

import kd.bos.gptas.api.audio.AudioConfigBody;
import kd.bos.gptas.api.audio.template.Recorder;
import kd.bos.gptas.api.audio.template.ReturnValue;

public class AudioParam {
    private String url;
    /**
     * Typed as Object, so callers must cast it; it is separate from the typed body field.
     */
    private Object config;
    /**
     * Filled from AudioModelConfig.getParams in AudioConfigExtService.
     */
    private Map<String, Object> urlParams;
    /**
     * A primitive field, so it reads false until setEncode is called.
     */
    private boolean encode;
    private String ek;
    //重选模型type
    private String modelType;
    //解析音频类型
    private String audioType;
    //签名时间
    private String timestamp;

    private AudioConfigBody body;
    private Recorder recorder;
    private ReturnValue returnValue;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public void setRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    public ReturnValue getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(ReturnValue returnValue) {
        this.returnValue = returnValue;
    }

    public AudioConfigBody getBody() {
        return body;
    }

    public void setBody(AudioConfigBody body) {
        this.body = body;
    }

    public boolean isEncode() {
        return encode;
    }

    public void setEncode(boolean encode) {
        this.encode = encode;
    }

    public String getEk() {
        return ek;
    }

    public void setEk(String ek) {
        this.ek = ek;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }

    public Map<String, Object> getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(Map<String, Object> urlParams) {
        this.urlParams = urlParams;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getAudioType() {
        return audioType;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }
}
