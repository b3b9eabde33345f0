// Stand-in for the host platform class kd.bos.dataentity.OperateOption.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Named options of an operation (ignorewarn, isNeedSplit...).
 */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
