/*
 * Runs a loop node inside a flow by reacting to events on two helper nodes whose ids derive from
 * the action id: a set-variables node and an inner block node. When the set-variables node fires,
 * the next index is computed and each loop array's item at that index is written into the node's
 * input params. The same step opens a per-iteration child log, or sets the break flag once any
 * array runs out. When the block node fires, output params are collected and that iteration's
 * child log is closed, relying on the index and log the set-variables step left behind.
 */
package kd.ai.gai.core.flow.biz.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.flow.biz.IFlowNodeLog;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.impl.LoopNodeBuilderFactory;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.exception.ErrorCode;

public class LoopNodeApplicationImpl extends AbstractNodeApplication<LoopAction> implements DebuggerAction {

    /**
     * Loop array values keyed by their definition, read on the first iteration of this instance
     * and reused for every later one.
     */
    private Map<ArrayParamDefinition,List<Object>> mapLoopArrayValue;

    public LoopNodeApplicationImpl(Context context, Flow gaiFlow, LoopAction action) {
        super(context, gaiFlow, action);
    }

    /**
     * Nothing happens at invocation; all loop work is driven by the helper-node events handled in
     * onListenerEvent.
     */
    @Override
    protected void onApplicationInvoke(Execution e) {
    }

    @Override
    protected void onListenerEvent(Execution e, Event event) {

        // when the block node is completed, set the return value
        if(isLoopInnerBlockNodeId(e)
            && event == LoopNodeBuilderFactory.EVENT_SET_OUTPUT_VARIABLES){
            setOutput(e);
        }

        // after loop cmp, set the loop var for next, or break
        if(isLoopSetVarNodeId(e)
            && event == LoopNodeBuilderFactory.EVENT_SET_NEXT_LOOP_VARIABLES){
            setNextLoopVars(e);
        }

        //当前节点进行掉插执行结束； 如果有异常，直接返回异常，
        //否则如果是流程被挂起， 返回挂起异常，如果是流程被终止， 返回终止异常。
        if ((isLoopSetVarNodeId(e) || isLoopInnerBlockNodeId(e))
                && (event == Event.ON_SUSPENED || event == Event.ON_TERMINATED)) {
            // Suspension or termination of either helper node closes the loop node's own log: a
            // runtime error takes precedence, otherwise the error code matches the event.
            FlowNodeLog nodeLog = (FlowNodeLog) getLog(e);
            Throwable error = e.getRuntime().getError();
            ErrorCode errorCode ;
            if ( error != null ) {
                errorCode = getErrorCode(error,"");
            } else {
                errorCode = event == Event.ON_SUSPENED ? getFlowSuspendErrorCode() : getFlowTerminateErrorCode();
            }
            nodeLog.logEnd(new Result(errorCode));
        }
    }


    /**
     * Matching is by the id of the executing node definition, so events raised on any other node
     * fall through every branch above.
     */
    private boolean isLoopInnerBlockNodeId(Execution e){
        return  e.getDefine().getId().equals(LoopNodeBuilderFactory.getLoopBlockNodeId(action.getId()));
    }
    private boolean isLoopSetVarNodeId(Execution e){
        return e.getDefine().getId().equals(LoopNodeBuilderFactory.getLoopSetVarNodeId(action.getId()));
    }

    /**
     * Writes the break flag into this node's input params; setNextLoopVars returns early whenever
     * it reads the flag as already set.
     */
    private void breakWhile(Execution e){
        getParamManager().setParamValue(e, action.getId(), "loopBreakFlag", ParamDirection.INPUT, true);
    }

    private void setNextLoopVars(Execution e){

        if(flowCancelledJudge(context, e)) {
            return;
        }

        // A loopIndex of -1 means no iteration has run yet; the casts expect both params to hold
        // an int and a boolean.
        int loopIndex = (int)getParamManager().getParamValue(e, action.getId(), "loopIndex", ParamDirection.INPUT);
        boolean isBreak = (boolean) getParamManager().getParamValue(e, action.getId(), "loopBreakFlag", ParamDirection.INPUT);

        // Once broken, the flag is written again and no child log is opened for this pass.
        if(isBreak){
            breakWhile(e);
            return;
        }

        //increase index
        if (loopIndex == -1) {
            loopIndex = 0;
        } else {
            loopIndex++;
        }

        initLoopArrayValue(e);

        Map<String, Object> mapParams = new LinkedHashMap<>(mapLoopArrayValue.size());
        // Every array must still have an item at loopIndex: with arrays of 3 and 2 items, indexes
        // 0 and 1 run and index 2 breaks, so the shortest array sets the count. With no arrays in
        // the group nothing here sets the break flag.
        for(Map.Entry<ArrayParamDefinition, List<Object>> entry: mapLoopArrayValue.entrySet()){
            //if one of array was finished
            if(loopIndex >= entry.getValue().size()) {
                // Item params of arrays visited earlier in this pass already hold the new index's
                // values.
                breakWhile(e);
                return;
            }
            getParamManager().setParamValue(e, action.getId(),
                    VariableBuilderFactory.getArrayItemParamName(entry.getKey()),
                    ParamDirection.INPUT,
                    entry.getValue().get(loopIndex)
                    );
            mapParams.put(VariableBuilderFactory.getArrayItemParamName(entry.getKey()), entry.getValue().get(loopIndex));
        }

        getParamManager().setParamValue(e,action.getId(),
                VariableBuilderFactory.getArrayItemIndexParamName(),
                ParamDirection.INPUT, loopIndex);

        // loopIndex is the counter read on the next pass and by setOutput.
        getParamManager().setParamValue(e, action.getId(), "loopIndex", ParamDirection.INPUT, loopIndex);

        //logging parameter
        String childLogId = String.format("index_%s", loopIndex);
        String childLogName = String.format("index_%s", loopIndex);

        IFlowNodeLog childLog = getLog(e).createChildLog(
                childLogId, childLogName);

        setParentLog(e, childLog);
        mapParams.put(VariableBuilderFactory.getArrayItemIndexParamName(), loopIndex);
        childLog.logInputParams(mapParams);
    }

    // 首次调用时读取循环数组参数并缓存
    private void initLoopArrayValue(Execution e){
        // The group's definitions are fetched on every call, but only the first call uses them to
        // fill the cache.
        List<ParamDefinition> loopArrParamDefs = action.getParamByGroup("LOOP_ARR_GROUP");
        if (mapLoopArrayValue == null) {
            this.mapLoopArrayValue = new HashMap<>(loopArrParamDefs.size());
            loopArrParamDefs.forEach(paramDefinition -> {
                List<Object> listValue = (List<Object>) getParamManager().getParamValue(e, action, paramDefinition);
                mapLoopArrayValue.put((ArrayParamDefinition) paramDefinition, listValue);
            });
        }
    }

    /**
     * 设置输出泳道的数据
     */
    private void setOutput(Execution e){
        if(flowCancelledJudge(context, e)) {
            return;
        }

        List<ParamDefinition> outputParams = action.getOutputParams();
        outputParams.forEach(paramDefinition -> {
            Object value = getParamManager().getParamValue(e, action, paramDefinition);
            Object refValue = getParamManager().getParamValueByPath(e, paramDefinition.getReferencePath());
            int refNodeId = paramDefinition.getReferencePath().getNodeIdAtInt();
            // For a reference whose node lies in this loop's block, values accumulate: the
            // referenced value is appended to the current output list, so a then b gives [a, b].
            // Any other reference is overwritten, keeping the last iteration's value.
            if(gaiFlow.getBlockNodeIdByActionId(refNodeId) == action.getId()){
                List<Object> listValue = toListValue(value);
                listValue.add(refValue);
                getParamManager().setParamValue(e, action, paramDefinition, listValue);
            } else {
                getParamManager().setParamValue(e, action, paramDefinition, refValue);
            }
        });

        //end the child log of the current iteration
        int loopIndex = (int)getParamManager().getParamValue(e, action.getId(), "loopIndex", ParamDirection.INPUT);
        FlowNodeLog loopLog = (FlowNodeLog) getLog(e);

        String childLogId = String.format("index_%s", loopIndex);
        FlowNodeLog logNodeLog = loopLog.getChildLogs().get(childLogId);
        logNodeLog.logEnd(new Result(Errors.OK));
    }

    /**
     * An existing list is returned as is, so appending changes the stored value in place; null or
     * any non-list value yields a new empty list.
     */
    public List<Object> toListValue(Object value){

        if(value instanceof List){
            return (List<Object>)value;
        }
        return new ArrayList<>(1);
    }

    @Override
    protected Map<String, Object> getInputParamMap(Execution e){
        List<ParamDefinition> paramDefList = action.getParamByGroup(action.getInputParamGroup());
        // Loop array params are reported with the ordinary input group; if names clash, the later
        // array entry replaces the earlier value in the map.
        paramDefList.addAll(action.getParamByGroup("LOOP_ARR_GROUP"));

        Map<String, Object> mapResult = new HashMap<>(paramDefList.size());

        for(ParamDefinition paramDef : paramDefList){
            String paramName = paramDef.getName();
            Object paramValue = getParamManager().getParamValue(e, action, paramDef);
            mapResult.put(paramName, paramValue);
        }

        return mapResult;
    }


}
