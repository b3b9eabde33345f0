/*
 * Runs one flow instance by driving a tree of executions with a Walker and recording the outcome
 * as a state. execute writes the arguments into the root's memory and starts the run. resume hands
 * a result to the execution waiting at the given point and drives the tree again. Both go through
 * run, which allows one drive at a time, stamps a new version, and maps the walker's status, a
 * Stop or a failure to CLOSED, SUSPENDED, INTERRUPTED or TERMINATED. The Walker calls
 * newExecution, newBranchScope and waiting while it works. StateCodec saves and restores the whole
 * tree, and fromJson keeps recently restored runtimes by id.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kd.ai.gai.flow.data.LocalCache;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.CancellationToken;
import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Profile;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.i.runtime.Block.Branch;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl.Phase;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The runtime of one flow run. It owns the execution tree (root execution = the flow's root node)
 * and runs it with a Walker: execute drives the root execution from the start, resume drives it
 * again after handing a result to the execution waiting at a resume point. One run at a time;
 * asynchronous branches run on their executors within a run.
 */
public final class FlowRuntimeImpl implements FlowRuntime {

    private static final Log log = LogFactory.getLog(FlowRuntimeImpl.class);

    /** The runtime restored last in this process, by id. */
    private static final LocalCache<String, FlowRuntimeImpl> RESTORED = new LocalCache<>(256);

    private final Flow flow;
    private final String id;
    private final Walker walker = new Walker(this);
    /**
     * Synchronized so that propertiesSnapshot can lock it and copy it in one consistent step.
     */
    private final Map<String, Object> properties = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Guards run: it is set by compareAndSet at the start of a drive and cleared in its finally,
     * so a second concurrent call fails instead of interleaving.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Executions that began waiting during the current drive only. It is cleared at the start of
     * each run and read at the end to notify their applications.
     */
    private final List<ExecutionImpl> newlyWaiting = new CopyOnWriteArrayList<>();

    private volatile State state = State.CREATED;
    private volatile Throwable error;
    private volatile Profile profile = Profile.NONE;
    private volatile String host;
    private volatile CancellationToken cancellationToken;

    /**
     * Set by the constructor when withRoot is true, or by StateCodec.fromJson from the document.
     */
    ExecutionImpl root;
    /**
     * Set by suspend and cleared only by a resume without a resume point. It is saved in the state
     * document.
     */
    volatile boolean suspendRequested;
    /**
     * Once set, resume refuses to run and isTerminated reports true, even before the state itself
     * changes.
     */
    volatile boolean terminateRequested;
    /**
     * Counter behind nextId for executions and branch scopes. It is restored from the document, so
     * a restored runtime keeps numbering after the ids it already has.
     */
    final AtomicLong seq = new AtomicLong();
    /**
     * The execution created most recently by newExecution. getLastExecution reads it, and
     * breakpoint uses it to choose the node it attaches to.
     */
    volatile ExecutionImpl lastExecution;
    /** Executions in the order they started waiting. */
    final List<ExecutionImpl> waitOrder = new CopyOnWriteArrayList<>();
    /** Node whose application was told a breakpoint was attached. */
    volatile String breakpointNode;
    /** Names the state a run left: new at each run, kept by toJson and fromJson. */
    volatile String version = UUID.randomUUID().toString();

    public FlowRuntimeImpl(Flow flow, String id) {
        // Public runs always get a fresh root execution for the flow's root node.
        this(flow, id, true);
    }

    /**
     * StateCodec passes false because it builds the root and the rest of the tree from the
     * document.
     */
    FlowRuntimeImpl(Flow flow, String id, boolean withRoot) {
        this.flow = flow;
        this.id = id;
        if (withRoot) {
            root = new ExecutionImpl(this, nextId("x"), flow.getRoot(), null, null);
            // Sets up the root's variables before execute writes the inputs into its memory.
            root.initVariables();
        }
    }

    /**
     * A runtime in the state captured by toJson. When the runtime restored last from that state
     * has not run since, the new one takes its state, with what was written into it meanwhile (such
     * as the debug info set before a debug resume).
     */
    public static FlowRuntimeImpl fromJson(Flow flow, Map<?, ?> doc) {
        // A document without an id looks up the key "null", because String.valueOf turns the
        // missing id into that text.
        FlowRuntimeImpl last = doc == null ? null : RESTORED.get(String.valueOf(doc.get("id")));
        // run changes version, so equal versions mean the cached runtime has not run since it was
        // restored. In that case its current toJson, including properties set on it meanwhile, is
        // used instead of the given document.
        FlowRuntimeImpl rt = StateCodec.fromJson(flow,
                last != null && Objects.equals(last.version, doc.get("version")) ? last.toJson() : doc);
        // Replaces the cache entry, so the next restore of this id compares against this runtime.
        RESTORED.put(rt.id, rt);
        return rt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Flow getFlow() {
        return flow;
    }

    // ------------------------------------------------------------------ running

    @Override
    public void execute(Object... args) {
        // A runtime runs from the start only once; later drives must come through resume.
        if (state != State.CREATED) {
            throw new IllegalStateException("runtime " + id + " has already been executed (" + state + ")");
        }
        List<VariableImpl> inputs = flow.getInputVariables();
        // Inputs are matched by position. With three inputs and two arguments, only the first two
        // are set; extra arguments and a null args array are ignored. Inputs left out keep what
        // initVariables gave them.
        for (int i = 0; i < inputs.size() && args != null && i < args.length; i++) {
            VariableImpl input = inputs.get(i);
            // A typed input gets its type's narrow of the argument; an untyped input stores the
            // argument unchanged.
            Object value = input.getType() == null ? args[i] : input.getType().narrow(args[i]);
            root.memory.setProperty(input.getName(), value);
        }
        run();
    }

    @Override
    public void resume(ResumePoint resumePoint, Object params) {
        // Refuses a runtime that never ran, has finished, was terminated, or has a termination
        // request pending.
        if (state == State.CREATED || state == State.CLOSED || state == State.TERMINATED || terminateRequested) {
            throw new IllegalStateException("runtime " + id + " cannot be resumed (" + state + ")");
        }
        // error is set only by a failed drive and is never reset here, so a failed runtime cannot
        // be resumed.
        if (error != null) {
            throw new IllegalStateException("runtime " + id + " has failed: " + error);
        }
        if (resumePoint != null) {
            // Matches the point id against the wait point of each live execution.
            ExecutionImpl waiting = findWaiting(resumePoint.getId());
            if (waiting == null) {
                log.warn("flow {} runtime {}: no execution waits at resume point {}, ignored", flow.getId(), id,
                        resumePoint.getId());
                // An unknown point only logs a warning. The runtime is not driven and its state is
                // unchanged.
                return;
            }
            // Stores the result and marks the execution as resumed, so the next drive can continue
            // it.
            waiting.resumeParams = params;
            waiting.resumed = true;
        }
        // Only a resume without a point lifts a suspend; a result for a waiting node is taken in
        // and the runtime stays suspended.
        if (resumePoint == null && suspendRequested) {
            suspendRequested = false;
            // Tells the application that was told of the breakpoint at suspend that the debugger
            // has left it.
            breakpoint(false);
        }
        run();
    }

    private void run() {
        // A concurrent drive fails at once rather than waiting for the running one.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("runtime " + id + " is already running");
        }
        state = State.RUNNING;
        // A fresh version makes any document saved before this drive count as stale in fromJson.
        version = UUID.randomUUID().toString();
        // Clears the list so that only this drive's new waits are reported.
        newlyWaiting.clear();
        try {
            Walker.Status status = walker.advance(root);
            if (status == Walker.Status.DONE) {
                state = State.CLOSED;
            } else if (status == Walker.Status.SUSPENDED) {
                state = State.SUSPENDED;
                // Live executions that are not waiting get ON_SUSPENED. Then the breakpoint is
                // attached to the node that ran last.
                sweep(Event.ON_SUSPENED, false);
                breakpoint(true);
            } else {
                // Any other walker status leaves the runtime INTERRUPTED, which isSuspended also
                // reports.
                state = State.INTERRUPTED;
            }
            // Runs after the state is set. Only executions still WAITING at the end of this drive,
            // on nodes that have an application, are reported with their interrupt info.
            for (ExecutionImpl x : newlyWaiting) {
                Application application = x.node.getApplication();
                if (x.phase == Phase.WAITING && application != null) {
                    application.onRuntimeInterrupt(x.interrupt);
                }
            }
        } catch (Stop stop) {
            // A Stop ends the run as TERMINATED and sends ON_TERMINATED to every live execution,
            // including waiting ones.
            state = State.TERMINATED;
            sweep(Event.ON_TERMINATED, true);
        } catch (RuntimeException | Error e) {
            // A failure while a termination is pending is logged and treated as that termination.
            // It is not rethrown.
            if (terminateRequested) {
                log.warn("flow {} runtime {}: failure while terminating: {}", flow.getId(), id, e);
                state = State.TERMINATED;
                sweep(Event.ON_TERMINATED, true);
                return;
            }
            // Any other failure is kept and the state becomes SUSPENDED. Because error is now set,
            // resume refuses afterwards. The exception is rethrown to the caller of execute or
            // resume.
            error = e;
            state = State.SUSPENDED;
            sweep(Event.ON_SUSPENED, true);
            throw e;
        } finally {
            // Released on every path, including the rethrow, so a later call is not blocked by a
            // failed drive.
            running.set(false);
        }
    }

    @Override
    public void suspend() {
        // During a drive only the flag is set. When idle and INTERRUPTED, the state becomes
        // SUSPENDED at once; other states stay as they are.
        suspendRequested = true;
        if (!running.get() && state == State.INTERRUPTED) {
            state = State.SUSPENDED;
        }
    }

    @Override
    public void terminate() {
        // During a drive only the flag is set. When idle and not yet finished, the runtime
        // terminates at once and every live execution, waiting ones included, gets ON_TERMINATED.
        terminateRequested = true;
        if (!running.get() && state != State.CLOSED && state != State.TERMINATED) {
            state = State.TERMINATED;
            sweep(Event.ON_TERMINATED, true);
        }
    }

    /** Delivers a stop event to the live executions, innermost first. */
    private void sweep(Event event, boolean includeWaiting) {
        // The executions are collected before any event fires, so handlers cannot change the list
        // being walked.
        List<ExecutionImpl> live = new ArrayList<>();
        collectLive(root, live);
        for (ExecutionImpl x : live) {
            // Finished executions never get the event. Waiting ones get it only when
            // includeWaiting is true, which it is for termination and failure but not for a plain
            // suspend.
            if (x.phase != Phase.DONE && (includeWaiting || x.phase != Phase.WAITING)) {
                walker.fireQuietly(x, event);
            }
        }
    }

    /**
     * Collects in post-order: each execution's block children, then its branch scopes' contents,
     * then the execution itself. Example: A with child C and a branch scope holding D yields C, D,
     * A, which is the innermost-first order.
     */
    private void collectLive(ExecutionImpl x, List<ExecutionImpl> out) {
        Block b = x.block;
        if (b != null) {
            for (ExecutionImpl child : b.children) {
                collectLive(child, out);
            }
            for (Branch branch : b.branches) {
                collectLive(branch.scope, out);
            }
        }
        // A branch scope adds its children but never itself, and finished executions are left out.
        if (!x.isBranchScope() && x.phase != Phase.DONE) {
            out.add(x);
        }
    }

    /**
     * Returns the first live execution, innermost first, whose wait point has the given id. A null
     * id never matches.
     */
    private ExecutionImpl findWaiting(String pointId) {
        List<ExecutionImpl> live = new ArrayList<>();
        collectLive(root, live);
        for (ExecutionImpl x : live) {
            ResumePoint point = x.waitPoint();
            if (point != null && pointId != null && pointId.equals(point.getId())) {
                return x;
            }
        }
        return null;
    }

    /** Tells the application of the node that ran last that the debugger stopped (or left) there. */
    private void breakpoint(boolean attach) {
        NodeImpl node;
        if (attach) {
            // While a breakpoint is attached, later suspends keep the first node until a detach.
            if (breakpointNode != null) {
                return;
            }
            ExecutionImpl last = lastExecution;
            node = last == null ? null : last.node;
            // Keeps the node id rather than the execution. The detach then reaches the same node
            // even after lastExecution moves on, and the id is saved by toJson.
            breakpointNode = node == null ? null : node.getId();
        } else {
            node = breakpointNode == null ? null : flow.getNode(breakpointNode);
            breakpointNode = null;
        }
        Application application = node == null ? null : node.getApplication();
        // Only applications that implement DebuggerAction are told about the breakpoint.
        if (application instanceof DebuggerAction) {
            if (attach) {
                ((DebuggerAction) application).onAttachBreakpoint();
            } else {
                ((DebuggerAction) application).onDetachBreakpoint();
            }
        }
    }

    // ------------------------------------------------------------------ for the walker

    Walker walker() {
        return walker;
    }

    String nextId(String prefix) {
        // All prefixes share one counter, so numbers never repeat across kinds. For example, the
        // root is "x1" and a later scope might be "s2".
        return prefix + seq.incrementAndGet();
    }

    ExecutionImpl newExecution(NodeImpl node, ExecutionImpl parent) {
        ExecutionImpl x = new ExecutionImpl(this, nextId("x"), node, parent, null);
        x.initVariables();
        // Every new execution becomes the last one, whatever its parent.
        lastExecution = x;
        return x;
    }

    /** A stand-in for the block execution c while a branch of it runs. */
    @SuppressWarnings("unchecked")
    ExecutionImpl newBranchScope(ExecutionImpl c) {
        // The scope shares c's node and parent and records c as the execution it is a branch of.
        ExecutionImpl scope = new ExecutionImpl(this, nextId("s"), c.node, c.parent, c);
        Map<String, Object> copied;
        // Locks c's properties while copying them. The deep copy keeps one branch's writes from
        // reaching c or the other branches.
        synchronized (c.properties) {
            copied = (Map<String, Object>) StateCodec.copy(new LinkedHashMap<>(c.properties));
        }
        scope.properties.putAll(copied);
        return scope;
    }

    void waiting(ExecutionImpl x) {
        // Removing before adding moves an execution that waits again to the end, so each appears
        // once with the latest wait last.
        waitOrder.remove(x);
        waitOrder.add(x);
        newlyWaiting.add(x);
    }

    void restoreState(State restored) {
        // A state saved during a run goes on as suspended.
        this.state = restored == State.RUNNING ? State.SUSPENDED : restored;
    }

    Map<String, Object> propertiesSnapshot() {
        // Holds the map's own lock, the one Collections.synchronizedMap uses, so the copy never
        // sees a half-done write.
        synchronized (properties) {
            return new LinkedHashMap<>(properties);
        }
    }

    // ------------------------------------------------------------------ state

    @Override
    public Map<String, Object> toJson() {
        return StateCodec.toJson(this);
    }

    @Override
    public Object get(String varId) {
        return root.get(varId);
    }

    @Override
    public List<Object> getOutput() {
        // One value per output variable, in the flow's order, read from the root by name.
        List<Object> output = new ArrayList<>();
        for (VariableImpl variable : flow.getOutputVariables()) {
            output.add(root.get(variable.getName()));
        }
        return output;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public boolean isClosed() {
        return state == State.CLOSED;
    }

    @Override
    public boolean isSuspended() {
        // INTERRUPTED, where a node waits, counts as suspended too.
        return state == State.SUSPENDED || state == State.INTERRUPTED;
    }

    @Override
    public boolean isTerminated() {
        // Reports true as soon as terminate is requested, before the state has changed.
        return state == State.TERMINATED || terminateRequested;
    }

    @Override
    public Profile getProfile() {
        return profile;
    }

    @Override
    public void setProfile(Profile profile) {
        // Null becomes NONE, so toJson can always write the profile's name.
        this.profile = profile == null ? Profile.NONE : profile;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public CancellationToken getCancellationToken() {
        CancellationToken token = cancellationToken;
        // Without a token set, callers get the shared token that is never cancelled.
        return token != null ? token : NEVER_CANCELLED;
    }

    @Override
    public void setCancellationToken(CancellationToken cancellationToken) {
        this.cancellationToken = cancellationToken;
    }

    @Override
    public ResumePoint getLastInterruptPoint() {
        // Scans from the newest wait backwards, skipping executions with no wait point. It returns
        // null if none has one.
        for (int i = waitOrder.size() - 1; i >= 0; i--) {
            ResumePoint point = waitOrder.get(i).waitPoint();
            if (point != null) {
                return point;
            }
        }
        return null;
    }

    @Override
    public Execution getLastExecution() {
        ExecutionImpl last = lastExecution;
        // Falls back to the root when nothing was created yet or the last execution has finished.
        return last != null && last.phase != Phase.DONE ? last : root;
    }

    @Override
    public DataArea getRootMemory() {
        return root.memory;
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public String toString() {
        return "FlowRuntime(" + id + ", flow " + flow.getId() + ", " + state + ")";
    }

    /** The token of a runtime nobody gave one. */
    private static final CancellationToken NEVER_CANCELLED = new CancellationToken() {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void cancel() {
            // Nothing listens to the shared default token, so cancelling it is refused.
            throw new UnsupportedOperationException("this runtime has no cancellation token");
        }

        @Override
        public long getFlowId() {
            // The default token belongs to no flow and reports 0.
            return 0;
        }
    };
}
