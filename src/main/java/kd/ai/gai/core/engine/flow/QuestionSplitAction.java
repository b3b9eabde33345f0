/*
 * Holds the settings of a question-split node: a subset-split flag (false by default), a
 * semantic-split flag (true by default), noun repository ids, the model, and the model parameters
 * as a string.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

public class QuestionSplitAction extends Action{
    
    /**
     * 是否子集拆分
     */
    private boolean isSubsetSplit;
    /**
     * 是否语义完整
     */
    private boolean isSemanticSplit = true;
    /**
     * 分词库
     */
    private List<String> nounRepoIds;
    /**
     * 拆分模型
     */
    private String llm;
    /**
     * 模型参数
     */
    private String modelParams;
    public boolean isSubsetSplit(){
        return isSubsetSplit;
    }
    
    public void setSubsetSplit(boolean subsetSplit){
        isSubsetSplit = subsetSplit;
    }
    
    /**
     * True unless set otherwise, because the field initializer sets it to true.
     */
    public boolean isSemanticSplit(){
        return isSemanticSplit;
    }
    
    public void setSemanticSplit(boolean semanticSplit){
        isSemanticSplit = semanticSplit;
    }
    
    public List<String> getNounRepoIds(){
        return nounRepoIds;
    }
    
    public void setNounRepoIds(List<String> nounRepoIds){
        this.nounRepoIds = nounRepoIds;
    }
    
    public String getLlm(){
        return llm;
    }
    
    public void setLlm(String llm){
        this.llm = llm;
    }
    
    public String getModelParams(){
        return modelParams;
    }
    
    public void setModelParams(String modelParams){
        this.modelParams = modelParams;
    }

}
