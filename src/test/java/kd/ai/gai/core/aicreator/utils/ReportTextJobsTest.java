package kd.ai.gai.core.aicreator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.runner.ScenarioRunner;

/** The report text jobs, started as the host starts them: the README's example scenario. */
class ReportTextJobsTest {

    @Test
    void exampleScenarioParsesOutlineAndCleansReportText() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("examples/report-jobs.json")), StandardCharsets.UTF_8);
        ScenarioRunner runner = new ScenarioRunner();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        int failed = runner.run(JSON.parseObject(text, Feature.OrderedField), new PrintStream(printed, true, "UTF-8"));

        assertEquals(0, failed, printed.toString("UTF-8"));
        assertEquals(Arrays.asList("1 Sales", "1.1 By region", "1.2 By month", "2 Costs", "2.1 Staff"),
                runner.result("allTitles"));
        Map<Integer, List<String>> byLevel = (Map<Integer, List<String>>) runner.result("titlesByLevel");
        assertEquals(Arrays.asList("1 Sales", "2 Costs"), byLevel.get(1));
        assertEquals(Arrays.asList("1.1 By region", "1.2 By month", "2.1 Staff"), byLevel.get(2));
        assertTrue(((List<?>) runner.result("emptyOutline")).isEmpty());
        assertEquals("Sales were 120 k and costs 80 k.", runner.result("indicators"));
        assertEquals("Revenue grew while costs fell.", runner.result("citations"));
    }

    @Test
    void outlineSkipsNodesWithoutTitle() {
        List<DocumentOutlineParser.OutlineNode> nodes = DocumentOutlineParser.parseOutlineFromJson(
                "{\"children\":[{\"name\":\"no title\"},{\"title\":\"A\",\"children\":[{\"x\":1},{\"title\":\"A.1\"}]}]}");
        assertEquals(Arrays.asList("A", "A.1"), DocumentOutlineParser.getAllTitles(nodes));
        assertTrue(DocumentOutlineParser.parseOutlineFromJson("{}").isEmpty());
    }

    @Test
    void tagsWithoutStringValueAndNonNumericMarksStay() {
        String noValue = "x [gaiind]{\"type\":\"singleIndex\",\"value\":12}[/gaiind] y";
        assertEquals(noValue, ReportGenerateUtils.clearGaiIndicatorTag(noValue));
        assertEquals("a<sup>[a]</sup>b", ReportGenerateUtils.clearSupCitationTag("a<sup>[a]</sup><sup>[12]</sup>b"));
    }
}
