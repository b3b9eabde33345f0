/*
 * Gives older node applications three steps to call around a node run: initExecEnv prepares the
 * execution's memory, saveTraceLog records the node's trace step, and cacheDebugVarValue handles
 * debug runs. The class holds no fields, so everything passes through the Execution, the session
 * cache and the trace.
 */
package kd.ai.gai.core.flow.application;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.vo.DebugInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.bos.context.RequestContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the older (PROPERTY mode) node applications: the node's values are memory properties
 * (see FlowUtils). It prepares the execution, writes the node's trace step and, in a debug run,
 * caches the values for the designer and stops at the debug node.
 */
public abstract class BaseNodeApplication {

    protected BaseNodeApplication() {
    }

    /**
     * Makes the values of the nodes that ran before visible in the execution's own memory and
     * notes which node runs there.
     */
    protected void initExecEnv(Context context, Action action, Flow gaiFlow, Execution e) {
        FlowUtils.loadParentProperties(e);
        // Stored under CURRENT_NODE_ID in the execution's own properties, so later reads in the
        // same execution can tell which node is running.
        e.setProperty("CURRENT_NODE_ID", action.getId());
    }

    /**
     * Writes the node's step of the flow trace: the message it sent as input, the data as output,
     * from startTs until now.
     */
    protected void saveTraceLog(Context context, Flow gaiFlow, Action action, Object message, long startTs,
            Map<String, ?> data) {
        FlowNodeLog log = FlowNodeLog.create(null, "", context, gaiFlow, action);
        // Overwrites the start time with startTs, so the recorded span begins when the caller
        // began the node rather than when the log object was built.
        log.setStartTime(startTs);
        if (message != null) {
            log.logInput("message", message);
        }
        if (data != null) {
            log.logOutputParams(new LinkedHashMap<>(data));
        }
        // The step is always closed with Errors.OK, whatever the data holds.
        log.logEnd(new Result(Errors.OK));
        TraceUtil.saveFlowLog(log);
    }

    /**
     * In a debug run (start value debug_is_debug true): caches the values the execution sees for
     * the designer under "debugProcessResult_&lt;user&gt;_&lt;flow definition&gt;", and suspends the
     * run when this is the node the start value debug_info names.
     */
    protected void cacheDebugVarValue(Context context, Flow gaiFlow, int nodeId, Execution e) {
        String isDebug = FlowUtils.getNodePropertyStr(e, Constant.ENGINE.START_NODE_ID, Constant.ENGINE.DEBUG_IS_DEBUG);
        // Boolean.parseBoolean gives false for null or for anything other than "true" (ignoring
        // case), so a missing flag means a normal run and nothing is cached.
        if (!Boolean.parseBoolean(isDebug)) {
            return;
        }
        // Joins the debug result prefix, the current user id and the flow definition id with
        // underscores, so each user and definition pair has one cache slot that every debugged
        // node overwrites.
        String debugResultCacheKey = String.format("%s_%s_%s", Constant.ENGINE.DEBUG_PROCESS_RESULT,
                RequestContext.get().getCurrUserId(), gaiFlow.getDefId());
        Map<String, Object> properties = FlowUtils.getMemoryProperties(e);
        // Adds the chat session id under the start node's system.chat_sessionid, so the cached
        // snapshot names its session.
        properties.put(FlowUtils.getPropertyName(Constant.ENGINE.START_NODE_ID, "system.chat_sessionid"), context.getChatSessionId());
        String debugInfoText = FlowUtils.getNodePropertyStr(e, Constant.ENGINE.START_NODE_ID, Constant.ENGINE.DEBUG_INFO);
        // A blank debug_info gives a fresh DebugInfo rather than going through the parser.
        DebugInfo debugInfo = StringUtils.isBlank(debugInfoText) ? new DebugInfo() : JSONObject.parseObject(debugInfoText, DebugInfo.class);
        // The node id is text, so Integer.parseInt runs only when it is non-empty; "12" matches
        // only node 12, and a non-numeric value throws NumberFormatException.
        if (StringUtils.isNotEmpty(debugInfo.getDebugNodeId()) && Integer.parseInt(debugInfo.getDebugNodeId()) == nodeId) {
            FlowRuntime runtime = e.getRuntime();
            debugInfo.setRuntimeDoc(runtime.toJson());
            debugInfo.setFlowId(gaiFlow.getId());
            debugInfo.setSuspend(true);
            FlowEngine.suspend(context.getChatSessionId(), gaiFlow.getId(), runtime);
        } else {
            debugInfo.setSuspend(false);
        }
        // Set in both branches, so the designer always sees the last node that ran, whether
        // suspended or not.
        debugInfo.setExecNodeId(nodeId);
        // The updated debug info replaces the start node's debug_info entry in the snapshot before
        // the whole map is cached as JSON text.
        properties.put(FlowUtils.getPropertyName(Constant.ENGINE.START_NODE_ID, Constant.ENGINE.DEBUG_INFO), JSONObject.toJSONString(debugInfo));
        SessionCache.get().put(debugResultCacheKey, JSONObject.toJSONString(properties));
    }
}
