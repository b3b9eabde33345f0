/*
 * Saves a FlowRuntimeImpl as nested maps and lists and rebuilds it. toJson writes the runtime
 * fields and then every execution depth-first, parents before children and branch scopes, each
 * with its block, branches and groups. fromJson checks the format and flow, then rebuilds in two
 * passes: first the executions, linked to parents already seen, then the blocks that refer to them
 * by id. encode and decode wrap collections, SQL timestamps and null map values in two-key markers
 * so their classes survive JSON. copy deep-copies branch data with the same class rules.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Profile;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.runtime.Block.Branch;
import kd.ai.gai.flow.flow.core.i.runtime.Block.Group;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl.Phase;

/**
 * Turns a runtime's state into a JSON-ready map and back.
 * <p>
 * The document holds maps, lists, text, numbers and booleans, plus the beans InterruptInfo and
 * ResumePoint and whatever beans flow data holds; it is meant to be written with fastjson's
 * WriteClassName and read with a parser config that accepts those beans. Variable values and
 * properties keep their collection classes: a map or collection is written as
 * {@code {"@c": class name, "v": content}} and rebuilt as that class (known JDK and fastjson
 * collections; others as LinkedHashMap, ArrayList or LinkedHashSet); timestamps likewise, and a
 * null map value as {@code {"@c": "null", "v": 0}} since fastjson would leave it out.
 * Executions are listed parents first.
 */
final class StateCodec {

    /**
     * Written into every document; fromJson rejects any document whose format is not exactly this
     * value.
     */
    static final String FORMAT = "gai-flow-runtime/1";

    private static final String CLASS_KEY = "@c";
    private static final String VALUE_KEY = "v";
    private static final String OBJECT_ARRAY = "[Ljava.lang.Object;";
    private static final String NULL = "null";
    /**
     * Beyond this nesting, encode and copy return the value unchanged, which bounds the recursion
     * on deep or cyclic data.
     */
    private static final int MAX_DEPTH = 100;

    private StateCodec() {
    }

    // ------------------------------------------------------------------ runtime

    static Map<String, Object> toJson(FlowRuntimeImpl rt) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("format", FORMAT);
        doc.put("id", rt.getId());
        doc.put("flow", rt.getFlow().getId());
        doc.put("state", rt.getState().name());
        doc.put("version", rt.version);
        doc.put("profile", rt.getProfile().name());
        doc.put("host", rt.getHost());
        // The error is stored only as text. fromJson does not read it back, so a restored runtime
        // reports no error.
        doc.put("error", rt.getError() == null ? null : String.valueOf(rt.getError()));
        doc.put("suspendRequested", rt.suspendRequested);
        doc.put("terminateRequested", rt.terminateRequested);
        // Saved so that the restored counter continues after the ids already in the document.
        doc.put("seq", rt.seq.get());
        doc.put("properties", encode(rt.propertiesSnapshot()));
        ExecutionImpl last = rt.lastExecution;
        doc.put("lastExecution", last == null ? null : last.id);
        doc.put("breakpoint", rt.breakpointNode);
        List<String> waitOrder = new ArrayList<>();
        // Only executions still WAITING are listed; the others would never be resumed.
        for (ExecutionImpl x : rt.waitOrder) {
            if (x.phase == Phase.WAITING) {
                waitOrder.add(x.id);
            }
        }
        doc.put("waitOrder", waitOrder);
        List<Object> executions = new ArrayList<>();
        // Depth-first, with each execution written before its children and branch scopes.
        // fromJson's single pass depends on this to find parents and branch owners by id.
        writeExecution(rt.root, executions);
        doc.put("executions", executions);
        return doc;
    }

    private static void writeExecution(ExecutionImpl x, List<Object> out) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("id", x.id);
        doc.put("node", x.node.getId());
        doc.put("parent", x.parent == null ? null : x.parent.id);
        doc.put("branchOf", x.branchOf == null ? null : x.branchOf.id);
        doc.put("phase", x.phase.name());
        // Memory and properties are encoded so their collection classes and null values survive.
        doc.put("memory", encode(x.memory.getProperties()));
        doc.put("properties", encode(snapshot(x.properties)));
        // InterruptInfo and ResumePoint stay as beans for the writer; fromJson accepts them as
        // beans or as maps.
        doc.put("interrupt", x.interrupt);
        doc.put("pendingInterrupt", x.pendingInterrupt);
        doc.put("lastResumePoint", x.lastResumePoint);
        doc.put("terminated", x.terminated);
        doc.put("failedNode", x.failedNode == null ? null : x.failedNode.getId());
        out.add(doc);
        Block b = x.block;
        if (b == null) {
            return;
        }
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("entered", b.entered);
        block.put("queue", b.queueSnapshot());
        List<String> children = new ArrayList<>();
        for (ExecutionImpl child : b.children) {
            children.add(child.id);
        }
        block.put("children", children);
        block.put("beginNode", b.beginNode);
        // Locks the exits list while copying it, so a branch adding an exit cannot interleave with
        // the copy.
        synchronized (b.exits) {
            block.put("exits", new ArrayList<>(b.exits));
        }
        block.put("abort", b.abort);
        List<Object> branches = new ArrayList<>();
        for (Branch branch : b.branches) {
            Map<String, Object> br = new LinkedHashMap<>();
            // The branch refers to its scope by id; the scope itself is written with the
            // executions below.
            br.put("scope", branch.scope.id);
            br.put("group", branch.groupId);
            br.put("index", branch.index);
            br.put("status", branch.status.name());
            // Only the error's text is kept; readBlock rebuilds it as an IllegalStateException
            // with that text.
            br.put("error", branch.error == null ? null : String.valueOf(branch.error));
            branches.add(br);
        }
        block.put("branches", branches);
        List<Object> groups = new ArrayList<>();
        for (Group group : b.groups) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("id", group.id);
            g.put("node", group.nodeId);
            g.put("items", encode(group.items));
            g.put("next", group.next);
            g.put("done", group.done);
            List<Object> results = new ArrayList<>();
            for (Map<String, Object> result : group.results) {
                results.add(encode(result));
            }
            g.put("results", results);
            g.put("exits", new ArrayList<>(group.exits));
            groups.add(g);
        }
        block.put("groups", groups);
        doc.put("block", block);
        // Children first and then branch scopes, which gives the parents-first order the reader
        // needs.
        for (ExecutionImpl child : b.children) {
            writeExecution(child, out);
        }
        for (Branch branch : b.branches) {
            writeExecution(branch.scope, out);
        }
    }

    @SuppressWarnings("unchecked")
    static FlowRuntimeImpl fromJson(Flow flow, Map<?, ?> doc) {
        if (doc == null) {
            throw new IllegalArgumentException("runtime document is null");
        }
        // A document from another writer or another format fails here, before anything is built.
        if (!FORMAT.equals(doc.get("format"))) {
            throw new IllegalArgumentException("not a flow runtime document: format " + doc.get("format"));
        }
        // A runtime can only be restored onto the flow it was saved from.
        if (!flow.getId().equals(String.valueOf(doc.get("flow")))) {
            throw new IllegalArgumentException("runtime document of flow " + doc.get("flow") + " given to flow " + flow.getId());
        }
        // Built without a root, because the root comes from the document.
        FlowRuntimeImpl rt = new FlowRuntimeImpl(flow, (String) doc.get("id"), false);
        // restoreState turns a saved RUNNING into SUSPENDED, since nothing is running after a
        // restore.
        rt.restoreState(FlowRuntime.State.valueOf((String) doc.get("state")));
        rt.version = (String) doc.get("version");
        rt.setProfile(Profile.valueOf((String) doc.get("profile")));
        rt.setHost((String) doc.get("host"));
        rt.suspendRequested = bool(doc.get("suspendRequested"));
        rt.terminateRequested = bool(doc.get("terminateRequested"));
        // seq must be present and numeric, or this cast fails.
        rt.seq.set(((Number) doc.get("seq")).longValue());
        Map<String, Object> properties = (Map<String, Object>) decode(doc.get("properties"));
        if (properties != null) {
            // Goes through setProperty, so the restored values land in the runtime's synchronized
            // map.
            properties.forEach(rt::setProperty);
        }
        rt.breakpointNode = (String) doc.get("breakpoint");

        Map<String, ExecutionImpl> byId = new LinkedHashMap<>();
        List<Map<?, ?>> execDocs = new ArrayList<>();
        // First pass. parent and branchOf resolve only because they were written earlier; a null
        // or unknown id yields null.
        for (Object item : (List<Object>) doc.get("executions")) {
            Map<?, ?> xd = (Map<?, ?>) item;
            execDocs.add(xd);
            NodeImpl node = flow.getNode((String) xd.get("node"));
            if (node == null) {
                throw new IllegalArgumentException("runtime document names node " + xd.get("node") + " missing in flow " + flow.getId());
            }
            ExecutionImpl parent = byId.get((String) xd.get("parent"));
            ExecutionImpl branchOf = byId.get((String) xd.get("branchOf"));
            // Each execution is created with its links fixed now, while its block waits for the
            // second pass.
            ExecutionImpl x = new ExecutionImpl(rt, (String) xd.get("id"), node, parent, branchOf);
            x.phase = Phase.valueOf((String) xd.get("phase"));
            Map<String, Object> memory = (Map<String, Object>) decode(xd.get("memory"));
            x.memory.setProperties(memory);
            Map<String, Object> props = (Map<String, Object>) decode(xd.get("properties"));
            if (props != null) {
                x.properties.putAll(props);
            }
            // bean accepts values already parsed as beans as well as plain maps.
            x.interrupt = bean(xd.get("interrupt"), InterruptInfo.class);
            x.pendingInterrupt = bean(xd.get("pendingInterrupt"), InterruptInfo.class);
            x.lastResumePoint = bean(xd.get("lastResumePoint"), ResumePoint.class);
            x.terminated = bool(xd.get("terminated"));
            x.failedNode = xd.get("failedNode") == null ? null : flow.getNode((String) xd.get("failedNode"));
            byId.put(x.id, x);
            // An execution with neither a parent nor a branch owner is the root; if several
            // appear, the last one wins.
            if (parent == null && branchOf == null) {
                rt.root = x;
            }
        }
        if (rt.root == null) {
            throw new IllegalArgumentException("runtime document has no root execution");
        }
        // Second pass. Blocks name children and branch scopes listed after their owner, so they
        // can only be read once every execution exists.
        for (Map<?, ?> xd : execDocs) {
            Map<?, ?> bd = (Map<?, ?>) xd.get("block");
            if (bd != null) {
                byId.get((String) xd.get("id")).block = readBlock(bd, byId);
            }
        }
        // Ids that match no execution are skipped.
        for (Object id : (List<Object>) doc.get("waitOrder")) {
            ExecutionImpl x = byId.get((String) id);
            if (x != null) {
                rt.waitOrder.add(x);
            }
        }
        // A null or unknown id leaves lastExecution null, and getLastExecution then falls back to
        // the root.
        rt.lastExecution = byId.get((String) doc.get("lastExecution"));
        return rt;
    }

    @SuppressWarnings("unchecked")
    private static Block readBlock(Map<?, ?> bd, Map<String, ExecutionImpl> byId) {
        Block b = new Block();
        b.entered = bool(bd.get("entered"));
        for (Object nodeId : (List<Object>) bd.get("queue")) {
            b.queue.add((String) nodeId);
        }
        for (Object childId : (List<Object>) bd.get("children")) {
            // Children resolve by id against the executions made in the first pass.
            b.children.add(byId.get((String) childId));
        }
        b.beginNode = (String) bd.get("beginNode");
        for (Object nodeId : (List<Object>) bd.get("exits")) {
            b.exits.add((String) nodeId);
        }
        b.abort = bool(bd.get("abort"));
        for (Object item : (List<Object>) bd.get("branches")) {
            Map<?, ?> br = (Map<?, ?>) item;
            Branch.Status status = Branch.Status.valueOf((String) br.get("status"));
            // Nothing runs across a save: a branch that was running goes on when it is driven again.
            if (status == Branch.Status.RUNNING) {
                status = Branch.Status.PARKED;
            }
            Branch branch = new Branch(byId.get((String) br.get("scope")), (String) br.get("group"),
                    ((Number) br.get("index")).intValue(), status);
            if (br.get("error") != null) {
                // The original exception type is lost; only its text comes back.
                branch.error = new IllegalStateException((String) br.get("error"));
            }
            b.branches.add(branch);
        }
        for (Object item : (List<Object>) bd.get("groups")) {
            Map<?, ?> g = (Map<?, ?>) item;
            List<Object> items = (List<Object>) decode(g.get("items"));
            // The items are copied into a fresh ArrayList whatever collection decode gave.
            Group group = new Group((String) g.get("id"), (String) g.get("node"), new ArrayList<>(items));
            group.next = ((Number) g.get("next")).intValue();
            group.done = ((Number) g.get("done")).intValue();
            List<Object> results = (List<Object>) g.get("results");
            // Results fill only the slots that both the saved list and group.results have; any
            // extra entries are not read.
            for (int i = 0; i < results.size() && i < group.results.size(); i++) {
                group.results.set(i, (Map<String, Object>) decode(results.get(i)));
            }
            for (Object nodeId : (List<Object>) g.get("exits")) {
                group.exits.add((String) nodeId);
            }
            b.groups.add(group);
        }
        return b;
    }

    // ------------------------------------------------------------------ values

    static Object encode(Object value) {
        return encode(value, 0);
    }

    private static Object encode(Object v, int depth) {
        // Plain values come back unchanged, and so does anything nested deeper than MAX_DEPTH.
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Integer || v instanceof Long
                || v instanceof Double || v instanceof Float || v instanceof Short || v instanceof Byte
                || v instanceof BigDecimal || v instanceof BigInteger || depth > MAX_DEPTH) {
            return v;
        }
        if (v instanceof Character) {
            // A Character is written as one-letter text and decodes as a String.
            return v.toString();
        }
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            // Only SQL timestamps and dates get a marker, holding their milliseconds; a plain
            // java.util.Date falls through unchanged.
            return marker(v.getClass().getName(), ((Date) v).getTime());
        }
        if (v instanceof Map) {
            Map<String, Object> content = new LinkedHashMap<>();
            // The map is copied under its lock first. Keys become text, so an Integer key 1
            // decodes as "1".
            for (Map.Entry<?, ?> entry : snapshot((Map<?, ?>) v).entrySet()) {
                // fastjson leaves out null map values, so a null is written as a marker.
                Object item = entry.getValue() == null ? marker(NULL, 0) : encode(entry.getValue(), depth + 1);
                content.put(String.valueOf(entry.getKey()), item);
            }
            // Example: a HashMap {a=1} becomes {"@c":"java.util.HashMap","v":{"a":1}}.
            return marker(v.getClass().getName(), content);
        }
        if (v instanceof Collection) {
            List<Object> content = new ArrayList<>();
            for (Object item : snapshot((Collection<?>) v)) {
                content.add(encode(item, depth + 1));
            }
            return marker(v.getClass().getName(), content);
        }
        // Only Object arrays are marked; primitive arrays fall through unchanged.
        if (v instanceof Object[]) {
            List<Object> content = new ArrayList<>();
            for (Object item : (Object[]) v) {
                content.add(encode(item, depth + 1));
            }
            return marker(OBJECT_ARRAY, content);
        }
        // Beans, enums and other objects are left for the JSON writer to handle.
        return v;
    }

    private static Map<String, Object> marker(String className, Object content) {
        Map<String, Object> marker = new LinkedHashMap<>();
        marker.put(CLASS_KEY, className);
        marker.put(VALUE_KEY, content);
        return marker;
    }

    @SuppressWarnings("unchecked")
    static Object decode(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) v;
            // A map is treated as a marker only if it has exactly two keys, a text "@c" and a "v".
            if (map.size() == 2 && map.get(CLASS_KEY) instanceof String && map.containsKey(VALUE_KEY)) {
                String className = (String) map.get(CLASS_KEY);
                Object content = map.get(VALUE_KEY);
                // The marker for a null map value decodes back to null.
                if (NULL.equals(className)) {
                    return null;
                }
                if ("java.sql.Timestamp".equals(className)) {
                    return new java.sql.Timestamp(((Number) content).longValue());
                }
                if ("java.sql.Date".equals(className)) {
                    return new java.sql.Date(((Number) content).longValue());
                }
                // Map content is rebuilt in the class named by newMap, with values decoded and
                // keys kept as read.
                if (content instanceof Map) {
                    Map<Object, Object> target = newMap(className);
                    ((Map<Object, Object>) content).forEach((key, value) -> target.put(key, decode(value)));
                    return target;
                }
                if (content instanceof Collection) {
                    List<Object> items = new ArrayList<>();
                    for (Object item : (Collection<Object>) content) {
                        items.add(decode(item));
                    }
                    // An Object array marker rebuilds an Object[] rather than a collection.
                    if (OBJECT_ARRAY.equals(className)) {
                        return items.toArray();
                    }
                    Collection<Object> target = newCollection(className);
                    target.addAll(items);
                    return target;
                }
            }
            // An unmarked JSONObject stays an ordered JSONObject; any other unmarked map becomes a
            // LinkedHashMap.
            Map<Object, Object> target = newMap(v instanceof JSONObject ? JSONObject.class.getName() : "");
            map.forEach((key, value) -> target.put(key, decode(value)));
            return target;
        }
        if (v instanceof List) {
            // A JSONArray stays a JSONArray, and any other list becomes an ArrayList.
            List<Object> target = v instanceof JSONArray ? new JSONArray() : new ArrayList<>();
            for (Object item : (List<Object>) v) {
                target.add(decode(item));
            }
            return target;
        }
        // Text, numbers, booleans and beans are returned unchanged.
        return v;
    }

    private static Map<Object, Object> newMap(String className) {
        switch (className) {
            case "java.util.HashMap":
                return new HashMap<>();
            case "java.util.TreeMap":
                return new TreeMap<>();
            case "java.util.concurrent.ConcurrentHashMap":
                return new ConcurrentHashMap<>();
            case "com.alibaba.fastjson.JSONObject":
                // The true flag makes the JSONObject keep insertion order.
                return untyped(new JSONObject(true));
            default:
                return new LinkedHashMap<>();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<Object, Object> untyped(Map map) {
        return (Map<Object, Object>) map;
    }

    private static Collection<Object> newCollection(String className) {
        switch (className) {
            case "java.util.ArrayList":
                return new ArrayList<>();
            case "java.util.LinkedList":
                return new LinkedList<>();
            case "java.util.HashSet":
                return new HashSet<>();
            case "java.util.LinkedHashSet":
                return new LinkedHashSet<>();
            case "java.util.TreeSet":
                return new TreeSet<>();
            case "java.util.concurrent.CopyOnWriteArrayList":
                return new CopyOnWriteArrayList<>();
            case "com.alibaba.fastjson.JSONArray":
                return new JSONArray();
            default:
                // Unknown classes fall back by name: one ending in "Set", such as
                // java.util.Collections$UnmodifiableSet, becomes a LinkedHashSet, and anything
                // else becomes an ArrayList.
                return className.endsWith("Set") ? new LinkedHashSet<>() : new ArrayList<>();
        }
    }

    /**
     * A deep copy for a branch: maps, collections and dates are copied, beans through a JSON round
     * trip of their class (shared when that fails), other values shared. One object copied twice
     * gives one copy.
     */
    static Object copy(Object value) {
        return copy(value, new IdentityHashMap<>(), 0);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object v, IdentityHashMap<Object, Object> seen, int depth) {
        // Immutable values are shared rather than copied.
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean
                || v instanceof Character || v instanceof Enum || depth > MAX_DEPTH) {
            return v;
        }
        // seen is keyed by identity, so an object reached twice yields the same copy.
        Object known = seen.get(v);
        if (known != null) {
            return known;
        }
        if (v instanceof Map) {
            Map<Object, Object> target = newMap(v.getClass().getName());
            // The copy is registered before it is filled, so a cycle back to v links to the copy
            // instead of recursing again.
            seen.put(v, target);
            for (Map.Entry<?, ?> entry : snapshot((Map<?, ?>) v).entrySet()) {
                target.put(entry.getKey(), copy(entry.getValue(), seen, depth + 1));
            }
            return target;
        }
        if (v instanceof Collection) {
            Collection<Object> target = newCollection(v.getClass().getName());
            seen.put(v, target);
            for (Object item : snapshot((Collection<?>) v)) {
                target.add(copy(item, seen, depth + 1));
            }
            return target;
        }
        if (v instanceof Date) {
            // clone keeps the subclass, so a Timestamp copies as a Timestamp.
            Object target = ((Date) v).clone();
            seen.put(v, target);
            return target;
        }
        try {
            // A bean is copied by writing it to JSON and parsing that text as the same class. If
            // this fails, the original is shared and recorded, so it is not tried again.
            Object target = JSON.parseObject(JSON.toJSONString(v), v.getClass());
            seen.put(v, target);
            return target;
        } catch (RuntimeException e) {
            seen.put(v, v);
            return v;
        }
    }

    private static <K, V> Map<K, V> snapshot(Map<K, V> map) {
        // Locking the map makes the copy consistent for Collections.synchronizedMap, whose lock is
        // the map itself.
        synchronized (map) {
            return new LinkedHashMap<>(map);
        }
    }

    private static <T> List<T> snapshot(Collection<T> collection) {
        synchronized (collection) {
            return new ArrayList<>(collection);
        }
    }

    private static boolean bool(Object v) {
        // A Boolean is used as it is; other values are parsed from their text, so "TRUE" gives
        // true and null gives false.
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    private static <T> T bean(Object v, Class<T> type) {
        // A null, or a value already of the type, is cast. Otherwise, for example a restored map,
        // it is round-tripped through JSON text into the type.
        if (v == null || type.isInstance(v)) {
            return type.cast(v);
        }
        return JSON.parseObject(JSON.toJSONString(v), type);
    }
}
