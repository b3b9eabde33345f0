/*
 * Describes one directed link as plain bean state; Node.addOutTransfer and addInTransfer fill
 * fromNodeId and toNodeId while recording this id in each node's lists.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;

/**
 * A link of the designer flow graph from one node to another, optionally guarded by a condition.
 * outputIndex is the branch of the source node the link leaves from (the condition node's case
 * number; 0 for plain nodes).
 * <p>
 * Stored field names: id, name, fromNodeId, toNodeId, outputIndex, condition.
 */
public class Transfer implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private int fromNodeId;
    private int toNodeId;
    /**
     * A primitive, so a transfer stored without it reads 0, the plain-node branch.
     */
    private int outputIndex;
    private Condition condition;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFromNodeId() {
        return fromNodeId;
    }

    public void setFromNodeId(int fromNodeId) {
        this.fromNodeId = fromNodeId;
    }

    public int getToNodeId() {
        return toNodeId;
    }

    public void setToNodeId(int toNodeId) {
        this.toNodeId = toNodeId;
    }

    public int getOutputIndex() {
        return outputIndex;
    }

    public void setOutputIndex(int outputIndex) {
        this.outputIndex = outputIndex;
    }

    /** The guard of the link, or null for a link that is always taken. */
    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        // Example: id 3 from node 1 to node 2, guarded by a condition named "c", prints
        // Transfer{3: 1 -> 2 if c}. With no condition the guard part is left out, which avoids
        // calling getName on null.
        return "Transfer{" + id + ": " + fromNodeId + " -> " + toNodeId + (condition == null ? "" : " if " + condition.getName()) + "}";
    }
}
