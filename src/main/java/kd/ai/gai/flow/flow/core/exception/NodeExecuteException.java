/*
 * Wraps the failure of one node in an unchecked exception whose message names the node.
 */
package kd.ai.gai.flow.flow.core.exception;

import kd.ai.gai.flow.flow.core.Node;

/**
 * A failure of one node, carrying the node and the original error as cause.
 */
public class NodeExecuteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so getNode returns null on a deserialized copy of the exception.
     */
    private final transient Node node;

    public NodeExecuteException(Node node, Throwable cause) {
        super(message(node, cause), cause);
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    private static String message(Node node, Throwable cause) {
        // Example: node n1 titled "Call" with a cause whose message is "timeout" gives "node n1
        // (Call) failed: timeout". Without a node the message starts "node failed:", and without a
        // cause it ends after "failed: ".
        String where = node == null ? "node" : "node " + node.getId() + " (" + node.getTitle() + ")";
        return where + " failed: " + (cause == null ? "" : cause.getMessage());
    }
}
