/*
 * Runs web searches through the tms service. The request is serialized with fastjson and posted
 * through TencentCloudRequester, and the JSON reply is checked in two stages before being bound to
 * SearchCommonResponse. Unlike LkeClient, this client interprets the reply and turns API-level
 * errors into KDBizException, so callers get either a populated response or an exception. The
 * caller supplies the region instead of it coming from settings.
 */
package kd.ai.gai.core.agent.tool.tms;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonRequest;
import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonResponse;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 腾讯云联网搜索客户端（服务 tms，动作 SearchCommon）。
 * 服务地址取设置项 TmsClient.Endpoint（缺省为 tms.tencentcloudapi.com）。
 */
public class TmsClient {

    private static final Log logger = LogFactory.getLog(TmsClient.class);

    public static final String ENDPOINT_KEY = "TmsClient.Endpoint";

    private static final String SERVICE = "tms";
    private static final String VERSION = "2020-12-29";
    private static final String DEFAULT_HOST = "tms.tencentcloudapi.com";
    private static final String ACTION_SEARCH_COMMON = "SearchCommon";

    private final TencentCloudRequester requester;

    /**
     * @param region 地域，为空时不发送地域
     */
    public TmsClient(String secretId, String secretKey, String region) {
        // The endpoint is resolved here, once per client instance.
        this.requester = new TencentCloudRequester(secretId, secretKey, SERVICE, VERSION, region, ENDPOINT_KEY, DEFAULT_HOST);
    }

    /**
     * 发起搜索。接口返回 Error 时抛出业务异常（错误码与信息）。
     *
     * @param connectionTimeout 连接超时（毫秒）
     * @param readTimeout       读取超时（毫秒）
     */
    public SearchCommonResponse searchCommon(SearchCommonRequest request, int connectionTimeout, int readTimeout) {
        String payload = JSONObject.toJSONString(request);
        String content = requester.post(ACTION_SEARCH_COMMON, payload, connectionTimeout, readTimeout);
        // root may be null for an empty body, and that case is handled together with a missing
        // Response object.
        JSONObject root = JSONObject.parseObject(content);
        JSONObject response = root == null ? null : root.getJSONObject("Response");
        // A reply without a Response object is logged in full and rejected with a generic message,
        // because there is no code or RequestId to report.
        if (response == null) {
            logger.error("腾讯云搜索返回格式错误:{}", content);
            throw new KDBizException(ResManager.loadKDString("腾讯云搜索接口返回的数据格式错误。", "TmsClient_0", "ai-gai-core"));
        }
        JSONObject error = response.getJSONObject("Error");
        // An Error object takes precedence over any result fields; the RequestId is read from
        // Response, beside Error rather than inside it.
        if (error != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("腾讯云搜索接口返回错误：%1$s，%2$s，RequestId：%3$s",
                    "TmsClient_1", "ai-gai-core"), error.getString("Code"), error.getString("Message"), response.getString("RequestId")));
        }
        // Binds the inner Response object, so SearchCommonResponse fields correspond to keys at
        // that level, not to the outer wrapper.
        return response.toJavaObject(SearchCommonResponse.class);
    }
}
