/*
 * Walks the end node's output mappings once and stores the converted definitions as its output
 * group, in mapping order; the input group is not touched.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;

/**
 * Desc: End参数迁移. Each output mapping becomes a public text output of the end node that
 * references the mapped upstream output (the flow result is text, as before).
 */
public class MigrateEnd extends AbstractMigrateAction<End> {

    public MigrateEnd(End action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        List<VarMapper> outParamMap = action.getOutParamMap();
        // With no mappings the method returns before setParams, so the output group keeps whatever
        // it held and is not replaced by an empty list.
        if (outParamMap == null || outParamMap.isEmpty()) {
            return;
        }
        List<ParamDefinition> outputParams = new ArrayList<>(outParamMap.size());
        for (VarMapper varMapper : outParamMap) {
            // The type is fixed to STRING regardless of the mapped output's type, and the
            // heterogeneous flag is set alongside it.
            ParamDefinition paramDefinition = LegacyMigrationHelper.convertVarMapper(varMapper, ParamType.STRING);
            paramDefinition.setHeterogeneousReference(true);
            paramDefinition.setDirection(ParamDirection.OUTPUT);
            paramDefinition.setVisibility(ParamVisibility.PUBLIC);
            outputParams.add(paramDefinition);
        }
        action.setParams(action.getOutputParamGroup(), outputParams);
    }
}
