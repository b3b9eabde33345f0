/*
 * Collects a node's translatable texts: its non-blank name plus every param in the input group and
 * in the optionParams group that has both a non-blank name and a non-blank constant value. Each
 * text is keyed by a NodePath string; for example, type askUser, id 3, group inputParams and param
 * q give askUser/[3]/params/inputParams/q.
 */
package kd.ai.gai.core.i18n.extractor.node;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.i18n.extractor.NodeMLExtractor;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.bos.dataentity.utils.StringUtils;

public class AskUserMLExtractor implements NodeMLExtractor {
	@Override
	public Map<String, String> extract(JsonNode node) {
		Map<String, String> result = new HashMap<>(16);
		String type = node.path("type").asText();
		JsonNode properties = node.path("properties");
		// A missing id reads as 0 through asInt, and nothing here stops on it, so keys then carry
		// the segment [0].
		int nodeId = properties.path("id").asInt();

		String name = properties.path("name").asText();
		if (StringUtils.isNotBlank(name)) {
			result.put(new NodePath(type, nodeId, "name").toString(), name);
		}

		// The node names its own input group; if that group is absent, path returns a missing node
		// and the loop below runs zero times.
		String inputParamGroup = properties.path("inputParamGroup").asText();
		JsonNode inputParams = properties.path("params").path(inputParamGroup);
		for (JsonNode param : inputParams) {
			String paramName = param.path("name").asText();
			String constantValue = param.path("constantValue").asText();
			// Blank entries are skipped; a later param with the same name overwrites the earlier
			// key.
			if (StringUtils.isNotBlank(paramName) && StringUtils.isNotBlank(constantValue)) {
				result.put(new NodePath(type, nodeId, "params", inputParamGroup, paramName).toString(), constantValue);
			}
		}

		// extract option param
		JsonNode optionParams = properties.path("params").path("optionParams");
		// Option params use the fixed group name optionParams, so their keys never clash with
		// input keys unless the input group is also optionParams.
		for (JsonNode param : optionParams) {
			String paramName = param.path("name").asText();
			String constantValue = param.path("constantValue").asText();
			if (StringUtils.isNotBlank(paramName) && StringUtils.isNotBlank(constantValue)) {
				result.put(new NodePath(type, nodeId, "params", "optionParams", paramName).toString(), constantValue);
			}
		}
		return result;
	}
}
