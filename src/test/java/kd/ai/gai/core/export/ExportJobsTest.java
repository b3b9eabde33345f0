/*
 * Runs the picture export scenario and reads back the picture library rows it stored, checking
 * which sources got a row and that the copied images are PNG data URLs.
 */
package kd.ai.gai.core.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.support.Scenarios;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.ScenarioRunner;

/**
 * Picture export (examples/misc-export.json): avatars of agents (image service path) and process
 * templates (URL) copied into the picture library as base64; a source without image loses its row.
 */
class ExportJobsTest {

    @Test
    void avatarsAreCopiedIntoThePictureLibrary() throws Exception {
        ScenarioRunner r = Scenarios.run("examples/misc-export.json");

        List<?> rows = (List<?>) r.result("library");
        // Rows are compared as type:srcid strings in the order listed, which also shows that the
        // source without an image got no row.
        assertEquals(List.of("gai_agent:1601201", "gai_process_template:1601203", "gai_tool:1601202"), rows.stream()
                .map(o -> ((DynamicObject) o).getString("type") + ":" + ((DynamicObject) o).getString("srcid"))
                .collect(Collectors.toList()));
        for (int i = 0; i < 2; i++) {
            // The base64 prefix encodes the PNG signature, so a copied image in any other format
            // fails this check.
            assertTrue(((DynamicObject) rows.get(i)).getString("picture_tag").startsWith("data:image/png;base64,iVBORw0KGgo"));
        }
    }
}
