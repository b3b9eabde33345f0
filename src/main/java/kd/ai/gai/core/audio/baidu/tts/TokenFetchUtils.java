/*
 * Obtains an access token with a client_credentials form POST of the key pair to a URL read from
 * ai-gai-core.properties, and returns the access_token field of the JSON reply. The HTTP client
 * and the URL are static, so all callers share them and both are set once when the class loads.
 */
package kd.ai.gai.core.audio.baidu.tts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.util.PropertiesLoader;
import kd.bos.dataentity.resource.ResManager;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 百度TTS获取access_token工具类
 */
public class TokenFetchUtils {

    /**
     * Shared client with a 10-second connect timeout and a 20-second read timeout, which bound how
     * long a token call can block in each phase.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Resolved once during class initialisation, so this field does not reflect later edits to the
     * properties file.
     */
    public static final String URL = PropertiesLoader.getProperty("ai-gai-core.properties",
            "baidu_token_url");

    public static String getAccessToken(String apiKey, String secretKey) throws IOException {

        RequestBody body = new FormBody.Builder()
                .add("grant_type", "client_credentials")
                .add("client_id", apiKey)
                .add("client_secret", secretKey)
                .build();

        Request request = new Request.Builder()
                .url(URL)
                .post(body)
                .build();

        // try-with-resources closes the response and releases its connection on every path,
        // including the throws below.
        try (Response response = CLIENT.newCall(request).execute()) {
            // A non-2xx status raises IOException carrying the response's text form, while a 2xx
            // reply without access_token raises RuntimeException carrying the raw body, so callers
            // see two exception types.
            if (!response.isSuccessful()) {
                throw new IOException(
                        ResManager.loadKDString("获取token失败: %1$s", "TokenFetchUtils_auto_1", "ai-gai-core", new Object[] {response}));
            }

            assert response.body() != null;
            String responseBody = response.body().string();
            JSONObject json = JSON.parseObject(responseBody);
            String accessToken = json.getString("access_token");

            if (accessToken == null) {
                throw new RuntimeException(
                        ResManager.loadKDString("未获取到access_token: %1$s", "TokenFetchUtils_auto_2", "ai-gai-core", new Object[] {responseBody}));
            }

            return accessToken;
        }
    }
}
