/*
 * After a run, snapshots each node that ran with its parameters and values, and keeps the snapshot
 * as one JSON string in a distributed cache that getFlowVariables parses back. collect reads run
 * order from root memory and values through the shared IParamManager, and valueOf and toText give
 * each value in object and text form. The singleton builds its cache client lazily on first use.
 */
package kd.ai.gai.core.flow.var;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.biz.application.AbstractNodeApplication;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.node.ExecutionNodeType;
import kd.ai.gai.core.flow.param.define.FormatDateParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.flow.param.execution.ParamManagerFactory;
import kd.ai.gai.core.flow.var.round.RoundContext;
import kd.ai.gai.core.flow.var.round.proxy.CacheProxy;
import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.misc.Json;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 流程变量服务
 * <p>
 * Keeps the variables of a flow's last run in a chat session, per node (NodeVariablesInfo keyed
 * by node id, in the order the nodes ran), in the distributed cache of the flow variables with the
 * lifetime of the session's round data (720 hours when no round is bound).
 */
public class FlowVariableService {

    private static final Log log = LogFactory.getLog(FlowVariableService.class);

    private static final String CACHE_KEY_FLOW_VARIABLE = "ai:rt:flow:variable";

    /**
     * Thirty days in hours (720), used when no round context is bound to the thread.
     */
    private static final int CACHE_EXPIRATION_HOURS = 30 * 24;

    private static final FlowVariableService INSTANCE = new FlowVariableService();

    /**
     * The field is volatile so the double-checked creation in cache() hands other threads a fully
     * built proxy.
     */
    private volatile CacheProxy remoteCache;

    private FlowVariableService() {
    }

    public static FlowVariableService getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the values every node that ran has in the execution (the end node's, normally): its
     * parameters with their values, as text and as objects.
     */
    public void storeFlowVariables(String chatSessionId, Execution e, Flow gaiFlow) {
        // Any null argument means nothing is stored and nothing is thrown.
        if (chatSessionId == null || e == null || gaiFlow == null) {
            return;
        }
        try {
            Map<String, NodeVariablesInfo> variables = collect(e, gaiFlow);
            Optional<RoundContext> roundContext = RoundContext.getFromCurrentThread();
            // The round context is looked up on the calling thread, so storing from another thread
            // falls back to 720 hours.
            int hours = roundContext.map(RoundContext::getExpirationHours).orElse(CACHE_EXPIRATION_HOURS);
            // The key has no run id, so each run writes under the same key as earlier runs of that
            // flow definition in the session.
            cache().put(key(chatSessionId, gaiFlow.getDefId()), JSON.toJSONString(variables), hours, TimeUnit.HOURS);
        } catch (RuntimeException ex) {
            // The flow result does not depend on the stored copy.
            log.error("store flow variables failed", ex);
        }
    }

    /** The variables stored for the flow definition in the session, by node id; empty when none. */
    public Map<String, NodeVariablesInfo> getFlowVariables(String chatSessionId, long flowDefId) {
        // Unlike the store, this is not guarded: a cache or parse failure reaches the caller.
        String json = cache().get(key(chatSessionId, flowDefId));
        if (json == null || json.isEmpty()) {
            return new LinkedHashMap<>();
        }
        // The TypeReference keeps the values as NodeVariablesInfo rather than JSONObject, and
        // OrderedField keeps the JSON key order, so the map lists nodes in their stored run order.
        return JSONObject.parseObject(json, new TypeReference<LinkedHashMap<String, NodeVariablesInfo>>() {
        }, Feature.OrderedField);
    }

    private Map<String, NodeVariablesInfo> collect(Execution e, Flow gaiFlow) {
        List<Action> nodes = new ArrayList<>();
        // The start node is added without a null check; a null start is skipped in the loop.
        nodes.add(gaiFlow.getStart());
        nodes.addAll(gaiFlow.getActions());
        if (gaiFlow.getEnd() != null) {
            nodes.add(gaiFlow.getEnd());
        }
        DataArea rootMemory = e.getRuntime().getRootMemory();
        IParamManager paramManager = ParamManagerFactory.createParamManager();
        List<NodeVariablesInfo> ran = new ArrayList<>();
        for (Action action : nodes) {
            if (action == null) {
                continue;
            }
            // The Integer stored under this property is the node's run position and later decides
            // the order; any other type, or none, means the node is skipped.
            Object nodeAt = rootMemory.getProperty(AbstractNodeApplication.PROPERTY_NODE_ID_AT + action.getId());
            if (!(nodeAt instanceof Integer)) {
                // The node did not run.
                continue;
            }
            NodeVariablesInfo info = new NodeVariablesInfo();
            info.setNodeId(String.valueOf(action.getId()));
            info.setNodeName(action.getName());
            info.setExecutionNodeType(ExecutionNodeType.fromDesignNode(action));
            info.setNodeAt((Integer) nodeAt);
            int variableAt = 0;
            // Takes INPUT, BOTH and OUTPUT parameters in definition order, and variableAt numbers
            // them 0, 1, 2 within the node.
            for (ParamDefinition definition : action.getParamByDirection(ParamDirection.INPUT, ParamDirection.BOTH, ParamDirection.OUTPUT)) {
                Object value = valueOf(paramManager, e, action, definition);
                NodeVariablesInfo.VariableInfo variable = new NodeVariablesInfo.VariableInfo();
                variable.setName(definition.getName());
                variable.setType(definition.getType() == null ? null : definition.getType().name());
                variable.setDesc(definition.getDescription());
                // This is true only for INPUT; a BOTH parameter is recorded as not input.
                variable.setInput(definition.getDirection() == ParamDirection.INPUT);
                variable.setValueKey(VariableBuilderFactory.getVariableId(action.getId(), definition.getName(), definition.getDirection()));
                variable.setVariableAt(variableAt++);
                variable.setValue(toText(value));
                variable.setObjValue(value);
                // The key joins name and direction, so a node with text as both input and output
                // keeps two entries, text#INPUT and text#OUTPUT.
                info.getVariables().put(variable.getName() + "#" + definition.getDirection().name(), variable);
            }
            ran.add(info);
        }
        // List.sort is stable, so nodes with equal positions keep the start, actions, end order.
        // For example, positions start 0, A 2 and B 1 give start, B, A.
        ran.sort((a, b) -> Integer.compare(a.getNodeAt(), b.getNodeAt()));
        Map<String, NodeVariablesInfo> result = new LinkedHashMap<>();
        for (NodeVariablesInfo info : ran) {
            result.put(info.getNodeId(), info);
        }
        return result;
    }

    /**
     * The value in scope; for an input no longer in scope, what its reference or constant gives.
     */
    private static Object valueOf(IParamManager paramManager, Execution e, Action action, ParamDefinition definition) {
        Object value = paramManager.getParamValue(e, action, definition);
        if (value != null) {
            // Date-format definitions get the narrowed value; if narrow throws, the raw value is
            // kept instead of failing the snapshot.
            if (definition instanceof FormatDateParamDefinition) {
                try {
                    return definition.narrow(value);
                } catch (RuntimeException ex) {
                    return value;
                }
            }
            return value;
        }
        if (definition.isReference()) {
            NodeParamPath path = definition.getReferencePath();
            try {
                // Only a node id that parses as an int is looked up; a non-numeric id, a missing
                // path or a failed lookup gives null.
                Integer.parseInt(path.getNodeId());
                return paramManager.getParamValueByPath(e, path);
            } catch (RuntimeException ex) {
                return null;
            }
        }
        return definition.isConstant() ? definition.getConstantValue() : null;
    }

    /**
     * Strings pass unchanged, containers and beans become JSON, dates use the shared Json
     * date-time format, and scalars go through toString. For example, a list of "a" and "b"
     * becomes ["a","b"] and 3 becomes "3".
     */
    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            return JSON.toJSONString(value);
        }
        if (value instanceof Date) {
            return Json.DATE_TIME_FORMAT.get().format((Date) value);
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        // Beans (e.g. the start node's context) as JSON.
        return JSON.toJSONString(value);
    }

    private static String key(String chatSessionId, long flowDefId) {
        RequestContext rc = RequestContext.get();
        // The account id leads the key, so the same session and flow id under different accounts
        // do not collide; for example, acct:ai:rt:flow:variable:s1:42.
        String accountId = rc == null ? "" : rc.getAccountId();
        return accountId + ":" + CACHE_KEY_FLOW_VARIABLE + ":" + chatSessionId + ":" + flowDefId;
    }

    private CacheProxy cache() {
        // Double-checked lazy creation: the local copy saves a second volatile read, and callers
        // racing on first use take the lock so only one builds the proxy.
        CacheProxy cache = remoteCache;
        if (cache == null) {
            synchronized (this) {
                cache = remoteCache;
                if (cache == null) {
                    cache = CacheProxy.createInstance(CacheFactory.getCommonCacheFactory()
                            .getDistributeSessionlessCache("realtime-flow-variables", new DistributeCacheHAPolicy(false, false)));
                    remoteCache = cache;
                }
            }
        }
        return cache;
    }
}
