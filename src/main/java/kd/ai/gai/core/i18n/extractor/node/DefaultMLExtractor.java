/*
 * Extracts only a node's non-blank name, keyed as type/[id]/name, for node types without a
 * dedicated extractor.
 */
package kd.ai.gai.core.i18n.extractor.node;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.i18n.extractor.NodeMLExtractor;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.bos.dataentity.utils.StringUtils;

public class DefaultMLExtractor implements NodeMLExtractor {
	@Override
	public Map<String, String> extract(JsonNode node) {
		Map<String, String> result = new HashMap<>(16);
		String type = node.path("type").asText();
		int nodeId = node.path("properties").path("id").asInt();
		// A missing id reads as 0 through asInt, so such nodes yield an empty map and no
		// translatable name is reported.
		if (nodeId == 0) {
			return result;
		}
		String nodeName = node.path("properties").path("name").asText();
		if (StringUtils.isNotBlank(nodeName)) {
			result.put(new NodePath(type, nodeId, "name").toString(), nodeName);
		}
		return result;
	}
}
