/*
 * Collects a message node's non-blank name and every param in its declared input group with a
 * non-blank name and constant value, keyed as type/[id]/name or type/[id]/params/group/param.
 */
package kd.ai.gai.core.i18n.extractor.node;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.i18n.extractor.NodeMLExtractor;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.bos.dataentity.utils.StringUtils;

public class MessageMLExtractor implements NodeMLExtractor {
	@Override
	public Map<String, String> extract(JsonNode node) {
		Map<String, String> result = new HashMap<>(16);
		String type = node.path("type").asText();
		JsonNode properties = node.path("properties");
		// A missing id becomes 0 through asInt and is kept, giving keys such as message/[0]/name.
		int nodeId = properties.path("id").asInt();

		String name = properties.path("name").asText();
		if (StringUtils.isNotBlank(name)) {
			result.put(new NodePath(type, nodeId, "name").toString(), name);
		}

		// If the declared group is absent or empty, the loop finds no params and only the name can
		// be extracted.
		String inputParamGroup = properties.path("inputParamGroup").asText();
		JsonNode inputParams = properties.path("params").path(inputParamGroup);
		for (JsonNode param : inputParams) {
			String paramName = param.path("name").asText();
			String constantValue = param.path("constantValue").asText();
			if (StringUtils.isNotBlank(paramName) && StringUtils.isNotBlank(constantValue)) {
				// A param needs both a name and a value; later params with the same name overwrite
				// earlier ones.
				result.put(new NodePath(type, nodeId, "params", inputParamGroup, paramName).toString(), constantValue);
			}
		}
		return result;
	}
}
