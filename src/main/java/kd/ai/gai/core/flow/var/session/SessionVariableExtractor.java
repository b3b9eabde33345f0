/*
 * Builds a snapshot of a flow's session variables from the Start node's parameters in the
 * "session" group. Each parameter's current value for the given execution is resolved through one
 * shared param manager. Each value is stored as a VariableInfo keyed by parameter name, and the
 * map is wrapped in SessionVarialbeData. Object and array values are turned into JSON text first,
 * so the snapshot holds plain values.
 */
package kd.ai.gai.core.flow.var.session;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.core.flow.var.NodeVariablesInfo;
import kd.ai.gai.flow.flow.core.Execution;

/**
 * 会话变量提取器
 * 
 *
 */
public class SessionVariableExtractor {

    private static final IParamManager paramManager = ParamManagerFactory.createParamManager();

    public static SessionVarialbeData getSessionVariableData(Execution e, Flow flow) {
        Start start = flow.getStart();
        List<ParamDefinition> outputParams = start.getParamByGroup("session");
        // Stays null when the Start node has no "session" group; an empty group gives data with an
        // empty map instead.
        SessionVarialbeData sessionVarialbeData = null;
        if (outputParams != null) {
            // A HashMap keeps no parameter order, and a later parameter with the same name
            // replaces an earlier one.
            Map<String, NodeVariablesInfo.VariableInfo> variables = new HashMap<>(outputParams.size());
            for (ParamDefinition outputParam : outputParams) {
                NodeVariablesInfo.VariableInfo varInfo = new NodeVariablesInfo.VariableInfo();
                varInfo.setName(outputParam.getName());
                // A parameter without a type is recorded with the type "UNKNOWN" rather than
                // failing.
                varInfo.setType(outputParam.getType() != null ? outputParam.getType().name() : "UNKNOWN");
                varInfo.setDesc(outputParam.getDescription());
                varInfo.setInput(false);
                // The value is read at call time, so the snapshot reflects the execution's state
                // at that moment.
                Object value = paramManager.getParamValue(e, start, outputParam);
                varInfo.setObjValue(convertToString(outputParam.getType(), value));
                variables.put(outputParam.getName(), varInfo);
            }
            sessionVarialbeData = new SessionVarialbeData(variables);
        }
        return sessionVarialbeData;
    }


    /**
     * Only non-null OBJECT or ARRAY values are serialized; for example, a list [1,2] becomes the
     * string "[1,2]". Every other type, and any null, is returned as the original object.
     */
    private static Object convertToString(ParamType type, Object value) {
        if (value != null && type != null) {
            switch (type) {
                case OBJECT:
                case ARRAY:
                    return JSONObject.toJSONString(value);
            }
        }
        return value;
    }
}
