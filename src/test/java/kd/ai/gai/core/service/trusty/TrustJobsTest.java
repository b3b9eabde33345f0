/*
 * Runs the trust scenario and checks the refusal by its message. It then follows the masked call's
 * task id to two places: the saved aicc_task row shows what was sent on, and the open-API pull
 * cache shows what came back. Masking and restoring are thus checked at the two ends.
 */
package kd.ai.gai.core.service.trusty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.cache.GaiCache;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.support.Scenarios;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The trust layer (examples/chat-trust.json): an input holding a word of the seeded stock is
 * refused with the stock's message; a phone and a card number are masked before the model sees
 * them and restored, though streamed in pieces, in the answer the user gets.
 */
class TrustJobsTest {

    private static final String INPUT = "请拨打手机13912345678，或转账到银行卡6222021234567890123";

    @Test
    void sensitiveWordRefusedAndNumbersMaskedThenRestored() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/chat-trust.json");
        assertEquals("Your question holds a blocked word.", ((BaseResult) r.result("blocked")).getErrMsg());

        String taskId = ((Result) r.result("masked")).getTaskId();
        // taskId is text but the row key is a long, so it is parsed; an id that is not a number
        // would throw here.
        String request = BusinessDataServiceHelper.loadSingle(Long.parseLong(taskId), "aicc_task").getString("request");
        assertFalse(request.contains("13912345678") || request.contains("6222021234567890123"), request);
        StringBuilder answer = new StringBuilder();
        for (long seq = 1; GaiCache.get(GaiCache.buildOpenApiKey(taskId, seq)) != null; seq++) {
            answer.append(JSON.parseObject(GaiCache.get(GaiCache.buildOpenApiKey(taskId, seq))).getString("llmValue"));
        }
        // The streamed pieces, joined in key order from 1, must equal INPUT exactly, both numbers
        // included.
        assertEquals(INPUT, answer.toString());
    }
}
