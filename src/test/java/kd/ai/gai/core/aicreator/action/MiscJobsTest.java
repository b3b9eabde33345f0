/*
 * Runs one report scenario and checks each action's output. The generated deck is fetched by its
 * file id and parsed with Apache POI, retrieval and indicator results are parsed from JSON
 * strings, and the session changes are read back from gai_chat_session.
 */
package kd.ai.gai.core.aicreator.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import java.util.stream.Collectors;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.support.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRecord;
import kd.bos.runner.ScenarioRunner;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Report actions run by class name (examples/misc-report.json): the PPT deck and its PDF preview,
 * retrieval over a search plan, indicator values with history, and the chat session tag and title.
 */
class MiscJobsTest {

    @Test
    void reportActionsScenario() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/misc-report.json");

        Map<?, ?> ppt = (Map<?, ?>) r.result("ppt");
        // The action returns file ids as strings. queryFileUrl resolves one to an address, and the
        // deck is streamed from there.
        FileInfo deck = FileService.queryFileUrl(Long.valueOf((String) ppt.get("fileId")));
        try (InputStream in = new URL(deck.getFileUrl()).openStream(); XMLSlideShow show = new XMLSlideShow(in)) {
            List<XSLFShape> shapes = show.getSlides().stream().flatMap(s -> s.getShapes().stream()).collect(Collectors.toList());
            // Across all slides the deck must hold exactly one picture, exactly one table, and a
            // text shape mentioning the defect trend.
            assertEquals(1, shapes.stream().filter(x -> x instanceof XSLFPictureShape).count());
            assertEquals(1, shapes.stream().filter(x -> x instanceof XSLFTable).count());
            assertTrue(shapes.stream().anyMatch(x -> x instanceof XSLFTextShape && ((XSLFTextShape) x).getText().contains("Defect trend")));
        }
        assertTrue(FileService.queryFileUrl(Long.valueOf((String) ppt.get("previewFileId"))).getName().endsWith(".pdf"));

        JSONArray hits = JSON.parseArray((String) ((Map<?, ?>) r.result("retrieval")).get("outputList"));
        assertEquals(2, hits.size());
        assertEquals(1600191L, hits.getJSONObject(0).getLongValue("knowledgeId"));
        // An empty search plan yields an empty string for outputList, not an empty JSON array.
        assertEquals("", ((Map<?, ?>) r.result("emptyPlan")).get("outputList"));

        JSONArray values = JSON.parseArray((String) ((Map<?, ?>) r.result("indicators")).get("indicatorList"));
        // The third indicator's value must be 13.0. Three history rows must be kept, the first of
        // them listing a 0.0 value.
        assertEquals(13.0, values.getJSONObject(2).getDoubleValue("value"));
        List<?> history = (List<?>) r.result("history");
        assertEquals(3, history.size());
        assertTrue(((DynamicObject) history.get(0)).getString("indicatorlist_tag").contains("0.0"));

        assertEquals("true", ((Map<?, ?>) r.result("sessionInfo")).get("status"));
        DynamicObject session = QueryServiceHelper.queryOne("gai_chat_session", "tag,name",
                new QFilter("chatsessionid", "=", "misc-cs-1").toArray());
        assertEquals("quality", session.getString("tag"));
        // The expected name is exactly 25 characters long, so any change in title length breaks
        // this check.
        assertEquals("Quality report for the fi", session.getString("name"));
        assertEquals("false", ((Map<?, ?>) r.result("unknownSession")).get("status"));
        // Exactly three pushes must have been recorded during the whole scenario.
        assertEquals(3, HostRecord.list("push").size());
    }
}
