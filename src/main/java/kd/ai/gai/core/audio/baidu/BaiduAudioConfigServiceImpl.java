/*
 * Turns a stored speech-model configuration into an AudioParam for either recognition ("asr") or
 * synthesis ("tts"). buildAudioParam first lets AudioConfigExtService build the result and falls
 * back to its own builders only when that returns null. The recognition path serialises its
 * parameters to JSON and encrypts them with a key taken from a fresh random UUID, which is also
 * sent as the sn URL parameter. The synthesis path first fetches an access token over HTTP, then
 * describes the start frame and the per-text stream frame as templates.
 */
package kd.ai.gai.core.audio.baidu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.audio.AudioConfigExtService;
import kd.ai.gai.core.audio.AudioConfigService;
import kd.ai.gai.core.audio.AudioParam;
import kd.ai.gai.core.audio.AudioType;
import kd.ai.gai.core.audio.CryptoUtils;
import kd.ai.gai.core.audio.baidu.tts.TokenFetchUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.gptas.api.audio.AudioConfigBody;
import kd.bos.gptas.api.audio.AudioFrameConfig;
import kd.bos.gptas.api.audio.tts.AudioTtsRecorder;

import org.apache.commons.lang3.StringUtils;

/**
 * baidu语音识别配置参数
 */
public class BaiduAudioConfigServiceImpl implements AudioConfigService {

    @Override
    public AudioParam buildAudioParam(JSONObject config) {
        // An extension result takes precedence: any non-null value is returned unchanged and the
        // config is not read further.
        AudioParam audioParam = new AudioConfigExtService().buildAudioParam(config);
        if (audioParam != null) {
            return audioParam;
        }
        String modelType = config.getString("modeltype");
        // The comparison is case-sensitive, so "tts" or a null modeltype both take the recognition
        // path.
        if ("TTS".equals(modelType)) {
            return buildTtsParam(config);
        }
        return buildAsrParams(config);
    }

    private AudioParam buildAsrParams(JSONObject config) {
        String clientId = config.getString("clientid");
        // Only blankness is checked here; a non-numeric clientid still fails later in
        // Long.parseLong with NumberFormatException.
        if (StringUtils.isBlank(clientId)) {
            throw new KDException(new ErrorCode("clientIdErr", "clientId is null"));
        }
        int model = 15372;
        String modelStr = config.getString("configmodel");
        // A configmodel that is present but not an integer is silently ignored, e.g. "abc" keeps
        // 15372 while "1537" replaces it.
        if (StringUtils.isNotBlank(modelStr)) {
            try {
                model = Integer.parseInt(modelStr);
            } catch (Exception ignore) {
            }
        }
        AudioParam audioParam = new AudioParam();
        BaiduAsrParam.Data data = new BaiduAsrParam.Data(Long.parseLong(clientId),
                config.getString("secretkey"), model);
        // One UUID feeds the payload cuid, the sn URL parameter and the encryption key, so the
        // three stay consistent only because they share this value.
        String uuid = UUID.randomUUID().toString();
        data.setCuid(uuid);
        BaiduAsrParam baiduAsrParam = new BaiduAsrParam(data, config.getString("modelurl"));
        HashMap<String, Object> hashMap = new HashMap<>();
        // 连接使用sn确认身份，加密秘钥也使用sn
        hashMap.put("sn", uuid);
        audioParam.setUrlParams(hashMap);
        // Stripping the four hyphens leaves 32 hex characters, so the key is 32 bytes in UTF-8;
        // the same string is also stored as ek.
        String key = uuid.replace("-", "");
        audioParam.setUrl(config.getString("modelurl"));
        try {
            String encrypt = CryptoUtils.encrypt(JSON.toJSONString(baiduAsrParam),
                    key.getBytes(StandardCharsets.UTF_8));
            audioParam.setConfig(encrypt);
            audioParam.setEk(key);
            audioParam.setEncode(true);
            audioParam.setModelType(AudioType.BAIDU.getModel());
            audioParam.setAudioType("asr");
            return audioParam;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private AudioParam buildTtsParam(JSONObject config) {
        // The token is fetched on every build, which adds a blocking HTTP round trip; an
        // IOException or a missing token ends up wrapped in RuntimeException below.
        try {
            // 获取access_token
            String accessToken = TokenFetchUtils.getAccessToken(config.getString("secretkey"),
                    config.getString("usersecretkey"));
            String url = config.getString("modelurl");
            // 动态构建后拼接请求参数
            String urlBuilder = url + "?access_token=" + accessToken + "&per=0";
            AudioParam audioParam = new AudioParam();
            audioParam.setUrl(urlBuilder);

            Map<String, Object> initMessage = new HashMap<>();
            Map<String, Object> payload = new HashMap<>();
            // 音量、音调、语速、采样率写死
            payload.put("spd", 5);
            payload.put("pit", 5);
            payload.put("vol", 5);
            payload.put("aue", 4);

            Map<String, Object> audioCtrl = new HashMap<>();
            // This rate and the recorder's sample rate further down are both 16000 and should be
            // changed together.
            audioCtrl.put("sampling_rate", 16000);

            // audio_ctrl is stored in the payload as a JSON string, not as a nested map.
            payload.put("audio_ctrl", JSON.toJSONString(audioCtrl));
            initMessage.put("type", "system.start");
            initMessage.put("payload", payload);
            AudioConfigBody audioConfigBody = new AudioConfigBody();
            AudioFrameConfig audioFrameConfig = AudioFrameConfig.builder().template(initMessage).build();
            audioConfigBody.setFirst(audioFrameConfig);

            Map<String, Object> streamMessage = new HashMap<>();
            Map<String, Object> streamPayload = new HashMap<>();
            // The literal {{AUDIO}} marks where text goes in each stream frame; the other
            // provider's synthesis request uses the same marker.
            streamPayload.put("text", "{{AUDIO}}");
            streamMessage.put("type", "text");
            streamMessage.put("payload", streamPayload);
            AudioFrameConfig streamConfig = AudioFrameConfig.builder().template(streamMessage).build();
            audioConfigBody.setStream(streamConfig);

            audioParam.setBody(audioConfigBody);

            AudioTtsRecorder audioTtsRecorder = new AudioTtsRecorder();
            audioTtsRecorder.setSampleRate(16000);
            audioTtsRecorder.setTextSize(4000);
            audioParam.setRecorder(audioTtsRecorder);
            audioParam.setAudioType("tts");
            audioParam.setModelType(AudioType.BAIDU.getModel());
            return audioParam;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
