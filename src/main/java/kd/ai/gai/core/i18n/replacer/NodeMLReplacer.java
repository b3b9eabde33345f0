package kd.ai.gai.core.i18n.replacer;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.i18n.path.NodePath;

/**
 * The implementations shown ignore paths whose target or property they cannot find.
 */
public interface NodeMLReplacer {

	/**
	 * 根据节点地址替换节点属性多语值
	 * @param flow
	 * @param nodePath
	 * @param value
	 */
	void replaceMLValue(Flow flow, NodePath nodePath, String value);
}
