/*
 * Enumerates the agreement kinds. Each carries a numeric id, a lookup key used by fromKey, a
 * localized display name and a view link read from ai-gai-core.properties when the enum is
 * initialized.
 */
package kd.ai.gai.core.privacy.model;

import kd.ai.gai.core.util.PropertiesLoader;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum PrivacyAgreementType {
    TENANT_PRIVACY_AGREEMENT(
            0,
            "tenantAgreement",
            new MultiLangEnumBridge(
                "苍穹大模型服务协议",
                "PrivacyAgreementType_0",
                "ai-gai-core"
            ),
            "TENANT_PRIVACY_AGREEMENT_URL"
    ),
    USER_PRIVACY_POLICY(
            1,
            "userAgreement",
            new MultiLangEnumBridge(
                    "苍穹大模型隐私协议",
                    "PrivacyAgreementType_1",
                    "ai-gai-core"
                ),
            "USER_PRIVACY_POLICY_URL"
    ),
    /**
     * The mobile variant reuses the user policy's name resource and url property, so it differs
     * only in id and key.
     */
    USER_PRIVACY_POLICY_M(
            2,
            "userAgreementMobile",
            new MultiLangEnumBridge(
                    "苍穹大模型隐私协议",
                    "PrivacyAgreementType_1",
                    "ai-gai-core"
            ),
            "USER_PRIVACY_POLICY_URL"
    );

    private int id;
    private String key;
    private MultiLangEnumBridge name;
    private String url;

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * The display name is resolved through the bridge on each call rather than stored as text.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getUrl() {
        return url;
    }

    /**
     * The url is read once per constant during class initialization and never reassigned, so
     * getUrl always returns that first value.
     */
    PrivacyAgreementType(int id, String key, MultiLangEnumBridge bridge, String urlName) {
        String url = PropertiesLoader.getProperty("ai-gai-core.properties", urlName);
        this.id = id;
        this.key = key;
        this.name = bridge;
        this.url = url;
    }

    /**
     * Scans all constants and compares keys exactly, so a null key, an unknown key or a key in
     * different case such as "tenantagreement" returns null.
     */
    public static PrivacyAgreementType fromKey(String key) {
        PrivacyAgreementType[] privacyAgreementTypes = values();

        for (PrivacyAgreementType agreementType : privacyAgreementTypes) {
            if (agreementType.getKey().equals(key)) {
                return agreementType;
            }
        }

        return null;
    }
}
