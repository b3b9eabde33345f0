// Part of the host stand-in: the assistant page in the user's browser, with its page plugin. When a
// forward is pushed to it (a front-end action's result for the page to carry out), the page carries
// it out (recorded in HostRecord as "page") and answers the forward message kept in its page cache
// to the module's callback (HandlerFactory.callback), as the page plugin does.
package kd.bos.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.cache.PageCache;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public final class AssistantPage {
    private static final ThreadPool PAGE = ThreadPools.newFixedThreadPool("assistant-page", 1);

    private AssistantPage() {
    }

    /** A pushed message: [{"a": "sendDynamicFormAction", "p": [{"pageId", "actions": [{"p": [{"v": {"actionList"}}]}]}]}]. */
    public static void receive(String content) {
        JSON.parseArray(content).getJSONObject(0).getJSONArray("p").forEach(page -> {
            String pageId = ((JSONObject) page).getString("pageId");
            ((JSONObject) page).getJSONArray("actions").getJSONObject(0).getJSONArray("p").forEach(update -> {
                JSONArray actions = ((JSONObject) update).getJSONObject("v").getJSONArray("actionList");
                JSONObject action = actions == null || actions.isEmpty() ? null : actions.getJSONObject(0);
                if (pageId != null && action != null && "forward".equals(action.getString("type"))) {
                    PAGE.execute(() -> answer(new PageCache(pageId), action.getJSONObject("data")));
                }
            });
        });
    }

    private static void answer(PageCache page, JSONObject forward) {
        HostRecord.record("page", page.get(forward.getString("actionKey")));
        try {
            Class<?> type = Class.forName("kd.ai.gai.core.engine.message.ForwardMessage");
            Class.forName("kd.ai.gai.core.engine.HandlerFactory").getMethod("callback", type.getSuperclass())
                    .invoke(null, JSON.parseObject(page.get(forward.getString("forwardMsgKey")), type));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the page could not answer the forward: " + e, e);
        }
    }
}
