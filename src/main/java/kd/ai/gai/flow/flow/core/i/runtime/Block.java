/*
 * Keeps the bookkeeping for walking one block or branch scope; the walking thread is the only one
 * that changes queue, children, branches and groups. The collections are of thread-tolerant types,
 * so other threads can read them meanwhile. finished is the hand-off point where other threads put
 * the branches they ended, for the walking thread to join.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The walk state of a block execution or of a branch scope: which child nodes are due to run,
 * which child executions are live (waiting or suspended), and the asynchronous branches and batch
 * groups started from it. Only the thread walking the block changes it; branch threads hand back
 * finished branches through {@link #finished}.
 */
final class Block {

    /** Entry nodes have been queued. */
    boolean entered;
    /** Nodes due to run, in arrival order; a node reached twice before it runs runs once. */
    final Set<String> queue = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Child executions not yet done. */
    final List<ExecutionImpl> children = new CopyOnWriteArrayList<>();
    /** Branches not yet joined back. */
    final List<Branch> branches = new CopyOnWriteArrayList<>();
    /** Batch groups not yet complete. */
    final List<Group> groups = new CopyOnWriteArrayList<>();

    /** For a branch scope: the node the branch starts at. */
    String beginNode;
    /** For a branch scope: nodes the branch leads to after its ASYNC_END node, run by the block. */
    final Set<String> exits = Collections.synchronizedSet(new LinkedHashSet<>());
    /** For a branch scope: a sibling branch failed, stop starting nodes. */
    volatile boolean abort;

    /** Branches that ended on another thread, waiting to be joined. */
    final transient BlockingQueue<Branch> finished = new LinkedBlockingQueue<>();

    List<String> queueSnapshot() {
        // Iterating a synchronizedSet needs its lock held; the copy keeps arrival order and can be
        // used after the lock is released.
        synchronized (queue) {
            return new ArrayList<>(queue);
        }
    }

    Group group(String groupId) {
        // Linear search by id; returns null when no group with that id is in the list.
        for (Group group : groups) {
            if (group.id.equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    /** One asynchronous branch: a branch scope walked on its own. */
    static final class Branch {
        enum Status {
            RUNNING, PARKED, DONE, FAILED, STOPPED
        }

        final ExecutionImpl scope;
        /** Batch group and item index, or null and -1 for a chain branch. */
        final String groupId;
        final int index;
        volatile Status status;
        volatile Throwable error;
        final transient AtomicBoolean claimed = new AtomicBoolean();

        Branch(ExecutionImpl scope, String groupId, int index, Status status) {
            this.scope = scope;
            this.groupId = groupId;
            this.index = index;
            this.status = status;
        }
    }

    /** The runs of a batch node: one branch per item. */
    static final class Group {
        final String id;
        final String nodeId;
        final List<Object> items;
        /** Index of the next item to start. */
        int next;
        int done;
        /** Per item: the values of the output mappings' item variables. */
        final List<Map<String, Object>> results;
        final Set<String> exits = new LinkedHashSet<>();

        Group(String id, String nodeId, List<Object> items) {
            this.id = id;
            this.nodeId = nodeId;
            this.items = items;
            // Prefilled with one null per item, so each run can write its slot with set(index,
            // ...) in any finishing order. With three items, item 2 finishing first fills index 2
            // of [null, null, null].
            this.results = new ArrayList<>(Collections.nCopies(items.size(), null));
        }
    }
}
