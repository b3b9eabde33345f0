/*
 * Completes a question-rewrite node. The LLM callback message passed as params is cast to
 * LLMActionCallbackMessage, and its full text is written unchanged as the single output named
 * "output". Any other params type fails with ClassCastException before any output is set.
 */
package kd.ai.gai.core.flow.biz.callback;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.QuestionRewriteAction;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.flow.flow.core.Execution;

/**
 * @description 问题改写流程回调
 */
public class QuestionRewriteNodeCallbackImpl extends AbstractNodeCallBack<QuestionRewriteAction> {

    public QuestionRewriteNodeCallbackImpl(Context context, Flow flow,QuestionRewriteAction action) {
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
