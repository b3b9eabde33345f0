/*
 * Runs one scenario once for all tests, with a log handler installed first. The tests then check
 * host OpenAPI tool calls, an agent turn that uses such a tool, a knowledge-base-only agent turn,
 * the merging of a report round, client log relaying and model pass-through. The handler must be
 * attached before Scenarios.run, because relayed log lines are captured only as they are
 * published. The tests share the static runner and the collected messages and only read them,
 * except that one test briefly swaps the RequestContext and then restores it.
 */
package kd.ai.gai.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.tool.ParamDefinitionWrapper;
import kd.ai.gai.core.domain.dto.tool.ToolOperation;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.service.agent.GaiAgentLogService;
import kd.ai.gai.core.service.tool.ToolProviderImpl;
import kd.ai.gai.core.service.tool.handler.OpenApiToolHandler;
import kd.ai.gai.core.support.Scenarios;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.flow.misc.Pair;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Host OpenAPI tools, a knowledge-base-only agent turn (Rag planner), report aggregation, log relay and LLM pass-through (examples/agent-more.json). */
class AgentMoreJobsTest {

    /**
     * Collects the messages published to GaiAgentLogService's java.util.logging logger during the
     * scenario. It is static so that the handler added in run and the relay test share it.
     */
    private static final List<String> RELAYED = new ArrayList<>();
    private static final Logger RELAY_LOG = Logger.getLogger(GaiAgentLogService.class.getName());
    private static ScenarioRunner r;

    @BeforeAll
    static void run() throws Exception {
        // Keeps only each record's raw message; flush and close have nothing to release.
        RELAY_LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                RELAYED.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        r = Scenarios.run("examples/agent-more.json");
    }

    @SuppressWarnings("unchecked")
    @Test
    void hostOpenApiToolCallsTheApiWithItsHeadersDefaultsAndPaging() {
        BaseResult ok = (BaseResult) r.result("hostApi");
        assertEquals("internal_mcp", ok.getToolType());
        // The demo API echoes the request it received, so path, headers and body can be checked on
        // the caller's side.
        JSONObject echo = (JSONObject) ((OpenApiResult) ok.getData()).getData();
        assertEquals("/ierp/kapi/v2/gai/gai_demo/query", echo.getString("path"));
        // The input named after a header of the API goes as that header; the rest is the body, with paging and option flags added.
        assertTrue(echo.getJSONObject("headers").containsKey("access_token"));
        JSONObject body = echo.getJSONObject("body");
        assertEquals("D001", body.getJSONObject("data").getString("number"));
        assertEquals(10, body.getIntValue("pageSize"));
        assertEquals("true", body.getJSONObject("optionvariables").getString("ignoreValidation"));
        // Inside the host the API is called as the current user; with none the host refuses, and that is the tool's failure.
        RequestContext caller = RequestContext.get();
        RequestContext anonymous = caller.copy();
        anonymous.setUserId(null);
        RequestContext.set(anonymous);
        try {
            // Calls operation 1550101, the same operation described below, with no inputs. The
            // refusal comes back as error code 401 with an empty JSON object as data, not as an
            // exception.
            BaseResult refused = new ToolProviderImpl().executeTool(1550201L, "1550101", new HashMap<>(), "s1550");
            assertEquals("401", refused.getErrCode());
            assertEquals(new JSONObject(), refused.getData());
        } finally {
            RequestContext.set(caller);
        }
        // Host version 5 does not serve servlet APIs.
        assertTrue(((Throwable) r.result("servletOnV5")).getMessage().contains("SERVLET"));

        // The operation is described from the API's rows: header input, body default as the data constant, query paging.
        ToolOperation op = ((Pair<?, List<ToolOperation>>) r.result("hostTool")).getB().get(0);
        assertEquals("1550101", op.getOperationId());
        ParamDefinitionWrapper header = op.getInputParams().get(0);
        assertEquals("access_token", header.getDelegate().getName());
        assertEquals("header", header.getParamWay());
        assertEquals("{\"number\":\"D001\"}", JSON.toJSONString(op.getInputParams().get(1).getDelegate().getConstantValue()));

        JSONArray apis = (JSONArray) r.result("apiInfo");
        assertEquals("POST_kapi_v2_gai_gai_demo_query", apis.getJSONObject(0).getString("operationId"));
        assertEquals("application/json", apis.getJSONObject(0).getString("contentType"));
        // Adding an API already listed (same openApiId) replaces it at the end of the list.
        JSONObject config = JSON.parseObject("{\"apiList\":[{\"openApiId\":1550101,\"v\":1},{\"openApiId\":7}]}");
        new OpenApiToolHandler().addNewApi(config, JSON.parseArray("[{\"openApiId\":1550101,\"v\":2}]"));
        JSONArray list = config.getJSONArray("apiList");
        assertEquals(2, list.size());
        assertEquals(7, list.getJSONObject(0).getIntValue("openApiId"));
        assertEquals(2, list.getJSONObject(1).getIntValue("v"));

        // The legacyHostApi step returns an OpenApiResult directly, whose data is again the echoed
        // request, this time with bill D002.
        OpenApiResult legacy = (OpenApiResult) r.result("legacyHostApi");
        assertTrue(legacy.isStatus());
        assertEquals("D002", ((JSONObject) legacy.getData()).getJSONObject("body").getJSONObject("data").getString("number"));
    }

    @Test
    void agentCallsAHostOpenApiToolAndTheModelAnswersFromItsResult() {
        String sid = ((Context) r.result("hostSession")).getChatSessionId();
        // The agent path calls the API with no token of its own, as the current user; the model answers from the API's result.
        assertEquals("The demo query found bill D003.", QueryServiceHelper.queryOne("gai_chat_message", "content_tag",
                new QFilter("chatsessionid", "=", sid).and("type", "=", 1L).toArray()).getString("content_tag"));
        DynamicObject step = BusinessDataServiceHelper.loadSingle("gai_run", "run_step_entry.agentskilltype",
                new QFilter("chatsessionid", "=", sid).toArray()).getDynamicObjectCollection("run_step_entry").get(0);
        assertEquals("tool", step.getString("agentskilltype"));
        // The step messages of type 2 keep the API path, which shows the tool call itself was
        // recorded and not just the model's answer.
        String stepMessages = JSON.toJSONString(QueryServiceHelper.query("gai_chat_message", "content_tag",
                new QFilter("chatsessionid", "=", sid).and("type", "=", 2L).toArray()));
        assertTrue(stepMessages.contains("/kapi/v2/gai/gai_demo/query"), stepMessages);
    }

    @Test
    void agentWithOnlyAKnowledgeBaseAnswersFromRetrievedText() {
        String sid = ((Context) r.result("ragSession")).getChatSessionId();
        // The model rule answers only when the retrieved handbook text is in the prompt.
        DynamicObject answer = QueryServiceHelper.queryOne("gai_chat_message", "content_tag",
                new QFilter("chatsessionid", "=", sid).and("type", "=", 1L).toArray());
        assertEquals("Refunds take up to 14 days.", answer.getString("content_tag"));
        assertEquals("completed", QueryServiceHelper.queryOne("gai_run", "runstatus",
                new QFilter("chatsessionid", "=", sid).toArray()).getString("runstatus"));
    }

    @Test
    void reportRoundIsMergedIntoOneMessageAndOldIndicatorHistoryCleared() {
        // Loads all messages of run 1550500 in id order. The last is the merged answer, whose
        // config_tag marks it aggregated and keeps the report-process markers as a list.
        DynamicObject[] msgs = BusinessDataServiceHelper.load("gai_chat_message", "id,type,content_tag,config_tag,enable",
                new QFilter("runid", "=", 1550500L).toArray(), "id asc");
        DynamicObject merged = msgs[msgs.length - 1];
        assertEquals("## Sales\nSales rose 5%.\n[gairepodoc]{\"name\":\"q1.pdf\"}", merged.getString("content_tag"));
        JSONObject config = JSON.parseObject(merged.getString("config_tag"));
        assertTrue(config.getBooleanValue("reportAggregated"));
        assertEquals("[\"[gaireportprocess]{\\\"step\\\":\\\"outline\\\"}\"]", config.getJSONArray("reportProcess").toJSONString());
        // Concatenates each message's enable flag in id order. With five messages, 10001 means the
        // first and last stay enabled and the three between are disabled.
        StringBuilder enabled = new StringBuilder();
        for (DynamicObject m : msgs) {
            enabled.append(m.getString("enable"));
        }
        // The user question and the merged answer stay; the round's other messages are disabled.
        assertEquals("10001", enabled.toString());
        // Indicator history tied to trace old1550 must be gone, while history for trace new1550
        // remains.
        assertNull(QueryServiceHelper.queryOne("gai_rg_indicator_his", "id", new QFilter("chattraceid", "=", "old1550").toArray()));
        assertNotNull(QueryServiceHelper.queryOne("gai_rg_indicator_his", "id", new QFilter("chattraceid", "=", "new1550").toArray()));
    }

    @Test
    void clientLogIsRelayedInPiecesAndModelRequestsPassThrough() {
        assertEquals("0", ((BaseResult) r.result("logRelay")).getErrCode());
        List<String> pieces = new ArrayList<>();
        // Only records for request req1550 count. The log must arrive as exactly two records, the
        // second ending in -2]xxx, so both the piece size and the piece numbering affect this
        // check.
        RELAYED.stream().filter(m -> m.contains("req1550")).forEach(pieces::add);
        assertEquals(2, pieces.size(), pieces.toString());
        assertTrue(pieces.get(1).endsWith("-2]xxx"), pieces.get(1));
        BaseResult transfer = (BaseResult) r.result("transfer");
        // The pass-through returns the model's reply as a raw JSON string in the chat-completions
        // shape, read here as choices[0].message.content.
        assertEquals("Relayed.", JSON.parseObject((String) transfer.getData()).getJSONArray("choices")
                .getJSONObject(0).getJSONObject("message").getString("content"));
        assertEquals("0", transfer.getErrCode());
    }
}
