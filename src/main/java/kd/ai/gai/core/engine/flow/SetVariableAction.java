/*
 * Holds a set-variable node's mappings as its only state.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets variables inside a loop: each mapping writes the value at its out path into the variable
 * at its in path.
 */
public class SetVariableAction extends Action {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty and is recreated by the getter after a null set, so getSetParamMap always
     * returns a list that callers can add to.
     */
    private List<SetVarMapper> setParamMap = new ArrayList<>();

    public List<SetVarMapper> getSetParamMap() {
        if (setParamMap == null) {
            setParamMap = new ArrayList<>();
        }
        return setParamMap;
    }

    public void setSetParamMap(List<SetVarMapper> setParamMap) {
        this.setParamMap = setParamMap;
    }
}
