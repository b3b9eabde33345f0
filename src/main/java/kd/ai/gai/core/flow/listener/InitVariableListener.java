/*
 * Flow listener that initializes the variables owned by the node being executed. It acts only on
 * NodeImpl definitions that are flagged REQUIRES_INIT_VARIABLES and carry a NODE_ID. It then scans
 * the parent node and the node itself for variables flagged REQUIRES_INIT whose NODE_ID equals the
 * current node. Each such variable with a ParamDefinition gets its value set through a
 * ParamManager, except the flow root's input variables.
 */
package kd.ai.gai.core.flow.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.build.attribute.VariableAttribute;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.plugin.Listener;

public class InitVariableListener implements Listener {


    @Override
    public void execute(Execution e) {
        try {
            // Any exception, including a bad cast of an attribute, is reported to the execution
            // instead of propagating out of the listener.
            initVariable(e);
        } catch (Exception ex) {
            e.appFailed(ex);
        }
    }

    public void initVariable(Execution e) {
        if (!(e.getDefine() instanceof NodeImpl)) {
            //暂不处理
            return;
        }
        NodeImpl nodeImpl = (NodeImpl)e.getDefine();
        Object bRequireInitVars = nodeImpl.getAttribute(NodeAttribute.REQUIRES_INIT_VARIABLES.name());
        // A missing flag counts as false.
        if(bRequireInitVars == null || !(boolean)bRequireInitVars) {
            //该节点不需要初始化局部变量
            return;
        }
        Object curNodeId = nodeImpl.getAttribute(NodeAttribute.NODE_ID.name());
        if(curNodeId == null){
            //当前节点ID为空
            return;
        }
        // The attribute must hold an Integer; otherwise the cast throws and execute reports the
        // failure.
        int currentNodeId = (int)curNodeId;
        //初始化父节点及本节点中属于本节点的变量值
        initNodeVariable(e, currentNodeId, nodeImpl.getParent());
        // The parent is scanned first, so variables declared on the parent but owned by this node
        // are set before the node's own ones; a null parent is skipped inside initNodeVariable.
        initNodeVariable(e, currentNodeId, nodeImpl);
    }

    /**
     * 初始化节点变量
     */
    private void initNodeVariable(Execution e, int currentNodeId, NodeImpl nodeImpl) {
        if(nodeImpl == null){
            return;
        }
        Map<String, VariableImpl> mapVariables = new HashMap<>(nodeImpl.getVariables().size());
        Map<String, VariableImpl> mapInputVariables = new HashMap<>(1);
        // For the root node, the flow-level variable set replaces the node's own, and the flow's
        // input variables are collected so they are left untouched. Duplicate input names make
        // toMap throw. Other nodes keep an empty input map, so the input check below never skips
        // anything for them.
        if(nodeImpl.getId().equals(nodeImpl.getFlow().getRoot().getId())) {
            //如果是开始节点，则需要配置全量变量，包括继承的全局变量
            mapVariables.putAll(nodeImpl.getFlow().getVariables());
            mapInputVariables = nodeImpl.getFlow().getInputVariables().stream().collect(Collectors.toMap(VariableImpl::getName, Function.identity()));
        } else {
            mapVariables.putAll(nodeImpl.getVariables());
        }

        for (VariableImpl variable : mapVariables.values()) {
            Object bRequireInit = variable.getAttribute(VariableAttribute.REQUIRES_INIT.name());
            if(bRequireInit == null || !(boolean)bRequireInit) {
                continue;
            }
            // Once REQUIRES_INIT is true, NODE_ID must be present as an Integer, because a null
            // would fail on unboxing.
            int varNodeId = (int)variable.getAttribute(VariableAttribute.NODE_ID.name());
            if(currentNodeId != varNodeId){
                //不初始化非本节点的变量
                continue;
            }
            if (mapInputVariables.containsKey(variable.getName())) {
                //不初始化输入变量
                continue;
            }
            // Variables without a definition cannot be initialized and are skipped silently.
            if(variable.getAttribute(VariableAttribute.PARAM_DEFINITION.name()) == null) {
                continue;
            }
            //初始化变量值
            ParamDefinition paramDefinition = (ParamDefinition)variable.getAttribute(VariableAttribute.PARAM_DEFINITION.name());
            // The factory is called once for each variable that passes all the checks above.
            ParamManagerFactory.createParamManager().initParamValue(e, variable, paramDefinition);
        }
    }

}
