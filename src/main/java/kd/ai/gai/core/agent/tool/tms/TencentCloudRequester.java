/*
 * Builds and sends signed API calls. post assembles the headers, authorization derives the
 * signature from the very same body, host and action, and HttpXmlUtils performs the POST. The
 * endpoint is resolved once in the constructor and reused; both the signed host and the Host
 * header come from it, so the two always agree. Credentials, service, version and region are fixed
 * for each instance, and each call reads its own timestamp, so the object holds no mutable state.
 * Transport failures become KDBizException carrying the action name.
 */
package kd.ai.gai.core.agent.tool.tms;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.core.agent.tool.util.HttpXmlUtils;
import kd.ai.gai.core.util.PropertiesUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.SystemProperties;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

/**
 * 腾讯云 API 3.0 的请求：JSON 请求体 POST 到服务地址根路径，按 TC3-HMAC-SHA256 签名。
 * 服务地址依次取设置项（系统属性或环境变量）、ai-gai-core.properties 中的同名键，都没有时用该服务的公网域名；
 * 设置为 http(s)://主机[:端口] 形式，签名中的 host 取自该地址。
 */
final class TencentCloudRequester {

    private static final String ALGORITHM = "TC3-HMAC-SHA256";
    private static final String CONTENT_TYPE = "application/json; charset=utf-8";
    /**
     * Must list exactly the header names written into canonicalHeaders, in lowercase and in the
     * same order; any mismatch makes the server compute a different signature.
     */
    private static final String SIGNED_HEADERS = "content-type;host;x-tc-action";

    private final String secretId;
    private final String secretKey;
    private final String service;
    private final String version;
    private final String region;
    private final String endpoint;

    TencentCloudRequester(String secretId, String secretKey, String service, String version, String region,
                          String endpointKey, String defaultHost) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.service = service;
        this.version = version;
        this.region = region;
        this.endpoint = resolveEndpoint(endpointKey, defaultHost);
    }

    String getEndpoint() {
        return endpoint;
    }

    /**
     * 发送一次调用，返回响应体文本（{"Response": {...}}）。网络错误或非 2xx 响应抛出业务异常。
     */
    String post(String action, String payload, int connectionTimeout, int readTimeout) {
        // A null payload becomes "{}". This one string is both hashed and sent, because any
        // difference between the signed body and the sent body breaks the signature.
        String body = payload == null ? "{}" : payload;
        // Seconds since the epoch, read once; the same value feeds X-TC-Timestamp, the string to
        // sign and the signing date, so all three must come from this single reading.
        long timestamp = System.currentTimeMillis() / 1000;
        String host = hostOf(endpoint);
        Map<String, String> headers = new LinkedHashMap<>(8);
        headers.put("Authorization", authorization(action, host, body, timestamp));
        headers.put("Content-Type", CONTENT_TYPE);
        headers.put("Host", host);
        headers.put("X-TC-Action", action);
        headers.put("X-TC-Timestamp", String.valueOf(timestamp));
        headers.put("X-TC-Version", version);
        // The region is optional, and a null or empty value omits the header.
        if (StringUtils.isNotEmpty(region)) {
            headers.put("X-TC-Region", region);
        }
        try {
            // The appended "/" matches the canonical URI "/" used in the signature, and
            // resolveEndpoint strips any trailing slash so it is never doubled.
            return HttpXmlUtils.postApplicationJSON(endpoint + "/", headers, body, connectionTimeout, readTimeout);
        } catch (IOException e) {
            // Non-2xx responses also arrive here as IOException, so the message carries the status
            // and response body text built by HttpXmlUtils.
            throw new KDBizException(String.format(ResManager.loadKDString("调用腾讯云接口%1$s失败：%2$s",
                    "TencentCloudRequester_0", "ai-gai-core"), action, e.getMessage()));
        }
    }

    private String authorization(String action, String host, String payload, long timestamp) {
        // Created per call because SimpleDateFormat is not thread-safe. The zone is UTC so the
        // date matches the timestamp's UTC day: a call just after UTC midnight gets the new day
        // even on a server whose local clock still shows the previous one.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date(timestamp * 1000));
        // These values must match what is actually sent: CONTENT_TYPE is the same constant used
        // for the Content-Type header, and the action is lowercased only here, not in the
        // X-TC-Action header.
        String canonicalHeaders = "content-type:" + CONTENT_TYPE + "\n"
                + "host:" + host + "\n"
                + "x-tc-action:" + action.toLowerCase(Locale.ROOT) + "\n";
        // The canonical request is, in order: the method, the URI "/", an empty query string, the
        // header block followed by a blank line, the signed header list, and the hex SHA-256 of
        // the body.
        String canonicalRequest = "POST\n/\n\n" + canonicalHeaders + "\n" + SIGNED_HEADERS + "\n" + sha256Hex(payload);
        String credentialScope = date + "/" + service + "/tc3_request";
        String stringToSign = ALGORITHM + "\n" + timestamp + "\n" + credentialScope + "\n" + sha256Hex(canonicalRequest);
        // The signing key comes from a chain of HMACs: the secret key prefixed with "TC3" signs
        // the date, each result becomes the key for the next step (service, then "tc3_request"),
        // and the final key signs stringToSign. Changing any link changes every key after it.
        byte[] secretDate = hmac256(("TC3" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        byte[] secretService = hmac256(secretDate, service);
        byte[] secretSigning = hmac256(secretService, "tc3_request");
        String signature = Hex.encodeHexString(hmac256(secretSigning, stringToSign));
        // Only the secret id appears in the header; the secret key is used solely inside the HMAC
        // chain.
        return ALGORITHM + " Credential=" + secretId + "/" + credentialScope
                + ", SignedHeaders=" + SIGNED_HEADERS + ", Signature=" + signature;
    }

    private static String resolveEndpoint(String endpointKey, String defaultHost) {
        // Lookup order: system property or environment variable, then the properties file, then
        // the public host. A blank value counts as unset at every step.
        String value = SystemProperties.getWithEnv(endpointKey, null);
        if (StringUtils.isBlank(value)) {
            value = PropertiesUtil.getValue(TencentCloudRequester.class, PropertiesUtil.ProjectName.AI_GAI_CORE.getName(), endpointKey);
        }
        if (StringUtils.isBlank(value)) {
            value = "https://" + defaultHost;
        }
        value = value.trim();
        if (!value.contains("://")) {
            value = "https://" + value;
        }
        // Strips a single trailing slash so that post can append "/" without doubling it.
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    private static String hostOf(String url) {
        URI uri = URI.create(url);
        return uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
    }

    private static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Hex.encodeHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Wraps the checked exception; every Java platform must provide SHA-256, so this path
            // is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac256(byte[] key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Same as above: HmacSHA256 is also a required algorithm on every Java platform.
            throw new IllegalStateException(e);
        }
    }
}
