/*
 * Turns a message node's elements into its input group through the message-specific conversion,
 * then marks every result INPUT. Nothing is written to the output group.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.List;

import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * Desc: MessageAction参数迁移. The message elements (constants, or references through their
 * mappings) become the input parameters.
 */
public class MigrateMessageAction extends AbstractMigrateAction<MessageAction> {

    public MigrateMessageAction(MessageAction action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        // Uses the message conversion, which the ask-user migrator also uses.
        List<ParamDefinition> inputParamDefList = toMessageParamDefinitionList(action.getVarList(), action.getInParamMap());
        inputParamDefList.forEach(param -> param.setDirection(ParamDirection.INPUT));
        action.setParams(action.getInputParamGroup(), inputParamDefList);
    }
}
