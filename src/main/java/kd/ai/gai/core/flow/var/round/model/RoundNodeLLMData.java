/*
 * Holds what was captured for one execution of an LLM node: the node and execution ids, the
 * collected LLM data, the user input, and optionally the output message, the reasoning text and
 * the token cost, all as strings. Instances come from the two static factories, which write the
 * fields directly, or are filled through setters. Neither factory sets the nested
 * BatchStorageMetadata, so it stays null until setBatchStorageMetadata is called.
 */
package kd.ai.gai.core.flow.var.round.model;

/**
 * 轮次保存的LLM节点数据
 */
public class RoundNodeLLMData {
    // 节点ID
    private String nodeId;
    // 执行次数
    private int executionId;
    // LLM相关的收集的数据信息
    private String llmData;
    // 用户输入信息
    private String userInput;

    private String outputMessage;
    private String outputThink;
    /**
     * Kept as a string here, whereas RoundMeta keeps its token count as a long, so moving a value
     * between the two needs a conversion.
     */
    private String costToken;
    // 批量存储元数据
    private BatchStorageMetadata batchStorageMetadata;

    /**
     * Leaves outputMessage, outputThink and costToken null; createLLMDataWithOutput fills those as
     * well.
     */
    public static RoundNodeLLMData createLLMData(String nodeId, int executionId, String llmData, String userInput) {
        RoundNodeLLMData roundNodeLLMData = new RoundNodeLLMData();
        roundNodeLLMData.nodeId = nodeId;
        roundNodeLLMData.executionId = executionId;
        roundNodeLLMData.llmData = llmData;
        roundNodeLLMData.userInput = userInput;
        return roundNodeLLMData;
    }

    /**
     * Sets every field except batchStorageMetadata in one call, storing each string argument as
     * given, null included.
     */
    public static RoundNodeLLMData createLLMDataWithOutput(String nodeId, int executionId, String llmData, String userInput, String outputMessage, String outputThink, String costToken) {
        RoundNodeLLMData roundNodeLLMData = new RoundNodeLLMData();
        roundNodeLLMData.nodeId = nodeId;
        roundNodeLLMData.executionId = executionId;
        roundNodeLLMData.llmData = llmData;
        roundNodeLLMData.userInput = userInput;
        roundNodeLLMData.outputMessage = outputMessage;
        roundNodeLLMData.outputThink = outputThink;
        roundNodeLLMData.costToken = costToken;
        return roundNodeLLMData;
    }


    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public int getExecutionId() {
        return executionId;
    }

    public void setExecutionId(int executionId) {
        this.executionId = executionId;
    }

    public String getLlmData() {
        return llmData;
    }

    public void setLlmData(String llmData) {
        this.llmData = llmData;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public BatchStorageMetadata getBatchStorageMetadata() {
        return batchStorageMetadata;
    }

    public void setBatchStorageMetadata(BatchStorageMetadata batchStorageMetadata) {
        this.batchStorageMetadata = batchStorageMetadata;
    }

    public String getOutputMessage() {
        return outputMessage;
    }

    public void setOutputMessage(String outputMessage) {
        this.outputMessage = outputMessage;
    }

    public String getOutputThink() {
        return outputThink;
    }

    public void setOutputThink(String outputThink) {
        this.outputThink = outputThink;
    }

    public String getCostToken() {
        return costToken;
    }

    public void setCostToken(String costToken) {
        this.costToken = costToken;
    }

    /**
     * Has the same fields and behaviour as RoundNodeData.BatchStorageMetadata but is a distinct
     * type, so a value of one cannot be passed where the other is expected. Defaults are batch
     * false, null ids and zero counts.
     */
    public static class BatchStorageMetadata {
        private boolean batch;
        private String roundId;
        private String nodeId;
        private int totalChunks;
        private int originalSize;

        public BatchStorageMetadata() {
        }

        /**
         * The isBatched argument is stored in the batch field that isBatch returns.
         */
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
}
