/*
 * Sends document reconstruction calls to the lke service: it serializes the request with fastjson
 * and hands the signed POST to TencentCloudRequester. The region is read once when the client is
 * constructed, so a changed setting affects only clients built afterwards, and the requester
 * resolves the endpoint in the same way. The reply comes back as raw text, and parsing it,
 * including spotting an Error object, is left to the caller.
 */
package kd.ai.gai.core.agent.tool.tms;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.tms.entity.ComplexDocExtractRequest;

/**
 * 腾讯云知识引擎文档解析客户端（服务 lke，动作 ReconstructDocument）。
 * 服务地址取设置项 LkeClient.Endpoint（缺省为 lke.tencentcloudapi.com），地域取设置项 LkeClient.Region（缺省 ap-guangzhou）。
 */
public class LkeClient {

    public static final String ENDPOINT_KEY = "LkeClient.Endpoint";

    public static final String REGION_KEY = "LkeClient.Region";

    private static final String SERVICE = "lke";
    private static final String VERSION = "2023-11-30";
    private static final String DEFAULT_HOST = "lke.tencentcloudapi.com";
    private static final String DEFAULT_REGION = "ap-guangzhou";
    private static final String ACTION_RECONSTRUCT_DOCUMENT = "ReconstructDocument";

    private final TencentCloudRequester requester;

    public LkeClient(String secretId, String secretKey) {
        // Falls back to DEFAULT_REGION when the setting is absent, so unlike TmsClient, an lke
        // call normally carries an X-TC-Region header.
        String region = kd.bos.util.SystemProperties.getWithEnv(REGION_KEY, DEFAULT_REGION);
        this.requester = new TencentCloudRequester(secretId, secretKey, SERVICE, VERSION, region, ENDPOINT_KEY, DEFAULT_HOST);
    }

    /**
     * 解析文档，返回接口的原始响应文本：{"Response": {"Error": {...}}} 或
     * {"Response": {"DocumentRecognizeInfo": [...], "MarkdownBase64": "...", "InsetImagePackage": "...", "RequestId": "..."}}。
     *
     * @param connectionTimeout 连接超时（毫秒）
     * @param readTimeout       读取超时（毫秒）
     */
    public String complexDocExtract(ComplexDocExtractRequest request, int connectionTimeout, int readTimeout) {
        // An API-level Error in the reply does not throw here; only transport failures and non-2xx
        // statuses surface, as KDBizException from the requester.
        return requester.post(ACTION_RECONSTRUCT_DOCUMENT, JSONObject.toJSONString(request), connectionTimeout, readTimeout);
    }
}
