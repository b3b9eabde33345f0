/*
 * Logs a user in through a third-party platform by exchanging an authorization code for a
 * validation result. isNeedHandle claims a request only when it has a non-empty code and
 * thirdAppType equal to "jindieyun". appAuthtication then loads the endpoint URL, client id,
 * client credential and login account from cached custom system parameters and calls
 * getAuthUserInfo. A missing parameter or a failed validation returns a result that is still
 * marked unsuccessful.
 */
package kd.ai.gai.core.aicreator.auth;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class GaiAuthtication extends ThirdAppAuthtication {

    private static Log logger = LogFactory.getLog(GaiAuthtication.class);

    /**
     * 是否需要处理。
     */
    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
        boolean isNeed = false;
        String code = request.getParameter("code");
        String thirdAppType = request.getParameter("thirdAppType");
        if(StringUtils.isNotEmpty(code) && "jindieyun".equals(thirdAppType)){
            isNeed = true;
        }
        return isNeed;
    }


    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
        AppAuthResult result = new AppAuthResult();
        // The result starts as failed, so every early return below rejects the login.
        result.setSucceed(false);
        String code = request.getParameter("code");
        // 通过授权码获取授权令牌
        CustomParam customParam = new CustomParam();
        Set<String> keySet = new HashSet<>(8);
        keySet.add("jindieyun_url");
        keySet.add("jindieyun_app_id");
        keySet.add("jindieyun_app_str");
        keySet.add("jindieyun_user_account");

        customParam.setSearchKeySet(keySet);
        Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        if(ObjectUtils.isEmpty(map)){
            logger.info("param is null");
            return result;
        }
        String appId = map.get("jindieyun_app_id");
        String appStr = map.get("jindieyun_app_str");
        String url = map.get("jindieyun_url");

        // Only these three values are required; jindieyun_user_account is not checked here.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(appStr)) {
            logger.info("jindieyun_url or jindieyun_app_id or jindieyun_app_str is null");
            return result;
        }
        Map<String, Object> authUserInfo = getAuthUserInfo(url, appId, appStr, code);
        // Only a non-null result matters here. The login identity comes from the configured
        // jindieyun_user_account parameter, not from the validation response, and is treated as a
        // mobile phone number.
        if (authUserInfo != null) {
            // 说明这个人是授权的,把登录状态设置下
            result.setSucceed(true);
            result.setUserFlag(map.get("jindieyun_user_account"));
            result.setUserType(UserType.MOBILE_PHONE);
        }
        return result;
    }


    private Map<String, Object> getAuthUserInfo(String url, String appId, String appStr,
                                                String code) {
        Map<String, Object> map = new HashMap<>(8);
        // The three %s slots are filled in order: appId as client_id, appStr as client_secret and
        // the code as auth_code.
        url = url + "/auth/user/auth_code/validation?client_id=%s&client_secret=%s&auth_code=%s";
        try {
            // Only the code is URL-encoded; appId and appStr are inserted as stored. A null code
            // is formatted as the literal text null.
            String encodedCode = code == null ? null : URLEncoder.encode(code, StandardCharsets.UTF_8.name());
            url = String.format(url, appId, appStr,
                    encodedCode);
            String data = HttpClientUtils.get(url);
            Map<String, Object> result = (Map<String, Object>)JSONUtils.cast(data, HashMap.class);
            // errcode is compared through string concatenation, so both a numeric 0 and the string
            // "0" count as success; a missing errcode becomes "null" and fails.
            if (result != null && "0".equals(result.get("errcode")+"")) {
                // The returned map is always empty; the caller uses it only as a success marker.
                return map;
            }
            return null;
        } catch (Exception e) {
            // Network, parse and encoding errors are logged at info level and turned into null,
            // which the caller treats as a failed login.
            logger.info("getAuthUserInfo",e);
            return null;
        }
    }




}
