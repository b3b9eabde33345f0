/*
 * Builds a map of session and request details for code-node scripts. It finds the chat session id
 * in the script's $input, looks up the cached flow Context for it and adds the current thread's
 * RequestContext. It then returns the whole map, or one entry when a key is given.
 */
package kd.ai.gai.core.flow.connector.sys;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.context.RequestContext;

/**
 * 代码节点脚本函数 GetContext([key])：当前会话与请求的上下文信息。不带参数时返回全部信息（对象），
 * 带参数时返回该项的值。项：chatSessionId、chatTraceId、traceId、flowId、taskId、assistantId、assistantName、
 * bizPageId、rootPageId、slideEnv、clientType、userId、userName、tenantId、accountId、orgId、requestTraceId、lang。
 */
public class GetContext implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // A LinkedHashMap keeps the keys in the order they are added, so the returned object lists
        // them in a stable order.
        Map<String, Object> info = new LinkedHashMap<>();
        String chatSessionId = chatSessionIdOf(ctx);
        // Without a session id there is no cached context, and only chatSessionId (null) and the
        // request details are filled.
        Context context = chatSessionId == null ? null : FlowCacheData.getContext(chatSessionId);
        // This is put even when null, so the key is always present.
        info.put("chatSessionId", chatSessionId);
        if (context != null) {
            info.put("chatTraceId", context.getChatTraceId());
            // Ids are turned into text with String.valueOf, so scripts receive strings.
            info.put("traceId", String.valueOf(context.getTraceId()));
            info.put("flowId", String.valueOf(context.getFlowId()));
            info.put("taskId", context.getTaskId());
            // The assistant keys are left out, rather than set to null, when the context has no
            // assistant.
            if (context.getAssistant() != null) {
                info.put("assistantId", String.valueOf(context.getAssistant().getId()));
                info.put("assistantName", context.getAssistant().getName());
            }
            info.put("bizPageId", context.getBizPageId());
            info.put("rootPageId", context.getRootPageId());
            info.put("slideEnv", context.getSlideenv() == null ? null : context.getSlideenv().name());
            info.put("clientType", context.getClientType());
        }
        RequestContext rc = RequestContext.get();
        // The thread's request context wins for user and tenant details. The cached context's user
        // fields are used only when the thread has none, and then orgId, requestTraceId and lang
        // are absent.
        if (rc != null) {
            info.put("userId", String.valueOf(rc.getCurrUserId()));
            info.put("userName", rc.getUserName());
            info.put("tenantId", rc.getTenantId());
            info.put("accountId", rc.getAccountId());
            info.put("orgId", String.valueOf(rc.getOrgId()));
            info.put("requestTraceId", rc.getTraceId());
            info.put("lang", rc.getLang() == null ? null : rc.getLang().name());
        } else if (context != null) {
            info.put("userId", String.valueOf(context.getUserId()));
            info.put("userName", context.getUserName());
            info.put("tenantId", context.getTenantId());
            info.put("accountId", context.getAccountId());
        }
        // A null first argument returns the whole map, like no argument at all.
        if (args != null && args.length > 0 && args[0] != null) {
            // The key is looked up as text; an unknown key, or one whose value is null, returns
            // null.
            return info.get(D.s(args[0]));
        }
        return info;
    }

    /**
     * The chat session of the running code node, from its "$input" entries.
     */
    static String chatSessionIdOf(ScriptContext ctx) {
        if (ctx == null) {
            return null;
        }
        Object input = ctx.getAttribute("$input");
        if (input instanceof Map) {
            Object id = ((Map<?, ?>) input).get("chatSessionId");
            // An id of any type is returned as text.
            return id == null ? null : String.valueOf(id);
        }
        return null;
    }

    @Override
    public String name() {
        return "GetContext";
    }
}
