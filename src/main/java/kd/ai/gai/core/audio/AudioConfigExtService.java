/*
 * Turns an audio model's JSON configuration into an AudioParam by way of an extension plugin. The
 * constructor calls build, which asks PluginProxy for IAudioConfigService plugins under
 * "AI_GAI_AUDIO_CONFIG_EXT" and keeps the first one. When no plugin is registered, the field stays
 * null and buildAudioParam returns null for every input.
 */
package kd.ai.gai.core.audio;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Optional;

import kd.bos.extplugin.PluginProxy;
import kd.bos.gptas.api.audio.AudioModelConfig;
import kd.bos.gptas.api.audio.IAudioConfigService;

public class AudioConfigExtService {

    private IAudioConfigService audioConfigService;

    public AudioConfigExtService() {
        Optional<IAudioConfigService> build = build();
        build.ifPresent(iAudioConfigService -> this.audioConfigService = iAudioConfigService);
    }

    /**
     * build assigns the field itself and returns it wrapped in an Optional, so the constructor's
     * ifPresent stores the same instance again.
     */
    Optional<IAudioConfigService> build() {
        final PluginProxy<IAudioConfigService> pluginProxy = PluginProxy.create(null, IAudioConfigService.class, "AI_GAI_AUDIO_CONFIG_EXT", null);
        final List<IAudioConfigService> plugins = pluginProxy.getPlugins();
        if (!plugins.isEmpty()) {
            this.audioConfigService = plugins.get(0);
        }
        return Optional.ofNullable(this.audioConfigService);
    }

    public AudioParam buildAudioParam(JSONObject object) {
        if (this.audioConfigService == null) {
            return null;
        }
        String modelType = object.getString("modeltype");
        final AudioModelConfig audioModelConfig;
        final AudioParam audioParam = new AudioParam();
        // Only the exact string "TTS" selects buildTtsParam and the "tts" audio type; any other
        // modeltype, null included, goes to buildConfig and "asr".
        if ("TTS".equals(modelType)) {
            audioModelConfig = this.audioConfigService.buildTtsParam(object);
            audioParam.setAudioType("tts");
        } else {
            audioModelConfig = this.audioConfigService.buildConfig(object);
            audioParam.setAudioType("asr");
        }
        audioParam.setUrl(audioModelConfig.getUrl());
        audioParam.setBody(audioModelConfig.getBody());
        audioParam.setUrlParams(audioModelConfig.getParams());
        // If modelowner has no matching AudioType, for example a lowercase "baidu", modelType
        // stays unset.
        final AudioType model = AudioType.getByModel(object.getString("modelowner"));
        if (null != model) {
            audioParam.setModelType(model.getModel());
        }
        return audioParam;
    }
}
