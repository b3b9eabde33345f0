/*
 * Runs the agent-tools and agent-actions scenarios through ScenarioRunner and checks the recorded
 * result of each named call. It then drives RestfulApiToolHandler, McpToolHandler, BaseHandler and
 * ToolUtils directly for parameter schemas, API lists, URLs and secret encoding. The data helper
 * requires error code "0" before it returns a call's data as text. row adds parameter rows whose
 * id and pid link child rows to their parents.
 */
package kd.ai.gai.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.modelcontextprotocol.spec.McpSchema;
import kd.ai.gai.core.agent.tool.hander.BaseHandler;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.ai.gai.core.service.tool.handler.McpToolHandler;
import kd.ai.gai.core.service.tool.handler.RestfulApiToolHandler;
import kd.ai.gai.core.support.Scenarios;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.runner.ScenarioRunner;

/** Tool execution (examples/agent-tools.json): REST with each auth kind, MCP, host action, third-party OpenAPI, both paths; preset actions (agent-actions.json); tool design rules. */
class ToolJobsTest {

    @Test
    void eachToolKindRunsThroughTheToolProviderAndTheOlderServices() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/agent-tools.json");
        // data fails the test with the call name and message when the call did not succeed, so
        // each check here first proves success.
        assertTrue(data(r, "restNoAuth").contains("\"result\":\"5\""));
        assertTrue(data(r, "restApiKey").contains("\"x-api-key\":\"key-1500\""));
        // The client-credentials token is fetched first and sent with the call.
        assertTrue(data(r, "restOAuth").contains("\"authenticated\":true"));
        // The MCP result text is JSON kept inside a string, so its quotes show up escaped once
        // serialised; the legacy OpenAPI check below is escaped the same way.
        assertTrue(data(r, "mcp").contains("\\\"words\\\":3"));
        assertEquals("{\"greeting\":\"warm hello, Ann\"}", data(r, "hostAction"));
        // A host action that fails in the app is the tool's failure, with the app's message.
        BaseResult failedAction = (BaseResult) r.result("failedAction");
        assertFalse(failedAction.getStatus());
        assertTrue(failedAction.getErrMsg().contains("invokeAction"), failedAction.getErrMsg());
        assertEquals("mcp_tool", ((BaseResult) r.result("mcp")).getToolType());
        McpSchema.ListToolsResult tools = (McpSchema.ListToolsResult) r.result("mcpTools");
        // Sorting the names makes the check independent of the order in which the server lists its
        // tools.
        assertEquals("[add, word_count]", tools.tools().stream().map(McpSchema.Tool::name).sorted().collect(Collectors.toList()).toString());

        assertTrue(data(r, "legacyRest").contains("\"result\":\"9\""));
        assertTrue(data(r, "legacyOpenApi").contains("\\\"result\\\":\\\"42\\\""));
        assertTrue(data(r, "legacyMcp").contains("\"text\":\"3\""));
        assertEquals("{\"greeting\":\"warm hello, Bo\"}", data(r, "legacyAction"));
        // The tool provider has no handler for third-party OpenAPI tools; only the older service runs them.
        assertTrue(((Throwable) r.result("providerOpenApi")).getMessage().contains("第三方OpenAPI"));

        // A required parameter left out reaches the API, whose refusal is the tool's failure.
        BaseResult missing = (BaseResult) r.result("missingParam");
        // The API's refusal comes back as error code "-1", and the API's own message is passed
        // through.
        assertEquals("-1", missing.getErrCode());
        assertTrue(missing.getErrMsg().contains("a and b are required"), missing.getErrMsg());

        // An API key kept (encoded) in the tool's auth record is merged into the config and decoded for the call.
        assertTrue(String.valueOf(r.result("secret")).startsWith("{enc}"));
        assertTrue(data(r, "restStoredKey").contains("\"x-api-key\":\"key-1507\""));
        assertEquals(1, r.result("apiRefCount"));
        // The exported configuration of the first no-auth tool must not contain the key value that
        // the restApiKey call sent.
        String exported = ((DynamicObject[]) r.result("noAuthTools"))[0].getString("config_tag");
        assertFalse(exported.contains("key-1500"), exported);
    }

    /**
     * Each preset action returns a map of strings, so every check reads one named entry through an
     * unchecked cast.
     */
    @SuppressWarnings("unchecked")
    @Test
    void presetActionsSearchExtractConvertAndLocateAttachments() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/agent-actions.json");
        Map<String, String> search = (Map<String, String>) r.result("search");
        // The search must return the matching page and leave out the unrelated one.
        assertTrue(search.get("Pages").contains("Refund rules") && !search.get("Pages").contains("Weather"), search.get("Pages"));
        assertTrue(((Throwable) r.result("searchNoQuery")).getMessage().contains("query"));
        assertTrue(((Map<String, String>) r.result("tencentExtract")).get("MarkdownBase64").contains("Revenue grew"));
        Map<String, String> kd = (Map<String, String>) r.result("kdExtract");
        assertEquals("success", kd.get("status"));
        assertTrue(kd.get("docContent").contains("Revenue grew"));
        assertTrue(((Throwable) r.result("kdNoFile")).getMessage().contains("fileUrl"));
        assertEquals("/agent/report.txt", ((Map<String, String>) r.result("attPath")).get("fileUrl"));
        Map<String, String> convert = (Map<String, String>) r.result("convert");
        assertTrue(convert.get("convertResult").contains("\"success\":true"), convert.toString());
        assertTrue(convert.get("targetBillList").contains("PO-1500032"), convert.toString());
        // The seeded rule made one receipt per order, entry rows included.
        assertEquals("[PO-1500031 Acme bolt 10, PO-1500031 Acme nut 20, PO-1500032 Nordic Tools washer 5]",
                ((DynamicObjectCollection) r.result("receipts")).stream().map(o -> o.getString("billno") + " " + o.getString("supplier")
                        + " " + o.getString("items.material") + " " + o.get("items.qty")).collect(Collectors.toList()).toString());
        assertTrue(((Map<String, String>) r.result("convertNoSource")).get("convertResult").contains("源单据标识不能为空"));
    }

    @Test
    void designTimeParamRowsBecomeSchemaAndDefaultsAreChecked() {
        // The type carries the five text fields of a parameter row plus long id and pid, so rows
        // can form a tree in which pid 0 means top level.
        DynamicObjectType type = new DynamicObjectType("api_in");
        for (String f : new String[]{"api_in_var_name", "api_in_var_type", "api_in_var_desc", "api_in_var_default", "api_in_var_param_way"}) {
            type.registerProperty(new TextProp(f, null));
        }
        type.registerProperty(new LongProp("id", null));
        type.registerProperty(new LongProp("pid", null));
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        row(rows, 1, 0, "city", "string", "Paris");
        // Row 3 has pid 2, so sku becomes a property of the element schema of the items array, as
        // the check on the items.items.properties path confirms.
        row(rows, 2, 0, "items", "array<object>", null);
        row(rows, 3, 2, "sku", "string", null);
        RestfulApiToolHandler handler = new RestfulApiToolHandler();
        JSONObject api = new JSONObject();
        handler.buildParamJson(rows, api, ApiParamTarget.REQUEST);
        JSONObject in = api.getJSONObject("inputParams");
        assertEquals("Paris", in.getJSONObject("city").getString("default"));
        assertEquals("query", in.getJSONObject("city").getString("paramWay"));
        assertEquals("string", in.getJSONObject("items").getJSONObject("items").getJSONObject("properties").getJSONObject("sku").getString("type"));

        // The new row joins the same collection, so the second build sees all four rows and fails
        // on the integer field whose default "many" is not a number; the message names that field.
        row(rows, 4, 0, "count", "integer", "many");
        KDBizException bad = assertThrows(KDBizException.class, () -> handler.buildParamJson(rows, new JSONObject(), ApiParamTarget.REQUEST));
        assertTrue(bad.getMessage().contains("count"), bad.getMessage());

        // An MCP tool's defaults go into the schema its server described, checked against its types.
        DynamicObjectCollection mcpRows = new DynamicObjectCollection(type, null);
        row(mcpRows, 5, 0, "count", "integer", "7");
        // The MCP handler fills in inputParams that already exist, adding the default to the count
        // entry as the string "7".
        JSONObject mcpApi = JSONObject.parseObject("{\"inputParams\":{\"count\":{\"type\":\"integer\"}}}");
        new McpToolHandler().buildParamJson(mcpRows, mcpApi, ApiParamTarget.REQUEST);
        assertEquals("7", mcpApi.getJSONObject("inputParams").getJSONObject("count").getString("default"));
        // Changing the same row's default to "seven" makes the type check fail against the schema
        // built above.
        mcpRows.get(0).set("api_in_var_default", "seven");
        assertThrows(KDBizException.class, () -> new McpToolHandler().buildParamJson(mcpRows, mcpApi, ApiParamTarget.REQUEST));

        JSONObject config = new JSONObject();
        // Two distinct operationIds are added at positions 0 and 1; adding "a" again at position 2
        // is refused.
        assertTrue(handler.addNewApi(config, JSONObject.parseObject("{\"operationId\":\"a\"}"), 0));
        assertTrue(handler.addNewApi(config, JSONObject.parseObject("{\"operationId\":\"b\"}"), 1));
        assertEquals(2, config.getJSONArray("apiList").size());
        assertThrows(KDBizException.class, () -> handler.addNewApi(config, JSONObject.parseObject("{\"operationId\":\"a\"}"), 2));

        // A string that was never encoded decodes to itself, and encoding then decoding returns
        // the original.
        assertEquals("plain", ToolUtils.decoderToolAuthSecret("plain"));
        assertEquals("s3cret", ToolUtils.decoderToolAuthSecret(ToolUtils.encoderToolAuthSecret("s3cret")));
    }

    /**
     * Every row is given param way query, which buildParamJson copies into the schema, as the city
     * check shows.
     */
    private static void row(DynamicObjectCollection rows, long id, long pid, String name, String type, String dflt) {
        DynamicObject row = rows.addNew();
        row.set("id", id);
        row.set("pid", pid);
        row.set("api_in_var_name", name);
        row.set("api_in_var_type", type);
        row.set("api_in_var_default", dflt);
        row.set("api_in_var_param_way", "query");
    }

    @Test
    void optionalQueryParameterNotSuppliedIsLeftOutOfTheUrl() {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("city", "Paris");
        // A null value marks a parameter that was not supplied, so only city reaches the query
        // string.
        query.put("unit", null);
        assertEquals("http://127.0.0.1:18515/weather?city=Paris",
                new BaseHandler().buildUrl("http://127.0.0.1:18515", "/weather", new HashMap<>(), query));
    }

    private static String data(ScenarioRunner r, String call) {
        BaseResult result = (BaseResult) r.result(call);
        assertEquals("0", result.getErrCode(), call + ": " + result.getErrMsg());
        // Data that is not a string is serialised with fastjson, so every caller compares JSON
        // text.
        return result.getData() instanceof String ? (String) result.getData() : JSON.toJSONString(result.getData());
    }
}
