/*
 * Sets the flow's end name from the value, ignoring the path's id; other properties are ignored.
 */
package kd.ai.gai.core.i18n.replacer.node;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.ai.gai.core.i18n.replacer.NodeMLReplacer;

public class EndMLReplacer implements NodeMLReplacer {
	@Override
	public void replaceMLValue(Flow flow, NodePath nodePath, String value) {
		if ("name".equals(nodePath.getProperty())) {
			flow.getEnd().setName(value);
		}
	}
}
