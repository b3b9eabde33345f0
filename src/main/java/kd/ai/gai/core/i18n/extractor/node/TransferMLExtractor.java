/*
 * Takes the array of transfers rather than a single node and extracts each non-blank condition
 * name as transfer/[id]/name.
 */
package kd.ai.gai.core.i18n.extractor.node;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.i18n.extractor.NodeMLExtractor;
import kd.ai.gai.core.i18n.path.NodePath;

import org.apache.commons.lang3.StringUtils;

public class TransferMLExtractor implements NodeMLExtractor {
	@Override
	public Map<String, String> extract(JsonNode node) {
		Map<String, String> result = new HashMap<>(16);
		// Any non-array input, including a missing node, yields an empty map.
		if (!node.isArray()) {
			return result;
		}
		for (JsonNode transfer : node) {
			// A missing id reads as 0, so such transfers share the key transfer/[0]/name and the
			// last one wins.
			int transferId = transfer.path("id").asInt();
			String conditionName = transfer.path("condition").path("name").asText();
			if (StringUtils.isNotBlank(conditionName)) {
				result.put(new NodePath("transfer", transferId, "name").toString(), conditionName);
			}
		}
		return result;
	}
}
