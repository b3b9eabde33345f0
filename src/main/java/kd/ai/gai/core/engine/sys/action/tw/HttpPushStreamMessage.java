/*
 * Sends a streaming HTTP POST to the URL given in params, pushes each text chunk to the chat page
 * when push is on, and joins every chunk into the "data" output. The requestBody is parsed first
 * so that its "urls" object can be passed to parseStreamChunk, which uses it to build reference
 * links. One taskId and one AtomicInteger are created per call and shared by every pushed chunk,
 * so the chunks stay grouped and numbered in arrival order.
 */
package kd.ai.gai.core.engine.sys.action.tw;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HttpPushStreamMessage implements IGPTAction {

    private Log logger = LogFactory.getLog(HttpPushStreamMessage.class);

    /**
     * Any failure during the stream is logged and rethrown as KDBizException, including a non-200
     * status, a chunk parse error or a push error, and the text gathered so far is dropped.
     */
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {

        Map<String, String> outPut = new HashMap<>(10);

        //header入参
        Map<String, String> headers = new HashMap<>(10);
        // The apiKey value is sent unchanged as the Authorization header, so any scheme prefix
        // must already be part of it.
        headers.put("Authorization", params.get("apiKey"));
        headers.put("Custom-Header", "custom-value");

        //请求地址
        String apiUrl = params.get("apiUrl");
        //请求入参
        String requestBody = params.get("requestBody");
        //默认是true 是否需要推送到界面
        boolean push = Boolean.parseBoolean(params.getOrDefault("push", "true"));
        //会话id 默认必须要有
        String chatSessionId = params.get("chatSessionId");

        // The consumer lambda runs on this thread for each line, so text is appended in the order
        // the server sent it.
        StringBuilder stringBuilder = new StringBuilder();

        //请求参数
        JSONObject json = JSONObject.parseObject(requestBody);
        //拼接咨询地址 文件预览等等
        JSONObject urls = json.getJSONObject("urls");

        // A single id serves the whole reply, so pushed text chunks and the bottom reference panel
        // belong to the same task.
        String taskId = String.valueOf(ID.genLongId());
        //发送请求
        try {
            // 调用HTTP  stream工具类
            AtomicInteger index = new AtomicInteger();
            HttpUtil.doStreamPost(apiUrl, requestBody, headers, chunk -> {
                // Null comes back for reference-list payloads, which parseStreamChunk handles
                // itself, and for chunks without delta content, so neither kind is pushed or
                // appended.
                String content = HttpUtil.parseStreamChunk(chunk,urls,chatSessionId,push,taskId);
                if (content != null) {
                    // The index is read and then increased only on a push, so pushed chunks are
                    // numbered 0, 1, 2 and so on with no gaps.
                    if (push) HttpUtil.pushMessage(chatSessionId, content, index,taskId);
                    stringBuilder.append(content);
                }
            });
        } catch (Exception e) {
            logger.error("请求失败!");
            throw new KDBizException(ResManager.loadKDString("请求处理失败", "HttpPushStreamMessage_0", "ai-gai-core", new Object[0]));
        }

        //放入返回值
        outPut.put("data", stringBuilder.toString());
        return outPut;
    }

}
