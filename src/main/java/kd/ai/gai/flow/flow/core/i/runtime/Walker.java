/*
 * Drives a flow runtime's nodes through their phases and runs each block's children, including
 * asynchronous branches and batch runs. advance moves one execution from phase to phase and calls
 * halted after every step, so termination, a recorded failure or a terminated execution is noticed
 * at once. walk queues a block's entry nodes, lets pick choose the next node that nothing live can
 * still reach, and hands it to start, which either advances a plain execution or opens a branch or
 * batch group. Branches go to an executor or run inline; the claimed flag makes sure each branch
 * is run by exactly one thread. Finished branches come back through the block's finished queue,
 * and harvest and join merge their variables and exits into the parent block. State shared across
 * calls lives in each execution's Block and in the runtime's terminateRequested and
 * suspendRequested flags, so walk can be called again later and go on where it stopped.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.flow.core.AsyncThreadsFailedException;
import kd.ai.gai.flow.flow.core.CancellationToken;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Profile;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.VariableMapping;
import kd.ai.gai.flow.flow.core.exception.NodeExecuteException;
import kd.ai.gai.flow.flow.core.i.c.app.AwaitResult;
import kd.ai.gai.flow.flow.core.i.model.AsyncSpec;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.runtime.Block.Branch;
import kd.ai.gai.flow.flow.core.i.runtime.Block.Group;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl.Phase;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Await;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.ai.gai.flow.flow.core.plugin.Listener;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Walks a runtime's execution tree.
 * <p>
 * {@link #advance} takes one execution through its node's life, phase by phase, and can be called
 * again on an execution that stopped halfway (waiting for a resume, or a block that was suspended):
 * it goes on from the phase it is in. {@link #walk} runs the children of a block: it starts at the
 * entry nodes and runs every node that is due and that no other live path of the block can still
 * reach (so a node several paths lead to runs once, after all of them), until nothing is due.
 * <p>
 * A node with an ASYNC_BEGIN pattern starts a branch: a branch scope (a stand-in for the block with
 * copies of the input variables) walked on the spec's executor from that node until its ASYNC_END
 * node; the block then copies the outputs back and goes on from where the branch ended. A batch
 * node runs once per item in branches of its own, at most parallelLimit at once. When a branch
 * fails the block stops starting nodes, lets the others finish their current node and raises
 * AsyncThreadsFailedException.
 */
final class Walker {

    private static final Log log = LogFactory.getLog(Walker.class);

    /**
     * The result of advance and walk: DONE when the work has ended (also when a node was
     * terminated), SUSPENDED when walk stopped because the runtime asked to suspend, WAITING when
     * something is left that a later call must finish.
     */
    enum Status {
        DONE, WAITING, SUSPENDED
    }

    private final FlowRuntimeImpl runtime;

    Walker(FlowRuntimeImpl runtime) {
        this.runtime = runtime;
    }

    // ------------------------------------------------------------------ node life

    Status advance(ExecutionImpl x) {
        // Each case sets the next phase and breaks back into the loop; the method returns only
        // when it must wait or is done.
        try {
            while (true) {
                switch (x.phase) {
                    case NEW:
                        fire(x, Event.ON_CREATED);
                        if (halted(x)) {
                            return Status.DONE;
                        }
                        x.phase = Phase.READY;
                        break;
                    case READY:
                        fire(x, Event.ON_READY);
                        if (halted(x)) {
                            return Status.DONE;
                        }
                        x.phase = Phase.INVOKE;
                        break;
                    case INVOKE:
                        // A node without an application goes straight to ON_APP_STARTED.
                        Application application = x.node.getApplication();
                        if (application != null) {
                            application.invoke(x);
                            if (halted(x)) {
                                return Status.DONE;
                            }
                        }
                        fire(x, Event.ON_APP_STARTED);
                        if (halted(x)) {
                            return Status.DONE;
                        }
                        // An interrupt left in pendingInterrupt by the application or a listener
                        // moves to interrupt, and the execution parks in WAITING after
                        // runtime.waiting registers it.
                        InterruptInfo pending = x.pendingInterrupt;
                        if (pending != null) {
                            x.pendingInterrupt = null;
                            x.interrupt = pending;
                            x.phase = Phase.WAITING;
                            runtime.waiting(x);
                            return Status.WAITING;
                        }
                        x.phase = Phase.CHILDREN;
                        break;
                    case WAITING:
                        // deliver clears resumed, so a callback that refuses the params leaves the
                        // execution WAITING until it is resumed again.
                        if (!x.resumed || !deliver(x)) {
                            return Status.WAITING;
                        }
                        if (halted(x)) {
                            return Status.DONE;
                        }
                        x.phase = Phase.CHILDREN;
                        break;
                    case CHILDREN:
                        // A node without children never gets ON_CHILDREN_FINISHED. A WAITING or
                        // SUSPENDED walk returns with the phase still CHILDREN, so the next
                        // advance enters walk again and goes on from there.
                        if (x.node.hasChildren()) {
                            Status status = walk(x);
                            if (status != Status.DONE) {
                                return status;
                            }
                            fire(x, Event.ON_CHILDREN_FINISHED);
                            if (halted(x)) {
                                return Status.DONE;
                            }
                        }
                        x.phase = Phase.COMPLETE;
                        break;
                    case COMPLETE:
                        fire(x, Event.ON_COMPLETED);
                        if (halted(x)) {
                            return Status.DONE;
                        }
                        // Targets are assigned only after halted, so an execution that was
                        // terminated during routing keeps the empty list halted gave it.
                        List<String> targets = route(x);
                        if (halted(x)) {
                            return Status.DONE;
                        }
                        x.targets = targets;
                        fire(x, Event.ON_TRANSFERRED);
                        if (halted(x)) {
                            return Status.DONE;
                        }
                        x.phase = Phase.DONE;
                        return Status.DONE;
                    case DONE:
                        return Status.DONE;
                    default:
                        // Reached by an execution that the catch below left in FAILED, so
                        // advancing it again throws.
                        throw new IllegalStateException("execution " + x.id + " of node " + x.node.getId() + " has failed");
                }
            }
        } catch (Stop stop) {
            // Stop passes through untouched, so a terminated run does not mark the node as failed.
            throw stop;
        } catch (RuntimeException | Error e) {
            // The guard keeps one failure from being noted twice. For example, when a FAILED
            // execution is advanced again, the IllegalStateException above arrives here with the
            // phase already FAILED.
            if (x.phase != Phase.FAILED) {
                x.phase = Phase.FAILED;
                noteFailure(x);
            }
            throw e;
        }
    }

    /** Delivers an event to the node's listeners in the order they were added. */
    void fire(ExecutionImpl x, Event event) {
        // current records which event is being delivered while the listeners run.
        x.current = event;
        if (runtime.getProfile() == Profile.DEBUG) {
            log.info("flow {} runtime {}: {} {} {}", runtime.getFlow().getId(), runtime.getId(), x.node.getId(), x.id, event);
        }
        for (Listener listener : x.node.getListeners(event)) {
            listener.execute(x);
            // Both checks run after every listener, so no further listener runs once the runtime
            // is terminated or a listener has recorded a failure.
            if (runtime.terminateRequested) {
                throw Stop.INSTANCE;
            }
            rethrowFailure(x);
        }
    }

    /** Delivers an event while the runtime stops; a failing listener is only logged. */
    void fireQuietly(ExecutionImpl x, Event event) {
        // Unlike fire, there is no check for termination or failure here, so every listener runs.
        x.current = event;
        for (Listener listener : x.node.getListeners(event)) {
            try {
                listener.execute(x);
            } catch (RuntimeException | Error e) {
                log.warn("flow {} runtime {}: listener of node {} failed on {}: {}", runtime.getFlow().getId(),
                        runtime.getId(), x.node.getId(), event, e);
            }
        }
        // Clears any failure a listener recorded during the termination, so a later halted or
        // rethrowFailure does not raise it.
        x.failure = null;
    }

    /**
     * After each step: stops the run once the runtime is terminated, fails the node once appFailed
     * was called, and ends a terminated execution (ON_TERMINATED, no transitions).
     */
    private boolean halted(ExecutionImpl x) {
        // The order matters: termination of the runtime first, then a recorded failure, and only
        // then the execution's own terminated flag. A failure recorded in the same step therefore
        // wins over termination of the execution.
        if (runtime.terminateRequested) {
            throw Stop.INSTANCE;
        }
        rethrowFailure(x);
        if (x.terminated) {
            // An empty target list means settle queues nothing after a terminated node.
            x.targets = Collections.emptyList();
            x.phase = Phase.DONE;
            fireQuietly(x, Event.ON_TERMINATED);
            return true;
        }
        return false;
    }

    /**
     * The failure is cleared before it is thrown, so it is raised only once. Checked throwables
     * are wrapped in NodeExecuteException.
     */
    private static void rethrowFailure(ExecutionImpl x) {
        Throwable failure = x.failure;
        if (failure == null) {
            return;
        }
        x.failure = null;
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        throw new NodeExecuteException(x.node, failure);
    }

    /** Records the failing node on the branch scope the execution runs in, once. */
    private void noteFailure(ExecutionImpl x) {
        // Only the nearest enclosing branch scope is marked, and only its first failure is kept.
        // An execution with no branch scope above it records nothing here.
        for (ExecutionImpl e = x.parent; e != null; e = e.parent) {
            if (e.isBranchScope()) {
                if (e.failedNode == null) {
                    e.failedNode = x.node;
                }
                return;
            }
        }
    }

    /**
     * The targets of the outgoing transitions whose condition holds. Outside a multi-choice the
     * transitions without condition are taken only when no conditional one holds, as the older
     * engine runs a flow.
     */
    private List<String> route(ExecutionImpl x) {
        // Inside a multi-choice, otherwise is the same list as targets, so unconditional
        // transitions are always taken. Example: outgoing A with a condition that holds and B
        // without a condition. Outside a multi-choice this returns [A], or [B] when A's condition
        // fails; inside a multi-choice it returns [A, B].
        List<String> targets = new ArrayList<>(2);
        List<String> otherwise = x.node.getPattern(NodeImpl.MULTI_CHOICE) == null ? new ArrayList<>(2) : targets;
        for (Transition transition : x.node.getOutgoing()) {
            Condition condition = transition.getCondition();
            // Each condition test is followed by checks for termination and for a failure the test
            // recorded.
            boolean taken = condition == null || condition.test(x);
            if (runtime.terminateRequested) {
                throw Stop.INSTANCE;
            }
            rethrowFailure(x);
            String target = transition.getTo().getId();
            List<String> into = condition == null ? otherwise : targets;
            // A target reached by two transitions is added only once.
            if (taken && !into.contains(target)) {
                into.add(target);
            }
        }
        return targets.isEmpty() ? otherwise : targets;
    }

    // ------------------------------------------------------------------ waiting

    /** Execution.awaitCallBack: wait through the node's Await, then inject through its Callback. */
    boolean await(ExecutionImpl x, String callBackId, long timeout) {
        Await await = x.node.getAwait();
        if (await == null) {
            throw new IllegalStateException("node " + x.node.getId() + " has no await");
        }
        AwaitResult result = await.wait(x, callBackId, timeout);
        // A missing or unsuccessful result ends quietly (false) when the run was terminated or
        // cancelled; otherwise it counts as a timeout.
        if (result == null || !result.isSuccess()) {
            if (runtime.terminateRequested || x.terminated || cancelled()) {
                return false;
            }
            throw new KDBizException(new ErrorCode("flow.await.timeout", "Node " + x.node.getTitle()
                    + " received no result for callback " + callBackId + " within " + timeout + " ms."));
        }
        if (!ResumeErrorParams.isSuccess(result.getErrorCode())) {
            throw new KDBizException(result.getErrorCode());
        }
        Callback callback = x.node.getCallback();
        // With no callback the result counts as taken; otherwise the callback's inject decides.
        return callback == null || callback.inject(x, result.getData());
    }

    /** Hands a resume result to a waiting execution; false when its callback did not take it. */
    private boolean deliver(ExecutionImpl x) {
        // The resume state is cleared before anything can throw, so a failing delivery is never
        // handed over a second time.
        Object params = x.resumeParams;
        x.resumed = false;
        x.resumeParams = null;
        // A ResumeErrorParams with an error code that is not a success fails the node; otherwise
        // its inner params go on to the callback.
        if (params instanceof ResumeErrorParams) {
            ResumeErrorParams errorParams = (ResumeErrorParams) params;
            if (!ResumeErrorParams.isSuccess(errorParams.getErrorCode())) {
                throw new KDBizException(errorParams.getErrorCode());
            }
            params = errorParams.getParams();
        }
        Callback callback = x.node.getCallback();
        // When the callback refuses, a failure it recorded is raised first; without one, false
        // keeps the execution waiting.
        if (callback != null && !callback.inject(x, params)) {
            rethrowFailure(x);
            return false;
        }
        // The interrupt is cleared only once a delivery has been accepted.
        x.interrupt = null;
        return true;
    }

    private boolean cancelled() {
        // Without a token the run is never treated as cancelled.
        CancellationToken token = runtime.getCancellationToken();
        return token != null && token.isCancelled();
    }

    // ------------------------------------------------------------------ blocks

    Status walk(ExecutionImpl c) {
        // The block is created on first use. The entered flag queues the entry nodes only on the
        // first call, so calling walk again does not start them twice.
        Block b = c.block;
        if (b == null) {
            b = new Block();
            c.block = b;
        }
        if (!b.entered) {
            b.entered = true;
            for (NodeImpl entry : entries(c.node)) {
                b.queue.add(entry.getId());
            }
        }
        // Collects the errors of failed branches harvested during this call.
        List<Throwable> failures = new ArrayList<>();
        // Go on with what stopped halfway: executions waiting or suspended, parked branches.
        for (ExecutionImpl child : b.children) {
            settle(c, child, advance(child));
        }
        // A PARKED branch is one whose walk returned WAITING or SUSPENDED. Setting claimed keeps
        // any executor task still queued for it from running it a second time.
        for (Branch branch : b.branches) {
            if (branch.status == Branch.Status.PARKED) {
                // A parked branch belongs to this thread; it goes on here.
                branch.claimed.set(true);
                branch.status = Branch.Status.RUNNING;
                runBranch(branch);
                harvest(c, branch, failures);
            }
        }
        // Each turn harvests finished branches, fails on branch errors, honours termination and
        // then suspension or abort, starts batch runs, and then starts one free node or waits on
        // running branches.
        while (true) {
            drainFinished(c, failures);
            if (!failures.isEmpty()) {
                failBranches(c, failures);
            }
            // Running branches are waited for first, so no branch thread is still working in this
            // block while Stop unwinds it.
            if (runtime.terminateRequested) {
                waitRunning(c, failures);
                throw Stop.INSTANCE;
            }
            // abort is set by a parent's failBranches, so the branch scope stops starting nodes
            // after its current one.
            if (runtime.suspendRequested || (c.isBranchScope() && b.abort)) {
                waitRunning(c, failures);
                if (!failures.isEmpty()) {
                    failBranches(c, failures);
                }
                break;
            }
            startGroupRuns(c);
            String next = pick(c);
            if (next != null) {
                // The id leaves the queue before it starts, so a loop that leads back to this node
                // can queue it again.
                b.queue.remove(next);
                start(c, next);
                continue;
            }
            // No node is free while branches still run: help one along or wait, then check again.
            if (hasRunning(b)) {
                helpOrWait(c, failures);
                continue;
            }
            break;
        }
        // DONE only when nothing at all is left: no due node, no live child, no branch (failed
        // ones stay in the list) and no open batch.
        if (b.queue.isEmpty() && b.children.isEmpty() && b.branches.isEmpty() && b.groups.isEmpty()) {
            return Status.DONE;
        }
        return runtime.suspendRequested ? Status.SUSPENDED : Status.WAITING;
    }

    /** Children marked asStart, else those no sibling transition leads to, else the first child. */
    private static List<NodeImpl> entries(NodeImpl block) {
        // Example: with children A and B, B having a transition in from A and neither marked
        // START, the entry list is [A]. When every child has an incoming transition, the first
        // child is used instead.
        List<NodeImpl> marked = new ArrayList<>();
        List<NodeImpl> free = new ArrayList<>();
        for (NodeImpl child : block.getChildren()) {
            if (child.getPattern(NodeImpl.START) != null) {
                marked.add(child);
            }
            if (child.getIncoming().isEmpty()) {
                free.add(child);
            }
        }
        if (!marked.isEmpty()) {
            return marked;
        }
        // A block with no children gets no entries, so its walk ends at once.
        if (free.isEmpty() && block.hasChildren()) {
            free.add(block.getChildren().get(0));
        }
        return free;
    }

    /**
     * Cancellation is checked before every node starts and becomes a runtime termination.
     */
    private void start(ExecutionImpl c, String nodeId) {
        if (cancelled()) {
            runtime.terminate();
            throw Stop.INSTANCE;
        }
        NodeImpl node = node(nodeId);
        Object pattern = node.getPattern(NodeImpl.ASYNC_BEGIN);
        // Inside a branch scope, the begin node that newScope queued runs as a plain execution;
        // otherwise it would open yet another branch.
        if (pattern instanceof AsyncSpec && !c.isBranchScope()) {
            AsyncSpec spec = (AsyncSpec) pattern;
            if (spec.isBatch()) {
                startGroup(c, node, spec);
            } else {
                startBranch(c, node, spec);
            }
            return;
        }
        // The execution joins children before it is advanced, so blocker sees it as live while it
        // runs.
        ExecutionImpl x = runtime.newExecution(node, c);
        c.block.children.add(x);
        settle(c, x, advance(x));
    }

    /** A done child leaves the block; its targets become due (or exits of the branch). */
    private void settle(ExecutionImpl c, ExecutionImpl x, Status status) {
        // A child that is not done stays in the block for the next walk.
        if (status != Status.DONE) {
            return;
        }
        Block b = c.block;
        b.children.remove(x);
        // In a branch scope the targets of an ASYNC_END node become exits: the branch ends there
        // and the parent block goes on from those targets.
        boolean branchEnd = c.isBranchScope() && x.node.getPattern(NodeImpl.ASYNC_END) != null;
        for (String target : x.targets) {
            if (branchEnd) {
                b.exits.add(target);
            } else {
                b.queue.add(target);
            }
        }
    }

    /**
     * The first due node that nothing live in the block can still reach. When only due nodes block
     * each other (a cycle), the first of them.
     */
    private String pick(ExecutionImpl c) {
        List<String> queued = c.block.queueSnapshot();
        String fallback = null;
        boolean liveBlocked = false;
        for (String nodeId : queued) {
            int blocker = blocker(c, nodeId, queued);
            // Example: with C and D queued and D able to reach C, C scores 1 and becomes the
            // fallback while D scores 0 and is returned. If C and D reach each other, both score 1
            // and C is returned. If a live child can reach C, null is returned and walk waits.
            if (blocker == 0) {
                return nodeId;
            }
            if (blocker == 2) {
                liveBlocked = true;
            } else if (fallback == null) {
                fallback = nodeId;
            }
        }
        return liveBlocked ? null : fallback;
    }

    /** 0: free to run; 1: another due node can reach it; 2: a live execution, branch or batch can. */
    private int blocker(ExecutionImpl c, String nodeId, List<String> queued) {
        // The checks run in order: live children, running or parked branches (through their begin
        // node, which reaches every node inside the branch), open batch groups, and then other due
        // nodes.
        Block b = c.block;
        NodeImpl target = node(nodeId);
        for (ExecutionImpl x : b.children) {
            if (x.phase != Phase.DONE && (x.node == target || x.node.reaches(nodeId))) {
                return 2;
            }
        }
        for (Branch branch : b.branches) {
            // Branches that are DONE, FAILED or STOPPED no longer hold anything back.
            if (branch.status == Branch.Status.RUNNING || branch.status == Branch.Status.PARKED) {
                NodeImpl begin = node(branch.scope.block.beginNode);
                if (begin == target || begin.reaches(nodeId)) {
                    return 2;
                }
            }
        }
        // A group stays in the block until finishGroup removes it, so it blocks every node its
        // batch node can reach until all its runs are in.
        for (Group group : b.groups) {
            NodeImpl batch = node(group.nodeId);
            if (batch == target || batch.reaches(nodeId)) {
                return 2;
            }
        }
        for (String other : queued) {
            if (!other.equals(nodeId) && node(other).reaches(nodeId)) {
                return 1;
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------ branches

    private void startBranch(ExecutionImpl c, NodeImpl node, AsyncSpec spec) {
        ExecutionImpl scope = newScope(c, node, spec.getInputs());
        // A null group id and index -1 mark a single branch rather than a batch run.
        Branch branch = new Branch(scope, null, -1, Branch.Status.RUNNING);
        c.block.branches.add(branch);
        submit(c, branch, spec.getExecutor());
    }

    private void startGroup(ExecutionImpl c, NodeImpl node, AsyncSpec spec) {
        // The items come from the variable named in the item mapping's from side and are turned
        // into a list by toList.
        Group group = new Group(runtime.nextId("g"), node.getId(), toList(c.get(spec.getItemMapping().getFrom())));
        c.block.groups.add(group);
        // With no items, finishGroup runs at once: every output becomes an empty list and the
        // group is removed.
        if (group.items.isEmpty()) {
            finishGroup(c, group);
        }
    }

    /** Starts batch runs while items are left and the parallel limit allows. */
    private void startGroupRuns(ExecutionImpl c) {
        // Runs every turn of walk's loop, so a harvested run frees a slot for the next item. A
        // limit of zero or less means no limit. Example: limit 2 and 5 items start runs 0 and 1;
        // when one stops RUNNING, the next turn starts run 2.
        Block b = c.block;
        for (Group group : b.groups) {
            AsyncSpec spec = spec(group.nodeId);
            int limit = spec.getParallelLimit();
            while (group.next < group.items.size() && (limit <= 0 || running(b, group.id) < limit)
                    && !runtime.suspendRequested && !runtime.terminateRequested) {
                // next advances before the run starts; index records the item's slot so its result
                // lands in the same place in the output lists.
                int index = group.next++;
                ExecutionImpl scope = newScope(c, node(group.nodeId), spec.getInputs());
                // Each run sees its item under the canonical name of the item mapping's to side.
                scope.memory.setProperty(canonical(spec.getItemMapping().getTo()), group.items.get(index));
                Branch branch = new Branch(scope, group.id, index, Branch.Status.RUNNING);
                b.branches.add(branch);
                submit(c, branch, spec.getExecutor());
            }
        }
    }

    /** A branch scope for the block with copies of the given variables, due to run the node. */
    private ExecutionImpl newScope(ExecutionImpl c, NodeImpl begin, String[] inputs) {
        ExecutionImpl scope = runtime.newBranchScope(c);
        for (String input : inputs) {
            String name = canonical(input);
            // A variable the block does not hold is not copied into the branch scope.
            if (c.contains(name)) {
                scope.memory.setProperty(name, c.get(name));
            }
        }
        // The block is pre-entered with only the begin node queued, so walk skips entries.
        // beginNode is used later by spec lookups and by blocker.
        Block block = new Block();
        block.entered = true;
        block.beginNode = begin.getId();
        block.queue.add(begin.getId());
        scope.block = block;
        return scope;
    }

    private void submit(ExecutionImpl c, Branch branch, TaskExecutor executor) {
        Block b = c.block;
        Runnable task = () -> {
            // Whichever thread claims the branch first runs it: this task, helpOrWait or a later
            // walk resuming it. Only this path offers the branch to finished, for the owning walk
            // to harvest.
            if (branch.claimed.compareAndSet(false, true)) {
                runBranch(branch);
                b.finished.add(branch);
            }
        };
        // Without an executor, the branch runs inline on the calling thread before submit returns.
        if (executor == null) {
            task.run();
            return;
        }
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            task.run();
        }
    }

    /**
     * Maps the walk's result to the branch status. A nested AsyncThreadsFailedException is kept as
     * it is; any other error is wrapped together with the failed node that noteFailure recorded on
     * the scope.
     */
    private void runBranch(Branch branch) {
        try {
            Status status = walk(branch.scope);
            branch.status = status == Status.DONE ? Branch.Status.DONE : Branch.Status.PARKED;
        } catch (Stop stop) {
            branch.status = Branch.Status.STOPPED;
        } catch (AsyncThreadsFailedException e) {
            branch.error = e;
            branch.status = Branch.Status.FAILED;
        } catch (RuntimeException | Error e) {
            branch.error = new NodeExecuteException(branch.scope.failedNode, e);
            branch.status = Branch.Status.FAILED;
        }
    }

    private static boolean hasRunning(Block b) {
        for (Branch branch : b.branches) {
            if (branch.status == Branch.Status.RUNNING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the RUNNING branches of one batch group, for the parallel limit.
     */
    private static int running(Block b, String groupId) {
        int count = 0;
        for (Branch branch : b.branches) {
            if (branch.status == Branch.Status.RUNNING && groupId.equals(branch.groupId)) {
                count++;
            }
        }
        return count;
    }

    /** Runs a branch nobody has started yet on this thread, or waits a moment for one to end. */
    private void helpOrWait(ExecutionImpl c, List<Throwable> failures) {
        // Claiming a branch that no thread has picked up yet and running it here keeps the block
        // from waiting on tasks still sitting in the executor's queue.
        for (Branch branch : c.block.branches) {
            if (branch.status == Branch.Status.RUNNING && branch.claimed.compareAndSet(false, true)) {
                runBranch(branch);
                harvest(c, branch, failures);
                return;
            }
        }
        try {
            // The wait is bounded at 200 ms, so the loop in walk regularly rechecks termination,
            // suspension and newly finished work.
            Branch done = c.block.finished.poll(200, TimeUnit.MILLISECONDS);
            if (done != null) {
                harvest(c, done, failures);
            }
        } catch (InterruptedException e) {
            // Branches are joined regardless; the thread's interrupt is not kept.
            log.warn("flow {} runtime {}: interrupted while waiting for branches", runtime.getFlow().getId(), runtime.getId());
        }
    }

    private void drainFinished(ExecutionImpl c, List<Throwable> failures) {
        Branch done;
        // Harvests every branch already in the finished queue without blocking.
        while ((done = c.block.finished.poll()) != null) {
            harvest(c, done, failures);
        }
    }

    private void waitRunning(ExecutionImpl c, List<Throwable> failures) {
        // Returns only when no branch of the block is RUNNING; branches that end meanwhile are
        // harvested, and any further failures are added to failures.
        while (hasRunning(c.block)) {
            helpOrWait(c, failures);
        }
        drainFinished(c, failures);
    }

    private void failBranches(ExecutionImpl c, List<Throwable> failures) {
        for (Branch branch : c.block.branches) {
            // Every branch scope is told to abort, so each stops after its current node. Failures
            // that come in while the block waits for them are reported as well.
            branch.scope.block.abort = true;
        }
        waitRunning(c, failures);
        AsyncThreadsFailedException error = new AsyncThreadsFailedException(failures.size()
                + " asynchronous branch(es) of node " + c.node.getId() + " failed");
        for (Throwable failure : failures) {
            error.addSuppressed(failure);
        }
        throw error;
    }

    /** Takes in a branch that ended: a done one is joined into the block. */
    private void harvest(ExecutionImpl c, Branch branch, List<Throwable> failures) {
        // DONE branches are joined and dropped; STOPPED and PARKED ones stay in the block.
        switch (branch.status) {
            case DONE:
                join(c, branch);
                c.block.branches.remove(branch);
                break;
            case FAILED:
                // Kept in the block so the stopping runtime still reaches its executions.
                failures.add(branch.error);
                break;
            default:
                break;
        }
    }

    private void join(ExecutionImpl c, Branch branch) {
        ExecutionImpl scope = branch.scope;
        AsyncSpec spec = spec(scope.block.beginNode);
        // A single branch copies each declared output that it set back into the block and queues
        // its exits.
        if (branch.groupId == null) {
            for (String output : spec.getOutputs()) {
                String name = canonical(output);
                if (scope.memory.hasProperty(name)) {
                    c.set(name, scope.memory.getProperty(name));
                }
            }
            synchronized (scope.block.exits) {
                c.block.queue.addAll(scope.block.exits);
            }
            return;
        }
        // A batch run stores a map keyed by each output mapping's to side at its item's index,
        // adds its exits to the group's exits, and counts toward done. When done reaches the item
        // count, the group finishes.
        Group group = c.block.group(branch.groupId);
        Map<String, Object> result = new LinkedHashMap<>();
        for (VariableMapping mapping : spec.getOutputMappings()) {
            result.put(mapping.getTo(), scope.get(mapping.getTo()));
        }
        group.results.set(branch.index, result);
        synchronized (scope.block.exits) {
            group.exits.addAll(scope.block.exits);
        }
        group.done++;
        if (group.done >= group.items.size()) {
            finishGroup(c, group);
        }
    }

    /** All runs of a batch are in: the output lists are set and the block goes on. */
    private void finishGroup(ExecutionImpl c, Group group) {
        // Every output mapping becomes one list in item order, with null for a run that left no
        // result. Example: two items with results {r=1} and {r=2} and a mapping from rs to r set
        // rs to [1, 2].
        AsyncSpec spec = spec(group.nodeId);
        for (VariableMapping mapping : spec.getOutputMappings()) {
            List<Object> values = new ArrayList<>(group.results.size());
            for (Map<String, Object> result : group.results) {
                values.add(result == null ? null : result.get(mapping.getTo()));
            }
            c.set(mapping.getFrom(), values);
        }
        // The exits of all runs become due, and removing the group stops blocker from holding back
        // the nodes behind the batch node.
        c.block.queue.addAll(group.exits);
        c.block.groups.remove(group);
    }

    // ------------------------------------------------------------------ helpers

    private NodeImpl node(String nodeId) {
        // An unknown node id fails at once rather than returning null.
        NodeImpl node = runtime.getFlow().getNode(nodeId);
        if (node == null) {
            throw new IllegalStateException("flow " + runtime.getFlow().getId() + " has no node " + nodeId);
        }
        return node;
    }

    private AsyncSpec spec(String nodeId) {
        Object pattern = node(nodeId).getPattern(NodeImpl.ASYNC_BEGIN);
        if (!(pattern instanceof AsyncSpec)) {
            throw new IllegalStateException("node " + nodeId + " does not begin an asynchronous branch");
        }
        return (AsyncSpec) pattern;
    }

    private String canonical(String nameOrId) {
        return runtime.getFlow().canonicalVariableName(nameOrId);
    }

    /**
     * null gives an empty list, a collection or array is copied, and any other value gives a
     * one-element list; for example "x" gives ["x"].
     */
    private static List<Object> toList(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            Collections.addAll(list, (Object[]) value);
            return list;
        }
        List<Object> single = new ArrayList<>(1);
        single.add(value);
        return single;
    }
}
