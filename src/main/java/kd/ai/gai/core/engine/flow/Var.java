/*
 * Holds one variable of the older flow format as a plain bean. Its type code stays as text and
 * becomes a VarFieldType only when asked, with a STRING fallback, and getItemVarFieldType maps
 * list types to their element type.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

import kd.ai.gai.core.enuz.field.type.VarFieldType;

/**
 * A variable of the older flow format: name, type code (a VarFieldType code such as "String" or
 * "Array&lt;Object&gt;"), description, whether it is an input, and for inputs its constant value
 * as text. Migrated to parameter definitions on first use (LegacyMigrationHelper).
 * <p>
 * Stored field names: name, type, desc, isInput, value.
 */
public class Var implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String desc;
    private boolean isInput;
    private String value;

    public Var() {
    }

    public Var(String name, String type, String desc) {
        this.name = name;
        this.type = type;
        this.desc = desc;
    }

    /**
     * Chains to the three-argument constructor, then sets the input flag and value; the shorter
     * constructors leave isInput false and value null.
     */
    public Var(String name, String type, String desc, boolean isInput, String value) {
        this(name, type, desc);
        this.isInput = isInput;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The type as an enum; an unknown or empty code counts as STRING. */
    public VarFieldType getVarFieldType() {
        // A null result from parse is replaced, so this getter never returns null.
        VarFieldType fieldType = VarFieldType.parse(type);
        return fieldType == null ? VarFieldType.STRING : fieldType;
    }

    /**
     * The element type of a list type (ARRAY_OBJECT gives OBJECT), or the type itself for a
     * scalar.
     */
    public VarFieldType getItemVarFieldType() {
        // The switch reads the resolved type, so an unknown code falls to default and yields
        // STRING, while a code that parses to ARRAY_INTEGER yields INTEGER.
        switch (getVarFieldType()) {
            case ARRAY_STRING:
                return VarFieldType.STRING;
            case ARRAY_INTEGER:
                return VarFieldType.INTEGER;
            case ARRAY_OBJECT:
                return VarFieldType.OBJECT;
            default:
                return getVarFieldType();
        }
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isInput() {
        return isInput;
    }

    public void setInput(boolean input) {
        isInput = input;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Example: new Var("a", "String", "d", true, "x") prints Var{a:String, input=x}; a
        // non-input variable prints Var{a:String}, with its value omitted.
        return "Var{" + name + ":" + type + (isInput ? ", input=" + value : "") + "}";
    }
}
