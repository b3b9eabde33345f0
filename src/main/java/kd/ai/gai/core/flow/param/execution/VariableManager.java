/*
 * Keeps flow parameter values as variables in an Execution, each stored under an id that
 * VariableBuilderFactory builds from node, parameter name and direction. Overloads taking a Node
 * and ParamDefinition wrap the pair in a NodeVariableItem to get that id, while the others pass
 * node id, name and direction straight through. Path-based reads and writes first find the action
 * now executing, through the GAI flow attribute of the execution's flow definition and its
 * condition properties, and use it to pick the direction. Reads then hand the root value to
 * ParamValueHelper to follow the property segments, and initParamValue uses that path read to fill
 * reference parameters.
 */
package kd.ai.gai.core.flow.param.execution;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.build.NodeVariableItem;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.build.attribute.FlowAttribute;
import kd.ai.gai.core.flow.build.attribute.NodeAttribute;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.helper.ParamValueHelper;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.Variable;

/**
 * 变量参数管理器
 * 基于Execution变量容器的参数管理实现
 */
public class VariableManager implements IParamManager {

    public VariableManager() {
    }

    @Override
    public void initParamValue(Execution e, Variable variable, ParamDefinition paramDefinition) {
        // Without a definition the variable simply takes its own initial value.
        if (paramDefinition == null) {
            e.set(variable.getName(), variable.getInitValue());
            return;
        }

        // Stays null for a definition that is neither constant nor reference, so such a variable
        // is set to null.
        Object value = null;
        if (paramDefinition.isConstant()) {
            value = paramDefinition.getConstantValue();
        } else if (paramDefinition.isReference()) {
            // A reference takes the value found at its path at the moment this runs, passed
            // through the definition's narrow before it is stored.
            value = paramDefinition.narrow(getParamValueByPath(e, paramDefinition.getReferencePath()));
        }
        
        e.set(variable.getName(), value);
    }

    @Override
    public void setParamValue(Execution e, int nodeId, String paramName, ParamDirection paramDirection, Object value) {
        e.set(VariableBuilderFactory.getVariableId(nodeId,paramName,paramDirection), value);
    }

    @Override
    public void setParamValue(Execution e, Node node, ParamDefinition paramDefinition, Object value) {
        NodeVariableItem nodeVariableItem = new NodeVariableItem(node,paramDefinition);
        e.set(VariableBuilderFactory.getVariableId(nodeVariableItem), value);
    }
    
    @Override
    public Object getParamValue(Execution e, Node node, ParamDefinition paramDefinition) {
        NodeVariableItem nodeVariableItem = new NodeVariableItem(node,paramDefinition);
        return e.get(VariableBuilderFactory.getVariableId(nodeVariableItem));
    }
    
    @Override
    public Object getParamValue(Execution e,int nodeId,String paramName,ParamDirection paramDirection) {
    	return e.get(VariableBuilderFactory.getVariableId(nodeId,paramName,paramDirection));
    }
    
    @Override
    public void setParamValueByPath(Execution e, NodeParamPath nodeParamPath, Object value) {
        Action curExecuteAction = getCurrentExecuteAction(e);
        // The direction depends on the action currently executing; that action is null when the
        // flow carries no GAI flow attribute, and it is passed on as is.
        ParamDirection paramDirection = VariableBuilderFactory.getDirection(curExecuteAction,nodeParamPath.getNodeIdAtInt());
        // The node id string is parsed as an int, so a non-numeric id fails with
        // NumberFormatException.
        e.set(VariableBuilderFactory.getVariableId(Integer.parseInt(nodeParamPath.getNodeId()), nodeParamPath.getOutputParamName(), paramDirection), value);
    }

    @Override
    public Object getParamValueByPath(Execution e, NodeParamPath nodeParamPath) {
        // 获取基础值，再按属性路径解析
        String refNodeId = nodeParamPath.getNodeId();
        String refParamName = nodeParamPath.getOutputParamName();
        Action curExecuteAction = getCurrentExecuteAction(e);
        ParamDirection paramDirection = VariableBuilderFactory.getDirection(curExecuteAction,nodeParamPath.getNodeIdAtInt());
        // For a path parsed from 3.result[0].name this reads node 3's result variable, and
        // resolveValue then follows the segments 0 and name inside it.
        Object refRootValue = e.get(VariableBuilderFactory.getVariableId(Integer.parseInt(refNodeId), refParamName,paramDirection));
        return ParamValueHelper.resolveValue(refRootValue, nodeParamPath);
    }


    /**
     * 通过节点及参数定义查找对应变量
     */
    @Override
    public Variable findVariable(Execution e, Node node, ParamDefinition paramDefinition) {
        NodeVariableItem nodeVariableItem = new NodeVariableItem(node,paramDefinition);
        String variableId = VariableBuilderFactory.getVariableId(nodeVariableItem);
        return e.find(variableId);
    }

    /**
     * 清除参数值
     */
    @Override
    public void clearParamValue(Execution e, Node node, ParamDefinition paramDefinition) {
        Variable variable = findVariable(e,node, paramDefinition);
        e.clear(variable);
    }

    /**
     * 通过变量e获取流定义对象Flow
     */
    private Flow getFlow(Execution e){
        Object oGaiFlow = e.getDefine().getFlow().getAttribute(FlowAttribute.GAI_FLOW.name());
        if(oGaiFlow != null) return (Flow) oGaiFlow;
        return null;
    }

    /**
     * 通过变量e获取当前执行动作对象Action
     */
    private Action getCurrentExecuteAction(Execution e){
        Flow gaiFlow = getFlow(e);
        if(gaiFlow == null) return null;
        // The NODE_ID attribute is unboxed to int, so a missing attribute throws
        // NullPointerException.
        int currentActionId =  (Integer) e.getDefine().getAttribute(NodeAttribute.NODE_ID.name());
        // While a condition is being evaluated, the target node from EXECUTING_CONDITION_TONODE_ID
        // replaces the current node as the action that decides the direction.
        Object isExecutingCondition = e.getProperty("EXECUTING_CONDITION");
        if(isExecutingCondition != null && (Boolean)isExecutingCondition)
            currentActionId = (Integer) e.getProperty("EXECUTING_CONDITION_TONODE_ID");
        return gaiFlow.findActionById(currentActionId);
    }
}
