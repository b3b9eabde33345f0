/*
 * Extracts the end node's name, read from the top level of the given JSON rather than from
 * properties.
 */
package kd.ai.gai.core.i18n.extractor.node;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.i18n.extractor.NodeMLExtractor;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.bos.dataentity.utils.StringUtils;

public class EndMLExtractor implements NodeMLExtractor {
	@Override
	public Map<String, String> extract(JsonNode node) {
		Map<String, String> result = new HashMap<>(1);
		String name = node.path("name").asText();
		if (StringUtils.isBlank(name)) {
			return result;
		}
		// Id -1 makes NodePath.toString omit the id segment, so the key is exactly end/name.
		result.put(new NodePath("end", -1, "name").toString(), name);
		return result;
	}
}
