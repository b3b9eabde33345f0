/*
 * Shows a flow's message node in the chat: unless the flow has been stopped for this session, it
 * turns the node's elements into one marked-up text, stores it as a process-type chat message, and
 * pushes the elements to the client with that message's id. messageToHistory holds the
 * element-to-text rules and is public and static.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class MessageHandler implements IMessageHandler<MsgNodeMessage> {

    private static final Log log = LogFactory.getLog(MessageHandler.class);

    @Override
    public Result process(Context context, MsgNodeMessage message) {
        // A stopped flow still returns OK, but nothing is stored or pushed.
        if (StopStreamHandler.isStopped(context.getChatSessionId(), message.getFlowId())) {
            log.warn("flow {} is stopped.", message.getFlowId());
            return new Result(Errors.OK);
        }

        List<MsgNodeMessage.MessageElement> messageElementList = message.getElementList();
        String userContent = messageToHistory(messageElementList);
        context.getSlideenv();

        // The tags are stored as JSON; replaceLast follows the message, and concatLast is always
        // false.
        Map<String, Object> tagMap = new HashMap<>();
        tagMap.put("replaceLast", message.isReplaceLastMessage());
        tagMap.put("concatLast", false);
        Message chatMessage =
            MessageService.insertMessage(context.getChatSessionId(), userContent,
                "",
                JSON.toJSONString(tagMap),
                context.getCurrentSkill(),
                ChatMessageTypeEnum.PROCESS,
                context.messageIsEnable());
        // The id of the message just stored is passed along as a string.
        PushMsgService.pushMultiMsg(context, message.isReplaceLastMessage(), messageElementList,
            StrUtils.longAsString(chatMessage.getMessageId()));
        return new Result(Errors.OK);
    }

    /**
     * Text elements get " \r\n" appended; hyperlinks, iframes and pictures are wrapped in their
     * bracket tags. Iframes with empty values and elements of any other type are dropped. For
     * example, Text "Hi" then Picture "a.png" gives "Hi \r\n[gaiimgurl]a.png[/gaiimgurl]"; an
     * empty list gives "".
     */
    public static String messageToHistory(List<MsgNodeMessage.MessageElement> messageElementList) {
        StringBuilder inputBuilder = new StringBuilder();
        for (MsgNodeMessage.MessageElement item : messageElementList) {
            if (item.getType().equals(MessageType.Text.getValue())) {
                inputBuilder.append(item.getValue()).append(" \r\n");
            } else if (item.getType().equals(MessageType.HyperLink.getValue())) {
                inputBuilder.append("[gaiurl]<urlhref>").append(item.getValue()).append("</urlhref>[/gaiurl]");
            } else if (item.getType().equals(MessageType.Iframe.getValue())) {
                if (StringUtils.isNotEmpty(item.getValue())) {
                    inputBuilder.append("[gaiiframe]").append(item.getValue()).append("[/gaiiframe]");
                }
            } else if (item.getType().equals(MessageType.Picture.getValue())) {
                inputBuilder.append("[gaiimgurl]").append(item.getValue()).append("[/gaiimgurl]");
            }
        }
        return inputBuilder.toString();
    }
}
