/*
 * Models one node's execution, used both by plugins through the Execution interface and by the
 * walker through its package fields. A variable resolves by walking the parent chain to the first
 * execution whose node declares the name or whose memory already holds it. A branch scope that
 * owns a name but lacks a value defers to the block it stands in for. Properties are a separate
 * per-execution map. Waiting is set up in two steps: interrupt and asyncCallBack only record a
 * pendingInterrupt, and waitPoint reports a point only once the phase is WAITING and interrupt is
 * set.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Node;
import kd.ai.gai.flow.flow.core.Variable;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;

/**
 * An execution of a node, and the scope its variables live in.
 * <p>
 * A <em>branch scope</em> is an execution standing in for a block while an asynchronous branch of
 * it runs (see Walker): it has the block's node, the block's parent as parent, copies of the
 * block's properties, and holds the variables copied into the branch plus those the branch sets on
 * the block. Variables of the block it does not hold are read from the block itself.
 */
public class ExecutionImpl implements Execution {

    /** Where an execution is in its node's life (see Walker.advance). */
    enum Phase {
        NEW, READY, INVOKE, WAITING, CHILDREN, COMPLETE, DONE, FAILED
    }

    final FlowRuntimeImpl runtime;
    final String id;
    final NodeImpl node;
    final ExecutionImpl parent;
    /** For a branch scope: the block execution it stands in for. */
    final ExecutionImpl branchOf;
    final DataArea memory = new DataArea();
    /**
     * Free per-execution values, kept apart from the variables in memory; the map is synchronized,
     * so each single put or get is atomic.
     */
    final Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<>());

    volatile Phase phase = Phase.NEW;
    volatile Event current;
    /** Walk state, for block executions and branch scopes. */
    Block block;

    /** Set while the node waits for resume (interrupt or asyncCallBack). */
    InterruptInfo interrupt;
    /** Set by interrupt()/asyncCallBack() during invoke, taken over by the walker afterwards. */
    InterruptInfo pendingInterrupt;
    /** Result handed over by FlowRuntime.resume, not yet delivered. */
    boolean resumed;
    Object resumeParams;
    /** Last point made by createResumePoint. */
    ResumePoint lastResumePoint;

    volatile Throwable failure;
    volatile boolean terminated;
    /** Ids of the nodes its transitions lead to, once DONE. */
    List<String> targets = Collections.emptyList();
    /** For a branch scope: the node whose failure ended the branch. */
    volatile NodeImpl failedNode;

    ExecutionImpl(FlowRuntimeImpl runtime, String id, NodeImpl node, ExecutionImpl parent, ExecutionImpl branchOf) {
        this.runtime = runtime;
        this.id = id;
        this.node = node;
        this.parent = parent;
        this.branchOf = branchOf;
    }

    /** Gives the node's declared variables their initial values. */
    void initVariables() {
        // Walks the declared variables in declaration order and reads each initValue now, so any
        // earlier setInitValue on the VariableImpl is what this execution starts with.
        for (VariableImpl variable : node.getVariables().values()) {
            memory.setProperty(variable.getName(), variable.getInitValue());
        }
    }

    boolean isBranchScope() {
        return branchOf != null;
    }

    // ---- variables ----

    @Override
    public Object get(String varId) {
        // The id is first mapped through the flow's canonicalVariableName, so memory is keyed by
        // that form.
        String name = runtime.getFlow().canonicalVariableName(varId);
        ExecutionImpl owner = owner(name);
        if (owner == null) {
            return null;
        }
        // Example: a branch scope S stands in for block B whose node declares x. S owns x because
        // it has B's node, but if x was not copied into S, its memory lacks x and the value comes
        // from B.get("x").
        if (owner.memory.hasProperty(name)) {
            return owner.memory.getProperty(name);
        }
        // An owner that is not a branch scope and has no value returns null rather than looking
        // further up, so a declared but cleared variable hides a same-named one in an outer scope.
        return owner.branchOf != null ? owner.branchOf.get(name) : null;
    }

    @Override
    public void set(String varId, Object value) {
        String name = runtime.getFlow().canonicalVariableName(varId);
        ExecutionImpl owner = owner(name);
        if (owner == null) {
            // A name that is neither declared nor held anywhere is written to the nearest branch
            // scope or the root, so variables a branch creates stay in its branch scope.
            owner = outermostScope();
        }
        owner.memory.setProperty(name, value);
    }

    @Override
    public boolean contains(String varId) {
        // True for a declared variable even while it holds no value.
        return owner(runtime.getFlow().canonicalVariableName(varId)) != null;
    }

    @Override
    public Variable find(String varId) {
        // Looks only at declarations, not at memory, and uses the raw id, which getVariable
        // matches by name or id. A branch scope finds its block's variables because it has the
        // block's node.
        for (ExecutionImpl x = this; x != null; x = x.parent) {
            VariableImpl variable = x.node.getVariable(varId);
            if (variable != null) {
                return variable;
            }
        }
        return null;
    }

    @Override
    public void clear(Variable variable) {
        if (variable == null) {
            return;
        }
        // Resolved by name, and only the owner's memory entry is removed. Afterwards get returns
        // null, or, for a branch scope, the value of the block it stands in for.
        String name = runtime.getFlow().canonicalVariableName(variable.getName());
        ExecutionImpl owner = owner(name);
        if (owner != null) {
            owner.memory.removeProperty(name);
        }
    }

    /** The first execution up the chain whose node declares the variable or whose memory holds it. */
    private ExecutionImpl owner(String name) {
        for (ExecutionImpl x = this; x != null; x = x.parent) {
            if (x.memory.hasProperty(name) || x.node.declares(name)) {
                return x;
            }
        }
        return null;
    }

    /** The nearest branch scope up the chain, or the root execution. */
    private ExecutionImpl outermostScope() {
        ExecutionImpl x = this;
        // Stops at the first branch scope, this one included, or at the execution with no parent.
        while (x.parent != null && !x.isBranchScope()) {
            x = x.parent;
        }
        return x;
    }

    // ---- properties ----

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    @Override
    public void clearProperty(String name) {
        properties.remove(name);
    }

    // ---- navigation ----

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Node getDefine() {
        return node;
    }

    @Override
    public FlowRuntime getRuntime() {
        return runtime;
    }

    @Override
    public String getRuntimeId() {
        return runtime.getId();
    }

    @Override
    public Execution getParent() {
        return parent;
    }

    @Override
    public DataArea getMemory() {
        return memory;
    }

    @Override
    public Event current() {
        return current;
    }

    // ---- waiting ----

    @Override
    public ResumePoint createResumePoint() {
        // Each call makes a new point with fresh ids; remembering the last one lets asyncCallBack
        // wait on the same point the plugin already handed out.
        ResumePoint point = newPoint(ResumePoint.TYPE_AWAIT);
        lastResumePoint = point;
        return point;
    }

    @Override
    public InterruptInfo createInterruptInfo() {
        // Unlike createResumePoint, the point made here is not remembered in lastResumePoint.
        return new InterruptInfo(newPoint(ResumePoint.TYPE_INTERRUPT));
    }

    private ResumePoint newPoint(String type) {
        // Two independent random ids, one for the point and one for its callback, with the
        // runtime's host read at the moment of creation.
        return new ResumePoint(UUID.randomUUID().toString(),
                new ResumePoint.CallBackInfo(UUID.randomUUID().toString(), type, runtime.getHost()));
    }

    @Override
    public void interrupt(InterruptInfo interruptInfo) {
        // A null info gets a new one, and an info without a point gets one; a later call in the
        // same invoke replaces the pending info.
        InterruptInfo info = interruptInfo != null ? interruptInfo : createInterruptInfo();
        if (info.getResumePoint() == null) {
            info.setResumePoint(newPoint(ResumePoint.TYPE_INTERRUPT));
        }
        pendingInterrupt = info;
    }

    @Override
    public boolean awaitCallBack(String callBackId, long timeout) {
        // Blocking, the timeout and the result are all decided by the walker's await.
        return runtime.walker().await(this, callBackId, timeout);
    }

    @Override
    public void asyncCallBack() {
        // Example: a plugin calls createResumePoint, sends the point out, then calls
        // asyncCallBack, and the execution waits at that same point. If no point was made earlier,
        // one is made here and also remembered.
        ResumePoint point = lastResumePoint != null ? lastResumePoint : createResumePoint();
        pendingInterrupt = new InterruptInfo(point);
    }

    @Override
    public void appFailed(Throwable error) {
        // Only recorded; nothing is thrown here, and a later call replaces the earlier error.
        failure = error;
    }

    /** Ends this execution: the walker stops it at its next step and delivers ON_TERMINATED. */
    public void terminate() {
        // Only sets a volatile flag, so a call from another thread is seen by the walker.
        terminated = true;
    }

    /** The resume point this execution waits at, or null. */
    ResumePoint waitPoint() {
        InterruptInfo info = interrupt;
        // interrupt is read once, so the check and the returned point come from the same object;
        // outside WAITING the result is null even if interrupt is still set.
        return phase == Phase.WAITING && info != null ? info.getResumePoint() : null;
    }

    @Override
    public String toString() {
        return "Execution(" + id + ", " + node.getId() + ", " + phase + ")";
    }
}
