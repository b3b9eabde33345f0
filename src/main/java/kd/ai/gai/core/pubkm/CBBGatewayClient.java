/*
 * Sends signed JSON requests to a gateway URL and returns the data field of a successful reply.
 * Builder resolves the credentials first: it decrypts seed app settings from stored config and
 * then either reuses a tenant app saved under pub_km_tenant_app or registers one through the seed
 * service's createApp and getApp calls and saves it encrypted. build copies appId, appSecret and
 * url into the client, and request signs every call with fresh headers from buildHeader.
 */
package kd.ai.gai.core.pubkm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.ai.gai.core.util.ProductUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

/**
 * CBB 网关客户端
 */
public class CBBGatewayClient {

    private static final Log logger = LogFactory.getLog(CBBGatewayClient.class);

    private static final String PUB_KM_GATEWAY_CONFIG = "pub_km_gateway_config";

    private static final String TENANT_APP_INFO = "pub_km_tenant_app";

    private static final String GAI_NLP_SERVER = "gai_nlp_server";

    /**
     * Tenant app credentials filled by the Builder; they stay null when the builder was given an
     * empty url.
     */
    private String appId;
    private String appSecret;

    private String url;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public CBBGatewayClient(Builder builder) {
        this.appId = builder.appId;
        this.appSecret = builder.appSecret;
        this.url = builder.url;
    }

    /**
     * Posts params as JSON with signed headers and two 30000 ms timeouts. An errorCode of "0"
     * yields the data field as a string, and any other reply is thrown with its raw body as the
     * message.
     */
    public String request(Map<String, Object> params) {
        try {
            Map<String, String> header = buildHeader(appId, appSecret);
            String postAppJson = HttpClientUtils.postAppJson(url, header, params, 30 * 1000, 30 * 1000);
            JSONObject jsonObject = JSON.parseObject(postAppJson);
            if (jsonObject != null && jsonObject.getString("errorCode").equals("0")) {
                return jsonObject.getString("data");
            }else {
                throw new KDBizException(postAppJson);
            }
        }
        catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Signs with an empty parameter map, so the signature covers only the timestamp and a new
     * 32-character nonce and never the body.
     */
    private Map<String, String> buildHeader(String appId, String appSecret) {
        Map<String, String> header = new HashMap<>(8);
        String timestamp = System.currentTimeMillis() + "";
        header.put("x-acgw-timestamp", timestamp);
        String nonce = StringUtils.randomWord(32);
        header.put("x-acgw-nonce", nonce);
        header.put("x-acgw-appid", appId);
        header.put("x-acgw-sign", SignUtils.sign(appSecret, timestamp, nonce, new TreeMap<>()));
        return header;
    }

    public static Builder builder(String url){
        return new Builder(url);
    }

    public static class Builder{
        private String appId;
        private String appSecret;

        private String url;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public void setAppSecret(String appSecret) {
            this.appSecret = appSecret;
        }

        public String getAppName() {
            return url;
        }

        public void setAppName(String url) {
            this.url = url;
        }

        /**
         * A null or empty url skips credential loading, which leaves url, appId and appSecret null
         * in the built client.
         */
        public Builder(String url) {
            if(StringUtils.isNotEmpty(url)) {
                this.url = url;
                loadAppInfo();
            }
        }

        /**
         * The seed info must be read first because its appScr is the key that decrypts the stored
         * tenant app config. An empty tenant config triggers app creation followed by a fetch of
         * the new app.
         */
        private void loadAppInfo(){
            JSONObject seedAppInfo = getSeedAppInfo();
            JSONObject appInfo2CBB = getAppInfo(seedAppInfo.getString("appScr"), TENANT_APP_INFO);
            if (appInfo2CBB == null || appInfo2CBB.isEmpty()) {
                String id = createTenantApp(seedAppInfo);
                appInfo2CBB = getTenantAppInfo(seedAppInfo, id);
            }
            this.appId = appInfo2CBB.getString("appId");
            this.appSecret = appInfo2CBB.getString("appScr");
        }

        public CBBGatewayClient build() {
            return new CBBGatewayClient(this);
        }

        /**
         * Fetches the app by id from the seed service and decrypts its secret with the seed appScr
         * into appScr. It then saves the whole object, so later builders find it in config.
         */
        private JSONObject getTenantAppInfo(JSONObject seedAppInfo, String appId) {
            Map<String, String> header = getBuildAppHeader(seedAppInfo);
            Map<String, Object> body = new HashMap<>(8);
            body.put("id", appId);
            try{
                String response = HttpClientUtils.postAppJson(seedAppInfo.getString("serviceUrl") + "/seedapi/seedService/getApp", header, body);
                logger.info("response：" + response);
                JSONObject json = JSON.parseObject(response);
                if (json == null || !json.getString("errcode").equals("0")) {
                    assert json != null;
                    throw new KDBizException(json.toJSONString());
                }
                JSONArray array = json.getJSONArray("data");
                // Only the first element of the data array is used.
                json = array.getJSONObject(0).getJSONObject("appInfo");
                json.put("appScr", GCMUtils.decryptGCM(seedAppInfo.getString("appScr"), json.getString("secret")));
                saveAppInfo(seedAppInfo.getString("appScr"), json);
                return json;

            } catch (Exception e){
                throw new RuntimeException(e);
            }
        }

        /**
         * The stored value is the tenant app JSON, including the decrypted appScr, encrypted with
         * the seed appScr; getAppInfo reverses this.
         */
        private void saveAppInfo(String seedAppScr, JSONObject json) throws Exception {
            N2aParamConfig.save(TENANT_APP_INFO, GCMUtils.encryptGCM(seedAppScr, json.toJSONString()));
        }

        /**
         * Registers a tenant app for the licensed products and returns the new app's id from the
         * data object.
         */
        private String createTenantApp(JSONObject seedAppInfo){
            Map<String, String> header = getBuildAppHeader(seedAppInfo);
            logger.info("body：" + header);
            Map<String, Object> body = getBuildAppBody(seedAppInfo);
            logger.info("body：" + body);
            try{
                String response = HttpClientUtils.postAppJson(seedAppInfo.getString("serviceUrl") + "/seedapi/seedService/createApp", header, body);
                logger.info("response：" + response);

                JSONObject res = JSON.parseObject(response);
                if (res == null || !res.getString("errcode").equals("0")) {
                    assert res != null;
                    throw new KDBizException(res.toJSONString());
                }
                JSONObject data = res.getJSONObject("data");
                // Waits three seconds before returning the new id, which getTenantAppInfo then
                // queries.
                Thread.sleep(3000L);
                return data.getString("id");
            } catch (Exception e){
                throw new RuntimeException(e);
            }
        }

        /**
         * Builds one prodList entry per licensed product, each tagged with the seed serviceId and
         * the product's number, software code and instance code; when there are no products the
         * list is empty.
         */
        private Map<String, Object> getBuildAppBody(JSONObject seedAppInfo) {
            List<Map<String, String>> productInfos = LicenseServiceHelper.getProductInfos();
            Map<String, Object> body = new HashMap<>(8);
            boolean galaxyProduct = ProductUtil.isGalaxyProduct();
            // The product line code depends only on whether ProductUtil reports a Galaxy product.
            body.put("prodLine", galaxyProduct ? "C04" : "C05");
            List<Map<String, Object>> list = new ArrayList<>(8);
            for(Map<String, String> product : productInfos){
                Map<String, Object> map = new HashMap<>(8);
                map.put("serviceId", seedAppInfo.getString("serviceId"));
                Map<String, String> param = new HashMap<>(8);
                param.put("code", product.get("productNo"));
                param.put("swCode", product.get("softwareCode"));
                param.put("instanceCode", product.get("prodInstCode"));
                map.put("prodInfo", param);
                list.add(map);
            }
            body.put("prodList", list);
            return body;
        }

        /**
         * Uses the same signing scheme as buildHeader but with the seed app's appId and appScr,
         * because the tenant credentials do not exist yet.
         */
        private Map<String, String> getBuildAppHeader(JSONObject json) {
            Map<String, String> header = new HashMap<>(8);
            String timestamp = System.currentTimeMillis() + "";
            header.put("x-acgw-timestamp", timestamp);
            String nonce = StringUtils.randomWord(32);
            header.put("x-acgw-nonce", nonce);
            header.put("x-acgw-appid", json.getString("appId"));
            header.put("x-acgw-sign", SignUtils.sign(json.getString("appScr"), timestamp, nonce, new TreeMap<>()));
            return header;
        }

        /**
         * The gai_nlp_server config value is Base64-decoded and used as the key for
         * pub_km_gateway_config.
         */
        private JSONObject getSeedAppInfo(){
            return getAppInfo(new String(Base64.getDecoder().decode(N2aParamConfig.getAppConfig(GAI_NLP_SERVER))), PUB_KM_GATEWAY_CONFIG);
        }

        /**
         * Returns an empty JSONObject when nothing is stored under key. Stored text is decrypted
         * with seedAppScr and parsed, and a decryption failure is rethrown unchecked.
         */
        private JSONObject getAppInfo(String seedAppScr, String key) {
            String appConfig = N2aParamConfig.getAppConfig(key);
            if(StringUtils.isNotEmpty(appConfig)) {
                try {
                    String s = GCMUtils.decryptGCM(seedAppScr, appConfig);
                    return JSON.parseObject(s);
                } catch (Exception e){
                    throw new RuntimeException(e);
                }
            }
            return new JSONObject();
        }


    }
}
