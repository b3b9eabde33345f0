/*
 * A JSON-friendly record of one flow node's variables, held in a single map keyed by string. Input
 * and output variables share that map and are told apart only by VariableInfo's isInput flag;
 * getInputVars and getOutputVars each build a new name-to-value map on every call.
 * calculateDataSize estimates the node's payload from the string values alone. Positions of the
 * node and of each variable stay at Integer.MAX_VALUE until they are set.
 */
package kd.ai.gai.core.flow.var;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.flow.node.ExecutionNodeType;

/**
 * 节点变量信息
 * @description : 记录每个节点的变量信息，包括输入变量和输出变量, 简单实体，可包含列表、Map等简单可描述的对象，
 * 可被转为JSON，通用的执行过程中使用的对象，不要包含复杂的大运算的类，例如：AiClient
 */
public class NodeVariablesInfo {
    /**
     * 节点ID
     */
    private String nodeId;

    /**
     * 节点名称
     */
    private String nodeName;

    /**
     * 节点类型
     */
    private ExecutionNodeType executionNodeType;

    /**
     * 变量列表
     */
    private Map<String, VariableInfo> variables;

    /**
     * 节点在流程中的位置索引
     */
    private int nodeAt = Integer.MAX_VALUE;


    /**
     * The map starts empty, so the input, output and size methods work on a new instance without
     * setVariables being called.
     */
    public NodeVariablesInfo() {
        this.variables = new HashMap<>();
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public ExecutionNodeType getExecutionNodeType() {
        return executionNodeType;
    }

    public void setExecutionNodeType(ExecutionNodeType executionNodeType) {
        this.executionNodeType = executionNodeType;
    }

    public int getNodeAt() {
        return nodeAt;
    }

    public void setNodeAt(int nodeAt) {
        this.nodeAt = nodeAt;
    }

    public Map<String, VariableInfo> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, VariableInfo> variables) {
        this.variables = variables;
    }

    /**
     * 获取输入变量
     */
    public Map<String, String> getInputVars() {
        // Keys come from each variable's own name, not from its key in the map; two variables with
        // the same name collapse into one entry, and which value survives depends on HashMap
        // iteration order.
        Map<String, String> result = new HashMap<>();
        for (VariableInfo var : variables.values()) {
            if (var.isInput()) {
                result.put(var.getName(), var.getValue());
            }
        }
        return result;
    }

    /**
     * 获取输出变量
     */
    public Map<String, String> getOutputVars() {
        // Any variable whose input flag was never set counts as an output, because the flag
        // defaults to false.
        Map<String, String> result = new HashMap<>();
        for (VariableInfo var : variables.values()) {
            if (!var.isInput()) {
                result.put(var.getName(), var.getValue());
            }
        }
        return result;
    }

    /**
     * 变量信息结构
     */
    public static class VariableInfo {
        /**
         * 变量名称
         */
        private String name;

        /**
         * 变量类型
         */
        private String type;

        /**
         * 变量值
         */
        private String value;


        /**
         * 变量描述
         */
        private String desc;

        /**
         * 是否为输入变量
         */
        private boolean isInput;

        /**
         * 变量值映射表达式
         */
        private String valueKey;

        /**
         * 所在节点块中的位置
         */
        private int variableAt = Integer.MAX_VALUE;

        /**
         * 对象值，通用对象，例如：Container、Json等
         */
        private Object objValue;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        /**
         * False unless setInput(true) was called, which puts the variable in the output set.
         */
        public boolean isInput() {
            return isInput;
        }

        public void setInput(boolean input) {
            isInput = input;
        }

        public String getValueKey() {
            return valueKey;
        }

        public void setValueKey(String valueKey) {
            this.valueKey = valueKey;
        }

        /**
         * Integer.MAX_VALUE until setVariableAt is called, which is larger than any index that can
         * be set.
         */
        public int getVariableAt() {
            return variableAt;
        }

        public void setVariableAt(int variableAt) {
            this.variableAt = variableAt;
        }

        /**
         * Not read by getInputVars, getOutputVars or calculateDataSize, which all use only the
         * string value.
         */
        public Object getObjValue() {
            return objValue;
        }

        public void setObjValue(Object objValue) {
            this.objValue = objValue;
        }
    }

    /**
     * 计算该节点对象的数据大小
     * 通过累加所有变量值的长度来计算总数据大小
     * @return 返回节点对象的总数据大小（字符数）
     */
    public int calculateDataSize() {
        // Counts String.length() of each non-null value, that is UTF-16 units, and ignores names
        // and objValue; values "abc" and "hello" give 8.
        int size = 0;
        // A null or empty map gives 0.
        if (this.variables == null || this.variables.isEmpty()) {
            return size;
        }

        for (VariableInfo var : this.variables.values()) {
            if (var != null && var.getValue() != null) {
                size += var.getValue().length();
            }
        }
        return size;
    }


}
