/*
 * Runs the structured-knowledge and table-repository scenarios and checks schema handling, row
 * status, every search mode, modification, deletion and import or sync feedback. One test cuts and
 * rebuilds the scenario's call list to test a refused modification. The click helper stores a
 * scheduled task and fires the import click handler on it. imported, lastCustomData and rowId pull
 * the checked values out of call results.
 */
package kd.ai.gai.core.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.repo.exp.ImportTableRepoDataTaskClick;
import kd.ai.gai.core.search.dto.CreateRepoResDTO;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.index.param.structured.SearchTargetDataResult;
import kd.ai.gai.core.search.index.param.structured.StructuredRowData;
import kd.ai.gai.core.support.Scenarios;
import kd.ai.vdb.VDBManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.HostRecord;
import kd.bos.runner.ScenarioRunner;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.server.ScheduleService;

/** Structured knowledge and table repositories (examples/knowledge-structured.json, knowledge-tablerepo.json). */
class KnowledgeJobsTest {

    @SuppressWarnings("unchecked")
    @Test
    void structuredSchemaRowsSearchAndDeletion() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/knowledge-structured.json");
        assertTrue(((CreateRepoResDTO) r.result("saveSchema")).getSchemaNumber().startsWith("repoSchema_"));
        // Saving the schema a second time is refused.
        assertTrue(r.result("saveAgain") instanceof KDBizException);
        RepoSchemaDTO schema = (RepoSchemaDTO) r.result("schema");
        assertEquals(3, schema.getFields().size());
        assertEquals("HYBRID", schema.getSearchType());
        // Deleting two fields by their row ids leaves the third in the stored schema.
        assertEquals("[Description]", ((RepoSchemaDTO) r.result("schemaAfterDelField")).getFields().stream()
                .map(RepoSchemaDTO.SchemaField::getFieldName).collect(Collectors.toList()).toString());

        // The id bound limits the count to rows below 1400300, and three of them must have
        // datastatus success.
        assertEquals(3, ((List<DynamicObject>) r.result("statuses")).stream()
                .filter(o -> o.getLong("id") < 1400300 && "success".equals(o.getString("datastatus"))).count());
        // Vector search ranks row 1400201 first and keyword search ranks 1400202 first.
        assertEquals(1400201L, rowId(r, "vector", 0));
        assertEquals(1400202L, rowId(r, "keyword", 0));
        assertEquals("Colour", ((List<SearchTargetDataResult>) r.result("keywordColour")).get(0).getFieldName());
        assertEquals(2, ((List<?>) r.result("hybrid")).size());
        assertEquals(1400203L, rowId(r, "hybrid", 0));
        List<Map<String, Object>> rows = ((StructuredRowData) r.result("rowSearch")).getDataList();
        assertEquals(1, rows.size());
        assertEquals(1400203L, ((Number) rows.get(0).get("id")).longValue());

        assertEquals(1400202L, rowId(r, "keywordAfterMod", 0));
        assertTrue(((List<?>) r.result("keywordAfterDel")).isEmpty());
        // Row 1400203 keeps the failure status and the message from its embedding step.
        DynamicObject failed = ((List<DynamicObject>) r.result("failedRow")).stream()
                .filter(o -> o.getLong("id") == 1400203L).findFirst().get();
        assertEquals("failed", failed.getString("datastatus"));
        assertEquals("embedding failed", failed.getString("errormsg"));

        // After the schema is deleted its lookup returns false, and its vector collection and
        // full-text index no longer exist.
        assertEquals(Boolean.FALSE, r.result("schemaGone"));
        assertFalse(VDBManager.getDefaultClient().existsCollection(schema.getVectorCollectionName()));
        assertFalse(VDBManager.getDefaultClient().existsCollection(schema.getFullSearchIndex()));
    }

    @Test
    void refusedModificationKeepsTheRows() throws Exception {
        JSONObject s = Scenarios.read("examples/knowledge-structured.json");
        JSONArray calls = s.getJSONArray("calls");
        JSONObject keyword = call(calls, "keyword");
        JSONObject mod = call(calls, "modRow");
        JSONObject delSchema = call(calls, "delSchema");
        // Every call after keyword is dropped; the edited modification, a renamed copy of keyword
        // and the schema deletion are then appended in that order.
        calls.subList(calls.indexOf(keyword) + 1, calls.size()).clear();
        // a modification that repeats a row id is refused, and the row stays searchable
        JSONArray data = mod.getJSONArray("args").getJSONObject(0).getJSONObject("value").getJSONArray("data");
        // Appending the first row again repeats its row id, which the modification must refuse.
        data.add(data.get(0));
        mod.put("expect", "error");
        calls.add(mod);
        // The copy gets its own name, so its result is kept apart from the first keyword result.
        JSONObject again = keyword.clone();
        again.put("name", "keywordAfterRefusal");
        calls.add(again);
        calls.add(delSchema);
        ScenarioRunner r = Scenarios.run(s);
        assertEquals("数据ID重复", ((Throwable) r.result("modRow")).getMessage());
        assertEquals(1400202L, rowId(r, "keywordAfterRefusal", 0));
    }

    private static JSONObject call(JSONArray calls, String name) {
        return calls.stream().map(c -> (JSONObject) c).filter(c -> name.equals(c.getString("name"))).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    @Test
    void tableRepositoryImportSyncAndProgressClick() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/knowledge-tablerepo.json");
        // The last feedback entry's customData carries the final counts of the import.
        assertEquals("{\"count\":2,\"dealCount\":2,\"success\":\"true\"}", JSON.toJSONString(lastCustomData(r, "importByIds")));
        assertEquals(2, imported(r, "afterIds").size());
        assertEquals(2, imported(r, "afterFilter").size());
        assertTrue(r.result("notTable") instanceof KDBizException);
        assertEquals(3, lastCustomData(r, "sync").get("count"));
        // The second sync takes only rows modified since the last synced time.
        assertEquals(2, lastCustomData(r, "syncChanged").get("count"));
        DynamicObject changed = imported(r, "afterSyncChanged").get(0);
        assertEquals("KN_WEATHER2", changed.getString("field1"));

        // The task click shows the result of an ended run, and the progress form of a running one.
        click(true, JSON.toJSONString(lastCustomData(r, "syncChanged")));
        assertEquals("导入完成。共2条记录，导入2条记录。", HostRecord.list("message").get(0));
        click(false, null);
        assertTrue(JSON.toJSONString(HostRecord.list("showForm")).contains("sch_taskprogress"));
    }

    private static void click(boolean ended, String data) {
        // The task is saved before the click so the handler can look it up by id, and the id
        // differs between the ended and the running case.
        TaskInfo task = new TaskInfo();
        task.setId("kn-task-" + ended);
        task.setTaskEnd(ended);
        task.setData(data);
        ScheduleService.getInstance().saveTask(task);
        JobInfo job = new JobInfo();
        job.setAppId("gai");
        FormView main = new FormView(new FormShowParameter());
        new ImportTableRepoDataTaskClick().click(new ClickEventArgs(main, new JobFormInfo(job, "Import", null), main,
                new FormView(new FormShowParameter()), task.getId()));
    }

    /** Rows of the table repository made from source rows (the other test's rows have no source). */
    @SuppressWarnings("unchecked")
    private static List<DynamicObject> imported(ScenarioRunner r, String call) {
        // Only rows with a srcid above 0 are kept.
        return ((List<DynamicObject>) r.result(call)).stream().filter(o -> o.getLong("srcid") > 0).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastCustomData(ScenarioRunner r, String call) {
        List<Map<String, Object>> feedback = (List<Map<String, Object>>) r.result(call);
        // The call must have produced at least one feedback entry, since the last one is read.
        return (Map<String, Object>) feedback.get(feedback.size() - 1).get("customData");
    }

    @SuppressWarnings("unchecked")
    private static long rowId(ScenarioRunner r, String call, int i) {
        // The id can arrive as any Number type, so it is widened through longValue.
        return ((Number) ((List<SearchTargetDataResult>) r.result(call)).get(i).getRowData().get("id")).longValue();
    }
}
