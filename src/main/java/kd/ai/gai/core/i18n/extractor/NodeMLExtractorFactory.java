/*
 * Maps a node type to its extractor: only "start" is registered, and every other type, null
 * included, gets a new DefaultMLExtractor, which getOrDefault builds on each call.
 */
package kd.ai.gai.core.i18n.extractor;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.i18n.extractor.node.DefaultMLExtractor;
import kd.ai.gai.core.i18n.extractor.node.StartMLExtractor;

public class NodeMLExtractorFactory {
	private static final Map<String, NodeMLExtractor> registry = new HashMap<>(5);

	static {
		registry.put("start", new StartMLExtractor());
	}

	public static NodeMLExtractor getExtractor(String type) {
		return registry.getOrDefault(type, new DefaultMLExtractor());
	}
}
