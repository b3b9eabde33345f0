/*
 * Runs the trace scenario and checks the entity read back by trace id field by field, then its
 * three step rows in saved order and the event under the third step. It then checks the lookup by
 * step id. That lookup gives a map holding the step and its trace; the trace's primary key must
 * match the one read by id, and an unknown step gives an empty map.
 */
package kd.ai.gai.core.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.support.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runner.ScenarioRunner;

/**
 * Trace entities (examples/trace-log.json): a trace built by LogUtil from a BaseLog, two steps and
 * a step with an event, saved and read back by trace id and by step id.
 */
class TraceJobsTest {

    @Test
    void traceWithStepsAndEventIsSavedAndReadBack() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/trace-log.json");

        DynamicObject trace = (DynamicObject) r.result("readTrace");
        assertEquals("cs-1600010", trace.getString("chatsessionid"));
        assertEquals(1600001L, trace.getLong("creator_id"));
        // The expected traceinput is exactly 50 characters and ends mid-word.
        assertEquals("summarise the quarterly sales figures for the nort", trace.getString("traceinput"));
        DynamicObjectCollection steps = trace.getDynamicObjectCollection("entryentity");
        assertEquals(3, steps.size());
        assertEquals(1600021L, steps.get(0).getLong("stepid"));
        // latency is read as a BigDecimal and compared by intValue, so any fraction is dropped
        // before comparing.
        assertEquals(1500, steps.get(0).getBigDecimal("latency").intValue());
        assertEquals(4000, steps.get(1).getBigDecimal("latency").intValue());
        DynamicObject event = steps.get(2).getDynamicObjectCollection("subentryentity").get(0);
        assertEquals(1600023L, event.getLong("event_stepid"));
        assertEquals("out", event.getString("event_eventoutput_tag"));

        Map<?, ?> found = (Map<?, ?>) r.result("readStep");
        assertEquals("retrieve", ((DynamicObject) found.get("step")).getString("steptype"));
        assertEquals(trace.getPkValue(), ((DynamicObject) found.get("trace")).getPkValue());
        assertTrue(((Map<?, ?>) r.result("absentStep")).isEmpty());
    }
}
