/*
 * Runs the TextIn preset action scenario and checks two things: the recognized markdown contains
 * the stored file's text, and a call without credentials fails.
 */
package kd.ai.gai.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.support.Scenarios;
import kd.bos.exception.KDBizException;
import kd.bos.runner.ScenarioRunner;

/** The TextIn preset action (examples/agent-textin.json): a stored file sent to the address in ai-gai-core.properties. */
class TextInOcrJobsTest {

    @Test
    void storedFileIsTurnedIntoMarkdownAndMissingCredentialsAreRefused() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/agent-textin.json");
        // The action's result map carries the service reply as a JSON string under data.
        JSONObject answer = JSON.parseObject(((Map<?, ?>) r.result("textIn")).get("data").toString());
        assertEquals(200, answer.getIntValue("code"));
        assertTrue(answer.getJSONObject("result").getString("markdown").contains("Refunds are paid within 14 days."));
        // For the call without a key, the step's value is the thrown KDBizException rather than a
        // result map.
        assertTrue(r.result("textInNoKey") instanceof KDBizException);
    }
}
