/*
 * Runs flow scenarios and checks each one through three outputs: the data object in a call's JSON
 * result, the push messages recorded by HostRecord and filtered by session id, and the
 * flow-variable or session caches. The order of events inside the joined push text is used to tell
 * runs apart, so each scenario keeps its own session ids. The last tests call the number condition
 * handler, the param converters, the path parser and D directly, without a scenario.
 */
package kd.ai.gai.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.flow.condition.Enum.Operator;
import kd.ai.gai.core.flow.condition.handler.NumberHandler;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.converter.JsonSchemaToParamDefinitionConverter;
import kd.ai.gai.core.flow.param.converter.JsonStringToParamDefinitionConverter;
import kd.ai.gai.core.flow.param.converter.ObjectToParamValueConverter;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.var.FlowVariableService;
import kd.ai.gai.core.support.Scenarios;
import kd.ai.gai.flow.dt.D;
import kd.bos.runner.HostRecord;
import kd.bos.runner.ScenarioRunner;

/**
 * Task flows stored as the designer stores them (Base64 JSON in gai_process), started from a chat
 * turn in the flow-debug environment (which skips the gai_process licence gate) and run on FlowEngine.
 */
class FlowJobsTest {

    /**
     * A push is kept when the session id appears anywhere in its JSON text, so flowsess1 also
     * matches the pushes of flowsess16; kept pushes are joined by newlines in recorded order.
     */
    private static String pushes(String session) {
        return HostRecord.list("push").stream().map(JSON::toJSONString)
                .filter(p -> p.contains(session)).collect(Collectors.joining("\n"));
    }

    private static JSONObject data(ScenarioRunner r, String call) {
        // The call result is JSON text, and its data object holds the named outputs that the tests
        // read.
        return JSON.parseObject((String) r.result(call)).getJSONObject("data");
    }

    @Test
    void llmNodeRunsToTheEndAndTheLicenceGateRefusesElsewhere() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/flow-llm.json");
        // the whole streamed answer (several pieces) is the node's prompt_output and the end's output
        assertEquals("The capital of France is Paris.", data(r, "result").getString("answer"));
        String pushes = pushes("flowsess1");
        // endOutput must come before waitingDone, so the end's output is pushed before the wait
        // finishes.
        assertTrue(pushes.contains("endOutput") && pushes.indexOf("endOutput") < pushes.indexOf("waitingDone"), pushes);
        // The variables are looked up by session and the id 1200001 from the scenario; node "3"
        // must keep the whole joined answer under prompt_output#OUTPUT.
        assertEquals("The capital of France is Paris.", FlowVariableService.getInstance().getFlowVariables("flowsess1", 1200001L)
                .get("3").getVariables().get("prompt_output#OUTPUT").getValue());
        // a main-window chat needs the licence, which the stand-in refuses
        String refused = pushes("flowsess2");
        // The refusal push carries code ai.gai.20007, and the absence of endOutput shows the flow
        // never reached its end.
        assertTrue(refused.contains("ai.gai.20007") && !refused.contains("endOutput"), refused);
    }

    @Test
    void numberConditionComparesDecimals() {
        // an integer output against a decimal threshold, and a decimal output against an integer one
        assertTrue(new NumberHandler().match(5, Operator.GT, "4.5"));
        // Reading 2.5 as 2 would turn this case into 2 > 2 and fail it.
        assertTrue(new NumberHandler().match(new BigDecimal("2.5"), Operator.GT, "2"));
    }

    @Test
    void controlNodesBranchComputeAndRememberTheSession() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/flow-control.json");
        // numbers reach the script as numbers; the session variable set in run 1 is read in run 2
        assertEquals("5", data(r, "codeResult").getString("sum"));
        assertEquals("", data(r, "codeResult").getString("prev"));
        assertEquals("2", data(r, "textResult").getString("sum"));
        assertEquals("code", data(r, "textResult").getString("prev"));
        String pushes = pushes("flowsess3");
        // run 1 takes only the matching branch (streamed), run 2 only the default one
        String first = pushes.substring(0, pushes.indexOf("endOutput"));
        assertTrue(first.contains("streamDone") && !first.contains("Taking the other branch"), first);
        // The +1 skips only the first character of endOutput, so this part holds every later push,
        // not run 2's alone.
        String second = pushes.substring(pushes.indexOf("endOutput") + 1);
        assertTrue(second.contains("Taking the other branch") && !second.contains("streamDone"), second);
        // a script error ends the run with its message
        assertTrue(pushes.contains("Error: negative n"), pushes);
        // an older-format node takes its unconditional transfer only when the condition fails
        String high = pushes("flowsess16");
        high = high.substring(0, high.indexOf("endOutput"));
        assertFalse(high.contains("Level is normal"), high);
    }

    @Test
    void loopBreaksAndBatchGathersInOrder() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/flow-loop.json");
        // seen ends at STOP, so the breaking item is recorded before the loop stops; lens keeps
        // its four lengths in order.
        assertEquals("[\"AB\",\"C\",\"STOP\"]", data(r, "result").getString("seen"));
        assertEquals("[2,1,4,4]", data(r, "result").getString("lens"));
        // the set-variable node in the loop body keeps the last item in the loop's variable
        assertEquals("STOP", data(r, "result").getString("last"));
        // a failing batch iteration fails the flow with that node's error
        assertTrue(pushes("flowsess4").contains("Error: bad item boom"));
    }

    @Test
    void askUserStopsAndTheNextTurnsResume() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/flow-askuser.json");
        // While the flow waits for the user, the pending reply is an Interrupt callback.
        assertTrue(((String) r.result("pending")).contains("\"callBackType\":\"Interrupt\""));
        JSONObject out = data(r, "result");
        assertEquals("Paris", out.getString("city"));
        assertEquals("userInput", out.getString("color"));
        assertEquals("something blue", out.getString("colorText"));
        String pushes = pushes("flowsess5");
        // The options reach the push as JSON text nested inside JSON, hence the escaped quotes
        // around label and Red.
        assertTrue(pushes.contains("Which city?") && pushes.contains("\\\"label\\\":\\\"Red\\\""), pushes);
        // an older-format ask-user node without output variables takes the reply too
        assertEquals("Rome", data(r, "oldResult").getString("city"));
    }

    @Test
    void stopEndsAWaitingFlow() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/flow-stop.json");
        // Boolean.TRUE is compared with equals, so a stop result of null or false fails.
        assertEquals(Boolean.TRUE, r.result("stopped"));
        assertNull(r.result("pending"));
        // the answer after the stop starts the flow anew instead of resuming it
        assertNull(r.result("result"));
        String pushes = pushes("flowsess6");
        assertFalse(pushes.contains("Booked the trip"), pushes);
        assertTrue(pushes.contains("stopStream"), pushes);
    }

    @Test
    void debugSuspendsAtTheNodeAndResumes() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/flow-debug.json");
        assertNull(r.result("before"));
        // the resume names node 7: the run stops there, and the next resume with no node ends it
        assertNull(r.result("atSeven"));
        assertEquals("42", data(r, "result").getString("twice"));
        // The debug snapshot is read from SessionCache under this fixed key, and node 5's twice
        // output is stored there as a number.
        JSONObject snapshot = JSON.parseObject(SessionCache.get().get("debugProcessResult_100001_1200007"));
        assertEquals(42, snapshot.getIntValue("VAR_VALUE_5.twice"));
    }

    @Test
    void equalItemsOfAListAreAllConverted() {
        ParamDefinition item = ParamDefinitionBuilder.object("item").property(ParamDefinitionBuilder.string("name").build()).build();
        // two equal but distinct maps are not a cycle: the second is converted, not nulled
        assertEquals(List.of(Map.of("name", "a"), Map.of("name", "a")), ObjectToParamValueConverter.toParamValue(
                ParamDefinitionBuilder.array("list", item).build(), List.of(Map.of("name", "a"), Map.of("name", "a"))));
    }

    @Test
    void aDefinitionReferencedTwiceKeepsItsStructure() {
        ObjectParamDefinition def = (ObjectParamDefinition) JsonSchemaToParamDefinitionConverter.fromJsonSchema("{\"type\":\"object\","
                + "\"properties\":{\"home\":{\"$ref\":\"#/definitions/Addr\"},\"work\":{\"$ref\":\"#/definitions/Addr\"}},"
                + "\"definitions\":{\"Addr\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}}", "p");
        for (String name : List.of("home", "work")) {
            // Both properties use the same $ref, and each must resolve to an object whose city has
            // type STRING.
            assertEquals(ParamType.STRING, ((ObjectParamDefinition) def.getProperty(name)).getProperty("city").getType());
        }
    }

    @Test
    void largeNumbersAndZonedTimesKeepTheirValue() {
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so reading it as an int would
        // overflow; only the double value is compared, so any Number type passes.
        ParamDefinition big = JsonStringToParamDefinitionConverter.fromJsonString("3000000000", "n");
        assertEquals(3000000000d, ((Number) big.getConstantValue()).doubleValue());
        ParamDefinition date = JsonStringToParamDefinitionConverter.fromJsonString("\"2024-01-02T03:04:05+08:00\"", "d");
        // 03:04:05 at +08:00 is 19:04:05 UTC on the day before; the expected text is that instant
        // formatted with DATE_TIME_FORMAT, so the offset must be applied, not dropped.
        assertEquals(kd.ai.gai.flow.misc.Json.DATE_TIME_FORMAT.get().format(java.util.Date.from(java.time.Instant.parse("2024-01-01T19:04:05Z"))),
                date.getConstantValue());
    }

    @Test
    void parameterNamesStartingWithSystemAreParsedWhole() {
        // A name beginning with system stays whole as the output name; in the second path, the
        // property path must be just list then 0, with [0] becoming its own element.
        NodeParamPath path = ParamPathHelper.parseFullPath("5.systemPrompt");
        assertEquals("systemPrompt", path.getOutputParamName());
        assertEquals(List.of("list", "0"), ParamPathHelper.parseFullPath("5.system.user.list[0]").getPropertyPath());
    }

    @Test
    void dateTextWithAShortFractionOfASecondKeepsItsValue() {
        // Timestamp.toString prints the half second as .5, a one-digit fraction, so D.t must read
        // it as 500 ms, not as 5 ms.
        java.sql.Timestamp half = java.sql.Timestamp.valueOf("2026-02-01 09:00:00.5");
        assertEquals(half, D.t(half.toString()));
    }
}
