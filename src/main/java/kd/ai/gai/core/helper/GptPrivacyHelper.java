/*
 * Checks privacy-agreement consent, with the tenant checked before the user. Both
 * checkCurrUserPrivacy overloads read the tenant id and user id from RequestContext. They return
 * quietly only when both checks pass. Otherwise they call GaiExceptionUtil.throwGaiException with
 * the tenant error code, or with the user error code when only the user check fails. The
 * no-argument overload asks PrivacyQueryService about the user unless AgentAppParamsUtils says no
 * agreement must be signed. The Context overload chooses its user check by the client environment.
 */
package kd.ai.gai.core.helper;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.privacy.PrivacyAgreementSignProvider;
import kd.ai.gai.core.privacy.PrivacyQueryService;
import kd.ai.gai.core.util.AgentAppParamsUtils;
import kd.bos.context.RequestContext;

public class GptPrivacyHelper {

    public GptPrivacyHelper() {
    }

    public static boolean isTenantAgree(String tenantId) {
        return PrivacyQueryService.isTenantAgree(tenantId);
    }

    public static boolean isUserAgree(Long userId) {
        // When no agreement needs signing, every user counts as agreed without a query.
        if (AgentAppParamsUtils.privacyAgreementNotSign()) {
            return true;
        }
        return isUserAgreeNew(userId);
    }

    public static void checkCurrUserPrivacy() {
        boolean tenantAgree = isTenantAgree(RequestContext.get().getTenantId());
        if (tenantAgree) {
            boolean userAgree = isUserAgree(RequestContext.get().getCurrUserId());
            if (userAgree) {
                return;
            }
            GaiExceptionUtil.throwGaiException(GaiErrorCode.PRIVACY_USER_ERR);
        } else {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.PRIVACY_TENANTE_ERR);
        }
    }

    /**
     * Unlike the no-argument overload, this one never consults privacyAgreementNotSign and decides
     * user consent through isUserAgreeNewByClient.
     */
    public static void checkCurrUserPrivacy(Context context) {
        boolean tenantAgree = isTenantAgree(RequestContext.get().getTenantId());
        if (tenantAgree) {
            boolean userAgree = isUserAgreeNewByClient(RequestContext.get().getCurrUserId(), context);
            if (userAgree) {
                return;
            }
            GaiExceptionUtil.throwGaiException(GaiErrorCode.PRIVACY_USER_ERR);
        } else {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.PRIVACY_TENANTE_ERR);
        }
    }

    public static boolean isUserAgreeNew(Long userId) {
        return PrivacyQueryService.isUserAgreeNew(userId);
    }

    public static boolean isUserAgreeNewByClient(Long userId, Context context) {
        // A missing context counts as not agreed, so the caller reports the user error.
        if (context == null) {
            return false;
        }
        SLIDEENV slideenv = context.getSlideenv();
        // API microservice and HTTP API calls check the stored agreement for the user id.
        if (slideenv == SLIDEENV.API_MSERVICE || slideenv == SLIDEENV.HTTP_API) {
            return isUserAgreeNew(userId);
        }
        // All other environments ask the sign provider, which is given no user id here.
        PrivacyAgreementSignProvider agreementSignProvider = PrivacyAgreementSignProvider.builder().build();
        return agreementSignProvider.isSigned();
    }

}
