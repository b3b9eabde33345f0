/*
 * Runs the misc-privacy scenario and checks the agreement text, the errors the privacy gate
 * raises, agreement history per user and per tenant, and the platform statement provider. The last
 * part writes bos_privacysign rows directly and then builds a fresh provider. The provider read
 * from the scenario therefore shows the state before those rows existed, and the rebuilt one shows
 * the state after.
 */
package kd.ai.gai.core.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.privacy.model.PrivacyAgreeRecord;
import kd.ai.gai.core.privacy.model.PrivacyAgreement;
import kd.ai.gai.core.support.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Privacy (examples/misc-privacy.json): agreement text, tenant and user sign/unsign with their
 * history, the privacy gate refusing an unsigned tenant or user, and the platform statement check.
 */
class PrivacyJobsTest {

    @Test
    void signUnsignHistoryGateAndPlatformStatements() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/misc-privacy.json");

        PrivacyAgreement agreement = (PrivacyAgreement) r.result("agreement");
        assertEquals("1.0", agreement.getVersion());
        // Every placeholder in the agreement template must be filled, so no "{{" may remain in the
        // content.
        assertTrue(agreement.getContent().contains("Contact: privacy@localhost.") && !agreement.getContent().contains("{{"));

        // Gate errors are compared by error code, so their message wording can change without
        // breaking the test.
        assertEquals(GaiErrorCode.PRIVACY_TENANTE_ERR.getCode(), ((KDBizException) r.result("tenantNotSigned")).getErrorCode().getCode());
        assertEquals(GaiErrorCode.PRIVACY_USER_ERR.getCode(), ((KDBizException) r.result("userNotSigned")).getErrorCode().getCode());
        // Once both tenant and user have signed, the gate call returns null.
        assertNull(r.result("allSigned"));

        List<?> history = (List<?>) r.result("otherHistory");
        assertEquals(2, history.size());
        // The other user's history holds two records, and the second one is version 0.9.
        assertEquals("0.9", ((PrivacyAgreeRecord) history.get(1)).getVersion());
        assertFalse(PrivacyQueryService.isUserAgreeNew(1600002L));
        assertEquals(1, ((List<?>) r.result("tenantHistory")).size());

        PrivacyAgreementSignProvider pending = (PrivacyAgreementSignProvider) r.result("provider");
        // Before any statement is signed, only statement 1600901 is listed as pending.
        assertTrue(pending.needSign());
        assertEquals(List.of(1600901L), pending.getPrivacyIdList());
        // Saves one sign row per statement for user 1600001 with the current time, so the rebuilt
        // provider finds both statements signed.
        for (long statement : new long[]{1600901L, 1600902L}) {
            DynamicObject sign = BusinessDataServiceHelper.newDynamicObject("bos_privacysign");
            sign.set("user", 1600001L);
            sign.set("statement", statement);
            sign.set("signtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{sign});
        }
        // The provider is built without arguments after the rows are saved. It reports signed, so
        // it reflects the rows just written rather than the pending state of the scenario's
        // provider.
        PrivacyAgreementSignProvider signed = PrivacyAgreementSignProvider.builder().build();
        assertTrue(signed.isSigned() && signed.isBosSign());
        assertFalse(signed.needSign());
    }
}
