/*
 * Writes a translated value into the name of the action whose id is in the path; other properties
 * are ignored.
 */
package kd.ai.gai.core.i18n.replacer.node;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.ai.gai.core.i18n.replacer.NodeMLReplacer;

public class DefaultMLReplacer implements NodeMLReplacer {
	@Override
	public void replaceMLValue(Flow flow, NodePath nodePath, String value) {
		// The existence check keeps findActionById from being called for ids the flow lacks.
		if (!flow.isExistsNode(nodePath.getId())) {
			return;
		}
		Action action = flow.findActionById(nodePath.getId());
		if ("name".equals(nodePath.getProperty())) {
			action.setName(value);
		}
	}
}
