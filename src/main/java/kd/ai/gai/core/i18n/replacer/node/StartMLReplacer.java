/*
 * Writes a translated value into the flow's single start node, reached through getStart, so the
 * path's id is never checked.
 */
package kd.ai.gai.core.i18n.replacer.node;

import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.ai.gai.core.i18n.replacer.NodeMLReplacer;

public class StartMLReplacer implements NodeMLReplacer {
	@Override
	public void replaceMLValue(Flow flow, NodePath nodePath, String value) {
		if ("name".equals(nodePath.getProperty())) {
			flow.getStart().setName(value);
		} else if ("params".equals(nodePath.getProperty())) {
			Start start = flow.getStart();
			String paramGroup = nodePath.getParamGroup();
			// The lookup runs for any group, but the result is used only when the group is global.
			Optional<ParamDefinition> optionalParam = start.getParamByName(paramGroup, nodePath.getParamName());
			if ("global".equals(paramGroup) && optionalParam.isPresent()) {
				ParamDefinition param = optionalParam.get();
				Map<String, String> customProperties = param.getCustomProperties();
				// Only params whose custom properties set ismultilang to true take the value;
				// Boolean.parseBoolean ignores case, and a missing map or key leaves the constant
				// unchanged.
				if (null != customProperties && Boolean.parseBoolean(customProperties.getOrDefault("ismultilang", "false"))) {
					param.setConstantValue(value);
				}
			}
		}
	}
}
