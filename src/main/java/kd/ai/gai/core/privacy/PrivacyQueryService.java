/*
 * Answers whether a user or a tenant currently agrees to the privacy policy by reading only the
 * newest agreement record. Records are sorted by agreetime and then agreetimestamp, both
 * descending, so a later withdrawal overrides an earlier signature. With no records at all, the
 * answer is false.
 */
package kd.ai.gai.core.privacy;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 隐私查询
 */
public class PrivacyQueryService {
	/**
	 * The class holds only static queries and is never instantiated.
	 */
	private PrivacyQueryService() {

	}

	/**
	 * 用户是否同意新隐私政策
	 * @param userId 用户id
	 * @return 是否同意
	 */
	public static boolean isUserAgreeNew(Long userId){
		QFilter userFilter = new QFilter("user", "=", userId);
		DynamicObjectCollection agreements =
				QueryServiceHelper.query("gai_user_agreement", "isagree", new QFilter[] { userFilter },
						"agreetime desc,agreetimestamp desc", 1);
		if (agreements.isEmpty()) {
			// 未签署
			return false;
		}
		// Only the isagree flag of the single newest row decides the result.
		return agreements.get(0).getBoolean("isagree");
	}

	/**
	 * 租户是否同意隐私政策
	 * @param tenantId 租户id
	 * @return 是否同意
	 */
	public static boolean isTenantAgree(String tenantId) {
		QFilter filter = new QFilter("tenantid", "=", tenantId);
		DynamicObjectCollection agreements =
				QueryServiceHelper.query("gai_tenant_agreement", "isagree", new QFilter[] { filter },
						"agreetime desc,agreetimestamp desc", 1);
		if (agreements.isEmpty()) {
			// 未签署
			return false;
		}
		return agreements.get(0).getBoolean("isagree");
	}
}
