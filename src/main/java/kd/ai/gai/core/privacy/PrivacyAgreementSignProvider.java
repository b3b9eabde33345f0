/*
 * Decides whether the current user still has to sign the platform privacy statements, and opens
 * the signing form when they do. Builder.build first checks an app parameter. If it turns signing
 * off, the provider is marked signed and agreementNotSign. Otherwise build asks a BOS service
 * about statement types "3" and "4" and maps its reply to signed, formId, ids and types. If that
 * call throws, it falls back to the user's latest stored agreement record. needSign and
 * showSignPage then use the state that build filled in.
 */
package kd.ai.gai.core.privacy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.util.AgentAppParamsUtils;
import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取隐私策略签署
 */
public class PrivacyAgreementSignProvider {

	private static final Log log = LogFactory.getLog(PrivacyAgreementSignProvider.class);

	/**
	 * 协议是否已签署
	 */
	private boolean signed;
	/**
	 * 表单id
	 */
	private String formId;
	/**
	 * 隐私ids
	 */
	private List<Long> privacyIdList;
	/**
	 * 隐私类型
	 */
	private List<String> privacyTypes;
	/**
	 * 处理成功
	 */
	private boolean success;

	/**
	 * This is set only by build, when the app parameter turns signing off.
	 */
	private boolean agreementNotSign;

	/**
	 * Opens formId as a modal dialog and passes the ids and types as the custom parameters
	 * "privacyIds" and "privacyTypes". When the dialog closes, the named plugin class is called
	 * back with the action key "privacySign". Errors are only logged, so the caller is never
	 * interrupted.
	 */
	public void showSignPage(IFormView view, String pluginClassName) {
		try {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(formId);

			formShowParameter.setCustomParam("privacyIds", privacyIdList);
			formShowParameter.setCustomParam("privacyTypes", privacyTypes);
			CloseCallBack closeCallBack = new CloseCallBack(pluginClassName, "privacySign");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCloseCallBack(closeCallBack);
			view.showForm(formShowParameter);
		} catch (Exception e) {
			log.warn(e);
		}
	}

	public PrivacyAgreementSignProvider() {
	}

	public PrivacyAgreementSignProvider(boolean signed, String formId, List<Long> privacyIdList, List<String> privacyTypes, boolean success) {
		this.signed = signed;
		this.formId = formId;
		this.privacyIdList = privacyIdList;
		this.privacyTypes = privacyTypes;
		this.success = success;
	}

	public List<String> getPrivacyTypes() {
		return privacyTypes;
	}

	public void setPrivacyTypes(List<String> privacyTypes) {
		this.privacyTypes = privacyTypes;
	}

	/**
	 * True only when the BOS check succeeded, reported unsigned, and gave both a form id and at
	 * least one statement id.
	 */
	public boolean needSign() {
		if (success && !signed) {
			return StringUtils.isNotEmpty(formId) && privacyIdList != null && !privacyIdList.isEmpty();
		}
		return false;
	}

	/**
	 * True only when the BOS check itself succeeded and reported signed. When the app parameter
	 * turns signing off or the fallback path runs, signed may be true while success is false, so
	 * this returns false.
	 */
	public boolean isBosSign(){
		if (success && signed) {
			return true;
		}
		return false;
	}

	public static Builder builder() {
		return new Builder();
	}


	public static class Builder {
		private boolean signed;
		private String formId;
		private List<Long> privacyIdList;
		private List<String> privacyTypes;
		private boolean success;

		/**
		 * The build assigns the builder's own fields, so a second build on the same builder starts
		 * from values left by the first.
		 */
		public PrivacyAgreementSignProvider build() {
			PrivacyAgreementSignProvider agreementSignProvider = new PrivacyAgreementSignProvider();
			try {
				boolean agreementNotSign = AgentAppParamsUtils.privacyAgreementNotSign();
				if (agreementNotSign) {
					agreementSignProvider.setSigned(true);
					agreementSignProvider.setAgreementNotSign(true);
					return agreementSignProvider;
				}
				// 获取平台签署类型
				List<String> types = new ArrayList<>(4);
				types.add("3");
				types.add("4");
				Object data = DispatchServiceHelper.invokeBOSService("bos", "IPrivacyStatementService",
						"checkNeedSignPrivacy", new Object[]{types});
				if (data instanceof Map) {
					log.info("checkNeedSignPrivacy result: " + data);
					Map<String, Object> dataMap = (java.util.Map<String, Object>) data;
					success = true;
					if (!dataMap.isEmpty()) {
						formId = (String) dataMap.get("formId");
						List<Long> privacyIds = (List<Long>) dataMap.get("privacyIdList");
						List<String> privacyTypeLs = (List<String>) dataMap.get("privacyTypeList");
						// 待签类型少于两种时视为已签署
						if (privacyTypeLs.size() < 2) {
							signed=true;

						} else {
							// 只签署类型3：用户协议
							List<Long> ids = new ArrayList<>(4);
							// Only the first returned id is kept, paired with the single type "3",
							// even when several ids come back.
							ids.add(privacyIds.get(0));
							List<String> typeL = new ArrayList<>(4);
							typeL.add("3");
							privacyIdList = ids;
							privacyTypes = typeL;
							signed = false;
						}
					} else {
						// 无需签署
						signed = true;
					}
					return new PrivacyAgreementSignProvider(signed, formId, privacyIdList, privacyTypes, success);
				} else {
					// A reply that is not a Map ends with the default provider (success false,
					// signed false), so neither needSign nor isBosSign returns true.
					log.error("Can't not convert value to Map: " + data);
				}
			} catch (Exception e) {
				log.warn(e);
				// 调用失败时，检查新协议
				boolean userAgreeNew = PrivacyQueryService.isUserAgreeNew(RequestContext.get().getCurrUserId());
				agreementSignProvider.setSigned(userAgreeNew);
			}
			return agreementSignProvider;

		}
	}


	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public List<Long> getPrivacyIdList() {
		return privacyIdList;
	}

	public void setPrivacyIdList(List<Long> privacyIdList) {
		this.privacyIdList = privacyIdList;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isAgreementNotSign() {
		return agreementNotSign;
	}

	public void setAgreementNotSign(boolean agreementNotSign) {
		this.agreementNotSign = agreementNotSign;
	}

}
