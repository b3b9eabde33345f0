/*
 * Holds the settings of a node that answers from repository results: a RepoReplyConfig, input and
 * output variable lists, and the model parameters as a string. recordHistoryRecord reports OUTPUT
 * as the direction to record in history.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;

public class RepoReplyAction extends Action{
    
    /**
     * Has no default, so it is null until setRepoReplyConfig is called.
     */
    private RepoReplyConfig repoReplyConfig;
    private List<Var>       varList;
    private List<Var>       outputVarList;

    private  String modelParams;

    public RepoReplyConfig getRepoReplyConfig(){
        return repoReplyConfig;
    }
    
    public void setRepoReplyConfig(RepoReplyConfig repoReplyConfig){
        this.repoReplyConfig = repoReplyConfig;
    }
    
    public List<Var> getVarList(){
        return varList;
    }
    
    public void setVarList(List<Var> varList){
        this.varList = varList;
    }
    
    public List<Var> getOutputVarList(){
        return outputVarList;
    }
    
    public void setOutputVarList(List<Var> outputVarList){
        this.outputVarList = outputVarList;
    }


    public String getModelParams(){
        return modelParams;
    }

    public void setModelParams(String modelParams){
        this.modelParams = modelParams;
    }

    @Override
    public Optional<ParamDirection> recordHistoryRecord(){
        // Returns OUTPUT for every such node, unlike MessageAction, which returns INPUT.
        return Optional.of(ParamDirection.OUTPUT);
    }

}
