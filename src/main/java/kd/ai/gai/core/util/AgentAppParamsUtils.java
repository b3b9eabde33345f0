/*
 * Reads the parameters of one fixed application for the root organization from the parameter
 * cache. From them it decides whether the user agreement is still unsigned, treating public-cloud
 * tenants as always signed.
 */
package kd.ai.gai.core.util;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.license.api.ILicenseService;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 获取智能体平台（ai-gai）参数信息
 */
public class AgentAppParamsUtils {

    public static Map<String, Object> getAppParam(){
        return getRootAppParam();
    }

    /**
     * 判断用户协议是否未签;
     * notsign： true-未签，false-已签
     */
    public static boolean privacyAgreementNotSign(){
        if (isPubTenantType()){
            //公有云默认为已签
            return false;
        }
        Map<String, Object> appParam = getAppParam();
        Object o = appParam.get("notsign");
        if (o != null){
            // Only the text true, in any letter case, means unsigned; a missing key or any other
            // value means signed.
            return Boolean.parseBoolean(o.toString());
        }
        return false;
    }

    /**
     *  判断是否为公有云，
     * pubTenantType: true-公有云，其他-私有云
     */
    private static boolean isPubTenantType(){
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        String pubTenantType = licenseService.getPubTenantType();
        return "true".equalsIgnoreCase(pubTenantType);
    }

    public static long getRootOrgId() {
        // The root is the org tree's root when a tree org structure is in use, otherwise it is the
        // virtual root org's id.
        return ParameterOrgUtils.isTreeOrg() ? OrgUnitServiceHelper.getRootOrgId() : ParameterOrgUtils.getVirtualRootOrg().getOrgId();
    }

    public static Map<String, Object> getRootAppParam() {
        return getAppParam(getRootOrgId());
    }

    private static Map<String, Object> getAppParam(long orgId) {
        AppParam appParam = new AppParam();
        // The parameters are keyed by this fixed app id, the given org id and view type 15, and
        // are served from the cache.
        appParam.setAppId("3ACHGCGWU9MJ");
        appParam.setOrgId(orgId);
        appParam.setViewType("15");
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

}
