/*
 * Runs one scenario for each group of flow nodes and reads each node's output through out, which
 * parses the End node's JSON stored under name_out and returns its data object. pushes filters the
 * recorded page pushes by page id, and counts reads an import's success and ignore counts, so
 * every test reads the stored results the host would see. The last test builds a flow in memory to
 * check id allocation.
 */
package kd.ai.gai.core.flow.biz.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.flow.template.FlowTemplateFactory;
import kd.ai.gai.core.support.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.runner.HostRecord;
import kd.bos.runner.ScenarioRunner;

/**
 * Flow nodes run inside flows started by FlowEngine.startFlow (examples/node-*.json); each flow's
 * End node hands the node's outputs on, read back from the flow result cache.
 */
class NodeJobsTest {

    /**
     * The stored value is the End node's JSON text, and the node's outputs sit under its data key.
     */
    private static JSONObject out(ScenarioRunner r, String name) {
        return JSON.parseObject((String) r.result(name + "_out")).getJSONObject("data");
    }

    /**
     * The page id is matched anywhere in the serialized push, so a push that only mentions the id
     * also counts.
     */
    private static List<String> pushes(String pageId) {
        return HostRecord.list("push").stream().map(JSON::toJSONString).filter(p -> p.contains(pageId))
                .collect(Collectors.toList());
    }

    private static List<Integer> counts(ScenarioRunner r, String name) {
        Map<?, ?> m = (Map<?, ?>) r.result(name);
        // The key ingoreCount is read as it is stored; the list holds the success count first and
        // then the ignore count.
        return Arrays.asList((Integer) m.get("successCount"), (Integer) m.get("ingoreCount"));
    }

    @Test
    void billNodes() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/node-bill.json");

        // query: "like" on the user's input, "amount > 50" and "status in B,C" over the seeded bills
        JSONObject query = out(r, "query");
        assertEquals("1", query.getString("count"));
        // The filter lists the conditions comma-separated in node order, with the amount printed
        // as a double.
        assertEquals("billno like 'SO%',amount > 50.0,billstatus in ('B','C')", query.getString("filter"));
        assertEquals("SO-001", JSON.parseArray(query.getString("result")).getJSONObject(0).getString("billno"));
        // save: converted by the business app, stored, id returned
        JSONObject saved = JSON.parseObject(out(r, "save").getString("data"));
        assertEquals("SO-100", saved.getString("billNo"));
        // operate: audit succeeds for the submitted bill only
        JSONObject operate = out(r, "operate");
        // The status is false because not every id succeeded; only the submitted bill appears in
        // successIds.
        assertEquals("false", operate.getString("status"));
        assertEquals("[\"1300101\"]", operate.getString("successIds"));
        // query-entity: the model's filter is run by NL2FilterService
        JSONObject nl = out(r, "nlquery");
        assertEquals("1", nl.getString("count"));
        assertTrue(nl.getString("result").contains("SO-002"));

        // ids that are not keys of the bill stop the operate node; the licence refuses a run outside
        // the playground and debug environments
        assertTrue(((Throwable) r.result("badIds")).getMessage().contains("SO-001"));
        assertTrue(r.result("licence") instanceof KDBizException);

        DynamicObjectCollection bills = (DynamicObjectCollection) r.result("saved");
        // The audited bill's stored status must have moved to C, and the customer written by the
        // save node must be present among the stored bills.
        assertEquals("C", bills.stream().filter(b -> b.getLong("id") == 1300101L).findFirst().get().getString("billstatus"));
        assertTrue(bills.stream().map(b -> b.getString("customer")).anyMatch("ACME"::equals));
    }

    @Test
    void billQueryDateTimeValueKeepsItsTime() {
        // The parsed date must keep hours, minutes and seconds, so formatting it with the same
        // pattern returns the input exactly.
        assertEquals("2024-03-05 10:20:30", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(BillQueryNodeApplicationImpl.parseFormatedDate("2024-03-05 10:20:30")));
    }

    @Test
    void actionAndToolNodes() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/node-action.json");

        // back-end IGPTAction by class name through the business app's IGPTService
        JSONObject javaOut = out(r, "java");
        assertEquals("1", javaOut.getString("successCount"));
        assertTrue(javaOut.getString("data").contains("SO-200"));
        // front-end IGPTFormAction gets the business page
        assertEquals("page-1300012", out(r, "front").getString("pId"));
        // REST tool on the local HTTP server: 2 + 5
        assertEquals("7.0", out(r, "tool").getString("result"));
        // An unknown operation name stops the run with a KDException, which the scenario stores as
        // the result.
        assertTrue(r.result("noSuchOperation") instanceof KDException);

        // a front-end action whose result the page carries out: the node forwards it to the
        // assistant page and waits until the page answers the forward
        assertTrue(HostRecord.list("page").toString().contains("SO-001"));
        assertEquals("SO-001", out(r, "forward").getString("opened"));
    }

    @Test
    void fileAndVisionNodes() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/node-file.json");

        // attachmentContent is a JSON array of JSON strings, one per file, and the first string is
        // parsed again for its docContent.
        String content = JSON.parseArray(out(r, "parse").getString("attachmentContent")).getString(0);
        assertTrue(JSON.parseObject(content).getString("docContent").contains("INV-7731"));
        assertTrue(r.result("parseNoFile") instanceof KDBizException);
        // The vision output is itself JSON text: a status flag and a templateOutput keyed by
        // template name.
        JSONObject output = JSON.parseObject(out(r, "vision").getString("output"));
        assertTrue(output.getBooleanValue("status"));
        assertEquals("ACME Trading", output.getJSONObject("data").getJSONObject("templateOutput")
                .getJSONObject("IE_INVOICE").getJSONObject("data").getString("seller"));
    }

    @Test
    void knowledgeNodes() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/node-knowledge.json");

        // retrieval on the seeded repository
        assertTrue(out(r, "retrieve").getString("outputList").contains("Wind turbines"));
        // the reply over the retrieved chunk: its citation mark becomes a superscript and the
        // cited file is pushed under the reply
        assertEquals("Turbines turn moving air into power <sup>[1]</sup>.", out(r, "reply").getString("output"));
        assertTrue(pushes("page-s1300032").stream().anyMatch(p -> p.contains("fileList") && p.contains("energy.txt")));
        assertEquals("Is it cold outside today?", out(r, "rewrite").getString("output"));
        // The split node's output is a JSON array, and the scenario's input must split into two
        // parts.
        assertEquals(2, JSON.parseArray(out(r, "split").getString("output")).size());
        // recommended questions: the model's three are capped at the node's two
        String recommended = pushes("page-s1300035").stream().filter(p -> p.contains("recommendQuestion")).findFirst().get();
        assertTrue(recommended.contains("Do heat pumps work in winter?") && !recommended.contains("Are they loud?"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void processExportImportTemplatesAndTranslations() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/node-process.json");

        // export carries the prompt, operation and tool the nodes use, the tool without its secret
        JSONObject exported = ((JSONArray) r.result("exported")).getJSONObject(0);
        assertTrue(exported.getString("promptJa").contains("P13_PROMPT") && exported.getString("operationJa").contains("OP13"));
        // The exported tool keeps the client_secret key but not its value.
        assertTrue(exported.getString("toolJa").contains("client_secret") && !exported.getString("toolJa").contains("s3cret"));
        // incremental imports only what is missing; overwrite replaces all but the preset process
        assertEquals(Arrays.asList(0, 2), counts(r, "incrementAll"));
        assertEquals(Arrays.asList(1, 1), counts(r, "incrementMissing"));
        assertEquals(Arrays.asList(1, 1), counts(r, "overwrite"));
        assertEquals("P_EXPORT", ((Process) r.result("imported")).getNumber());

        // templates: only enabled ones are listed; a template counts its nodes but recommendations
        assertEquals(1, ((DynamicObject[]) r.result("templates")).length);
        FlowTemplate template = ((Optional<FlowTemplate>) r.result("template")).get();
        assertEquals(3, FlowTemplateFactory.getNodeNumByTemplateId(template));
        assertTrue(!((Optional<?>) r.result("noTemplate")).isPresent());

        // the translated names replace the designer's at load
        Flow loaded = (Flow) r.result("loaded");
        // The names compared are the translated ones stored for the current language, not the ones
        // the designer saved.
        assertEquals("开始", loaded.getStart().getName());
        assertEquals("回答", loaded.findActionById(2).getName());
    }

    @Test
    void nodesAppendedOutOfIdOrderLeaveTheIdCounterPastTheHighestId() {
        Flow flow = new Flow().initNewFlow();
        MessageAction high = new MessageAction();
        high.setId(7);
        MessageAction low = new MessageAction();
        low.setId(4);
        // The node with id 7 is appended before the one with id 4; the counter must follow the
        // highest id, so the next id is 8, not 5.
        flow.appendNewNodesInFlowDesignMode(Arrays.<Node>asList(high, low));
        assertEquals(8, flow.nextId());
    }
}
