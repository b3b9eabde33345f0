/*
 * Runs the workflow scenario, which stores each action's output map or caught exception under a
 * name, and checks the results in groups: approval records as edge lines, assignees and process
 * descriptions as Markdown tables, bill creation and the stored orders, push and process calls,
 * and the query executors' empty results. It ends by calling WorkFlowApprovalRecordsAction
 * directly.
 */
package kd.ai.gai.core.engine.sys.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.support.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.runner.HostRecord;
import kd.bos.runner.ScenarioRunner;

/**
 * Workflow facts, bill save, push test, process call, empty form and the query executors
 * (examples/misc-workflow.json), each run by class name as the host runs actions.
 */
class MiscActionJobsTest {

    @Test
    void workflowBillAndPushActions() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/misc-workflow.json");

        Map<?, ?> records = (Map<?, ?>) r.result("records");
        String md = (String) records.get("workFlowApprovalRecordsMarkdownAll");
        // Each edge reads source --> |label|target, so these three checks trace the approval path
        // from start through submit and check to end.
        assertTrue(md.contains("start --> |submitted|n_submit") && md.contains("n_submit --> |approved|n_check")
                && md.contains("n_check --> end"), md);
        // Bills that have no workflow process are listed by number in a JSON array under
        // workFlowProcessNotExit.
        assertEquals(List.of("PO-1601012"), JSON.parseArray((String) records.get("workFlowProcessNotExit"), String.class));

        String assignees = (String) ((Map<?, ?>) r.result("assignees")).get("assigneeInfoMD");
        assertTrue(assignees.contains("|Ann|ann|13800000002|ann@localhost|"), assignees);
        assertTrue(r.result("badAssignee") instanceof KDBizException);
        assertTrue(((String) ((Map<?, ?>) r.result("desc")).get("workFlowDescMD")).contains("| wf_order | Order approval |"));
        assertTrue(((Map<?, ?>) r.result("noDesc")).isEmpty());

        Map<?, ?> created = (Map<?, ?>) r.result("newBill");
        assertEquals("true", created.get("status"));
        assertTrue(((String) created.get("url")).endsWith("&title=PO-1601013&iconType=web&method=bizAction"));
        List<?> orders = (List<?>) r.result("orders");
        assertEquals("New supplier", ((DynamicObject) orders.get(0)).getString("supplier"));
        assertEquals("bolt", ((DynamicObject) orders.get(1)).getString("items.material"));
        assertTrue(((Map<?, ?>) r.result("notSaved")).isEmpty());

        assertEquals("0", ((Map<?, ?>) r.result("pushTest")).get("code"));
        // Pushes are counted across the whole scenario, so an extra push in any step changes this
        // total of three.
        assertEquals(3, HostRecord.list("push").size());
        assertEquals("1", ((Map<?, ?>) r.result("pushUnknownSession")).get("code"));
        assertEquals("gaiengine_000007", ((Map<?, ?>) r.result("processCall")).get("code"));
        assertEquals("page-1601", ((Map<?, ?>) r.result("emptyForm")).get("pId"));
        // For the inputs the scenario gives them, the result map of each query executor must be
        // empty.
        for (String executor : new String[]{"oql", "orm", "multiOql", "db"}) {
            assertTrue(((Map<?, ?>) r.result(executor)).isEmpty());
        }

        // without billnos the records are still read, each labelled by its id
        Map<String, String> noBillnos = new HashMap<>(Map.of("entityNumber", "gai_misc_order", "ids", "[\"1601011\"]"));
        // The map was copied into a HashMap because invokeAction writes its Markdown back into the
        // map it is given, and the map from Map.of cannot be changed.
        new kd.ai.gai.core.engine.sys.action.wf.WorkFlowApprovalRecordsAction().invokeAction("query", noBillnos);
        assertTrue(noBillnos.get("workFlowApprovalRecordsMarkdownAll").contains("n_submit --> |approved|n_check"), noBillnos.toString());
    }
}
