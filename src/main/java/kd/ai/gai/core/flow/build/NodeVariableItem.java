/*
 * Holds an immutable description of one engine variable, which VariableBuilderFactory reads to
 * declare the variable and to compute its id. A definition-backed item takes its name,
 * description, type and direction from the ParamDefinition, which also serves as its DataType, and
 * has no initial value. A working item carries its own values and no definition. toString gives
 * the variable id, so an item prints as the name the engine knows it by.
 */
package kd.ai.gai.core.flow.build;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.flow.dt.DataType;

/**
 * What an engine variable is declared from: the designer node it belongs to, its parameter name,
 * description, data type, initial value and direction, and the parameter definition when it comes
 * from one (its values are then initialised from the definition's constant or reference).
 */
public class NodeVariableItem {

    private final int nodeId;
    private final String name;
    private final String description;
    private final DataType dataType;
    private final Object initValue;
    private final ParamDirection direction;
    private final ParamDefinition paramDefinition;

    /** A variable for a parameter of the node. */
    public NodeVariableItem(Node node, ParamDefinition paramDefinition) {
        this.nodeId = node.getId();
        this.name = paramDefinition.getName();
        this.description = paramDefinition.getDescription();
        // The definition itself is stored as the data type, so ParamDefinition must be assignable
        // to DataType.
        this.dataType = paramDefinition;
        // There is no initial value here: the definition's constant or reference supplies it
        // later, and the factory marks such variables REQUIRES_INIT.
        this.initValue = null;
        this.direction = paramDefinition.getDirection();
        this.paramDefinition = paramDefinition;
    }

    /** A working variable of the node that no parameter definition describes. */
    public NodeVariableItem(Node node, String name, String description, DataType dataType, ParamDirection direction) {
        // Delegates with a null initial value.
        this(node, name, description, dataType, null, direction);
    }

    public NodeVariableItem(Node node, String name, String description, DataType dataType, Object initValue,
            ParamDirection direction) {
        this.nodeId = node.getId();
        this.name = name;
        this.description = description;
        this.dataType = dataType;
        this.initValue = initValue;
        this.direction = direction;
        // A null definition makes the factory set REQUIRES_INIT to false and leave
        // PARAM_DEFINITION unset.
        this.paramDefinition = null;
    }

    public int getNodeId() {
        return nodeId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getInitValue() {
        return initValue;
    }

    public ParamDirection getDirection() {
        return direction;
    }

    /** The definition the variable comes from, or null for a working variable. */
    public ParamDefinition getParamDefinition() {
        return paramDefinition;
    }

    @Override
    public String toString() {
        // This is the same id the factory declares the variable under; node 12, name "x" and
        // direction INPUT print as "N12_IN_x".
        return VariableBuilderFactory.getVariableId(this);
    }
}
