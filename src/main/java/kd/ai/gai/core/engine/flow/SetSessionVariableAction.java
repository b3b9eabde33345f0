package kd.ai.gai.core.engine.flow;

import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * Holds the settings of a node that sets session variables through a list of SetSessionVarMapper
 * entries, each carrying an operation and a type. recordHistoryRecord reports OUTPUT as the
 * direction to record in history.
 */
public class SetSessionVariableAction extends Action{

    /**
     * 参数映射。
     */
    private List<SetSessionVarMapper> setParamMap;

    @Override
    public Optional<ParamDirection> recordHistoryRecord(){
        return Optional.of(ParamDirection.OUTPUT);
    }

    /**
     * Null until setSetParamMap is called; nothing here supplies an empty default.
     */
    public List<SetSessionVarMapper> getSetParamMap(){
        return setParamMap;
    }
    public void setSetParamMap(List<SetSessionVarMapper> setParamMap){
        this.setParamMap = setParamMap;
    }

}
