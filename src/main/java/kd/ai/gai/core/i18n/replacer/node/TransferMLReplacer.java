/*
 * Writes a translated value into the condition name of the transfer whose id is in the path.
 */
package kd.ai.gai.core.i18n.replacer.node;

import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.ai.gai.core.i18n.replacer.NodeMLReplacer;

public class TransferMLReplacer implements NodeMLReplacer {
	@Override
	public void replaceMLValue(Flow flow, NodePath nodePath, String value) {
		// Transfer ids are checked against transfers, not nodes, and unknown ids are ignored.
		if (!flow.isExistsTransfer(nodePath.getId())) {
			return;
		}
		Transfer transfer = flow.findTransferById(nodePath.getId());
		if ("name".equals(nodePath.getProperty())) {
			Condition condition = transfer.getCondition();
			// A transfer without a condition has nowhere to hold a name, so the value is dropped.
			if (condition != null) {
				condition.setName(value);
			}
		}
	}
}
