/*
 * Snapshots a question-recommendation node's settings into a message. buildMessageByAction reads
 * each value from RecommendAction and stores it field by field, so the run and its trace work from
 * the same values. Several fields are boxed types and can hold null; unboxing such a field into a
 * primitive would throw a NullPointerException at the reader.
 */
package kd.ai.gai.core.engine.message;

import java.util.List;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.flow.RecommendAction;

/**
 * A question-recommendation node's settings as used for one run (and for its trace log): how
 * many questions to suggest and how (from knowledge repositories or by a model with a user
 * prompt).
 */
public class RecommendNodeMessage extends Message {

    private static final long serialVersionUID = 1L;

    private int nodeId;
    /**
     * Boolean rather than boolean, so null is possible; a reader that unboxes it must check for
     * null first.
     */
    private Boolean enable;
    private String question;
    private String generateWay;
    /**
     * Integer, so an unset count stays null rather than becoming 0.
     */
    private Integer generateNum;
    private List<Long> repoIdList;
    private String llmNumber;
    private String userPrompt;
    /**
     * Float, so an unset threshold stays null rather than becoming 0.0.
     */
    private Float similarity;
    private String modelParams;

    /**
     * Copies the node's settings; the action itself is left untouched.
     */
    public static RecommendNodeMessage buildMessageByAction(RecommendAction action) {
        // Each field is taken exactly as the action's getter returns it; this method makes no
        // copies of its own, including of the repository id list.
        RecommendNodeMessage message = new RecommendNodeMessage();
        message.setNodeId(action.getId());
        message.setEnable(action.getEnable());
        message.setQuestion(action.getQuestion());
        message.setGenerateWay(action.getGenerateWay());
        message.setGenerateNum(action.getGenerateNum());
        message.setRepoIdList(action.getRepoIdList());
        message.setLlmNumber(action.getLlmNumber());
        message.setUserPrompt(action.getUserPrompt());
        message.setSimilarity(action.getSimilarity());
        message.setModelParams(action.getModelParams());
        return message;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getGenerateWay() {
        return generateWay;
    }

    public void setGenerateWay(String generateWay) {
        this.generateWay = generateWay;
    }

    public Integer getGenerateNum() {
        return generateNum;
    }

    public void setGenerateNum(Integer generateNum) {
        this.generateNum = generateNum;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public String getLlmNumber() {
        return llmNumber;
    }

    public void setLlmNumber(String llmNumber) {
        this.llmNumber = llmNumber;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public Float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(Float similarity) {
        this.similarity = similarity;
    }

    public String getModelParams() {
        return modelParams;
    }

    public void setModelParams(String modelParams) {
        this.modelParams = modelParams;
    }
}
