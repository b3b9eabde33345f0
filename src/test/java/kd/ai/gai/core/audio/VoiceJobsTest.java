/*
 * Runs the voice scenario and checks each stored AudioParam by redoing what the client would do:
 * it decrypts one config with the ek key and rebuilds an HmacSHA256 signature, so the assertions
 * hold without knowing the IV, the tokens or the request date. Tokens come from the scenario's
 * local HTTP server, so only their shape and their consistency between fields are checked.
 */
package kd.ai.gai.core.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.support.Scenarios;
import kd.bos.runner.ScenarioRunner;

/**
 * Voice set-up (examples/misc-voice.json): the enabled ASR/TTS models, and each vendor's
 * connection parameters with tokens from the vendors' token endpoints (local HTTP server).
 */
class VoiceJobsTest {

    @Test
    void audioModelsAndVendorParameters() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/misc-voice.json");

        GaiInitConfig.AudioModel models = (GaiInitConfig.AudioModel) r.result("models");
        assertEquals("1600801", models.getAsr());
        assertEquals("1600802", models.getTts());

        // Baidu ASR: the config is AES-encrypted with the key sent as ek; the client decrypts it
        AudioParam baiduAsr = (AudioParam) r.result("baiduAsr");
        // The Base64 config holds a 16-byte IV followed by the ciphertext; the IV is split off,
        // and the rest is decrypted with the UTF-8 bytes of the ek string as the AES key, which
        // must therefore be 16, 24 or 32 bytes long.
        byte[] all = Base64.getDecoder().decode((String) baiduAsr.getConfig());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(baiduAsr.getEk().getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOf(all, 16)));
        String plain = new String(cipher.doFinal(Arrays.copyOfRange(all, 16, all.length)), StandardCharsets.UTF_8);
        assertTrue(plain.contains("1600") && plain.contains("1537"), plain);

        AudioParam volcTts = (AudioParam) r.result("volcTts");
        JSONObject app = ((JSONObject) JSON.toJSON(volcTts.getConfig())).getJSONObject("app");
        // The token sent as the api_jwt URL parameter must be the same token embedded in the
        // config's app object.
        assertEquals(volcTts.getUrlParams().get("api_jwt"), app.getString("token"));
        assertEquals("volc_cluster", app.getString("cluster"));
        assertEquals("tts", volcTts.getAudioType());

        AudioParam bigAsr = (AudioParam) r.result("volcBigAsr");
        assertEquals("asr", bigAsr.getAudioType());
        // The access key must read Jwt, a semicolon, a space and then a single token word.
        assertTrue(((String) bigAsr.getUrlParams().get("api_access_key")).matches("Jwt; \\w+"));

        assertTrue(((AudioParam) r.result("baiduTts")).getUrl().matches(".*/baidutts\\?access_token=\\w+&per=0"));
        // With a bad secret, the stored result is null rather than a parameter without a token.
        assertNull(r.result("baiduTtsBadSecret"));

        // Xunfei: the address carries an HmacSHA256 signature of host, date and request line
        AudioParam xunfei = (AudioParam) r.result("xunfeiAsr");
        String date = (String) xunfei.getUrlParams().get("date");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("xf-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed string must match the client's byte for byte: lowercase header names, one
        // newline between lines and no trailing newline. The date is read back from the URL
        // parameters because it is set at request time.
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(
                ("host: 127.0.0.1\ndate: " + date + "\nGET /v2/iat HTTP/1.1").getBytes(StandardCharsets.UTF_8)));
        String authorization = new String(Base64.getDecoder().decode((String) xunfei.getUrlParams().get("authorization")),
                StandardCharsets.UTF_8);
        assertTrue(authorization.startsWith("api_key=\"xf-key\"") && authorization.endsWith("signature=\"" + signature + "\""),
                authorization);
        assertEquals("asr", xunfei.getAudioType());
    }
}
