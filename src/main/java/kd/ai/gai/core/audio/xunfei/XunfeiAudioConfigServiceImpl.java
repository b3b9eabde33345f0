/*
 * Builds the WebSocket connection parameters for Xunfei speech recognition or speech synthesis
 * from a model record held as a JSONObject. buildAudioParam first asks AudioConfigExtService and
 * uses the Xunfei builders only when that returns null. A modeltype of exactly "TTS" picks
 * synthesis, and any other value, including a missing one, picks recognition. Both builders start
 * from signedParam, which checks the address and keys and stamps the signed URL parameters, then
 * attach an AudioConfigBody with a first-frame template and a stream-frame template. The signature
 * embeds the current UTC time, so every call yields new date and authorization values.
 */
package kd.ai.gai.core.audio.xunfei;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.core.audio.AudioConfigExtService;
import kd.ai.gai.core.audio.AudioConfigService;
import kd.ai.gai.core.audio.AudioParam;
import kd.ai.gai.core.audio.AudioType;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.gptas.api.audio.AudioConfigBody;
import kd.bos.gptas.api.audio.AudioFrameConfig;
import kd.bos.gptas.api.audio.tts.AudioTtsRecorder;

import org.apache.commons.lang3.StringUtils;

/**
 * 讯飞语音配置参数：流式听写（ASR）与在线语音合成（TTS）的 WebSocket 连接。连接地址按讯飞的鉴权方式签名：
 * 对 "host: …\ndate: …\nGET 路径 HTTP/1.1" 用 APISecret 做 HmacSHA256，连同 APIKey 组成 authorization，
 * 与 date、host 一起作为地址参数。模型记录字段：modelurl（wss 地址）、clientid（APPID）、secretkey（APIKey）、
 * usersecretkey（APISecret，可为加密存储）、configmodel（听写语种，默认 zh_cn；合成发音人，默认 xiaoyan）。
 */
public class XunfeiAudioConfigServiceImpl implements AudioConfigService {

    /**
     * The signed string and the date parameter carry the date in this form. Locale.US keeps
     * weekday and month names in English whatever the server locale. The literal 'GMT' suffix is
     * correct because the value formatted is always a UTC ZonedDateTime.
     */
    private static final DateTimeFormatter RFC_1123 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /**
     * 16-bit linear PCM at 16000 Hz, shared by the recognition audio frames and the synthesis
     * output format.
     */
    private static final String AUDIO_FORMAT = "audio/L16;rate=16000";

    @Override
    public AudioParam buildAudioParam(JSONObject config) {
        // An extension config takes precedence: any non-null result is returned unchanged and the
        // Xunfei builders are skipped.
        AudioParam audioParam = new AudioConfigExtService().buildAudioParam(config);
        if (audioParam != null) {
            return audioParam;
        }
        // Exact, case-sensitive match, so "tts" or a blank modeltype falls through to recognition.
        if ("TTS".equals(config.getString("modeltype"))) {
            return buildTtsParam(config);
        }
        return buildAsrParam(config);
    }

    private AudioParam buildAsrParam(JSONObject config) {
        // Checked before signedParam, so a record missing both clientid and modelurl reports
        // clientidErr first.
        String appId = required(config, "clientid");
        AudioParam audioParam = signedParam(config);
        String language = StringUtils.defaultIfBlank(config.getString("configmodel"), "zh_cn");

        Map<String, Object> common = new LinkedHashMap<>();
        common.put("app_id", appId);
        Map<String, Object> business = new LinkedHashMap<>();
        business.put("language", language);
        business.put("domain", "iat");
        business.put("accent", "mandarin");
        business.put("dwa", "wpgs");
        // The first frame carries common (the app id) and business settings together with audio
        // status 0.
        Map<String, Object> first = new LinkedHashMap<>();
        first.put("common", common);
        first.put("business", business);
        first.put("data", audioData(0));

        // Stream frames carry only the data block, with status 1 and no common or business part.
        Map<String, Object> stream = new LinkedHashMap<>();
        stream.put("data", audioData(1));

        AudioConfigBody body = new AudioConfigBody();
        body.setFirst(AudioFrameConfig.builder().template(first).build());
        body.setStream(AudioFrameConfig.builder().template(stream).build());
        audioParam.setBody(body);
        audioParam.setAudioType("asr");
        return audioParam;
    }

    private AudioParam buildTtsParam(JSONObject config) {
        String appId = required(config, "clientid");
        AudioParam audioParam = signedParam(config);
        String voice = StringUtils.defaultIfBlank(config.getString("configmodel"), "xiaoyan");

        Map<String, Object> common = new LinkedHashMap<>();
        common.put("app_id", appId);
        Map<String, Object> business = new LinkedHashMap<>();
        business.put("aue", "raw");
        business.put("auf", AUDIO_FORMAT);
        business.put("vcn", voice);
        business.put("tte", "UTF8");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", 2);
        data.put("text", "{{AUDIO}}");
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("common", common);
        frame.put("business", business);
        frame.put("data", data);

        // One frame map serves as both the first and the stream template, so both carry the
        // common, business and data blocks with status 2.
        AudioConfigBody body = new AudioConfigBody();
        body.setFirst(AudioFrameConfig.builder().template(frame).build());
        body.setStream(AudioFrameConfig.builder().template(frame).build());
        audioParam.setBody(body);

        // The recorder's sample rate matches the 16000 Hz rate in AUDIO_FORMAT.
        AudioTtsRecorder recorder = new AudioTtsRecorder();
        recorder.setSampleRate(16000);
        recorder.setTextSize(2000);
        audioParam.setRecorder(recorder);
        audioParam.setAudioType("tts");
        return audioParam;
    }

    /**
     * status is the only part that differs between frames: 0 in the first template and 1 in the
     * stream template. Format, encoding and the literal {{AUDIO}} marker are the same in both.
     */
    private static Map<String, Object> audioData(int status) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", status);
        data.put("format", AUDIO_FORMAT);
        data.put("encoding", "raw");
        data.put("audio", "{{AUDIO}}");
        return data;
    }

    /**
     * The connection address with its authorization, date and host parameters.
     */
    private static AudioParam signedParam(JSONObject config) {
        String url = required(config, "modelurl");
        String apiKey = required(config, "secretkey");
        String apiSecret = required(config, "usersecretkey");
        // Only a value the host marks as encrypted is decoded; a plain secret is used as it is.
        if (Encrypters.isEncrypted(apiSecret)) {
            apiSecret = Encrypters.decode(apiSecret);
        }
        URI uri = URI.create(url);
        String host = uri.getHost();
        // A URL with an empty path signs the request line as "GET / HTTP/1.1". The raw path keeps
        // its percent-escapes exactly as they appear in the URL.
        String path = StringUtils.defaultIfEmpty(uri.getRawPath(), "/");
        String date = RFC_1123.format(ZonedDateTime.now(ZoneOffset.UTC));
        // The three lines, in this order and joined by "\n", are what headers="host date
        // request-line" names below. Changing their order, spacing or case changes the signature.
        String signatureOrigin = "host: " + host + "\n" + "date: " + date + "\n" + "GET " + path + " HTTP/1.1";
        String signature = hmacSha256(apiSecret, signatureOrigin);
        String authorizationOrigin = String.format(
                "api_key=\"%s\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"%s\"",
                apiKey, signature);
        Map<String, Object> urlParams = new LinkedHashMap<>();
        // authorization is the Base64 of the whole authorization text. date and host go alongside
        // it so the signed string can be rebuilt from the parameters.
        urlParams.put("authorization", Base64.getEncoder().encodeToString(authorizationOrigin.getBytes(StandardCharsets.UTF_8)));
        urlParams.put("date", date);
        urlParams.put("host", host);

        AudioParam audioParam = new AudioParam();
        audioParam.setUrl(url);
        audioParam.setUrlParams(urlParams);
        // The model type is taken from AudioType.XUNFEI whichever of recognition or synthesis is
        // being built.
        audioParam.setModelType(AudioType.XUNFEI.getModel());
        return audioParam;
    }

    /**
     * Returns the Base64 of the raw HMAC bytes. Any JCA failure, such as an unavailable algorithm
     * or a rejected key, is rethrown as KDException xunfeiSignErr with the cause's message. The
     * secret is never blank here because required rejects a blank one first.
     */
    private static String hmacSha256(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new KDException(new ErrorCode("xunfeiSignErr", "sign the xunfei audio url failed: " + e.getMessage()));
        }
    }

    /**
     * Null, empty or whitespace-only values throw a KDException whose code is the key plus "Err",
     * e.g. "modelurlErr". Other values come back trimmed, so " abc " yields "abc".
     */
    private static String required(JSONObject config, String key) {
        String value = config.getString(key);
        if (StringUtils.isBlank(value)) {
            throw new KDException(new ErrorCode(key + "Err", key + " is null"));
        }
        return value.trim();
    }
}
