/*
 * Builds a light summary of a flow node for variable selection. The parse method copies id, name
 * and type from any Node and, for a DesignNode, also copies its output and two-way parameter
 * definitions into a fresh list. The list field starts out empty, so the summary of a non-design
 * node still carries a non-null list. It stays that way unless a caller later passes null to the
 * setter.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.node.DesignNode;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * 流程节点的简要信息：供设计器列出上游节点或块内节点（变量选择）时使用，包括节点 id、名称、类型，
 * 以及节点对外提供的出参定义。
 */
public class ProcessNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private ProcessNodeType nodeType;
    // 节点出参（方向为输出或双向）
    private List<ParamDefinition> outputParams = new ArrayList<>();

    public ProcessNode() {
    }

    /**
     * Takes id, name and type from the node; a design node (an action) also gives its output and
     * two-way parameters. Other nodes get an empty parameter list.
     */
    public static ProcessNode parse(Node node) {
        ProcessNode processNode = new ProcessNode();
        processNode.setId(node.getId());
        processNode.setName(node.getName());
        processNode.setNodeType(node.getNodeType());
        // Only DesignNode exposes parameters by direction; any other node keeps the empty list set
        // at construction.
        if (node instanceof DesignNode) {
            List<ParamDefinition> params = ((DesignNode) node).getParamByDirection(ParamDirection.OUTPUT, ParamDirection.BOTH);
            // A null answer from the design node leaves the default empty list in place instead of
            // storing null.
            if (params != null) {
                // Copies into a new ArrayList, so adding to or removing from the summary's list
                // does not change the list the design node returned; the ParamDefinition elements
                // themselves are shared.
                processNode.setOutputParams(new ArrayList<>(params));
            }
        }
        return processNode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ProcessNodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(ProcessNodeType nodeType) {
        this.nodeType = nodeType;
    }

    public List<ParamDefinition> getOutputParams() {
        return outputParams;
    }

    public void setOutputParams(List<ParamDefinition> outputParams) {
        this.outputParams = outputParams;
    }
}
