/*
 * Runs the misc-logs scenario and cross-checks its lookups against one another. The session detail
 * must name the session and the last trace that the other calls returned, and the step-type query
 * must find that same trace. A second test calls SessionLogUtil directly with an id that no
 * scenario wrote.
 */
package kd.ai.gai.core.trace.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.support.Scenarios;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.bos.runner.ScenarioRunner;

/**
 * Trace logs read back (examples/misc-logs.json): the logs a chat turn wrote, queried by chat
 * session (session, last trace, session detail), by trace (its steps) and by step type.
 */
class SessionLogJobsTest {

    @Test
    void logsOfAChatTurnAreReadBack() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/misc-logs.json");

        Long traceId = (Long) r.result("lastTrace");
        JSONObject session = (JSONObject) r.result("sessionDetail");
        // Both ids are compared as text, whatever type the logSession result has.
        assertEquals(String.valueOf(r.result("logSession")), session.getString("sessionid"));
        JSONObject trace = session.getJSONArray("traces").getJSONObject(0);
        assertEquals(String.valueOf(traceId), trace.getString("traceid"));
        assertEquals("hello there", trace.getString("traceinput"));
        assertEquals("Hello! How can I help you today?", trace.getString("traceoutput"));

        JSONArray steps = ((JSONObject) r.result("traceDetail")).getJSONArray("steps");
        // The step types must come in exactly this order, and the fourth (generation) must hold
        // the final answer.
        assertEquals(List.of("trust-layer", "vector-retriever", "prompt", "generation"),
                steps.stream().map(s -> ((JSONObject) s).getString("steptype")).collect(Collectors.toList()));
        assertEquals("Hello! How can I help you today?", steps.getJSONObject(3).getString("stepoutput"));

        List<?> retrieverSteps = (List<?>) r.result("retrieverSteps");
        assertEquals(1, retrieverSteps.size());
        assertEquals(traceId, ((StepLog) retrieverSteps.get(0)).getTraceId());
    }

    @Test
    void detailOfAnUnknownTraceIsEmpty() {
        // An unknown trace gives an empty result, not null and not an exception.
        assertEquals(0, SessionLogUtil.queryTraceDetail(424242L).size());
    }
}
