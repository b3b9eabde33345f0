/*
 * Base class for node callbacks that records model output for the current round before handing off
 * to the subclass's onInject. When the injected value is an LLMParsedMessage and a round context
 * is bound to the thread, inject looks up the pending LLM record for this node and iteration. It
 * replaces that record with one carrying the output and token count, and adds the tokens to the
 * round's cost. Any exception goes to the error trace and is rethrown. getIterationIndex decides
 * which execution of the node the record belongs to.
 */
package kd.ai.gai.core.flow.biz.callback;

import java.util.Optional;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.flow.biz.DebugNodeExecution;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.var.round.RoundCacheManager;
import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.cache.RoundNodeLLMDataCache;
import kd.ai.gai.core.flow.var.round.cache.RoundTokenCache;
import kd.ai.gai.core.flow.var.round.model.RoundNodeLLMData;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.bos.context.RequestContext;

public abstract class AbstractNodeCallBack<T extends Action> extends DebugNodeExecution<T> implements Callback {

    public AbstractNodeCallBack(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
    }

    /**
     * Subclass hook for the node's own callback handling; its result becomes the result of inject.
     */
    protected abstract boolean onInject(Execution e, Object params);

    /**
     * Callback nodes have nothing to compile.
     */
    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public boolean inject(Execution e, Object params) {
        try {
            if (params instanceof LLMParsedMessage) {
                // Without a round context on the current thread, the recording is skipped
                // entirely.
                Optional<RoundContext> roundContextOptional = RoundContext.getFromCurrentThread();
                roundContextOptional.ifPresent(roundContext -> {
                    String nodeId = String.valueOf(action.getId());
                    int executionId = getIterationIndex(e);
                    RoundCacheManager roundCacheManager = RoundCacheManager.getInstance();
                    RoundNodeLLMDataCache roundNodeLLMDataCache = roundCacheManager.getRoundNodeLLMDataCache();
                    RoundNodeLLMData llmData = roundNodeLLMDataCache.findRoundNodeDataByExecutionId(
                            RequestContext.get().getAccountId(), roundContext.getRoundId(), nodeId, executionId);
                    // With no pending record, the return leaves only the lambda: replacement and
                    // token accounting are skipped, but onInject still runs.
                    if (llmData == null){
                        return;
                    }
                    // The pending record is removed before its completed replacement is appended
                    // to the round.
                    roundNodeLLMDataCache.deleteExecutionLLMData(roundContext.getSessionId(),
                            roundContext.getRoundId(), nodeId, executionId);
                    String allMsg = ((LLMParsedMessage) params).getAllMsg();
                    // Thinking text is always recorded as empty here.
                    String allThink = "";
                    Long totalTokens = ((LLMParsedMessage) params).getTotalTokens();
                    // A missing token count is recorded as "0" in the output record.
                    String costToken = totalTokens == null ? "0" : String.valueOf(totalTokens);
                    RoundNodeLLMData outputLLMData = RoundNodeLLMData.createLLMDataWithOutput(nodeId, executionId, llmData.getLlmData(),
                            llmData.getUserInput(), allMsg, allThink, costToken);
                    roundContext.appendLLMData(outputLLMData);
                    //token计费
                    RoundTokenCache roundTokenCache = roundCacheManager.getRoundTokenCache();
                    roundTokenCache.appendCostToken(RequestContext.get().getAccountId(), roundContext.getRoundId(), totalTokens);
                });
            }
            // Runs whether or not the value was an LLM result and whether or not a round context
            // exists.
            return onInject(e, params);
        } catch (Exception ex) {
            // Errors from the recording or from onInject are saved to this execution's trace log,
            // then rethrown unchanged.
            saveErrorTraceLog(e, ex);
            throw ex;
        }
    }

    /**
     * The index is 0 outside loops and batches. Inside a block node, loopIndex and then BatchIndex
     * are read from the block's inputs, and BatchIndex wins when both exist: loopIndex 2 with
     * BatchIndex 5 gives 5.
     */
    private int getIterationIndex(Execution e) {
        int iterationIndex = 0;
        if (action.getBlockNodeId() != RoundContext.NO_PARENT_ID) {
            Object loopIndex = getParamManager().getParamValue(e, action.getBlockNodeId(), "loopIndex", ParamDirection.INPUT);
            Object batchIndex = getParamManager().getParamValue(e, action.getBlockNodeId(), "BatchIndex", ParamDirection.INPUT);
            if (loopIndex != null) {
                // The parameter value is cast straight to int, so it must hold an Integer.
                iterationIndex = (int) loopIndex;
            }
            if (batchIndex != null) {
                iterationIndex = (int) batchIndex;
            }
        } else{
            // 适配其他前置节点产生的批的情况
            if (action instanceof BatchAction && BatchAction.Mode.Batch.name().equals(((BatchAction) action).getMode())) {
                // Outside any block, a node running in Batch mode reads BatchIndex from its own
                // inputs instead.
                Object batchIndex = getParamManager().getParamValue(e, action.getId(), "BatchIndex", ParamDirection.INPUT);
                if (batchIndex != null) {
                    iterationIndex = (int) batchIndex;
                }
            }
        }
        return iterationIndex;
    }

}
