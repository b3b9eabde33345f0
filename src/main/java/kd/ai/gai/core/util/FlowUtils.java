/*
 * Gives older flows their node-value helpers on top of the flow engine's executions and memories.
 * Values are written with setNodeProperty and read back through getMemoryProperties, which builds
 * a fresh merged map on every call. getNodePropertyStr, both getVarValue forms and toMessages all
 * read through it, so a write is seen by the next read with no cache to clear. toText and toList
 * turn stored values into the text and list shapes the old variable types expect.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.build.FlowBuilderFactory;
import kd.ai.gai.core.flow.build.attribute.VariableAttribute;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.misc.Json;

import org.apache.commons.lang3.StringUtils;

/**
 * Node values of older (PROPERTY mode) flows.
 * <p>
 * In PROPERTY mode a node's value is a memory property named "VAR_VALUE_&lt;nodeId&gt;.&lt;name&gt;".
 * A node sets it in its own execution's memory and in the root memory of the run; a node reads
 * the merged view of the root memory, the memories of the executions above it and its own, the
 * nearest one winning (so a parallel branch sees its own values first). The same view also shows
 * the values of VARIABLE mode node parameters under these names, so debug snapshots read both
 * kinds of flow alike.
 */
public class FlowUtils {

    private FlowUtils() {
    }

    /**
     * Builds the engine flow of an older flow. Its actions' Var/VarMapper lists are turned into
     * parameter definitions when they are first read (LegacyMigrationHelper), so it is built and
     * run like a VARIABLE mode flow.
     */
    public static kd.ai.gai.flow.flow.core.Flow buildFlowWithNodeProperty(Context context, Flow gaiFlow) {
        return FlowBuilderFactory.build(context, gaiFlow);
    }

    /** "VAR_VALUE_&lt;nodeId&gt;.&lt;name&gt;", e.g. "VAR_VALUE_0.system.user_input". */
    public static String getPropertyName(int nodeId, String name) {
        // The node id is written in decimal and the name is appended unchanged, dots included. So
        // node 12 with name output.text gives the prefix followed by 12.output.text.
        return Constant.ENGINE.VAR_VALUE_PREFIX + nodeId + "." + name;
    }

    public static void setNodeProperty(Execution e, int nodeId, String name, Object value) {
        String propertyName = getPropertyName(nodeId, name);
        // The execution's own copy is what it and the executions below it see first.
        e.getMemory().setProperty(propertyName, value);
        DataArea rootMemory = e.getRuntime().getRootMemory();
        // For the root execution both are the same area, so one write is enough. Every other
        // execution also writes the root copy, which is the only one that executions in other
        // branches can see.
        if (rootMemory != e.getMemory()) {
            rootMemory.setProperty(propertyName, value);
        }
    }

    public static void setNodeProperties(Execution e, int nodeId, Map<String, ?> values) {
        // A null map sets nothing; each entry goes through setNodeProperty and so lands in both
        // memories.
        if (values == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            setNodeProperty(e, nodeId, entry.getKey(), entry.getValue());
        }
    }

    /**
     * The merged view of the memories from the root down to this execution (nearest wins), with
     * the values of the node parameters in scope under their property names. A new map; changing
     * it changes nothing in the run.
     */
    public static Map<String, Object> getMemoryProperties(Execution e) {
        // Pushing while walking up leaves the root-most execution at the head. For e under p under
        // r, the loop below visits r, then p, then e.
        Deque<Execution> chain = new ArrayDeque<>();
        for (Execution x = e; x != null; x = x.getParent()) {
            chain.push(x);
        }
        // Root memory forms the bottom layer. The LinkedHashMap keeps keys in first-insertion
        // order, and later puts only change their values.
        Map<String, Object> result = new LinkedHashMap<>(e.getRuntime().getRootMemory().getProperties());
        for (Execution x : chain) {
            if (x.getDefine() instanceof NodeImpl) {
                for (VariableImpl variable : ((NodeImpl) x.getDefine()).getVariables().values()) {
                    // Only variables carrying both an Integer node id and a ParamDefinition are
                    // shown; the others are skipped.
                    Object nodeId = variable.getAttribute(VariableAttribute.NODE_ID.name());
                    Object definition = variable.getAttribute(VariableAttribute.PARAM_DEFINITION.name());
                    if (nodeId instanceof Integer && definition instanceof ParamDefinition) {
                        // The value is read from e itself, not from x, so a parameter declared
                        // higher up shows its value as e sees it.
                        result.put(getPropertyName((Integer) nodeId, ((ParamDefinition) definition).getName()),
                                e.get(variable.getName()));
                    }
                }
            }
            // This is applied after the parameters of the same level. So at each level a memory
            // property beats a parameter value of the same name, and each deeper level overrides
            // the ones above.
            result.putAll(x.getMemory().getProperties());
        }
        return result;
    }

    /**
     * Copies the values visible from the executions above into this execution's memory, so that
     * reading its memory directly finds them; values it holds itself are kept.
     */
    public static void loadParentProperties(Execution e) {
        Map<String, Object> merged = getMemoryProperties(e);
        DataArea memory = e.getMemory();
        for (Map.Entry<String, Object> entry : merged.entrySet()) {
            // Properties the memory already has are not rewritten. Everything else from the merged
            // view, parameter values included, becomes a real memory property.
            if (!memory.hasProperty(entry.getKey())) {
                memory.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The value of a node's property as text (JSON for objects and lists), or null. */
    public static String getNodePropertyStr(Execution e, int nodeId, String name) {
        // Null both when the property is unset and when it is set to null.
        Object value = getMemoryProperties(e).get(getPropertyName(nodeId, name));
        return value == null ? null : toText(value);
    }

    /**
     * The value of the property as text ("" when unset).
     *
     * @param parallelIndex index of the parallel run asking (-1 outside one); a run's own values
     *                      are the nearest in its view, so it needs no other lookup
     */
    public static String getVarValue(Context context, String propertyName, Execution e, int parallelIndex) {
        Object value = getMemoryProperties(e).get(propertyName);
        return value == null ? "" : toText(value);
    }

    /**
     * The value of the property in the old variable type: lists for the list types (JSON text or
     * comma separated text is split), a map for OBJECT, a whole number for INTEGER, text for
     * STRING; null when unset.
     */
    public static Object getVarValue(Context context, String propertyName, Execution e, VarFieldType type, int parallelIndex) {
        Object value = getMemoryProperties(e).get(propertyName);
        // An unset value, or no type, returns the stored object as it is.
        if (value == null || type == null) {
            return value;
        }
        switch (type) {
            case ARRAY_STRING:
            case ARRAY_INTEGER:
            case ARRAY_OBJECT:
                return toList(value, type);
            case OBJECT:
                if (value instanceof Map) {
                    return value;
                }
                String objectText = toText(value).trim();
                // Text starting with { is parsed as a JSON object; other text, such as abc, is
                // returned unchanged.
                return objectText.startsWith("{") ? JSON.parseObject(objectText) : value;
            case INTEGER:
                if (value instanceof Number) {
                    // Fractional numbers are cut: 3.9 gives 3.
                    return ((Number) value).longValue();
                }
                String numberText = toText(value).trim();
                // Text goes through BigDecimal: "12.7" gives 12, blank text gives null, and text
                // that is not a number makes the constructor throw.
                return numberText.isEmpty() ? null : new BigDecimal(numberText).longValue();
            default:
                // STRING and any other type end up as text.
                return toText(value);
        }
    }

    /** Replaces the placeholder {{name}} in the code with the value. */
    public static String fillCode(String code, String name, String value) {
        if (code == null || name == null) {
            return code;
        }
        // Every occurrence of the placeholder is replaced, and a null value counts as empty text.
        return StringUtils.replace(code, String.format(Constant.ENGINE.VAR_STR, name), value == null ? "" : value);
    }

    /**
     * The message elements of an older message or ask-user node: one per variable, its type the
     * variable's message type ("Text" when it has none), its value the variable's own value for an
     * input variable and the mapped node value otherwise, with {{name}} placeholders of an input
     * value filled from the mapped values.
     */
    public static List<MsgNodeMessage.MessageElement> toMessages(Context context, List<Var> vars, List<VarMapper> inParamMap,
            Action action, Execution e) {
        if (vars == null || vars.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Mappers are keyed by input variable name; when two share a name, the later one in the
        // list wins.
        Map<String, VarMapper> mappers = new HashMap<>();
        if (inParamMap != null) {
            for (VarMapper varMapper : inParamMap) {
                mappers.put(varMapper.getInVarName(), varMapper);
            }
        }
        Map<String, String> mappedValues = new HashMap<>();
        for (VarMapper varMapper : mappers.values()) {
            // Each mapped value is read once, outside any parallel run, as text, with "" when
            // unset.
            mappedValues.put(varMapper.getInVarName(),
                    getVarValue(context, getPropertyName(varMapper.getOutNodeId(), varMapper.getOutVarName()), e, -1));
        }
        List<MsgNodeMessage.MessageElement> elements = new ArrayList<>(vars.size());
        for (Var var : vars) {
            MsgNodeMessage.MessageElement element = new MsgNodeMessage.MessageElement();
            MessageType messageType = MessageType.parse(var.getType());
            element.setType((messageType == null ? MessageType.Text : messageType).getValue());
            String value;
            if (var.isInput()) {
                value = var.getValue() == null ? "" : var.getValue();
                for (Map.Entry<String, String> mapped : mappedValues.entrySet()) {
                    // Each mapped value fills its own {{name}} placeholder in turn; placeholders
                    // with no mapper stay in the text.
                    value = fillCode(value, mapped.getKey(), mapped.getValue());
                }
            } else {
                // A variable without a mapper of its own name gets empty text.
                value = mappedValues.getOrDefault(var.getName(), "");
            }
            element.setValue(value);
            elements.add(element);
        }
        return elements;
    }

    /**
     * How a condition compares a node value: DECIMAL for a number parameter (INTEGER, FLOAT, or an
     * old Integer variable), TEXT otherwise.
     */
    public static Condition.ValueType getNodePropertyValueType(Context context, Flow gaiFlow, Execution e, int nodeId,
            String name, int parallelIndex) {
        // No flow, or an unknown node id, gives TEXT instead of failing.
        if (gaiFlow == null || !gaiFlow.isExistsNode(nodeId)) {
            return Condition.ValueType.TEXT;
        }
        Action action = gaiFlow.findActionById(nodeId);
        // Both the public and the private parameters of the action are searched.
        Optional<ParamDefinition> definition = action.getParamByName(name, ParamVisibility.PUBLIC, ParamVisibility.PRIVATE);
        if (definition.isPresent()) {
            ParamType type = definition.get().getType();
            // For example, a FLOAT parameter compares as DECIMAL and a STRING one as TEXT.
            return type == ParamType.INTEGER || type == ParamType.FLOAT ? Condition.ValueType.DECIMAL : Condition.ValueType.TEXT;
        }
        return Condition.ValueType.TEXT;
    }

    private static List<Object> toList(Object value, VarFieldType type) {
        List<Object> result = new ArrayList<>();
        if (value instanceof Collection) {
            // Collections and arrays are copied item by item; other values are read as text.
            result.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            Collections.addAll(result, (Object[]) value);
        } else {
            String text = toText(value).trim();
            if (text.isEmpty()) {
                return result;
            }
            // "[1,2]" is parsed as a JSON array. Otherwise the text is split on commas and
            // trimmed, so "a, b ,c" gives a, b and c. split drops trailing empty parts, so "a,b,"
            // gives two items.
            if (text.startsWith("[")) {
                result.addAll(JSON.parseArray(text));
            } else {
                for (String part : text.split(",")) {
                    result.add(part.trim());
                }
            }
        }
        // Only ARRAY_STRING converts items to text, keeping nulls. The other list types return
        // items as found, so "1,2" read as ARRAY_INTEGER holds the strings 1 and 2.
        if (type == VarFieldType.ARRAY_STRING) {
            List<Object> texts = new ArrayList<>(result.size());
            for (Object item : result) {
                texts.add(item == null ? null : toText(item));
            }
            return texts;
        }
        return result;
    }

    /**
     * Every caller here rules out null first, since value.getClass() needs an object.
     */
    private static String toText(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        // Maps, collections and arrays become JSON text; a list of 1 and 2 gives [1,2].
        if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            return JSON.toJSONString(value);
        }
        if (value instanceof Date) {
            // Dates use the shared date-time format from Json.
            return Json.DATE_TIME_FORMAT.get().format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // Plain notation: a BigDecimal of 1E+3 gives 1000, not 1E+3.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        // Beans (e.g. the start node's context) as JSON.
        return JSON.toJSONString(value);
    }
}
