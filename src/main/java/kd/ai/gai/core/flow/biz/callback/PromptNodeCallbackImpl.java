/*
 * Handles the parsed model message injected into the LLM node. It builds an ordered output map
 * from the node's output group, writes the map through setOutputParams, logs it, and then reports
 * success by returning true.
 */
package kd.ai.gai.core.flow.biz.callback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.OutPreVar;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.Execution;

/**
 * 大模型节点回调
 * <p>
 * Takes the model's answer into the LLM node's outputs: each output declared in the node's output
 * group gets the value parsed from the answer under its name (the JSON analysis of the prompt's
 * output variables); the default output (prompt_output) gets the whole answer and the reasoning
 * output (reasoning_output) the model's reasoning when the analysis did not give them.
 */
public class PromptNodeCallbackImpl extends AbstractNodeCallBack<LLMAction> {

    public PromptNodeCallbackImpl(Context context, Flow gaiFlow, LLMAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected boolean onInject(Execution e, Object params) {
        LLMParsedMessage callbackMessage = (LLMParsedMessage) params;
        Map<String, String> jsonValue = callbackMessage.getJsonValue();
        // The full message is preferred; the model value is used only when the full message is
        // null.
        String answer = callbackMessage.getAllMsg() != null ? callbackMessage.getAllMsg() : callbackMessage.getLlmValue();

        List<ParamDefinition> outputParams = action.getParamByGroup(action.getOutputParamGroup());
        Map<String, Object> output = new LinkedHashMap<>(outputParams.size());
        for (ParamDefinition outputParam : outputParams) {
            String name = outputParam.getName();
            // Parsed JSON values win even for prompt_output: if the analysis returned that name,
            // its parsed text is used instead of the whole answer.
            if (jsonValue != null && jsonValue.containsKey(name)) {
                output.put(name, jsonValue.get(name));
            } else if (name.equalsIgnoreCase(OutPreVar.GPT_OUTPUT.getVar())) {
                output.put(name, answer);
            } else if (name.equalsIgnoreCase(OutPreVar.RESONING_OUTPUT.getVar())) {
                output.put(name, callbackMessage.getAllThink());
            }
        }
        setOutputParams(e, output);
        getLog(e).logOutput("output", output);
        return true;
    }
}
