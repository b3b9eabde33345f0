/*
 * Runs the node extractors from NodeMLExtractorFactory over hand-built flow nodes and checks the
 * translatable texts they return, each keyed by a slash path. It then feeds those same paths to
 * NodePath.parse and checks that the type, id and parameter name come back out, so extraction and
 * parsing must share one path format.
 */
package kd.ai.gai.core.i18n.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.ai.gai.core.i18n.path.NodePath;

/**
 * Flow texts extracted for translation: the start node's name and global constants, another
 * node's name, keyed by paths that parse back to the node they came from.
 */
class TranslationJobsTest {

    @Test
    void nodeTextsAreExtractedUnderPathsThatParseBack() throws Exception {
        ObjectMapper json = new ObjectMapper();
        JsonNode start = json.readTree("{\"type\": \"start\", \"name\": \"Order assistant\", \"params\": {\"global\": "
                + "[{\"name\": \"greeting\", \"constantValue\": \"Hello\"}]}}");
        // The start extractor keys the node name as start/name. It keys each global constant under
        // start/params/global by the constant's name, with the constant value as the text.
        Map<String, String> startTexts = NodeMLExtractorFactory.getExtractor("start").extract(start);
        assertEquals(Map.of("start/name", "Order assistant", "start/params/global/greeting", "Hello"), startTexts);

        JsonNode llm = json.readTree("{\"type\": \"llm\", \"properties\": {\"id\": 1601301, \"name\": \"Summarise\"}}");
        Map<String, String> llmTexts = NodeMLExtractorFactory.getExtractor("llm").extract(llm);
        // A non-start node puts its properties id in brackets after the type, so id 1601301 gives
        // llm/[1601301]/name.
        assertEquals(Map.of("llm/[1601301]/name", "Summarise"), llmTexts);
        // A node with no properties object yields an empty map rather than an error.
        assertTrue(NodeMLExtractorFactory.getExtractor("llm").extract(json.readTree("{\"type\": \"llm\"}")).isEmpty());

        NodePath path = new NodePath();
        path.parse("start/params/global/greeting");
        assertEquals("start", path.getType());
        // A path with no bracketed segment parses to id -1.
        assertEquals(-1, path.getId());
        assertEquals("greeting", path.getParamName());
        NodePath node = new NodePath();
        node.parse("llm/[1601301]/name");
        assertEquals(1601301, node.getId());
        // toString rebuilds exactly the string that was parsed.
        assertEquals("llm/[1601301]/name", node.toString());
    }
}
