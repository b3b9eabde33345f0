/*
 * Pushes three short chat messages, one at a time, to a session through the ai/gai
 * GaiMessageService.pushMessage service. All pushes share one task id and the same mutable maps.
 * These maps are re-serialized to JSON before each call with fresh time, id, message and index
 * values. A return code of 9 ends the loop early, and the last code received is reported.
 */
package kd.ai.gai.core.engine.sys.action.test;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class PushMessageTestAction implements IGPTAction {

    private static final Log log = LogFactory.getLog(PushMessageTestAction.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> map) {
        // 从请求中获取sessionId
        String sessionId = map.get("sessionId");
        if (StringUtils.isEmpty(sessionId)) {
            throw new IllegalArgumentException("sessionId is empty");
        }

        List<String> messageList = Arrays.asList("hello", "world", "!");

        // action and paramObj both hold this same data map, so changes made to it inside the loop
        // change what the next serialization sends.
        Map<String, Object> data = new HashMap<>(4);
        data.put("taskId", UUID.randomUUID().toString());
        data.put("stream", true);
        Map<String, Object> action = new HashMap<>(2);
        action.put("type", "chat");
        action.put("data", data);

        Map<String, Object> paramObj = new HashMap<>(2);
        paramObj.put("actionList", Collections.singletonList(action));

        int result = 0;
        for (int index = 0; index < messageList.size(); index++) {
            paramObj.put("time", String.valueOf(System.currentTimeMillis()));
            data.put("id", String.valueOf(index));
            data.put("message", messageList.get(index));
            data.put("index", index);

            // 调用GaiMessageService的pushMessage服务
            Object[] params = new Object[] {sessionId, JSON.toJSONString(paramObj)};
            result = (Integer) DispatchServiceHelper.invokeBizService("ai", "gai",
                    "GaiMessageService", "pushMessage", params);

            // 返回码9，表示收到停止信号，不能再继续发送数据
            if (result == 9) {
                log.warn("user stops session.");
                break;
            }

            // Waits 100 ms between pushes. An interrupt during the wait is rethrown as a
            // RuntimeException and ends the action.
            mockPause(100);
        }

        Map<String, String> retMap = new HashMap<>(2);
        retMap.put("code", String.valueOf(result));
        // Only code 0 reads as success; any other last code, including 9 after a stop, is labeled
        // "user stop".
        retMap.put("message", result == 0 ? "success" : "user stop");
        return retMap;
    }

    private static void mockPause(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
