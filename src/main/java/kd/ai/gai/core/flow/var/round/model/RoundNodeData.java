/*
 * Records one execution of a node in a round: its node id, parent node id and execution id, its
 * parameters as name/type/value lists, an error message, timing and batch-storage details. Plain
 * and batch parameters live in separate lists, and the batchProcess flag steers which lists the
 * map views read. Fields and getters marked JSONField(serialize = false, deserialize = false) are
 * left out when fastjson converts the object. These are the LLM data, the LLM user input, the
 * linked virtual node data and the derived views, so they exist only in memory.
 */
package kd.ai.gai.core.flow.var.round.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 轮次保存的节点数据
 */
public class RoundNodeData {
    // 节点类型
    private String actionClass;
    // 节点ID
    private String nodeId;
    // 父节点ID
    private String parentNodeId;
    // 执行次数
    private int executionId;
    // 节点定位ID
    private int nodeAt = Integer.MAX_VALUE;
    // 输入参数，如果是批处理节点，不在此处存储，存储在batchInputParams中
    private List<NodeParamInfo> inputParams = new LinkedList<>();
    // 输出参数，如果是批处理节点，不在此处存储，存储在batchOutputParams中
    private List<NodeParamInfo> outputParams = new LinkedList<>();

    //批量迭代节点的输入参数，缺省情况下为空，当启用了批量接口迭代后生效；
    private List<NodeParamInfo> batchInputParams = new LinkedList<>();
    //批量迭代节点的输出参数，缺省情况为空，当启用了批处理后生效
    private List<NodeParamInfo> batchOutputParams = new LinkedList<>();


    //是否属于批量处理节点
    private boolean batchProcess = false;

    //是否为虚拟节点
    private boolean virtualNode = false;

    //节点错误消息
    private String errorMessage;

    //节点执行时间
    private long executionTime;

    //LLM节点数据
    @JSONField(serialize = false, deserialize = false)
    private RoundNodeLLMData llmNodeData;

    //LLM节点的用户输入
    @JSONField(serialize = false, deserialize = false)
    private String llmUserInput;

    // 关联的虚拟节点数据
    @JSONField(serialize = false, deserialize = false)
    private RoundNodeData virtualNodeData;

    // 批量存储元数据
    private BatchStorageMetadata batchStorageMetadata;

    /**
     * This leaves batchStorageMetadata null, whereas the four-argument constructor always creates
     * an empty one. Code reading getBatchStorageMetadata on objects built this way must allow for
     * null.
     */
    public RoundNodeData() {
    }

    public RoundNodeData(BatchStorageMetadata batchStorageMetadata) {
        this.batchStorageMetadata = batchStorageMetadata;
    }

    /**
     * Starts with an empty BatchStorageMetadata (batch false, counts 0). nodeAt stays at
     * Integer.MAX_VALUE until setNodeAt is called.
     */
    public RoundNodeData(String actionClass, String nodeId, String parentNodeId, int executionId) {
        this.actionClass = actionClass;
        this.nodeId = nodeId;
        this.parentNodeId = parentNodeId;
        this.executionId = executionId;
        this.batchStorageMetadata = new BatchStorageMetadata();
    }

    public void setNodeAt(int nodeAt) {
        this.nodeAt = nodeAt;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list show up here.
     */
    public void setInputParams(List<NodeParamInfo> inputParams) {
        this.inputParams = inputParams;
    }

    public void setOutputParams(List<NodeParamInfo> outputParams) {
        this.outputParams = outputParams;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getActionClass() {
        return actionClass;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getNodeAt() {
        return nodeAt;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public int getExecutionId() {
        return executionId;
    }

    public List<NodeParamInfo> getInputParams() {
        return inputParams;
    }

    public List<NodeParamInfo> getOutputParams() {
        return outputParams;
    }


    /**
     * batchProcess decides whether getInputParamsMap reads this list or inputParams.
     */
    public List<NodeParamInfo> getBatchInputParams() {
        return batchInputParams;
    }

    public void setBatchInputParams(List<NodeParamInfo> batchInputParams) {
        this.batchInputParams = batchInputParams;
    }

    public List<NodeParamInfo> getBatchOutputParams() {
        return batchOutputParams;
    }

    public void setBatchOutputParams(List<NodeParamInfo> batchOutputParams) {
        this.batchOutputParams = batchOutputParams;
    }

    public boolean isBatchProcess() {
        return batchProcess;
    }

    public void setBatchProcess(boolean batchProcess) {
        this.batchProcess = batchProcess;
    }

    public boolean isVirtualNode() {
        return virtualNode;
    }

    public void setVirtualNode(boolean virtualNode) {
        this.virtualNode = virtualNode;
    }

    /**
     * Builds a new name-to-value map from inputParams for a plain node, or from batchInputParams
     * for a batch node, never from both. Because it is a HashMap, list order is lost and a
     * repeated name keeps the last value, so [a=1, a=2] gives {a=2}.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<String, Object> getInputParamsMap() {
        Map<String, Object> inputParamsMap = new HashMap<>(8);
        if (!batchProcess) {
            for (NodeParamInfo paramInfo : inputParams) {
                inputParamsMap.put(paramInfo.getParamName(), paramInfo.getParamValue());
            }
            return inputParamsMap;
        }

        for (NodeParamInfo paramInfo : batchInputParams) {
            inputParamsMap.put(paramInfo.getParamName(), paramInfo.getParamValue());
        }

        return inputParamsMap;
    }

    /**
     * Reads outputParams only when batchProcess is false, then always adds batchOutputParams.
     * Later puts win, so a name present in both lists takes the batch value, and for a batch node
     * only batchOutputParams contribute.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<String, Object> getOutputParamsMap() {
        Map<String, Object> outputParamsMap = new HashMap<>(8);
        if (!batchProcess) {
            for (NodeParamInfo paramInfo : outputParams) {
                outputParamsMap.put(paramInfo.getParamName(), paramInfo.getParamValue());
            }
        }
        for (NodeParamInfo paramInfo : batchOutputParams) {
            outputParamsMap.put(paramInfo.getParamName(), paramInfo.getParamValue());
        }
        return outputParamsMap;
    }

    public String getLlmUserInput() {
        return llmUserInput;
    }

    public void setLlmUserInput(String llmUserInput) {
        this.llmUserInput = llmUserInput;
    }


    public RoundNodeLLMData getLlmNodeData() {
        return llmNodeData;
    }

    public void setLlmNodeData(RoundNodeLLMData llmNodeData) {
        this.llmNodeData = llmNodeData;
    }

    public RoundNodeData getVirtualNodeData() {
        return virtualNodeData;
    }

    /**
     * This link is excluded from JSON, so it does not survive a fastjson round trip.
     */
    public void setVirtualNodeData(RoundNodeData virtualNodeData) {
        this.virtualNodeData = virtualNodeData;
    }

    public BatchStorageMetadata getBatchStorageMetadata() {
        return batchStorageMetadata;
    }

    public void setBatchStorageMetadata(BatchStorageMetadata batchStorageMetadata) {
        this.batchStorageMetadata = batchStorageMetadata;
    }

    /**
     * This is an alias of getBatchStorageMetadata: both getter/setter pairs read and write the
     * same field.
     */
    public BatchStorageMetadata getRoundNodeBatchMeta() {
        return batchStorageMetadata;
    }

    public void setRoundNodeBatchMeta(BatchStorageMetadata batchStorageMetadata) {
        this.batchStorageMetadata = batchStorageMetadata;
    }


    public void setActionClass(String actionClass) {
        this.actionClass = actionClass;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public void setExecutionId(int executionId) {
        this.executionId = executionId;
    }

    /**
     * Holds one named parameter. paramType is kept as a string, while paramValue keeps whatever
     * object was given.
     */
    public static class NodeParamInfo {
        private String paramName;
        // 格式均以转化为字符串进行处理
        private String paramType;
        private Object paramValue;

        public NodeParamInfo() {
        }

        public NodeParamInfo(String paramName, String paramType, Object paramValue) {
            this.paramName = paramName;
            this.paramType = paramType;
            this.paramValue = paramValue;
        }

        public void setParamName(String paramName) {
            this.paramName = paramName;
        }

        public void setParamType(String paramType) {
            this.paramType = paramType;
        }

        public void setParamValue(Object paramValue) {
            this.paramValue = paramValue;
        }

        public String getParamName() {
            return paramName;
        }

        public String getParamType() {
            return paramType;
        }

        public Object getParamValue() {
            return paramValue;
        }
    }

    /**
     * Holds the batch flag (set from isBatched), the round and node ids, a chunk count and an
     * original size. It is a different type from RoundNodeLLMData.BatchStorageMetadata despite
     * having the same fields, so one cannot be assigned to the other.
     */
    public static class BatchStorageMetadata {
        private boolean batch;
        private String roundId;
        private String nodeId;
        private int totalChunks;
        private int originalSize;

        public BatchStorageMetadata() {
        }

        public BatchStorageMetadata(boolean isBatched, String roundId, String nodeId, int totalChunks, int originalSize) {
            this.batch = isBatched;
            this.roundId = roundId;
            this.nodeId = nodeId;
            this.totalChunks = totalChunks;
            this.originalSize = originalSize;
        }

        public boolean isBatch() {
            return batch;
        }

        public void setBatch(boolean batch) {
            this.batch = batch;
        }

        public void setRoundId(String roundId) {
            this.roundId = roundId;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        public void setTotalChunks(int totalChunks) {
            this.totalChunks = totalChunks;
        }

        public void setOriginalSize(int originalSize) {
            this.originalSize = originalSize;
        }

        public String getRoundId() {
            return roundId;
        }

        public String getNodeId() {
            return nodeId;
        }

        public int getTotalChunks() {
            return totalChunks;
        }

        public int getOriginalSize() {
            return originalSize;
        }
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(long executionTime) {
        this.executionTime = executionTime;
    }

    /**
     * 用于与消息节点的输出对接使用参数
     *
     * @param inputParamName 节点参数的参数名称
     * @return 返回参数内容格式化处理后的字符串
     */
    @JSONField(serialize = false, deserialize = false)
    public String getOutputParamValue(String inputParamName) {
        String inputParamValue = "";

        List<NodeParamInfo> outputParams = getOutputParams();
        // Scans outputParams only, never batchOutputParams, and reduce keeps the last match, so
        // entries x="a" then x="b" give "b". When nothing matches or the value is null the result
        // stays the empty string; any other value is turned into text with toString.
        NodeParamInfo outputNodeParamInfo = outputParams.stream().filter(inputParam -> inputParam.getParamName().equals(inputParamName)).reduce((first, second) -> second).orElse(null);
        if (outputNodeParamInfo != null && outputNodeParamInfo.getParamValue() != null) {
            inputParamValue = outputNodeParamInfo.getParamValue().toString();
        }
        return inputParamValue;
    }

    /**
     * 用于与消息节点的输入对接使用参数
     *
     * @return 返回参数内容格式化处理后的字符串
     */
    @JSONField(serialize = false, deserialize = false)
    public String getMessageOutputParamValue() {
        String inputParamValue = "";
        List<String> listInputParamValue = new ArrayList<>();
        List<NodeParamInfo> inputParams = getInputParams();
        // Reads inputParams rather than any output list. Non-null values are turned into text and
        // joined with newlines while nulls are skipped, so "a", null, "b" give "a\nb", and a null
        // list gives the empty string.
        if (inputParams != null) {
            for (NodeParamInfo inputParam : inputParams) {
                if (inputParam.getParamValue() != null) {
                    listInputParamValue.add(inputParam.getParamValue().toString());
                }
            }
            inputParamValue = String.join("\n", listInputParamValue);
        }
        return inputParamValue;
    }
}
