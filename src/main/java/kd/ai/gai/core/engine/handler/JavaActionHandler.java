/*
 * Runs a flow's Java-plugin node and later carries the page's answer back into it. process picks
 * one of three routes: a class named exactly as SysOperateHandler runs in-process, a front-end
 * operation is dispatched with the page id ahead of its arguments, and any other action is
 * dispatched with only the action name and params. Whatever comes back is stored in FlowCacheData
 * under session, flow and node. That stored map is what callback copies and adds the page's answer
 * to before it moves the flow on.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AgentServiceService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Java-plugin node of a legacy flow (the flow engine's twin is JavaActionNodeApplicationImpl).
 * A system operation (class SysOperateHandler) runs here; any other action runs in its business
 * app through that app's IGPTService.invokeGptAction. The returned map is the node's output.
 * A front-end operation (IGPTFormAction on the business page) that returns an "actionresult"
 * is handed to the assistant page as a forward; the flow waits until the page answers with a
 * ForwardMessage, which callback receives (for both engines).
 */
public class JavaActionHandler implements IMessageHandler<JavaActionMessage>, IActionCallBack<ForwardMessage> {

    private static final Log log = LogFactory.getLog(JavaActionHandler.class);

    @Override
    public Result process(Context context, JavaActionMessage message) {
        String chatSessionId = context.getChatSessionId();
        Map<String, String> params = message.getParams() == null ? new HashMap<>() : message.getParams();
        Map<String, String> bizResult;
        boolean waitForPage = false;
        // trimToEmpty lets a null or padded class name be compared without failing; only an exact
        // match of SysOperateHandler's full name skips the service dispatch.
        if (StringUtils.trimToEmpty(message.getClassName()).equals(SysOperateHandler.class.getName())) {
            bizResult = new SysOperateHandler().invokeAction(message.getActionName(), params);
        } else if (message.isFrontOperation()) {
            // The page id falls back to the root page and then to an empty string, so the first
            // argument of a front-end action is never null.
            String pageId = message.getPageId() == null ? context.getRootPageId() : message.getPageId();
            bizResult = callAction(context, message.getAppId(), message.getClassName(),
                    new Object[]{pageId == null ? "" : pageId, message.getActionName(), params});
            String actionResult = bizResult.get("actionresult");
            // Forwarding needs both a non-empty actionresult and an assistant page; with an
            // actionresult but no assistant page nothing is forwarded and the node finishes at
            // once.
            if (StringUtils.isNotEmpty(actionResult) && context.getAssistantPageId() != null) {
                PageCache pageCache = new PageCache(context.getAssistantPageId());
                // Both values are parked in the assistant page's cache and only their keys are
                // pushed; the action key is per session, while the forward key also holds flow and
                // node id.
                String actionKey = "action_result_" + chatSessionId;
                pageCache.put(actionKey, actionResult);
                ForwardMessage forwardMessage = new ForwardMessage();
                forwardMessage.setChatSessionId(chatSessionId);
                forwardMessage.setFlowId(message.getFlowId());
                forwardMessage.setNodeId(message.getNodeId());
                forwardMessage.setPageId(pageId);
                String forwardMessageKey = "forwardMessage_" + message.getFlowId() + "_" + message.getNodeId();
                pageCache.put(forwardMessageKey, JSONObject.toJSONString(forwardMessage));
                PushMsgService.pushForward(context, ForwardType.javaAction, actionKey, forwardMessageKey);
                waitForPage = true;
            } else if (StringUtils.isEmpty(actionResult)) {
                log.warn("front-end action returned no actionresult: {}", JSONObject.toJSONString(message));
            }
        } else {
            bizResult = callAction(context, message.getAppId(), message.getClassName(),
                    new Object[]{message.getActionName(), params});
        }
        // Stored even when the node waits, because callback copies this map and adds the page's
        // result to it.
        FlowCacheData.setFlowNodeData(chatSessionId, message.getFlowId(), message.getNodeId(), bizResult);

        Result result = new Result(Errors.OK);
        result.setData(bizResult);
        // True marks the node as unfinished, so it stays open until a ForwardMessage reaches
        // callback.
        result.setCallback(waitForPage);
        return result;
    }

    /**
     * The page answered a forwarded front-end action. The flow engine resumes the node waiting at
     * the message's resume point; a legacy flow takes the page's result (message or assistant page
     * cache) into the node's output and goes on.
     */
    @Override
    public void callback(ForwardMessage message) {
        String chatSessionId = message.getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            log.error("no context for chat session {}, the forward answer of node {} is dropped", chatSessionId, message.getNodeId());
            return;
        }
        // A resume point or the new engine hands the message to FlowEngine.signal and skips the
        // legacy merge below.
        if (message.getResumePoint() != null || AgentServiceService.isNewFlowEngine()) {
            FlowEngine.signal(message, message, Errors.OK);
            return;
        }
        // The message's own result wins; only when it is absent is the cached action result read,
        // under the same key process wrote.
        Map<String, String> pageResult = message.getActionResult();
        if (pageResult == null && context.getAssistantPageId() != null) {
            String cached = new PageCache(context.getAssistantPageId()).get("action_result_" + chatSessionId);
            pageResult = toStringMap(cached);
        }
        if (pageResult != null && !pageResult.isEmpty()) {
            Map<String, String> data = new HashMap<>(FlowCacheData.getFlowNodeData(chatSessionId, message.getFlowId(), message.getNodeId()));
            // Page values replace same-named keys of the action's output, e.g. stored
            // {actionresult: x, a: 1} plus page {a: 2} gives {actionresult: x, a: 2}; an empty
            // page result leaves the data as it was, yet the flow still goes on.
            data.putAll(pageResult);
            FlowCacheData.setFlowNodeData(chatSessionId, message.getFlowId(), message.getNodeId(), data);
        }
        FlowNextHandler.next(context, message.getFlowId(), message.getNodeId());
    }

    /**
     * Runs the action in its app (IGPTService.invokeGptAction) with the session's request context.
     * Any answer other than a map counts as no output.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> callAction(Context context, String appId, String className, Object[] bizParams) {
        FlowCacheData.restoreRequestContext(context.getChatSessionId());
        // The target app's IGPTService.invokeGptAction gets the class name, the fixed method name
        // invokeAction and the argument array built by process.
        Object ret = DispatchServiceHelper.invokeBOSService(appId, "IGPTService", "invokeGptAction",
                new Object[]{className, "invokeAction", bizParams});
        if (ret instanceof Map) {
            Map<String, String> out = new HashMap<>();
            ((Map<Object, Object>) ret).forEach((k, v) -> out.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
            return out;
        }
        log.error("{} : {} returned no map: {}", appId, className, ret);
        return new HashMap<>();
    }

    private static Map<String, String> toStringMap(String json) {
        if (StringUtils.isBlank(json)) {
            return Collections.emptyMap();
        }
        try {
            return JSON.parseObject(json, new TypeReference<Map<String, String>>() {
            });
        } catch (Exception e) {
            // Text that is not a JSON object of strings is kept whole under actionresult, so a
            // plain string answer still reaches the node's output.
            return Collections.singletonMap("actionresult", json);
        }
    }
}
