/*
 * Maps a node type to its replacer: only "start" is registered, and every other type gets a new
 * DefaultMLReplacer on each call.
 */
package kd.ai.gai.core.i18n.replacer;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.i18n.replacer.node.DefaultMLReplacer;
import kd.ai.gai.core.i18n.replacer.node.StartMLReplacer;

public class NodeMLReplacerFactory {
	private static final Map<String, NodeMLReplacer> registry = new HashMap<>(1);

	static {
		registry.put("start", new StartMLReplacer());
	}

	public static NodeMLReplacer getReplacer(String type) {
		return registry.getOrDefault(type, new DefaultMLReplacer());
	}
}
