// Stand-in for the host platform interface kd.bos.gptas.api.audio.IAudioConfigService: an extension
// that builds speech model settings from a model record (speech recognition or text to speech).
package kd.bos.gptas.api.audio;

import com.alibaba.fastjson.JSONObject;

public interface IAudioConfigService {
    AudioModelConfig buildConfig(JSONObject modelConfig);

    AudioModelConfig buildTtsParam(JSONObject modelConfig);
}
