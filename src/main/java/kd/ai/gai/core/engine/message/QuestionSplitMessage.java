/*
 * Configures a question-split step for one flow node. It holds the flow and node ids, a sync flag,
 * switches for subset and semantic splitting, repository ids and a model name. The only
 * constructor requires the two switches and the repository ids, and the ids and model name are set
 * afterwards.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.engine.Message;

public class QuestionSplitMessage extends Message {

    private long flowId;
    private int nodeId;

    /**
     * Defaults to false, as in QuestionRewriteMessage.
     */
    private boolean isSync = false;

    //进行子集拆分
    private boolean isSubsetSplit;
    //进行语义拆分
    private boolean isSemanticSplit;
    //指代消歧用的知识库
    private List<String> nounRepoIds;
    private String llm;

    /**
     * No no-argument constructor exists, so every instance starts with these three values. flowId
     * and nodeId stay 0 and llm stays null until set.
     */
    public QuestionSplitMessage(boolean isSubsetSplit, boolean isSemanticSplit, List<String> nounRepoIds) {
        this.isSubsetSplit = isSubsetSplit;
        this.isSemanticSplit = isSemanticSplit;
        this.nounRepoIds = nounRepoIds;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public boolean isSubsetSplit() {
        return isSubsetSplit;
    }

    public void setSubsetSplit(boolean subsetSplit) {
        isSubsetSplit = subsetSplit;
    }

    public boolean isSemanticSplit() {
        return isSemanticSplit;
    }

    public void setSemanticSplit(boolean semanticSplit) {
        isSemanticSplit = semanticSplit;
    }

    public List<String> getNounRepoIds() {
        return nounRepoIds;
    }

    public void setNounRepoIds(List<String> nounRepoIds) {
        this.nounRepoIds = nounRepoIds;
    }

    public String getLlm() {
        return llm;
    }

    public void setLlm(String llm) {
        this.llm = llm;
    }

    @Override
    public String toString() {
        // Shows only the two split switches and the repository ids, with no separators between
        // them. For example, it yields
        // "QuestionSplitMessage{isSubsetSplit=trueisSemanticSplit=falsenounRepoIds=[a]}". flowId,
        // nodeId, isSync and llm do not appear.
        return "QuestionSplitMessage{" +
                "isSubsetSplit=" + isSubsetSplit +
                "isSemanticSplit=" + isSemanticSplit +
                "nounRepoIds=" + nounRepoIds +
                '}';
    }
}
