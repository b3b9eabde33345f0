/*
 * Checks the outline parser and the report text cleaners in two ways: through the example
 * scenario, whose runner stores each job's output under a name, and by calling
 * DocumentOutlineParser and ReportGenerateUtils directly for edge cases. The direct tests pin down
 * which input is left unchanged.
 */
package kd.ai.gai.core.aicreator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.support.Scenarios;
import kd.bos.runner.ScenarioRunner;

/** The report text jobs, started as the host starts them: the README's example scenario. */
class ReportTextJobsTest {

    @Test
    void exampleScenarioParsesOutlineAndCleansReportText() throws Exception {
        ScenarioRunner runner = Scenarios.run("examples/report-jobs.json");
        assertEquals(Arrays.asList("1 Sales", "1.1 By region", "1.2 By month", "2 Costs", "2.1 Staff"),
                runner.result("allTitles"));
        // Level 1 holds the top-level titles and level 2 their children, each in document order:
        // two titles and three titles here.
        Map<Integer, List<String>> byLevel = (Map<Integer, List<String>>) runner.result("titlesByLevel");
        assertEquals(Arrays.asList("1 Sales", "2 Costs"), byLevel.get(1));
        assertEquals(Arrays.asList("1.1 By region", "1.2 By month", "2.1 Staff"), byLevel.get(2));
        assertTrue(((List<?>) runner.result("emptyOutline")).isEmpty());
        assertEquals("Sales were 120 k and costs 80 k.", runner.result("indicators"));
        assertEquals("Revenue grew while costs fell.", runner.result("citations"));
    }

    @Test
    void outlineSkipsNodesWithoutTitle() {
        // A node without a title key is dropped, and so is such a child, while a titled child of a
        // titled node is kept; an object with no children gives an empty list.
        List<DocumentOutlineParser.OutlineNode> nodes = DocumentOutlineParser.parseOutlineFromJson(
                "{\"children\":[{\"name\":\"no title\"},{\"title\":\"A\",\"children\":[{\"x\":1},{\"title\":\"A.1\"}]}]}");
        assertEquals(Arrays.asList("A", "A.1"), DocumentOutlineParser.getAllTitles(nodes));
        assertTrue(DocumentOutlineParser.parseOutlineFromJson("{}").isEmpty());
    }

    @Test
    void tagsWithoutStringValueAndNonNumericMarksStay() {
        // A tag whose value is a number, not a string, leaves the text unchanged; a superscript
        // citation is removed only when its mark is numeric, so [12] goes and [a] stays.
        String noValue = "x [gaiind]{\"type\":\"singleIndex\",\"value\":12}[/gaiind] y";
        assertEquals(noValue, ReportGenerateUtils.clearGaiIndicatorTag(noValue));
        assertEquals("a<sup>[a]</sup>b", ReportGenerateUtils.clearSupCitationTag("a<sup>[a]</sup><sup>[12]</sup>b"));
    }
}
