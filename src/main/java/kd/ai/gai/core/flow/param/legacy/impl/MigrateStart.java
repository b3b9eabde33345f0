/*
 * Rebuilds the start node's two groups from its Var lists: the input group from inputVars and the
 * session group from sessionVars. Each Var is first copied into a fresh Var, so the conversion
 * sees only the fields chosen here and the action's own Var objects are not passed on. A null list
 * gives an empty group, which is still written.
 */
package kd.ai.gai.core.flow.param.legacy.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;

/**
 * Desc: Start参数迁移. The flow inputs (inputVars) become public BOTH parameters of the start
 * node's input group, filled from the start message's in-params by name at run time; the session
 * variables (sessionVars) become the "session" group, their values as defaults.
 */
public class MigrateStart extends AbstractMigrateAction<Start> {

    public MigrateStart(Start action) {
        super(action);
    }

    @Override
    public void migrateParams() {
        List<Var> inputVars = action.getInputVars() == null ? Collections.emptyList() : action.getInputVars();
        List<ParamDefinition> inputParams = new ArrayList<>(inputVars.size());
        for (Var var : inputVars) {
            // The value is filled from the in-params, so the var is converted without a constant.
            ParamDefinition paramDefinition = LegacyMigrationHelper.convertVar(new Var(var.getName(), var.getType(), var.getDesc()));
            // Inputs are BOTH, unlike the session parameters, which are OUTPUT; the display name
            // is the plain variable name.
            paramDefinition.setDirection(ParamDirection.BOTH);
            paramDefinition.setVisibility(ParamVisibility.PUBLIC);
            paramDefinition.setDisplayName(var.getName());
            inputParams.add(paramDefinition);
        }
        action.setParams(action.getInputParamGroup(), inputParams);

        List<Var> sessionVars = action.getSessionVars() == null ? Collections.emptyList() : action.getSessionVars();
        List<ParamDefinition> sessionParams = new ArrayList<>(sessionVars.size());
        for (Var var : sessionVars) {
            // Unlike the input copies, this copy carries the value and the extra true flag into
            // the conversion.
            Var defaultVar = new Var(var.getName(), var.getType(), var.getDesc(), true, var.getValue());
            ParamDefinition paramDefinition = LegacyMigrationHelper.convertVar(defaultVar);
            // A definition the conversion did not make constant gets source DYNAMIC; a constant
            // keeps the source it was given.
            if (!paramDefinition.isConstant()) {
                paramDefinition.setSource(ParamSource.DYNAMIC);
            }
            paramDefinition.setDirection(ParamDirection.OUTPUT);
            paramDefinition.setVisibility(ParamVisibility.PUBLIC);
            paramDefinition.setDisplayName(var.getName());
            // A fresh one-entry map tags the parameter with the session group name under the key
            // "group", replacing any custom properties it had.
            Map<String, String> customProperties = new HashMap<>(1);
            customProperties.put("group", Start.SESSION_GROUP);
            paramDefinition.setCustomProperties(customProperties);
            sessionParams.add(paramDefinition);
        }
        action.setParams(Start.SESSION_GROUP, sessionParams);
    }
}
