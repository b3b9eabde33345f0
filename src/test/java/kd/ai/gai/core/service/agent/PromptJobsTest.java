/*
 * Runs the chat-prompt scenario and checks its named call results, then checks the data those
 * calls left behind: saved aicc_task rows and the open-API pull cache. Results are looked up by
 * call name on the returned runner, so every name used here must match a call in the scenario
 * file. The async part reads the cache only after the whole scenario has run, so every streamed
 * piece must already be written by then.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.cache.GaiCache;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.support.Scenarios;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A stored prompt (examples/chat-prompt.json): a sync call with its variables filled and a second
 * turn carrying it as history, the licence refusal of a prompt that is not built in (not in the
 * playground), an async streamed call whose pieces come back through
 * the gateway's notices into the open-API pull cache, the raw model pass-through and the client log relay.
 */
class PromptJobsTest {

    @Test
    void storedPromptSyncAsyncAndLicence() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/chat-prompt.json");

        // the model rule answers only when {{text}} and {{lang}} were filled in
        BaseResult sync = (BaseResult) r.result("sync");
        assertEquals("0", sync.getErrCode());
        assertEquals("Bonjour le monde", ((JSONObject) sync.getData()).getString("llmValue"));

        // the second turn carries the first as history
        DynamicObject[] syncTasks = BusinessDataServiceHelper.load("aicc_task", "id,request",
                new QFilter("stream", "=", false).toArray(), "id");
        // Ordering by id makes index 1 the second non-stream task saved, as long as ids rise with
        // each save; the full request text is the failure message, so a mismatch shows what was
        // sent.
        assertTrue(syncTasks[1].getString("request").contains(
                "{\"role\":\"user\",\"content\":\"now\"},{\"role\":\"assistant\",\"content\":\"Bonjour le monde\"},"
                        + "{\"role\":\"user\",\"content\":\"again\"}"), syncTasks[1].getString("request"));

        BaseResult refused = (BaseResult) r.result("refused");
        assertFalse(refused.getStatus());
        assertEquals("没有AI相关许可，请联系管理员。", refused.getErrMsg());
        // the prompt playground skips the licence gate
        assertEquals("Hello world", ((JSONObject) ((BaseResult) r.result("exempt")).getData()).getString("llmValue"));

        // raw pass-through gives the model's reply body; the client log relay answers ok
        assertTrue(((String) ((BaseResult) r.result("transfer")).getData()).contains("\"content\":\"Bonjour le monde\""));
        assertTrue(((BaseResult) r.result("clientLog")).getStatus());

        String taskId = ((Result) r.result("async")).getTaskId();
        StringBuilder text = new StringBuilder();
        JSONObject piece = null;
        // Pieces sit under keys numbered from 1; the loop stops at the first missing number, so a
        // gap in the numbering drops every later piece and fails the text check below.
        for (long seq = 1; GaiCache.get(GaiCache.buildOpenApiKey(taskId, seq)) != null; seq++) {
            piece = JSON.parseObject(GaiCache.get(GaiCache.buildOpenApiKey(taskId, seq)));
            text.append(piece.getString("llmValue"));
        }
        assertEquals("Bonjour le monde", text.toString());
        // Only the last piece read must carry end=true; earlier pieces are not checked for it.
        assertTrue(piece.getBooleanValue("end"));
    }
}
