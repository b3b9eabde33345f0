package kd.ai.gai.core.flow.param.execution;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.Variable;

/**
 * 参数管理器接口
 * 定义参数值操作契约
 */
public interface IParamManager {
    /**
     * 初始化参数值
     * @param e 变量容器
     * @param variable 变量
     * @param paramDefinition 参数定义
     */
    void initParamValue(Execution e, Variable variable, ParamDefinition paramDefinition);

    /**
     * 设置参数值（基于节点ID和参数名称）
     * @param e 变量容器
     * @param nodeId 节点ID
     * @param paramName 参数名称
     * @param direction 参数方向
     * @param value 参数值
     */
    void setParamValue(Execution e, int nodeId, String paramName, ParamDirection direction, Object value);

    /**
     * 设置参数值
     * @param e 变量容器
     * @param node 节点
     * @param paramDefinition 参数定义
     * @param value 参数值
     */
    void setParamValue(Execution e, Node node, ParamDefinition paramDefinition, Object value);
    
    /**
     * 获取参数值（基于参数定义）
     */
    Object getParamValue(Execution e, Node node, ParamDefinition paramDefinition);
    
    /**
     * 获取参数值（基于节点ID和参数名称）
     */
    Object getParamValue(Execution e, int nodeId, String paramName, ParamDirection paramDirection);
    
    /**
     * 基于参数路径设置参数值
     * @param e 变量容器
     * @param nodeParamPath 参数路径
     * @param value 参数值
     */
    void setParamValueByPath(Execution e, NodeParamPath nodeParamPath, Object value);
    
    /**
     * 基于参数路径获取参数值
     */
    Object getParamValueByPath(Execution e, NodeParamPath nodeParamPath);


    /**
     * 查找变量
     */
    Variable findVariable(Execution e, Node node, ParamDefinition paramDefinition);

    /**
     * 清除参数值
     */
    void clearParamValue(Execution e, Node node, ParamDefinition paramDefinition);
}
