/*
 * Runs the misc-menu scenario through ScenarioRunner and reads back named call results: the
 * filtered menu lists, the generated links and the knowledge-base records written by the sync
 * task. Every result is looked up by the name of its call in the scenario file, so renaming a call
 * there breaks the lookups here.
 */
package kd.ai.gai.core.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.ai.gai.core.support.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.ScenarioRunner;

/**
 * Menus (examples/misc-menu.json): candidate menus filtered by permission and name, clickable and
 * auto-open links, and the schedule task that syncs app menus into the menu knowledge base.
 */
class MenuJobsTest {

    /**
     * Reads the filter_menu_json string from the call's result map and parses it as a JSON array.
     * It returns each entry's menuId in array order, and the callers compare whole lists, so order
     * counts.
     */
    private static List<String> menuIds(ScenarioRunner r, String call) {
        JSONArray menus = JSON.parseArray((String) ((Map<?, ?>) r.result(call)).get("filter_menu_json"));
        return menus.stream().map(m -> ((Map<?, ?>) m).get("menuId").toString()).collect(Collectors.toList());
    }

    @Test
    void menusLinksAndKnowledgeBaseSync() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/misc-menu.json");

        // an exact name after the operator word wins; a form type without a permission rule is refused
        assertEquals(List.of("m_order"), menuIds(r, "exactMenu"));
        assertEquals(List.of("gai_demo_home", "m_report.v2"), menuIds(r, "looseMenus"));

        Map<?, ?> links = (Map<?, ?>) r.result("links");
        // Link parameters follow the closing brace of the JSON menu part, so each check looks at
        // the text right after the brace.
        assertTrue(((String) links.get("link1")).contains("\"menuId\":\"home\"}&title=采购管理首页&remark=供应链云-采购管理"));
        assertTrue(((String) links.get("link2")).contains("\"menuId\":\"m_reportv2\""));
        assertTrue(((String) links.get("link3")).endsWith("&hide=true"));
        // The auto-open link carries open=true straight after its menu JSON.
        assertTrue(((String) ((Map<?, ?>) r.result("autoOpen")).get("link")).contains("\"menuId\":\"m_order\"}&open=true"));

        // Records are keyed by number. A duplicate number keeps the first record, and the
        // LinkedHashMap keeps list order, so the key list can be compared directly.
        Map<String, DynamicObject> records = ((List<?>) r.result("kmRecords")).stream().map(o -> (DynamicObject) o)
                .collect(Collectors.toMap(o -> o.getString("number"), o -> o, (a, b) -> a, java.util.LinkedHashMap::new));
        assertEquals(List.of("gai_demo_home", "m_order", "m_report.v2", "m_wizard"), List.copyOf(records.keySet()));
        assertEquals("采购订单", records.get("m_order").getString("name"));
        // Every synced record must carry status C.
        assertTrue(records.values().stream().allMatch(o -> "C".equals(o.getString("status"))));
        // The group of m_wizard is read as a long, so it is compared with a long literal.
        assertEquals(1600601L, records.get("m_wizard").getLong("group"));
    }
}
