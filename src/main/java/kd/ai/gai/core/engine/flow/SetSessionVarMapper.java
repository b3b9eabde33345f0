/*
 * Extends SetVarMapper with the operation to apply to a session variable and a type string. It
 * only stores and returns the two values.
 */
package kd.ai.gai.core.engine.flow;

import kd.ai.gai.core.enuz.VariableOpEnum;

public class SetSessionVarMapper extends SetVarMapper{
    
    private VariableOpEnum  variableOp;
    
    private String          type;
    
    
    public VariableOpEnum getVariableOp(){
        return variableOp;
    }
    
    public void setVariableOp(VariableOpEnum variableOp){
        this.variableOp = variableOp;
    }
    
    public String getType(){
        return type;
    }
    
    public void setType(String type){
        this.type = type;
    }
}
