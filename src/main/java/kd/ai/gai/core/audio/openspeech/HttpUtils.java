/*
 * Requests a JWT by POSTing the app id and a duration of 300 as JSON, with the key in the
 * Authorization header, to a URL read from ai-gai-core.properties. Unlike the other token helper,
 * it does not throw: every failure inside the try is logged at info level and turned into null, so
 * callers must handle a null token.
 */
package kd.ai.gai.core.audio.openspeech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.util.PropertiesLoader;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 火山引擎获取jwt_token工具类
 */
public class HttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    public static final String URL = "";

    public static final String AUTHORIZATION = "Authorization";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_TYPE_JSON = "application/json";

    private static final Logger LOG = LoggerFactory.getLogger(HttpUtils.class);

    public static String getToken(String appId, String key) {
        MediaType json = MediaType.parse("application/json");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appid", appId);
        jsonObject.put("duration", 300);
        RequestBody body = RequestBody.create(jsonObject.toJSONString(), json);
        // The URL is looked up on each call rather than being held in a static field.
        String url = PropertiesLoader.getProperty("ai-gai-core.properties", "openspeech_token_url");
        Request request = new Request.Builder().url(url)
                .addHeader(AUTHORIZATION, "Bearer; " + key)
                .addHeader(CONTENT_TYPE, CONTENT_TYPE_JSON)
                .post(body)
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            // Both checks throw inside the try only to be caught below, so they end in the same
            // logged null as network errors.
            if (!response.isSuccessful()) {
                throw new RuntimeException("Request failed: " + response.code());
            }

            if (response.body() == null) {
                throw new RuntimeException("Request failed: response body is null");
            }
            JSONObject res = JSON.parseObject(response.body().string());
            // A 2xx reply without a jwt_token field also yields null, but nothing is logged.
            return res.getString("jwt_token");
        } catch (Exception e) {
            LOG.info("get token error:{}", e.getMessage(), e);
            return null;
        }
    }

}
