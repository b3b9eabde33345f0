/*
 * Runs a batch or parallel node over list-valued inputs. Before the loop, onApplicationInvoke
 * takes the length of the shortest list input, caps it at the batch limit, and publishes the index
 * list 0..n-1 and this node's log id as node parameters. The builder factory's custom events then
 * fire on the inner block node's execution. The set-variables event picks the element at
 * BatchIndex from each array input and opens a child log "parent.index_i". The set-output event
 * collects that item's outputs, either from reference paths (parallel) or from the properties of
 * outputList's item (batch). On suspend or terminate the child log is closed with an error. All
 * state passes through the parameter manager under the names "BatchIndexArray", "PARENT_LOG_ID"
 * and "BatchIndex".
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
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.flow.biz.IFlowNodeLog;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.impl.BatchProcessNodeBuilderFactory;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 批处理节点
 **/
public class BatchProcessNodeApplicationImpl extends AbstractNodeApplication<BatchAction> {

    private static final Log logger = LogFactory.getLog(BatchProcessNodeApplicationImpl.class);

    public BatchProcessNodeApplicationImpl(Context context, Flow gaiFlow, BatchAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        //这里启动执行之前，进行判断，输入参数定义的array类型参数value，取最小的值，当作数组下标(长度)。
        //初始化为-1，这个值没被重置，则判定为未配置，抛出异常
        int minArraySize = -1;
        // Only List values count toward the size; inputs with any other value are ignored. For
        // example, lists of length 3 and 2 with a batch limit of 1 give 1; the same lists with
        // limit 10 give 2.
        List<ParamDefinition> inputParamDef = action.getBatchInputParams();
        for (ParamDefinition paramDefinition : inputParamDef) {
            Object value = getParamManager().getParamValue(e, action, paramDefinition);
            if (value instanceof List) {
                List<Object> listValue = (List<Object>) value;
                if (minArraySize == -1) {
                    //首次给定
                    minArraySize = listValue.size();
                } else {
                    //取最小值
                    minArraySize = Math.min(minArraySize, listValue.size());
                }
            }
        }
        // 不能超过batchLimit
        minArraySize = Math.min(minArraySize, action.getBatchLimit());
        // A value of -1 means no list-valued input was found. The error text differs for parallel
        // nodes and batch nodes.
        if (minArraySize == -1) {
            if (action instanceof ParallelAction) {
                throw new KDBizException(Errors.nodeExecuteError(action.getName(), ResManager.loadKDString("未配置输入参数。", "BatchProcessNodeApplicationImpl_0", "ai-gai-core", new Object[0])));
            } else {
                throw new KDBizException(Errors.nodeExecuteError(action.getName(), ResManager.loadKDString("未配置批处理参数。", "BatchProcessNodeApplicationImpl_1", "ai-gai-core", new Object[0])));
            }
        }
        // One index per item to process; for example, a size of 3 gives [0, 1, 2].
        List<Integer> batchIndexList = new ArrayList<>(minArraySize);
        for (int i = 0; i < minArraySize; i++) {
            batchIndexList.add(i);
        }
        //设置每次传递一个下标给子流程，方便子流程使用。
        getParamManager().setParamValue(e, action.getId(), "BatchIndexArray", ParamDirection.INPUT, batchIndexList);
        //记录父log的id，供子log使用
        IFlowNodeLog batchLog = getLog(e);
        // The parent log id is stored so that setBatchItemVariables can give each item's log the
        // id "parent.index_i" and link it back to this node's log.
        getParamManager().setParamValue(e, action.getId(), "PARENT_LOG_ID", ParamDirection.INPUT, ((FlowNodeLog) batchLog).getId());
    }

    @Override
    protected void onListenerEvent(Execution e, Event event) {
        // Only events raised on the inner block node's execution are handled; events of other
        // executions get no handling in this method.
        if (isBatchBlockNodeExecution(e)) {
            if (event == BatchProcessNodeBuilderFactory.EVENT_SET_VARIABLES) {
                //为batchblock节点只设置参数
                setBatchItemVariables(e);
            } else if (event == BatchProcessNodeBuilderFactory.EVENT_SET_OUTPUT) {
                setBatchOutPutItemVariables(e);
            } else if (event == Event.ON_SUSPENED || event == Event.ON_TERMINATED) {
                FlowNodeLog batchIndexLog = (FlowNodeLog) getLog(e);
                // A runtime error, when present, supplies the child log's error code. Without one,
                // the generic suspend or terminate code is used, depending on the event.
                Throwable error = e.getRuntime().getError();
                ErrorCode errorCode;
                if (error != null) {
                    errorCode = getErrorCode(error, "");
                } else {
                    if (event == Event.ON_SUSPENED) {
                        errorCode = getFlowSuspendErrorCode();
                    } else {
                        errorCode = getFlowTerminateErrorCode();
                    }
                }
                batchIndexLog.logEnd(new Result(errorCode));
                TraceUtil.saveFlowLog((FlowNodeLog) getLog(e));
            }
        }
    }


    private boolean isBatchBlockNodeExecution(Execution e) {
        // The block node id is derived from this action's id, so the match ties the execution to
        // this particular batch node.
        return e.getDefine().getId().equals(BatchProcessNodeBuilderFactory.getBacthProcessBlockNodeId(action.getId()));
    }

    /**
     * parallelaction上，需要取自己的那个内部result
     */
    private void setParallelActionOutputItemVariables(Execution e) {
        // For each array output parameter, the value at its reference path becomes that item's
        // output variable. Null values are not written but are still logged under the item name.
        List<ParamDefinition> outputParamDefList = action.getBatchOutputParams();
        Map<String, Object> mapParams = new LinkedHashMap<>(outputParamDefList.size());
        for (ParamDefinition paramDefinition : outputParamDefList) {
            if (paramDefinition instanceof ArrayParamDefinition) {
                ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
                Object refValue = getParamManager().getParamValueByPath(e, paramDefinition.getReferencePath());
                String outItemParamName = VariableBuilderFactory.getArrayItemParamName(arrayParamDefinition);
                if (refValue != null) {
                    getParamManager().setParamValue(e, action.getId(), outItemParamName, ParamDirection.OUTPUT, refValue);
                }
                mapParams.put(outItemParamName, refValue);
            }
        }
        FlowNodeLog batchIndexLog = (FlowNodeLog) getLog(e);
        batchIndexLog.logOutputParams(mapParams);
        // Ends and saves the per-item log as successful, closing the child log opened in
        // setBatchItemVariables.
        batchIndexLog.logEnd(new Result(Errors.OK));
        TraceUtil.saveFlowLog((FlowNodeLog) getLog(e));
    }

    private void setBatchOutPutItemVariables(Execution e) {
        if (action instanceof ParallelAction) {
            setParallelActionOutputItemVariables(e);
        } else {
            setBatchActionOutputItemVariables(e);
        }
    }

    private void setBatchActionOutputItemVariables(Execution e) {
        // 需要固定给子流程定义outputitem定义，里面是一个对象，获取对象里面的属性值
        List<ParamDefinition> outputParamDefList = action.getBatchOutputParams();
        Map<String, Object> mapParams = new LinkedHashMap<>(outputParamDefList.size());
        // 批处理子节点输出参数为outputList，其他随便定义
        if (outputParamDefList.isEmpty()) {
            throw new KDBizException(Errors.nodeExecuteError(action.getName(), ResManager.loadKDString("批量调用模式必须设置输出参数【outputList】。", "BatchProcessNodeApplicationImpl_2", "ai-gai-core", new Object[0])));
        }
        for (ParamDefinition paramDefinition : outputParamDefList) {
            if (!paramDefinition.getName().equals("outputList")) {
                continue;
            }
            if (!(paramDefinition instanceof ArrayParamDefinition)) {
                continue;
            }
            ArrayParamDefinition outputListParamDef = (ArrayParamDefinition) paramDefinition;
            ObjectParamDefinition itemParamDef = (ObjectParamDefinition) outputListParamDef.getItemDefinition();
            Map<String, Object> itemValueMap = new HashMap<>(itemParamDef.getProperties().size());
            // Each property of the item object is read as a parameter of this node and collected
            // by name. The resulting map is written as the array's item variable.
            for (ParamDefinition property : itemParamDef.getProperties()) {
                Object propertyValue = getParamManager().getParamValue(e, action, property);
                itemValueMap.put(property.getName(), propertyValue);
            }
            String outItemParamName = VariableBuilderFactory.getArrayItemParamName(outputListParamDef);
            getParamManager().setParamValue(e, action.getId(), outItemParamName, ParamDirection.OUTPUT, itemValueMap);
            mapParams.put(outItemParamName, itemValueMap);
        }
        FlowNodeLog batchIndexLog = (FlowNodeLog) getLog(e);
        batchIndexLog.logOutputParams(mapParams);
        batchIndexLog.logEnd(new Result(Errors.OK));
        TraceUtil.saveFlowLog((FlowNodeLog) getLog(e));
    }


    private void setBatchItemVariables(Execution e) {

        List<ParamDefinition> inputParamDef = action.getBatchInputParams();
        //根据当前的下标，去取list中对应的元素值，赋给当前表达式自定义的变量
        int batchIndex = (int) getParamManager().getParamValue(e, action.getId(), "BatchIndex", ParamDirection.INPUT);
        Map<String, Object> mapParams = new LinkedHashMap<>(inputParamDef.size());
        for (ParamDefinition paramDefinition : inputParamDef) {
            if (paramDefinition instanceof ArrayParamDefinition) {
                ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
                Object value = getParamManager().getParamValue(e, action, arrayParamDefinition);
                if (!(value instanceof List)) {
                    continue;
                }
                List<Object> listValue = (List<Object>) value;
                // Each list input's element at the current index is written to that array's item
                // variable. Non-list values are skipped and get no item variable.
                getParamManager().setParamValue(e, action.getId(), VariableBuilderFactory.getArrayItemParamName(arrayParamDefinition), ParamDirection.INPUT, listValue.get(batchIndex));
                mapParams.put(VariableBuilderFactory.getArrayItemParamName(arrayParamDefinition), listValue.get(batchIndex));
            }
        }
        //记录一下当前元素的下标,子流程使用
        getParamManager().setParamValue(e, action.getId(), VariableBuilderFactory.getArrayItemIndexParamName(), ParamDirection.INPUT, batchIndex);
        mapParams.put(VariableBuilderFactory.getArrayItemIndexParamName(), batchIndex);
        // The id and name are the same text. For example, index 2 under parent log "L1" gives id
        // "L1.index_2", name "index_2" and parent "L1".
        String childLogId = String.format("index_%s", batchIndex);
        String childLogName = String.format("index_%s", batchIndex);
        // 构建子log
        FlowNodeLog log = (FlowNodeLog) getLog(e);
        String parentLogId = (String) getParamManager().getParamValue(e, action.getId(), "PARENT_LOG_ID", ParamDirection.INPUT);
        log.setId(String.format("%s.%s", parentLogId, childLogId));
        log.setName(childLogName);
        log.setParentId(parentLogId);
        log.logInputParams(mapParams);
        // The rewritten log becomes the parent log for this iteration, so nodes inside the block
        // are traced under it.
        setParentLog(e, log);
    }

    @Override
    protected Map<String, Object> getOutputParamMap(Execution e) {
        // Reports the batch output parameters by name for logging the node. A HashMap keeps no
        // order, and duplicate names keep the last value.
        List<ParamDefinition> paramDefList = action.getBatchOutputParams();
        Map<String, Object> mapResult = new HashMap<>(paramDefList.size());
        for (ParamDefinition paramDef : paramDefList) {
            String paramName = paramDef.getName();
            Object paramValue = getParamManager().getParamValue(e, action, paramDef);
            mapResult.put(paramName, paramValue);
        }
        return mapResult;
    }

    @Override
    protected Map<String, Object> getInputParamMap(Execution e) {
        // Same as getOutputParamMap, but for the batch input parameters, so the node log shows the
        // whole input lists rather than single items.
        List<ParamDefinition> paramDefList = action.getBatchInputParams();
        Map<String, Object> mapResult = new HashMap<>(paramDefList.size());
        for (ParamDefinition paramDef : paramDefList) {
            String paramName = paramDef.getName();
            Object paramValue = getParamManager().getParamValue(e, action, paramDef);
            mapResult.put(paramName, paramValue);
        }
        return mapResult;
    }

}
