/*
 * Builds an AudioParam for recognition or synthesis against a service that authenticates with a
 * JWT from HttpUtils.getToken. After the same extension-first dispatch as the other provider, both
 * paths require clientid and secretkey, fetch a token and fill a plain, unencrypted parameter
 * object: TtsParam for synthesis and AsrParam for recognition. Recognition has two shapes chosen
 * by configmodel: "bigmodel" sends the token, app key and a resource id as URL parameters, while
 * anything else sends only the token as api_jwt.
 */
package kd.ai.gai.core.audio.openspeech;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.audio.AudioConfigExtService;
import kd.ai.gai.core.audio.AudioConfigService;
import kd.ai.gai.core.audio.AudioParam;
import kd.ai.gai.core.audio.AudioType;
import kd.ai.gai.exception.ErrorCode;
import kd.ai.gai.exception.KDException;
import kd.bos.gptas.api.audio.tts.AudioTtsRecorder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 火山引擎语音配置参数
 */
public class OpenSpeechAudioConfigServiceImpl implements AudioConfigService {

    private static final Log log = LogFactory.getLog(OpenSpeechAudioConfigServiceImpl.class);

    private static final String BIGMODEL = "bigmodel";

    /**
     * Comma-separated processing stages sent as the request workflow in both recognition shapes.
     */
    private static final String WORKFLOW = "audio_in,resample,partition,vad,fe,decode,nlu_punctuate";

    @Override
    public AudioParam buildAudioParam(JSONObject config) {
        AudioParam audioParam = new AudioConfigExtService().buildAudioParam(config);
        if (audioParam != null) {
            return audioParam;
        }
        String modelType = config.getString("modeltype");
        if ("TTS".equals(modelType)) {
            return buildTtsParam(config);
        }
        return buildAsrParams(config);
    }

    private AudioParam buildAsrParams(JSONObject config) {
        String clientId = config.getString("clientid");
        String secretKey = config.getString("secretkey");
        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(secretKey)) {
            throw new KDException(new ErrorCode("client", "clientId or secretKey is null"));
        }
        // getToken returns null on failure, so token can be null here, and the empty string
        // survives only if something unexpected throws; in either case building continues without
        // a usable token.
        String token = "";
        try {
            // 获取access_token
            token = HttpUtils.getToken(clientId, secretKey);
        } catch (Exception e) {
            log.error(e);
        }
        // This is an exact, case-sensitive match; a null or different configmodel selects the
        // standard request.
        if (BIGMODEL.equals(config.getString("configmodel"))) {
            return buildBigModelParams(token, config);
        }
        return buildParam(config, token, clientId);
    }

    private AudioParam buildTtsParam(JSONObject config) {
        String clientId = config.getString("clientid");
        String secretKey = config.getString("secretkey");
        if (StringUtils.isBlank(clientId) || StringUtils.isBlank(secretKey)) {
            throw new KDException(new ErrorCode("client", "clientId or secretKey is null"));
        }
        String token = "";
        try {
            // 获取access_token
            token = HttpUtils.getToken(clientId, secretKey);
        } catch (Exception e) {
            log.error(e);
        }
        return buildTtsParams(token, config);

    }

    /**
     * The token goes both into api_jwt and into the App object, user and request ids are fresh
     * UUIDs on each call, and the recorder is set to 24000 rather than the 16000 used on the other
     * provider's synthesis path.
     */
    private AudioParam buildTtsParams(String token, JSONObject config) {
        AudioParam audioParam = new AudioParam();
        audioParam.setModelType(AudioType.VOLCENGINE.getModel());
        audioParam.setUrl(config.getString("modelurl"));
        String clientId = config.getString("clientid");
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("api_jwt", token);
        audioParam.setUrlParams(hashMap);
        // TtsParam.App takes (clientId, token, usersecretkey), while AsrParam.App takes the last
        // two in the opposite order; keep each order when editing.
        TtsParam.App app = new TtsParam.App(clientId, token, config.getString("usersecretkey"));
        TtsParam.User user = new TtsParam.User(UUID.randomUUID().toString());
        TtsParam.Audio audio = new TtsParam.Audio("BV001_V2_streaming", "pcm");
        TtsParam.Request request = new TtsParam.Request(UUID.randomUUID().toString(), "{{AUDIO}}", "submit");
        TtsParam asrParam = new TtsParam(app, user, audio, request);

        AudioTtsRecorder audioTtsRecorder = new AudioTtsRecorder();
        audioTtsRecorder.setSampleRate(24000);
        audioTtsRecorder.setTextSize(4000);
        audioParam.setRecorder(audioTtsRecorder);
        // The parameter object is passed as it is, not as an encrypted string like on the other
        // provider's recognition path.
        audioParam.setConfig(asrParam);
        audioParam.setAudioType("tts");
        return audioParam;
    }

    /**
     * The audio settings match the big-model shape; the two differ only in URL parameters, the
     * third Request argument (false here, true there) and the model name (empty here).
     */
    private static AudioParam buildParam(JSONObject config, String token, String clientId) {
        AudioParam audioParam = new AudioParam();
        audioParam.setModelType(AudioType.VOLCENGINE.getModel());
        audioParam.setUrl(config.getString("modelurl"));
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("api_jwt", token);
        audioParam.setUrlParams(hashMap);
        AsrParam.App app = new AsrParam.App(clientId, config.getString("usersecretkey"), token);
        // The user id is the client id here, not a per-call UUID as in synthesis.
        AsrParam.User user = new AsrParam.User(clientId);
        AsrParam.Audio audio =
            new AsrParam.Audio("pcm", 16_000, 16, 1);
        AsrParam.Request request = new AsrParam.Request(UUID.randomUUID().toString(), WORKFLOW,
            false, 1);
        request.setModel_name("");
        AsrParam asrParam = new AsrParam(app, user, request, audio);
        audioParam.setConfig(asrParam);
        audioParam.setAudioType("asr");
        return audioParam;
    }

    private AudioParam buildBigModelParams(String token, JSONObject config) {
        AudioParam audioParam = new AudioParam();
        audioParam.setModelType(AudioType.VOLCENGINE.getModel());
        Map<String, Object> hashMap = new HashMap<>();
        // The value is "Jwt; " plus the token, so a null token becomes the text "Jwt; null".
        hashMap.put("api_access_key", "Jwt; " + token);
        hashMap.put("api_app_key", config.getString("clientid"));
        // The resource id is fixed and cannot be set from config.
        hashMap.put("api_resource_id", "volc.bigasr.sauc.duration");

        audioParam.setUrlParams(hashMap);
        audioParam.setUrl(config.getString("modelurl"));
        AsrParam.App app =
            new AsrParam.App(config.getString("clientid"), config.getString("usersecretkey"), token);
        AsrParam.User user = new AsrParam.User(config.getString("clientid"));
        AsrParam.Audio audio = new AsrParam.Audio("pcm", 16_000, 16, 1);
        AsrParam.Request request = new AsrParam.Request(UUID.randomUUID().toString(), WORKFLOW, true,
            1);
        request.setModel_name(BIGMODEL);
        AsrParam asrParam = new AsrParam(app, user, request, audio);
        audioParam.setConfig(asrParam);
        audioParam.setAudioType("asr");
        return audioParam;
    }
}
