/*
 * Sends a chat's assistant output and process notes to the client and records them. pushMessage
 * collects streamed chunks per task in the session's local cache and pushes each chunk at once. On
 * the end chunk, it saves the collected text to chat history and the message store.
 * pushErrorMessage and pushChatBottom each store a PROCESS message first and then push it.
 */
package kd.ai.gai.core.util;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiTagEnum;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.bos.cache.LocalMemoryCache;

import org.apache.commons.lang3.StringUtils;

public class PushMessageUtils {


    public static void pushMessage(Context context, Message message) {
        // A blank task id falls back to the chat trace id, so the buffers and pushes of a chat
        // without a task share that key.
        String taskId = StringUtils.isBlank(context.getTaskId()) ? context.getChatTraceId() : context.getTaskId();
        LocalMemoryCache appCache = EngineCache.getLocalCache(context.getChatSessionId());

        // Thinking and answer text use separate buffers, so the end step can read the thinking
        // buffer alongside the answer.
        String cacheKey = message.isThink() ? "streamThinkBuffer" + taskId : "streamBuffer" + taskId;

        String streamBuffer = (String)appCache.get(cacheKey);
        streamBuffer = streamBuffer == null ? "" : streamBuffer;
        streamBuffer += message.getContent();
        appCache.put(cacheKey, streamBuffer);
        if (message.isThink()) {
            PushMsgService.pushStreamThinkChat(context, taskId, context.getFlowId() + "", message.getIndex(), message.getContent(), false, null);
        } else {
            PushMsgService.pushStreamChat(context, taskId, context.getFlowId() + "", message.getIndex(), message.getContent(), false, null);
        }
        if (message.isEnd()) {
            PushMsgService.pushWaitingDone(context);
            // Only the buffer of the ending message's kind is saved as content; if the end chunk
            // is a thinking one, the thinking text is saved both as content and as thinking.
            ChatHistoryService.save(context.getChatSessionId(), 0L, Collections.singletonList(
                    new ChatItem(1, streamBuffer, message.isThink() ? streamBuffer : null)));

            // Nothing here removes the buffers, so a later message under the same task id in this
            // session appends to the text already collected.
            MessageService.insertMessage(context.getChatSessionId(), streamBuffer,
                    (String)appCache.get("streamThinkBuffer" + taskId), message.getConfig(), context.getCurrentSkill(),
                    ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES, context.getTraceId());
        }
    }

    public static void pushErrorMessage(Context context, String errorCode, String msg) {
        MessageService.insertMessage(context.getChatSessionId(), msg,
                null, null, context.getCurrentSkill(),
                ChatMessageTypeEnum.PROCESS, EnableEnum.YES, context.getTraceId());
        PushMsgService.pushErrMsg(context, errorCode, msg);
    }


    public static void pushChatBottom(Context context, ContextData contextData) {
        String taskId = StringUtils.isBlank(context.getTaskId()) ? context.getChatTraceId() : context.getTaskId();
        contextData.setTaskId(taskId);
        // 拼接
        StringBuilder builder = new StringBuilder();
        List<ContextData.Item> fileList = contextData.getFileList();
        // For an item named a with content u and order 1, this appends
        // [gaireferenceurl]<urlname>a</urlname><urlhref>u</urlhref><urlorder>1</urlorder>[/gaireferenceurl];
        // an empty list stores an empty message.
        for (ContextData.Item item : fileList) {
            builder.append("[").append(GaiTagEnum.gaireferenceurl.name()).append("]");
            builder.append("<urlname>").append(item.getName()).append("</urlname>");
            builder.append("<urlhref>").append(item.getContent()).append("</urlhref>");
            builder.append("<urlorder>").append(item.getOrder()).append("</urlorder>");
            builder.append("[/").append(GaiTagEnum.gaireferenceurl.name()).append("]");
        }

        MessageService.insertMessage(context.getChatSessionId(), builder.toString(),
                null, null, context.getCurrentSkill(),
                ChatMessageTypeEnum.PROCESS, EnableEnum.YES, context.getTraceId());
        PushMsgService.pushChatBottom(context, contextData);
    }
}
