package kd.ai.gai.core.i18n.extractor;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * Each implementation shown returns an empty map, not null, when a node has no text.
 */
public interface NodeMLExtractor {

	/**
	 * 提取节点多语字段
	 * key为地址路径，可转换为{@link kd.ai.gai.core.i18n.path.NodePath}
	 * @param node
	 * @return
	 */
	Map<String, String> extract(JsonNode node);
}
