/*
 * Turns NodeVariableItems into engine variables on a BlockBuilder and computes the id each
 * variable is declared and looked up by. build derives the id with getVariableId, declares the
 * variable, then tags it with attributes that other code reads back. getDirection tells a reader
 * which direction to pass to getVariableId, so that a reference resolves to the variable its owner
 * declared. The array-item helpers name the parameters a loop or batch exposes for the current
 * element and its index.
 */
package kd.ai.gai.core.flow.build;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.flow.build.attribute.VariableAttribute;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.flow.core.BlockBuilder;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;

/**
 * Declares the engine variables of designer nodes and names them.
 * <p>
 * A node parameter lives in one engine variable per node and direction. Its id (also its name)
 * is {@code N<nodeId>_<IN|OUT>_<parameter name>}, where the characters of the name that may not
 * stand in a script identifier are written as {@code $xxxx$} (their hex code), so every id can be
 * read by name in a ScriptCondition and no two names share an id. A BOTH parameter is an output:
 * it lives once, in the scope of the node's block, where other nodes read it. The parameters of the
 * start node (id 0) are the flow's inputs and outputs at once: each is one variable, whatever the
 * direction it is asked for in.
 * <p>
 * The attributes set on each variable: NODE_ID (the designer node id), REQUIRES_INIT (true when it
 * comes from a parameter definition, whose constant or reference then gives its value when the
 * node becomes ready) and PARAM_DEFINITION.
 */
public class VariableBuilderFactory {

    /**
     * INPUT_PART is used only for INPUT on a node other than the start node; every other case uses
     * OUTPUT_PART.
     */
    private static final String INPUT_PART = "IN";
    private static final String OUTPUT_PART = "OUT";

    private VariableBuilderFactory() {
    }

    /** Declares the variable of a node parameter on the given block (flow or node). */
    public static VariableImpl build(BlockBuilder parent, Action action, ParamDefinition paramDefinition) {
        // The action is passed as the node, so its id becomes the variable's NODE_ID.
        return build(parent, new NodeVariableItem(action, paramDefinition));
    }

    /** Declares the variable described by the item on the given block (flow or node). */
    public static VariableImpl build(BlockBuilder parent, NodeVariableItem item) {
        String variableId = getVariableId(item);
        // The computed id is passed as both the id and the name, so a lookup by name and a lookup
        // by id find the same variable.
        VariableImpl variable = parent.variable(variableId, variableId, item.getDescription(), item.getDataType(),
                item.getInitValue());
        variable.setAttribute(VariableAttribute.NODE_ID.name(), item.getNodeId());
        // This attribute is set on every variable, true or false, so readers always find it.
        variable.setAttribute(VariableAttribute.REQUIRES_INIT.name(), item.getParamDefinition() != null);
        // Working variables have no PARAM_DEFINITION attribute, so readers must handle its
        // absence.
        if (item.getParamDefinition() != null) {
            variable.setAttribute(VariableAttribute.PARAM_DEFINITION.name(), item.getParamDefinition());
        }
        return variable;
    }

    public static String getVariableId(NodeVariableItem item) {
        return getVariableId(item.getNodeId(), item.getName(), item.getDirection());
    }

    /**
     * The id of the variable holding parameter name of node nodeId in the given direction (null
     * and BOTH count as output, and so does every direction of the start node). For example node 12, "loopBreakFlag", INPUT gives
     * "N12_IN_loopBreakFlag".
     */
    public static String getVariableId(int nodeId, String name, ParamDirection direction) {
        // The start node's inputs are its outputs (one group holds both): one variable each.
        String part = direction == ParamDirection.INPUT && nodeId != Constant.ENGINE.START_NODE_ID ? INPUT_PART : OUTPUT_PART;
        // The leading "N" makes the id start with a letter even though the node id is a number.
        StringBuilder id = new StringBuilder("N");
        // A negative id is written as 'm' and its magnitude, because '-' is not allowed here: -5
        // gives "Nm5". The cast to long keeps Integer.MIN_VALUE from overflowing when negated, so
        // -2147483648 gives "Nm2147483648".
        if (nodeId < 0) {
            id.append('m').append(-(long) nodeId);
        } else {
            id.append(nodeId);
        }
        id.append('_').append(part).append('_');
        // A null name gives an id that ends at the separator, e.g. "N3_OUT_".
        appendEscaped(id, name == null ? "" : name);
        return id.toString();
    }

    /**
     * The direction under which a node reads a parameter of node refNodeId: its own parameters and
     * those of the block node it sits in (loop or batch items, index, loop variables) are inputs of
     * that node; the parameters of any other node are read from its outputs.
     */
    public static ParamDirection getDirection(Action action, int refNodeId) {
        // A null action makes every reference read as an output.
        if (action != null && (refNodeId == action.getId()
                || (action.isBlockInnerNode() && refNodeId == action.getBlockNodeId()))) {
            return ParamDirection.INPUT;
        }
        return ParamDirection.OUTPUT;
    }

    /**
     * Name of the parameter holding the current item of an array during a loop or batch: the
     * array's name followed by "[index]", e.g. "orders[index]".
     */
    public static String getArrayItemParamName(ArrayParamDefinition arrayParamDefinition) {
        return arrayParamDefinition.getName() + "[index]";
    }

    /** Display name of that item parameter: the array's display name (or name) with "[index]". */
    public static String getArrayItemParamDisplayName(ArrayParamDefinition arrayParamDefinition) {
        String displayName = arrayParamDefinition.getDisplayName();
        // A blank display name, including one of spaces only, falls back to the name: a display
        // name of " " with name "orders" gives "orders[index]".
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = arrayParamDefinition.getName();
        }
        return displayName + "[index]";
    }

    /** Name of the parameter holding the index of the current item: "{{index}}". */
    public static String getArrayItemIndexParamName() {
        return Constant.ENGINE.ARRAY_INDEX_VAR;
    }

    private static void appendEscaped(StringBuilder out, String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII letters, digits and underscore pass through unchanged; '$' itself is
            // escaped, so an escape in the id can never come from a literal '$' in the name.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
                out.append(c);
            } else {
                // Each other character becomes four lowercase hex digits of its UTF-16 unit
                // between dollar signs: '-' (0x2d) turns "a-b" into "a$002d$b". A character
                // outside the BMP is two surrogate units, and each is escaped.
                out.append('$').append(String.format("%04x", (int) c)).append('$');
            }
        }
    }
}
