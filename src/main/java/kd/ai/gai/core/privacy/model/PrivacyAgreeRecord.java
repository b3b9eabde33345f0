/*
 * Models one signing or revoking of a privacy agreement by a user. fromDynamicObject builds it
 * from a stored row and picks where each field comes from by agreement type, and the getters then
 * expose the values to callers.
 */
package kd.ai.gai.core.privacy.model;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 隐私协议同意签署记录
 */
public class PrivacyAgreeRecord {

    // 企业id
    private String tenantId;
    // 用户id
    private long userId;

    private String version;

    // 时间戳
    private long signTime;
    // 操作内容
    private String signOperation;

    // 隐私协议链接
    private String viewUrl;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getSignTime() {
        return signTime;
    }

    public void setSignTime(long signTime) {
        this.signTime = signTime;
    }

    public String getSignOperation() {
        return signOperation;
    }

    public void setSignOperation(String signOperation) {
        this.signOperation = signOperation;
    }

    public String getViewUrl() {
        return viewUrl;
    }

    public void setViewUrl(String viewUrl) {
        this.viewUrl = viewUrl;
    }

    /**
     * Only TENANT_PRIVACY_AGREEMENT and USER_PRIVACY_POLICY fill the record, so
     * USER_PRIVACY_POLICY_M or a null type returns a record with null strings and zero numbers.
     */
    public static PrivacyAgreeRecord fromDynamicObject(PrivacyAgreementType agreementType, DynamicObject dObjRecord) {
        PrivacyAgreeRecord record = new PrivacyAgreeRecord();
        if (agreementType == PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT) {
            record.setTenantId(dObjRecord.getString("tenantid"));
            // The user is a referenced object whose primary key is cast to Long, so the row must
            // have that reference set.
            record.setUserId(((Long) dObjRecord.getDynamicObject("user").getPkValue()));
            record.setVersion(dObjRecord.getString("version"));
            // agreetimestamp is preferred, and when it reads 0 the epoch milliseconds of the
            // agreetime date are used instead: a row with agreetimestamp 0 and agreetime one
            // second after the epoch yields 1000.
            long signTime = dObjRecord.getLong("agreetimestamp");
            if (signTime == 0L) {
                signTime = dObjRecord.getDate("agreetime").getTime();
            }
            record.setSignTime(signTime);
            // isagree true selects the PrivacyAgreeRecord_0 text and false selects the
            // PrivacyAgreeRecord_1 text, both loaded localized from the ai-gai-core resources.
            String operationDesc = dObjRecord.getBoolean("isagree") ? ResManager.loadKDString("同意签署", "PrivacyAgreeRecord_0", "ai-gai-core", new Object[0]) : ResManager.loadKDString("解除签署", "PrivacyAgreeRecord_1", "ai-gai-core", new Object[0]) + "";
            record.setSignOperation(operationDesc);
            // The view link comes from the type's configured url, not from the row.
            record.setViewUrl(agreementType.getUrl());
        }
        if (agreementType == PrivacyAgreementType.USER_PRIVACY_POLICY) {
            // This branch takes the tenant id from the current request context instead of the row,
            // so the value reflects the calling tenant.
            record.setTenantId(RequestContext.get().getTenantId());
            record.setUserId((Long) dObjRecord.getDynamicObject("user").getPkValue());
            record.setVersion(dObjRecord.getString("version"));
            long signTime = dObjRecord.getLong("agreetimestamp");
            if (signTime == 0L) {
                signTime = dObjRecord.getDate("agreetime").getTime();
            }
            record.setSignTime(signTime);
            String operationDesc = dObjRecord.getBoolean("isagree") ? ResManager.loadKDString("同意签署", "PrivacyAgreeRecord_0", "ai-gai-core", new Object[0]) : ResManager.loadKDString("解除签署", "PrivacyAgreeRecord_1", "ai-gai-core", new Object[0]) + "";
            record.setSignOperation(operationDesc);
            record.setViewUrl(agreementType.getUrl());
        }

        return record;
    }
}
