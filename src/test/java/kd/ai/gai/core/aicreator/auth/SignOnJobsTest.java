/*
 * Runs the sign-on scenario once and checks the results it stored by name: whether the auth
 * handler takes a request, the successful login, and the refused forged code. The scenario runner
 * owns the local auth server and the stored results, so these assertions only read the keys the
 * scenario file names.
 */
package kd.ai.gai.core.aicreator.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.support.Scenarios;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.runner.ScenarioRunner;

/**
 * Sign-on by an outside auth code (examples/misc-signon.json): the code is checked by the auth
 * server (local HTTP server); a valid one logs in as the configured account, a forged one is refused.
 */
class SignOnJobsTest {

    @Test
    void validCodeLogsInAndForgedCodeIsRefused() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/misc-signon.json");

        assertEquals(Boolean.TRUE, r.result("handles"));
        assertEquals(Boolean.FALSE, r.result("notHandled"));
        AppAuthResult login = (AppAuthResult) r.result("login");
        assertTrue(login.isSucceed());
        // The login carries the configured account's mobile number with the MOBILE_PHONE type, so
        // changing the scenario's account changes both of these values.
        assertEquals("13800001600", login.getUserFlag());
        assertEquals(UserType.MOBILE_PHONE, login.getUserType());
        assertFalse(((AppAuthResult) r.result("refused")).isSucceed());
    }
}
