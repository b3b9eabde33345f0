/*
 * Completes a question-split node. The LLM reply's full text is stored as is, without being split
 * here, under the single output key "output", and true is returned. A params value of another type
 * fails with ClassCastException before any output is set.
 */
package kd.ai.gai.core.flow.biz.callback;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.QuestionSplitAction;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.flow.flow.core.Execution;

/**
 * @description 问题拆分
 */
public class QuestionSplitNodeCallbackImpl extends AbstractNodeCallBack<QuestionSplitAction> {
    public QuestionSplitNodeCallbackImpl(Context context, Flow flow, QuestionSplitAction action) {
        super(context, flow, action);
    }

    @Override
    protected boolean onInject(Execution e, Object params) {
        LLMActionCallbackMessage callbackMessage = (LLMActionCallbackMessage) params;
        String allMsg = callbackMessage.getAllMsg();
        Map<String, Object> output = new HashMap<>(1);
        output.put("output", allMsg);
        setOutputParams(e,output);
        return true;
    }
}
