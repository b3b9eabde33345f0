/*
 * Runs the moderation scenario to check the trust layer's results. It then drives YiDunCheck
 * directly against the gai_thirdcheck_service row. Each YiDunCheck is set up from that row with
 * initServerConfig before textCheck is called, and HostRecord holds the HTTP traffic the checks
 * made.
 */
package kd.ai.gai.core.trust.sensitive.yidun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.support.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.HostRecord;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Outside moderation (examples/misc-moderation.json): the trust layer sends text that passes the
 * local word check to YiDun (local HTTP server, signature checked); a hit is refused.
 */
class ModerationJobsTest {

    @Test
    void yidunPassesCleanTextAndRefusesHits() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/misc-moderation.json");

        // A pass leaves the error code null; refusals of both the input and the output carry
        // gaitrust_000003.
        assertNull(((TrustLayerResult) r.result("clean")).getErrorCode());
        assertEquals("gaitrust_000003", ((TrustLayerResult) r.result("rejected")).getErrorCode().getCode());
        assertEquals("gaitrust_000003", ((TrustLayerResult) r.result("rejectedOutput")).getErrorCode().getCode());

        // over 10000 characters: split and sent to the batch check; the hit is in the second part
        DynamicObject service = BusinessDataServiceHelper.loadSingle(1601102L, "gai_thirdcheck_service");
        YiDunCheck check = new YiDunCheck();
        check.initServerConfig(service);
        // The 27-character sentence repeated 500 times gives 13500 characters, plus a 17-character
        // tail, so the text is well past 10000 and the hit sits only at the very end.
        String longText = StringUtils.repeat("All orders shipped on time。", 500) + " then contraband.";
        assertEquals("gaitrust_000003", check.textCheck(longText).getErrorCode().getCode());
        // HostRecord's http list must show the reject for that word, so the second part really
        // reached the server.
        assertTrue(HostRecord.list("http").toString().contains("reject [contraband]"));

        // a wrong key gives a bad signature, reported as a failed outside check
        service.set("appkey", "wrong-key");
        YiDunCheck badKey = new YiDunCheck();
        badKey.initServerConfig(service);
        assertEquals(Errors.getTRUSTY_THIRD_CHECK_ERROR().getCode(), badKey.textCheck("hello").getErrorCode().getCode());
    }
}
