/*
 * Supplies privacy agreement text and records who has signed or withdrawn from it. Agreement text
 * comes from a JSON resource on the classpath. Each type's version and content are read,
 * placeholders are filled from a properties file, and the result is cached per type. The signing
 * methods first get the current agreement version, which may trigger that load. They return false
 * without saving when no version is found, and otherwise save one record in gai_tenant_agreement
 * or gai_user_agreement. The history methods read those records back, newest first.
 */
package kd.ai.gai.core.privacy;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.privacy.model.AgreementCache;
import kd.ai.gai.core.privacy.model.PrivacyAgreeRecord;
import kd.ai.gai.core.privacy.model.PrivacyAgreement;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.ai.gai.core.util.PropertiesLoader;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.IOUtils;

/**
 * 隐私政策service
 *
 */
public class PrivacyAgreementService {

	/**
	 * 获取隐私政策
	 *
	 * @param agreementType 隐私政策类型
	 * @return 隐私政策
	 */
	public static PrivacyAgreement getPrivacyAgreement(PrivacyAgreementType agreementType) {
		// The cache is checked first and only successfully built agreements are stored, so a
		// failed load is tried again on the next call.
		PrivacyAgreement agreement = null;
		agreement = AgreementCache.getInstance().getAgreement(agreementType);
		// 缓存命中
		if (agreement != null) {
			return agreement;
		}


		// The tenant type gets the tenant load error code, and every other type gets the user
		// code.
		GaiErrorCode errorCode = agreementType == PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT ?
				GaiErrorCode.PRIVACY_ERR_TENANTE_AGREEMENT_LOAD_FAILED : GaiErrorCode.PRIVACY_ERR_USER_AGREEMENT_LOAD_FAILED;
		try (InputStream in = PrivacyAgreementService.class.getClassLoader()
				.getResourceAsStream("META-INF/kd/ai/gai/AgreementContent.json");) {
			if (in == null) {
				GaiExceptionUtil.throwFormatGaiException(errorCode);
				return null;
			}

			// The whole resource is read as UTF-8 text before any JSON parsing.
			String jsonStr = IOUtils.toString(in, "UTF-8");
			if (StringUtils.isEmpty(jsonStr)) {
				GaiExceptionUtil.throwFormatGaiException(errorCode);
				return null;
			}

			JSONObject jsonObject = JSONObject.parseObject(jsonStr);

			// If the resource has no entry for this type's key, agreementJson is null. The next
			// line then throws, and the catch below reports it with the chosen error code.
			JSONObject agreementJson = jsonObject.getJSONObject(agreementType.getKey());
			String version = agreementJson.getString("version");
			String content= agreementJson.getString("content");
			// 替换content中的占位符
			content = rebuildContent(content);
			agreement = new PrivacyAgreement(version, content);
			// 缓存
			AgreementCache.getInstance().putAgreement(agreementType, agreement);

			return agreement;
		} catch (Exception e) {
			// Every failure in this block, including bad JSON, is reported with the chosen error
			// code and the original exception as its cause.
			GaiExceptionUtil.throwFormatGaiException(e, errorCode);
			return null;
		}
	}

	/**
	 * Replaces each listed key's "{{key}}" placeholder, in list order, with its value from
	 * ai-gai-core.properties, or with an empty string when the key is missing. For example, "mail
	 * {{privacy_email}}" with no privacy_email property becomes "mail ". Null content gives an
	 * empty string, and placeholders not in the list are left as they are.
	 */
	private static String rebuildContent(String content) {
		if (content == null) {
			return "";
		}
		// The properties file is loaded on each call, but this method only runs on a cache miss.
		Properties properties = PropertiesLoader.load("ai-gai-core.properties");
		// 定义要替换的属性键
		List<String> keys = Arrays.asList(
				"privacy_3518128225301807104",
				"privacy_blank",
				"privacy_3515726087781072896",
				"privacy_3515729708820185088",
				"privacy_3555465010383933440",
				"privacy_3555462382394523648",
				"eb_doc_blank",
				"trust_html",
				"privacy_email"
		);

		// 使用流处理来替换所有需要的占位符
		return keys.stream()
				.reduce(content, (current, key) ->
						current.replace("{{" + key + "}}", safeGetProperty(properties, key)));
	}

	private static String safeGetProperty(Properties properties, String key) {
		// A missing key becomes an empty string, so the replace call never receives null.
		return Optional.ofNullable(properties.getProperty(key)).orElse("");
	}

	/**
	 * 获取隐私政策版本
	 *
	 * @param agreementType 隐私政策类型
	 * @return 隐私政策版本
	 */
	private static String getPrivacyAgreementVersion(PrivacyAgreementType agreementType) {
		// Getting the version loads the whole agreement, and caches it on a miss.
		PrivacyAgreement agreement = getPrivacyAgreement(agreementType);
		return agreement == null ? "" : agreement.getVersion();
	}

	/**
	 * 签署租户隐私政策
	 *
	 * @param tenantId     租户id
	 * @param userId       用户id
	 * @param bSginOrUnSign 签署/撤签
	 * @return 是否保存成功
	 */
	public static boolean signTenantPrivacyAgreement(String tenantId, long userId, boolean bSginOrUnSign) {
		String version = PrivacyAgreementService.getPrivacyAgreementVersion(PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT);
		// An empty version means the agreement could not be loaded, so nothing is saved.
		if (StringUtils.isEmpty(version)) {
			// 版本异常
			return false;
		}
		//  将签署记录保存数据库
		DynamicObject tenantAgreement = BusinessDataServiceHelper.newDynamicObject("gai_tenant_agreement");
		tenantAgreement.set("tenantid", tenantId);
		tenantAgreement.set("user", userId);
		tenantAgreement.set("isagree", bSginOrUnSign);
		// One Date supplies both agreetime and its millisecond timestamp, so the two sort keys
		// used by the history queries always agree.
		Date agreetime = new Date();
		tenantAgreement.set("agreetime", agreetime);
		tenantAgreement.set("agreetimestamp", agreetime.getTime());
		tenantAgreement.set("version", version);

		Object[] objs = SaveServiceHelper.save(new DynamicObject[]{tenantAgreement});
		// The save counts as successful when the save service returns at least one result.
		return objs != null && objs.length > 0;
	}


	/**
	 * 签署用户隐私政策
	 *
	 * @param userId   用户id
	 * @param bSginOrUnSign 签署/撤签
	 * @return 是否保存成功
	 */
	public static boolean signUserPrivacyPolicy(long userId, boolean bSginOrUnSign) {
		// The user flow does the same as the tenant flow but stores no tenant id.
		String version = PrivacyAgreementService.getPrivacyAgreementVersion(PrivacyAgreementType.USER_PRIVACY_POLICY);
		if (StringUtils.isEmpty(version)) {
			// 版本异常
			return false;
		}

		// 保存签署记录
		DynamicObject userAgreement = BusinessDataServiceHelper.newDynamicObject("gai_user_agreement");
		userAgreement.set("user", userId);
		userAgreement.set("isagree", bSginOrUnSign);
		Date agreetime = new Date();
		userAgreement.set("agreetime", agreetime);
		userAgreement.set("agreetimestamp", agreetime.getTime());
		userAgreement.set("version", version);

		Object[] objs = SaveServiceHelper.save(new DynamicObject[]{userAgreement});
		return objs != null && objs.length > 0;
	}

	/**
	 * 获取租户签署记录
	 *
	 * @return 租户签署记录
	 */
	public static List<PrivacyAgreeRecord> getTenantPrivacyAgreeRecords() {
		StringBuilder sbSelectedFields = new StringBuilder();
		sbSelectedFields.append("tenantid,");
		sbSelectedFields.append("user,");
		sbSelectedFields.append("version,");
		sbSelectedFields.append("isagree,");
		sbSelectedFields.append("agreetime,");
		sbSelectedFields.append("agreetimestamp");

		// The tenant comes from the current request context, so only the caller's own tenant
		// records are returned.
		String tenantId = RequestContext.get().getTenantId();

		// Records are sorted newest first by agreetime, with agreetimestamp breaking ties between
		// records that share the same agreetime.
		DynamicObject[] records = BusinessDataServiceHelper
				.load("gai_tenant_agreement", sbSelectedFields.toString(),
						new QFilter[]{new QFilter("tenantid", "=", tenantId)},
						String.format("%s desc,%s desc", "agreetime", "agreetimestamp"));

		List<PrivacyAgreeRecord> recordList = new ArrayList<>(records.length);
		for (DynamicObject record : records) {
			recordList.add(PrivacyAgreeRecord.fromDynamicObject(PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT, record));
		}
		return recordList;
	}


	/**
	 * 获取用户签署记录
	 *
	 * @param userId 用户
	 * @return 签署记录
	 */
	public static List<PrivacyAgreeRecord> getUserPolicyAgreeRecords(long userId) {
		StringBuilder sbSelectedFields = new StringBuilder();
		sbSelectedFields.append("user,");
		sbSelectedFields.append("version,");
		sbSelectedFields.append("isagree,");
		sbSelectedFields.append("agreetime,");
		sbSelectedFields.append("agreetimestamp");

		// Filtering is by user only, sorted newest first like the tenant history.
		DynamicObject[] records = BusinessDataServiceHelper
				.load("gai_user_agreement", sbSelectedFields.toString(),
						new QFilter[]{new QFilter("user", "=", userId)},
						String.format("%s desc,%s desc", "agreetime", "agreetimestamp"));

		List<PrivacyAgreeRecord> recordList = new ArrayList<>(records.length);
		for (DynamicObject record : records) {
			recordList.add(PrivacyAgreeRecord.fromDynamicObject(PrivacyAgreementType.USER_PRIVACY_POLICY, record));
		}
		return recordList;
	}
}
