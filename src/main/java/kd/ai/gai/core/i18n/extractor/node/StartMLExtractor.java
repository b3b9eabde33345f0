/*
 * Extracts the start node's name and every global param's constant value, all keyed without an id.
 */
package kd.ai.gai.core.i18n.extractor.node;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.i18n.extractor.NodeMLExtractor;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.bos.dataentity.utils.StringUtils;

public class StartMLExtractor implements NodeMLExtractor {
	@Override
	public Map<String, String> extract(JsonNode node) {
		// start节点数量不超过一个且id=-1
		Map<String, String> result = new HashMap<>(1);
		String name = node.path("name").asText();
		// A blank name returns before params are read, so no global params are extracted either.
		if (StringUtils.isBlank(name)) {
			return result;
		}
		result.put(new NodePath("start", -1, "name").toString(), name);

		// start globalParam多语特殊处理(常量值保持多语编码)
		JsonNode globalParams = node.path("params").path("global");
		for (JsonNode param : globalParams) {
			String paramName = param.path("name").asText();
			String paramValue = param.path("constantValue").asText();
			// Unlike the name, params are stored without blank checks; a param with no name
			// renders as start/params, since toString drops the group and name when either is
			// blank.
			result.put(new NodePath("start", -1, "params", "global", paramName).toString(), paramValue);
		}
		return result;
	}
}
