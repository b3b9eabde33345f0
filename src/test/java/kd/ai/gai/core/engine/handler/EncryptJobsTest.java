/*
 * Runs the encrypted-prompt scenario, then reads every gai_log trace record back through
 * BusinessDataServiceHelper and joins the input and output tags of each step. The model's answer
 * proves the prompt was decrypted for the call; the joined trace text must hold the encrypted
 * placeholder and never the prompt's own wording.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.support.Scenarios;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * An encrypted prompt (examples/chat-encrypt.json, stored as Encrypt made it): decrypted for the
 * model call, so the model follows it, and shown as "encrypted" in the trace steps.
 */
class EncryptJobsTest {

    @Test
    void encryptedPromptIsDecryptedForTheCallAndHiddenInTheTrace() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/chat-encrypt.json");
        assertEquals("PINEAPPLE", ((JSONObject) ((BaseResult) r.result("secret")).getData()).getString("llmValue"));

        StringBuilder steps = new StringBuilder();
        // An empty QFilter array applies no condition, so the traces of every call in the scenario
        // are searched.
        for (DynamicObject trace : BusinessDataServiceHelper.load("gai_log", "id,entryentity.stepinput_tag,entryentity.stepoutput_tag", new QFilter[0])) {
            for (DynamicObject step : trace.getDynamicObjectCollection("entryentity")) {
                steps.append(step.getString("stepinput_tag")).append(step.getString("stepoutput_tag"));
            }
        }
        assertTrue(steps.toString().contains("该提示词已被加密"), steps.toString());
        assertFalse(steps.toString().contains("Secret rule"), steps.toString());
    }
}
