/*
 * Adds only the legacy output mapping to the base action; the getter returns null unless an older
 * flow set it, since nothing here initialises it.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;

/**
 * The end node: its output parameters are the outputs of the flow. Older flows map the outputs
 * with outParamMap instead (migrated on first use).
 */
public class End extends Action {

    private static final long serialVersionUID = 1L;

    /**
     * 输出映射（旧格式）
     */
    @Deprecated
    private List<VarMapper> outParamMap;

    public List<VarMapper> getOutParamMap() {
        return outParamMap;
    }

    public void setOutParamMap(List<VarMapper> outParamMap) {
        this.outParamMap = outParamMap;
    }
}
