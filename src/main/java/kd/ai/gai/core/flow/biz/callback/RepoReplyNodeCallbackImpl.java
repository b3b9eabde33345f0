/*
 * Fills the outputs of a knowledge-base reply node from the model's parsed callback message. For
 * each output parameter of the action's output group it picks one source, stores the whole map on
 * the execution and logs it.
 */
package kd.ai.gai.core.flow.biz.callback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.flow.flow.core.Execution;

/**
 * 知识库回复节点回调
 * <p>
 * Takes the model's reply over the retrieved knowledge into the node's outputs: the reasoning
 * output (reasoning_output) gets the reasoning, a list output the knowledge citations of the
 * reply, and every other output the reply text (or its value parsed from the reply by name, when
 * the reply was analysed as JSON).
 */
public class RepoReplyNodeCallbackImpl extends AbstractNodeCallBack<RepoReplyAction> {

    public RepoReplyNodeCallbackImpl(Context context, Flow gaiFlow, RepoReplyAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected boolean onInject(Execution e, Object params) {
        LLMParsedMessage callbackMessage = (LLMParsedMessage) params;
        Map<String, String> jsonValue = callbackMessage.getJsonValue();
        // The full accumulated message is preferred; getLlmValue is used only when getAllMsg is
        // null.
        String reply = callbackMessage.getAllMsg() != null ? callbackMessage.getAllMsg() : callbackMessage.getLlmValue();

        List<ParamDefinition> outputParams = action.getParamByGroup(action.getOutputParamGroup());
        // A LinkedHashMap keeps the outputs in the group's declared order, so the logged output
        // lists them in that order.
        Map<String, Object> output = new LinkedHashMap<>(outputParams.size());
        for (ParamDefinition outputParam : outputParams) {
            String name = outputParam.getName();
            // This check comes first, so a JSON field named like the output wins even for the
            // reasoning output or an array output.
            if (jsonValue != null && jsonValue.containsKey(name)) {
                output.put(name, jsonValue.get(name));
            } else if (name.equalsIgnoreCase(OutPreVar.RESONING_OUTPUT.getVar())) {
                output.put(name, callbackMessage.getAllThink());
            } else if (outputParam.getType() == ParamType.ARRAY) {
                output.put(name, callbackMessage.getCitationInfos());
            } else {
                output.put(name, reply);
            }
        }
        // The outputs are stored on the execution before they are logged, so the log shows exactly
        // what was stored.
        setOutputParams(e, output);
        getLog(e).logOutput("output", output);
        // Returns true on every path; a value missing from the message only leaves that output
        // null.
        return true;
    }
}
