/*
 * Copies values between flow parameters. For each mapper it reads the target's current value and
 * the source value through the parameter manager, then writes the source value to the target path.
 * It logs the source and previous target values as inputs and the new target value as output,
 * labelled with the owning action names.
 */
package kd.ai.gai.core.flow.biz.application;

import java.util.List;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.flow.biz.IFlowNodeLog;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SetVariableNodeApplicationImpl extends AbstractNodeApplication<SetVariableAction> {
    private static final Log log = LogFactory.getLog(SetVariableNodeApplicationImpl.class);

    public SetVariableNodeApplicationImpl(Context context, Flow gaiFlow, SetVariableAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        // 遍历变量映射列表
        List<SetVarMapper> setParamMap = action.getSetParamMap();
        // A null or empty mapper list returns without logging.
        if (setParamMap == null || setParamMap.isEmpty()) {
            return;
        }
        IFlowNodeLog log = getLog(e);
        setParamMap.forEach(setVarMapper -> {
            //获取目前值
            Object oldValue = getParamManager().getParamValueByPath(e, setVarMapper.getInParamPath());
            //获取赋值源的参数值
            Object newValue = getParamManager().getParamValueByPath(e, setVarMapper.getOutParamPath());
            //更新参数值
            getParamManager().setParamValueByPath(e, setVarMapper.getInParamPath(), newValue);
            // Action names are looked up by each path's node id only to label the log entries. The
            // old value was read before the write, so the log shows the change.
            Action outAction = gaiFlow.findActionById(setVarMapper.getOutParamPath().getNodeIdAtInt());
            Action inAction = gaiFlow.findActionById(setVarMapper.getInParamPath().getNodeIdAtInt());
            log.logInput(String.format("%s.%s", outAction.getName(), setVarMapper.getOutParamPath().getOutputParamName()), newValue);
            log.logInput(String.format("%s.%s", inAction.getName(), setVarMapper.getInParamPath().getOutputParamName()), oldValue);
            log.logOutput(String.format("%s.%s", inAction.getName(), setVarMapper.getInParamPath().getOutputParamName()), newValue);
        });
    }
}
