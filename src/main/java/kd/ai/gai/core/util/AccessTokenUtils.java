/*
 * Obtains authentication tokens from a remote login service by posting JSON bodies built from
 * caller-supplied credentials and reading token fields from the JSON reply. The two-step path
 * first exchanges an app id and secret for an app token, then exchanges that token plus user
 * details for an access token. The JWT and enhanced-token methods each need a single request. The
 * ERP method first gets a ticket from a login service found by reflection, using the current
 * request context. Every request goes through one retrying POST helper that builds a fresh HTTP
 * client per attempt, and the class keeps no state besides its logger.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class AccessTokenUtils {

    private static Log logger = LogFactory.getLog(AccessTokenUtils.class);


    /**
     * 两步获取accesstoken
     *
     * @param baseUrl     基础URL
     * @param appId       应用ID
     * @param appSecret   应用密钥
     * @param tenantId    租户ID
     * @param accountId   账号ID（可选）
     * @param user        用户名
     * @param userType    用户类型
     * @return 访问令牌
     * @throws Exception 请求异常
     */
    public static String getAccessTokenByTwoSteps(String baseUrl, String appId, String appSecret,
                                                  String tenantId, String accountId, String user,
                                                  String userType) throws Exception {
        // 第一步：获取app_token
        String appToken = getAppToken(baseUrl, appId, appSecret, tenantId, accountId);
        // 第二步：使用app_token获取access_token
        return getAccessTokenByAppToken(baseUrl, appToken, tenantId, accountId, user, userType);
    }

    /**
     * 第一步：获取app_token
     *
     * @param baseUrl     基础URL
     * @param appId       应用ID
     * @param appSecret   应用密钥
     * @param tenantId    租户ID
     * @param accountId   账号ID（可选）
     * @return app_token
     * @throws Exception 请求异常
     */
    private static String getAppToken(String baseUrl, String appId, String appSecret,
                                      String tenantId, String accountId) throws Exception {
        // baseUrl is joined by plain concatenation, so it has to end with a slash; a base ending
        // in /ierp/ gives a URL ending in /ierp/api/getAppToken.do.
        String url = baseUrl + "api/getAppToken.do";
        
        JSONObject requestData = new JSONObject();
        requestData.put("appId", appId);
        requestData.put("appSecuret", appSecret);
        requestData.put("tenantid", tenantId);
        // accountId is sent only when it is non-null and non-empty, so null and an empty string
        // both produce a body without the key.
        if (accountId != null && !accountId.isEmpty()) {
            requestData.put("accountId", accountId);
        }
        requestData.put("language", "zh_CN");

        // No status codes are exempted here, so the helper either returns a 200 body or throws
        // after its attempts.
        String json = sendPostRequest(url, requestData);
        
        JSONObject resultObj = JSON.parseObject(json);
        // The token sits in a nested data object. A reply without data reaches the exception at
        // the end of the method. If error_code is missing or is anything but the text "0", or if
        // app_token is absent, the method throws with the server's error_desc.
        if (resultObj.containsKey("data")) {
            JSONObject data = resultObj.getJSONObject("data");
            String appToken = data.getString("app_token");
            String errorCode = data.getString("error_code");
            if (!"0".equals(errorCode) || appToken == null) {
                String errorDesc = data.getString("error_desc");
                throw new RuntimeException(
                        ResManager.loadKDString("获取app_token失败: %1$s", "AccessTokenUtils_0", "ai-gai-core", errorDesc)
                );
            }
            return appToken;
        }
        throw new RuntimeException(ResManager.loadKDString("获取app_token失败，未返回data字段", "AccessTokenUtils_1", "ai-gai-core"));
    }

    /**
     * 第二步：使用app_token获取access_token
     *
     * @param baseUrl     基础URL
     * @param appToken    app_token
     * @param tenantId    租户ID
     * @param accountId   账号ID（可选）
     * @param user        用户名
     * @param userType    用户类型
     * @return access_token
     * @throws Exception 请求异常
     */
    private static String getAccessTokenByAppToken(String baseUrl, String appToken, String tenantId,
                                                   String accountId, String user, String userType) throws Exception {
        // Step two posts to the same login endpoint that getJWTToken uses, but it authenticates
        // with apptoken instead of the app id and secret.
        String url = baseUrl + "api/login.do";
        
        JSONObject loginParam = new JSONObject();
        loginParam.put("user", user);
        loginParam.put("apptoken", appToken);
        loginParam.put("tenantid", tenantId);
        if (accountId != null && !accountId.isEmpty()) {
            loginParam.put("accountId", accountId);
        }
        loginParam.put("usertype", userType);

        String result = sendPostRequest(url, loginParam);
        
        JSONObject resultObj = JSON.parseObject(result);
        // This is the same check as step one: error_code must be exactly "0" and access_token must
        // be present, otherwise error_desc goes into the message.
        if (resultObj.containsKey("data")) {
            JSONObject data = resultObj.getJSONObject("data");
            String accessToken = data.getString("access_token");
            String errorCode = data.getString("error_code");
            if (!"0".equals(errorCode) || accessToken == null) {
                String errorDesc = data.getString("error_desc");
                throw new RuntimeException(
                        ResManager.loadKDString("获取access_token失败: %1$s", "AccessTokenUtils_2", "ai-gai-core", errorDesc)
                );
            }
            return accessToken;
        }
        throw new RuntimeException(ResManager.loadKDString("获取access_token失败，未返回data字段", "AccessTokenUtils_3", "ai-gai-core"));
    }

    /**
     * 发送POST请求
     *
     * @param url      请求URL
     * @param jsonData 请求数据
     * @return 响应结果
     * @throws Exception 请求异常
     */
    private static String sendPostRequest(String url, JSONObject jsonData) throws Exception {
        return sendPostRequest(url, jsonData, (int[]) null);
    }

    /**
     * 发送POST请求，支持指定不重试的状态码（命中时直接返回，不再重试）。
     * 例如 getERPAccessToken 中返回 400 时不进行重试。
     */
    private static String sendPostRequest(String url, JSONObject jsonData, int... noRetryStatusCodes) throws Exception {
        // Failed attempt n waits 2000*n ms, so failures wait 2 s, 4 s and then 6 s. The third
        // failure throws, which gives at most three requests even though the loop condition allows
        // a fourth.
        int maxRetries = 3;
        int retryCount = 0;
        boolean success = false;
        // 请求参数可能包含密钥，不写入日志
        logger.info("request url:{}", url);
        String result = null;

        while (retryCount <= maxRetries && !success) {
            // A new client is created for each attempt and closed in the finally block, so no
            // connection carries over between retries.
            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(url);
            try {
                httpPost.addHeader("Content-Type", "application/json");
                StringEntity entity = new StringEntity(jsonData.toJSONString(), "UTF-8");
                httpPost.setEntity(entity);

                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only 200 counts as success and only then is the body read; any other 2xx code
                // goes down the failure path.
                if (statusCode == 200) {
                    success = true;
                    result = org.apache.http.util.EntityUtils.toString(response.getEntity(), "UTF-8");
                } else {
                    // 如果该状态码属于不重试列表 -> 直接返回（不做重试）
                    if (isNoRetryStatus(statusCode, noRetryStatusCodes)) {
                        // An exempted status ends the loop as though it succeeded but leaves
                        // result null, so the caller gets null instead of an exception.
                        logger.info("HTTP请求返回状态码: {}，属于不重试状态码，直接返回", statusCode);
                        success = true; // 相当于请求已完成（不重试）
                    } else {
                        retryCount++;
                        if (retryCount <= maxRetries) {
                            // An interrupt during the wait is only logged; the loop still moves on
                            // to the next attempt.
                            try {
                                Thread.sleep(2000 * retryCount);
                            } catch (InterruptedException ex) {
                                logger.error("重试等待被中断", ex);
                            }
                        }
                        // This exception is thrown inside the try, so the catch below takes it.
                        // retryCount goes to 4, no wait happens, and it is rethrown wrapped in the
                        // generic three-attempts message, with this status message as its cause.
                        if (retryCount == maxRetries) {
                            throw new RuntimeException(
                                    ResManager.loadKDString("HTTP请求失败，状态码: %1$s", "AccessTokenUtils_4", "ai-gai-core", statusCode)
                            );
                        }
                    }
                }
            } catch (Exception e) {
                // Network and reading errors share the count and the waits used for bad status
                // codes. The >= test also catches the count of 4 left by the status-code throw
                // above.
                retryCount++;
                if (retryCount <= maxRetries) {
                    try {
                        Thread.sleep(2000 * retryCount);
                    } catch (InterruptedException ex) {
                        logger.error("重试等待被中断", ex);
                    }
                }
                if (retryCount >= maxRetries) {
                    throw new RuntimeException(ResManager.loadKDString("HTTP重试3次失败,请检查请求信息！", "AccessTokenUtils_5", "ai-gai-core"), e);
                }
            } finally {
                try {
                    httpClient.close();
                } catch (Exception e) {
                    logger.error("关闭HTTP客户端失败", e);
                }
            }
        }

        // This is reached only after a 200 or an exempted status, and result is null in the second
        // case.
        return result;
    }

    private static boolean isNoRetryStatus(int statusCode, int[] noRetryStatusCodes) {
        // A null or empty exemption list means every non-200 status is retried.
        if (noRetryStatusCodes == null) return false;
        for (int code : noRetryStatusCodes) {
            if (code == statusCode) return true;
        }
        return false;
    }

    /**
     * 获取JWT令牌
     *
     * @param baseUrl     基础URL
     * @param appId       应用ID
     * @param appSecret   应用密钥
     * @param tenantId    租户ID
     * @param accountId   账号ID（可选）
     * @param user        用户名
     * @param userType    用户类型
     * @return JWT令牌
     * @throws Exception 请求异常
     */
    public static String getJWTToken(String baseUrl, String appId, String appSecret,
                                     String tenantId, String accountId, String user,
                                     String userType) throws Exception {

        // This is a single request: credentials and user go to the login endpoint together, with
        // keytype set to JWT.
        String url = baseUrl + "api/login.do";
        
        JSONObject requestData = new JSONObject();
        requestData.put("appId", appId);
        requestData.put("appSecuret", appSecret);
        requestData.put("tenantid", tenantId);
        if (accountId != null && !accountId.isEmpty()) {
            requestData.put("accountId", accountId);
        }
        requestData.put("user", user);
        requestData.put("usertype", userType);
        requestData.put("keytype", "JWT");
        
        String result = sendPostRequest(url, requestData);
        
        JSONObject resultObj = JSON.parseObject(result);
        // Unlike the two-step methods, error_code is not checked here, so a data object without
        // access_token returns null rather than throwing.
        if (resultObj.containsKey("data")) {
            JSONObject data = resultObj.getJSONObject("data");
            return data.getString("access_token");
        }
        
        throw new RuntimeException(ResManager.loadKDString("获取JWT令牌失败", "AccessTokenUtils_6", "ai-gai-core"));
    }

    /**
     * 获取增强型Token
     *
     * @param baseUrl         基础URL
     * @param clientId        客户端ID
     * @param clientSecret    客户端密钥
     * @param username        用户名
     * @param accountId       账号ID
     * @param nonce           随机数
     * @param timestamp       时间戳
     * @return 增强型Token
     * @throws Exception 请求异常
     */
    public static String getEnhancedToken(String baseUrl, String clientId, String clientSecret,
                                          String username, String accountId, String nonce,
                                          String timestamp) throws Exception {

        // This is a single request in which nonce and timestamp are passed through as given.
        // accountId is put into the body unconditionally, unlike in the other methods.
        String url = baseUrl + "kapi/oauth2/getToken";
        
        JSONObject requestData = new JSONObject();
        requestData.put("client_id", clientId);
        requestData.put("client_secret", clientSecret);
        requestData.put("username", username);
        requestData.put("accountId", accountId);
        requestData.put("language", "zh_CN");
        requestData.put("nonce", nonce);
        requestData.put("timestamp", timestamp);
        
        String result = sendPostRequest(url, requestData);
        
        JSONObject resultObj = JSON.parseObject(result);
        // This is the same unchecked read as in getJWTToken: a data object lacking access_token
        // returns null.
        if (resultObj.containsKey("data")) {
            JSONObject data = resultObj.getJSONObject("data");
            return data.getString("access_token");
        }
        
        throw new RuntimeException(ResManager.loadKDString("获取增强型Token失败", "AccessTokenUtils_7", "ai-gai-core"));
    }

    /**
     * The method returns null instead of throwing in these cases: a missing ticket service, a
     * failed reflective call, a non-Map ticket result, a token request that fails all attempts, or
     * a 400 reply.
     */
    public static String getERPAccessToken(String baseUrl) {
        String ticket = null;
        try {
            logger.info("开始获取用户中心ticket");
            // The login service is looked up by class name and its method is called through
            // reflection. A changed class or signature shows up only at run time, as an exception
            // caught and logged below.
            Object ticketService = TypesContainer.getOrRegisterSingletonInstance("kd.bos.login.service.impl.LoginAuthenticationServiceImpl");
            if (ticketService != null) {
                Method ticketServiceMethod = ticketService.getClass().getMethod("generateAuthorizaCode",
                        Class.forName("javax.servlet.http.HttpServletRequest"),
                        Class.forName("kd.bos.dc.api.model.Account"),
                        String.class);
                Long userId = RequestContext.get().getCurrUserId();
                // The servlet request argument is passed as null. The account is resolved from the
                // current request context's account id, and the user id is passed as text.
                Object ticketObj = ticketServiceMethod.invoke(ticketService,
                        null,
                        AccountUtils.getAccountById(RequestContext.get().getAccountId()),
                        String.valueOf(userId));
                if (ticketObj instanceof Map) {
                    ticket = ((Map<?, ?>) ticketObj).get("code") + "";
                }
                logger.info("ticket obtained:{},user:{}", ticket != null, userId);
            }
        } catch (Exception error) {
            logger.error("获取用户中心ticket异常 " , error.getMessage());
            logger.error(error);
        }

        // Without a ticket, no token request is made.
        if (ticket ==null){
            return null;
        }

        String url = baseUrl + "kapi/v3/oauth/access_token";
        logger.info("用户中心获取token url：{}", url);
        JSONObject requestData = new JSONObject();
        requestData.put("source_platform", "cosmic_erp");
        requestData.put("iga_client_id", "cosmic_erp");
        requestData.put("ticket", ticket);
        requestData.put("grant_type", "authorization_ticket");
        String access_token = null;
        String requestResult = null;
        try {
            // Status 400 is exempted from retry, so a rejected ticket returns at once with a null
            // body. Other failures still get three attempts before the exception is logged here.
            requestResult = sendPostRequest(url, requestData, 400); // 400 不重试
        } catch (Exception e) {
            logger.error("获取用户中心accesstoken失败", e);
        }
        if (requestResult != null) {
            JSONObject resultObj = JSON.parseObject(requestResult);
            // This endpoint's reply carries access_token at the top level, not under data.
            access_token = resultObj.getString("access_token");
        }
        logger.info("用户中心获取信息：{}", access_token != null);
        return access_token;

    }

}
