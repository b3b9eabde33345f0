/*
 * Runs a two-node flow on the older engine path and checks both the final result, whose data
 * carries the city value, and the pushes recorded along the way.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.support.Scenarios;
import kd.bos.runner.HostRecord;
import kd.bos.runner.ScenarioRunner;

/** The older flow path (newFlowEngine off): StartFlowHandler, FlowNextHandler, the node, EndFlowHandler. */
class LegacyFlowJobsTest {

    @Test
    void olderEngineRunsATwoNodeFlow() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/flow-legacy.json");
        assertEquals("Lyon", JSON.parseObject((String) r.result("result")).getJSONObject("data").getString("city"));
        String pushes = JSON.toJSONString(HostRecord.list("push"));
        // The pushes are searched as serialized JSON, in which the node's output is itself an
        // escaped JSON string, hence the escaped quotes in the pattern.
        assertTrue(pushes.contains("\\\"value\\\":\\\"Lyon\\\"") && pushes.contains("waitingDone"), pushes);
    }
}
