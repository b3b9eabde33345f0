/*
 * Writes a translated value back into the flow action that the path's id names: either the
 * action's name or the constant value of the named param in the given group.
 */
package kd.ai.gai.core.i18n.replacer.node;

import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.ai.gai.core.i18n.replacer.NodeMLReplacer;
import kd.bos.dataentity.utils.StringUtils;

public class AskUserMLReplacer implements NodeMLReplacer {
	@Override
	public void replaceMLValue(Flow flow, NodePath nodePath, String value) {
		// Paths whose id matches no node are ignored, so keys for nodes that have been removed
		// change nothing.
		if (!flow.isExistsNode(nodePath.getId())) {
			return;
		}
		Action action = flow.findActionById(nodePath.getId());
		if ("name".equals(nodePath.getProperty())) {
			action.setName(value);
		} else if ("params".equals(nodePath.getProperty())) {
			String paramGroup = nodePath.getParamGroup();
			String paramName = nodePath.getParamName();
			// A blank group or name, or a param the action lacks, is skipped silently, and any
			// other property is ignored.
			if (StringUtils.isNotBlank(paramGroup) && StringUtils.isNotBlank(paramName)) {
				Optional<ParamDefinition> param = action.getParamByName(paramGroup, paramName);
				param.ifPresent(paramDefinition -> paramDefinition.setConstantValue(value));
			}
		}
	}
}
