/*
 * Builds a three-node flow with FC's factory, records every listener event and node body into one
 * list, and runs the flow. Node a has two transitions, one to b and one to c, whose script
 * conditions are go and !go, so only one of them can hold.
 */
package kd.ai.gai.flow.flow.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.flow.core.plugin.ext.ScriptCondition;

/** The order in which the engine drives a node's listeners and body, and the choice of branch. */
class FlowEventOrderTest {

    @Test
    void eventsComeInOrderAndOnlyTheHoldingBranchRuns() {
        List<String> seen = new ArrayList<>();
        FlowBuilder fb = FC.getFactory().newInstance("f", "f");
        fb.variable("go", "go", "", null, false);
        for (String id : new String[] {"a", "b", "c"}) {
            NodeBuilder n = fb.node(id, id).biz(e -> seen.add(id + ":invoke"));
            for (Event event : Event.values()) {
                // Every Event value gets a listener on every node, so the list shows the full
                // order in which the engine fires events, named by e.current().getLabel().
                n.listener(event, e -> seen.add(id + ":" + e.current().getLabel()));
            }
        }
        fb.transition("ab", "ab", "a", "b", Transition.Type.NORMAL).setCondition(new ScriptCondition("go"));
        fb.transition("ac", "ac", "a", "c", Transition.Type.NORMAL).setCondition(new ScriptCondition("!go"));
        FlowRuntime runtime = fb.end().newInstance();
        runtime.execute();

        assertTrue(runtime.isClosed());
        // Only the first 11 entries are checked. Node a's sequence ends with ON_TRANSFERRED and
        // c's does not; since c ran, !go held.
        assertEquals(List.of("a:ON_CREATED", "a:ON_READY", "a:invoke", "a:ON_APP_STARTED", "a:ON_COMPLETED", "a:ON_TRANSFERRED",
                "c:ON_CREATED", "c:ON_READY", "c:invoke", "c:ON_APP_STARTED", "c:ON_COMPLETED"), seen.subList(0, 11));
        assertTrue(seen.stream().noneMatch(s -> s.startsWith("b:")), seen.toString());
    }
}
