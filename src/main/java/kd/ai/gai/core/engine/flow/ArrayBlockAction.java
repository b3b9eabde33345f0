/*
 * Lets a subclass compile references for only the parameter group it names as its array input. If
 * that group is absent from the map, nothing is compiled.
 */
package kd.ai.gai.core.engine.flow;

import java.util.Map;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

public abstract class ArrayBlockAction extends Action {

    /**
     * 获取数组输入参数分组key
     *
     * @return 数组输入参数分组key
     */
    protected abstract String getInputArrayGroupKey();

    public void compileArrayParamReference(Flow flow) {
        String groupKey = getInputArrayGroupKey();
        Map<String, ParamDefinition> definitionMap = this.getParams()
                .get(groupKey);
        if (definitionMap != null) {
            compileGroupParamReference(flow, definitionMap);
        }
    }
}
