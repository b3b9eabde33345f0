/*
 * Configures a question-rewrite step for one flow node. It holds the flow and node ids, a sync
 * flag, switches for reference resolution by knowledge base and by history, the repository ids for
 * it, the model name, a remember count and a context source. Every field except isSync and
 * rememberCount is null, 0 or false until set.
 */
package kd.ai.gai.core.engine.message;

import java.math.BigDecimal;
import java.util.List;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.enuz.process.LLMContextSource;

public class QuestionRewriteMessage extends Message {

    private long flowId;
    private int nodeId;

    /**
     * Defaults to false; the explicit initializer matches the Java default.
     */
    private boolean isSync = false;

    //进行指代消歧
    private boolean isNounRewrite;
    //是否需要进行指代消歧的用的会话
    private boolean isHistoryRewrite;
    //指代消歧用的知识库
    private List<String> nounRepoIds;
    /**
     * Unlike OpenAIChatMessage, the model is named here by a plain String, not by the LLM enum.
     */
    private String llm;
    /**
     * Starts at 3. The setter accepts any value, including null, and replaces this default.
     */
    private BigDecimal rememberCount = new BigDecimal(3);

    /**
     * Null until setContextSource is called.
     */
    private LLMContextSource contextSource;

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

    public boolean isNounRewrite() {
        return isNounRewrite;
    }

    public void setNounRewrite(boolean nounRewrite) {
        isNounRewrite = nounRewrite;
    }

    public boolean isHistoryRewrite() {
        return isHistoryRewrite;
    }

    public void setHistoryRewrite(boolean historyRewrite) {
        isHistoryRewrite = historyRewrite;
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

    public BigDecimal getRememberCount() {
        return rememberCount;
    }

    public void setRememberCount(BigDecimal rememberCount) {
        this.rememberCount = rememberCount;
    }

    public LLMContextSource getContextSource() {
        return contextSource;
    }

    public void setContextSource(LLMContextSource contextSource) {
        this.contextSource = contextSource;
    }
}
