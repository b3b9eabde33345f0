/*
 * Keeps one loaded PrivacyAgreement per PrivacyAgreementType in a single process-wide instance, so
 * callers store one with putAgreement and later fetch it with getAgreement.
 */
package kd.ai.gai.core.privacy.model;

import java.util.HashMap;
import java.util.Map;

public class AgreementCache {
    private static AgreementCache instance;

    public static synchronized AgreementCache getInstance(){
        if (instance == null) {
            instance = new AgreementCache();
        }
        return instance;
    }

    /**
     * Keyed by enum constant, so a put for a type already present replaces the earlier agreement,
     * and a type never put reads as null.
     */
    private final Map<PrivacyAgreementType, PrivacyAgreement> agreementCacheMap = new HashMap<>(2);

    private AgreementCache(){
    }

    // 获取协议配置
    public PrivacyAgreement getAgreement(PrivacyAgreementType agreementType){
        return agreementCacheMap.getOrDefault(agreementType, null);
    }

    // 将协议放入缓存
    public void putAgreement(PrivacyAgreementType agreementType, PrivacyAgreement agreement){
        agreementCacheMap.put(agreementType, agreement);
    }
}
