/*
 * Base of the condition tree model; the type string tells the Gson adapter which subclass to
 * build, and ConditionRow sets it in its constructor.
 */
package kd.ai.gai.core.flow.condition.model;

public abstract class ConditionNode {
    protected String type; // "GROUP" 或 "CONDITION"

    protected String nextLogic;

    // getters/setters
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNextLogic() {
        return nextLogic;
    }

    public void setNextLogic(String nextLogic) {
        this.nextLogic = nextLogic;
    }
}
