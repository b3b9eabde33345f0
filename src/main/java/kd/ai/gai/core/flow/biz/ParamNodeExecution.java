/*
 * Turns a node's declared parameters into ordered name-to-value maps and back, always going
 * through a param manager obtained fresh from the factory. Reads go parameter by parameter in
 * declaration order. Writes convert each value with the definition's narrow and fall back to the
 * raw value when conversion throws. toStringMap and getUserInput share one text conversion, so
 * values are rendered the same wherever a node needs text.
 */
package kd.ai.gai.core.flow.biz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.FormatDateParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.misc.Json;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 节点参数读写
 * <p>
 * Reads and writes the node's parameter values in the execution through the param manager: the
 * inputs and outputs as name-to-value maps, outputs set from a result map, and the user input of
 * the run.
 */
public abstract class ParamNodeExecution<T extends Action> extends NodeExecution<T> {

    private static final Log logger = LogFactory.getLog(ParamNodeExecution.class);

    /** The start node's user input parameter. */
    private static final String USER_INPUT_PARAM = "system.user_input";

    public ParamNodeExecution(Context context, Flow gaiFlow, T action) {
        super(context, gaiFlow, action);
    }

    /**
     * Asks the factory on every call; a subclass can override this to supply another manager for
     * all reads and writes here.
     */
    public IParamManager getParamManager() {
        return ParamManagerFactory.createParamManager();
    }

    /**
     * Values of the node's input parameters by name, in declaration order (null when unset); a
     * formatted date parameter gives its text.
     */
    protected Map<String, Object> getInputParamMap(Execution e) {
        return getParamMap(e, action.getInputParams());
    }

    /** Values of the node's output parameters by name, in declaration order (null when unset). */
    protected Map<String, Object> getOutputParamMap(Execution e) {
        return getParamMap(e, action.getOutputParams());
    }

    private Map<String, Object> getParamMap(Execution e, List<ParamDefinition> paramDefinitions) {
        // Sized to the definition count; a duplicate parameter name keeps its first position but
        // takes the later value.
        Map<String, Object> result = new LinkedHashMap<>(paramDefinitions.size());
        IParamManager paramManager = getParamManager();
        for (ParamDefinition paramDefinition : paramDefinitions) {
            Object value = paramManager.getParamValue(e, action, paramDefinition);
            if (paramDefinition instanceof FormatDateParamDefinition) {
                // A date kept as a point in time is handed on in the parameter's text pattern.
                value = narrow(paramDefinition, value);
            }
            result.put(paramDefinition.getName(), value);
        }
        return result;
    }

    /**
     * Sets each output parameter of the node that the map names to its value, converted to the
     * parameter's type (JSON text to an object, text to a number, ...); a value that does not
     * convert is kept as it is. Outputs the map does not name are left unchanged.
     */
    protected void setOutputParams(Execution e, Map<String, ?> outputData) {
        // A null or empty map returns before any manager is created, so nothing is written.
        if (outputData == null || outputData.isEmpty()) {
            return;
        }
        IParamManager paramManager = getParamManager();
        for (ParamDefinition paramDefinition : action.getOutputParams()) {
            String name = paramDefinition.getName();
            // Uses containsKey rather than a null check, so a name mapped to null still sets that
            // output to null, while an absent name leaves it untouched.
            if (!outputData.containsKey(name)) {
                continue;
            }
            paramManager.setParamValue(e, action, paramDefinition, narrow(paramDefinition, outputData.get(name)));
        }
    }

    private Object narrow(ParamDefinition paramDefinition, Object value) {
        // Null skips conversion and is passed on as null.
        if (value == null) {
            return null;
        }
        try {
            return paramDefinition.narrow(value);
        } catch (RuntimeException ex) {
            logger.warn(String.format("output %s of node %s keeps its value unconverted: %s", paramDefinition.getName(),
                    action.getId(), ex.getMessage()));
            return value;
        }
    }

    /**
     * The map with each value as text: text as it is, maps, lists and other objects as JSON, dates
     * in the engine's date-time form, numbers in plain notation, null as "".
     */
    protected Map<String, String> toStringMap(Map<String, ?> map) {
        // Null input gives an empty map, never null; order follows the source map's iteration.
        Map<String, String> result = new LinkedHashMap<>(map == null ? 0 : map.size());
        if (map == null) {
            return result;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            result.put(entry.getKey(), toText(entry.getValue()));
        }
        return result;
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        // Arrays are checked by class because they share no interface with collections; all three
        // become JSON, so a List of 1 and 2 gives [1,2].
        if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            return JSON.toJSONString(value);
        }
        if (value instanceof Date) {
            return Json.DATE_TIME_FORMAT.get().format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent notation: BigDecimal 1E+3 gives "1000" where toString
            // would give "1E+3".
            return ((BigDecimal) value).toPlainString();
        }
        // Simple values use toString, so true gives "true" and an enum gives its constant name
        // unless the enum overrides toString.
        if (value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        // Beans (e.g. the start node's context) as JSON.
        return JSON.toJSONString(value);
    }

    /** The user's input of this run: the start node's system.user_input, "" when unset. */
    protected String getUserInput(Execution e) {
        // Read by start node id and parameter name in the OUTPUT direction, since the user input
        // is an output of the start node; a non-text value goes through toText.
        Object value = getParamManager().getParamValue(e, gaiFlow.getStart().getId(), USER_INPUT_PARAM, ParamDirection.OUTPUT);
        return value == null ? "" : toText(value);
    }
}
