/*
 * Sends a flow's message node content to the chat client. The node's message params become typed
 * elements, which are logged as input and flattened into a tagged history string stored as a chat
 * message. They are then sent either in one multi-element push or, when stream effect is on, as
 * timed character chunks per element. A stop check before sending and the flowCancelled cache
 * entry during streaming both end output early. The chat message is always inserted first and
 * disabled afterwards when the action says not to save it.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.handler.StopStreamHandler;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MessageNodeApplicationImpl extends AbstractNodeApplication<MessageAction> {
  private static final Log log = LogFactory.getLog(MessageNodeApplicationImpl.class);

  public MessageNodeApplicationImpl(Context context, Flow gaiFlow, MessageAction action) {
    super(context, gaiFlow, action);
  }

  @Override
  protected void onApplicationInvoke(Execution e) {
    MsgNodeMessage message = buildNodeMessage(gaiFlow, action, e);
    getLog(e).logInput("message", message.getElementList());
    // A stopped stream skips storing and sending, and also leaves the action name unchanged.
    if (StopStreamHandler.isStopped(context.getChatSessionId(), message.getFlowId())) {
      log.warn("flow {} is stopped.", message.getFlowId());
      return;
    }

    List<MsgNodeMessage.MessageElement> messageElementList = message.getElementList();
    String userContent = MessageNodeApplicationImpl.messageToHistory(messageElementList);
    context.getSlideenv();
    Map<String, Object> tagMap = new HashMap<>();
    // The replace and merge flags travel with the stored message as JSON tags.
    tagMap.put("replaceLast", message.isReplaceLastMessage());
    tagMap.put("concatLast", message.isMergeLastMessage());
    // All storing and pushing happens inside the callback handed to the flow message pusher.
    FlowMessageSystem.getFlowMessagePusher(this).pushNormalMessage(() -> {
      Message chatMessage = MessageService.insertMessage(context.getChatSessionId(), userContent, "", JSON.toJSONString(tagMap), context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
      judgeIfSaveMessage(action, chatMessage);
      if (action.isStreamEffect()) {
        // One-element arrays let the lambda below read flags that change from element to element.
        boolean[] mergeLastMessage = {message.isMergeLastMessage()};
        boolean[] replaceLastMessage = {message.isReplaceLastMessage()};
        // 逐条流式发送消息元素
        for (int i = 0; i < messageElementList.size(); i++) {
          // Each element gets its own task id and a sequence counter starting at 0, and is closed
          // with pushStreamDown after its chunks.
          String taskId = ID.genStringId();
          AtomicInteger streamSeq = new AtomicInteger(0);
          MsgNodeMessage.MessageElement messageElement = messageElementList.get(i);
          String messageElementValue = messageElement.getValue();
          String messageElementType = messageElement.getType();
          // 后续消息都视为要合并到第一条消息上
          if (i > 0) {
            mergeLastMessage[0] = true;
            replaceLastMessage[0] = false;
          }
          streamByChunk(messageElementValue, 100, (chunk) -> PushMsgService.pushStreamChat(context, taskId, String.valueOf(gaiFlow.getId()), streamSeq.getAndIncrement(), chunk, messageElementType, replaceLastMessage[0], mergeLastMessage[0], null));
          PushMsgService.pushStreamDown(context, taskId, String.valueOf(gaiFlow.getId()), null, "0", "0");
        }
      } else {
        // Without stream effect, all elements go in one call that carries the stored message id.
        PushMsgService.pushMultiMsg(context, message.isReplaceLastMessage(), message.isMergeLastMessage(), messageElementList, StrUtils.longAsString(chatMessage.getMessageId()), this.action);
      }
    });
    action.setName(e.getDefine().getTitle());
  }

  /**
   * Splits text into chunks and hands them to consumer in order, waiting delayMs between chunks;
   * empty text produces no chunk. The flowCancelled cache entry is checked before every chunk, so
   * cancellation stops output mid-text. An interrupt during the wait restores the interrupt flag
   * and surfaces as a RuntimeException.
   */
  public void streamByChunk(String text, long delayMs, Consumer<String> consumer) {
    int totalLength = text.length();
    int currentPosition = 0;
    int chunkIndex = 0;
    while (currentPosition < totalLength) {
      try {
        String flowCanceled = FlowCacheData.getCache(context.getChatSessionId(), "flowCancelled");
        if (StringUtils.isNotBlank(flowCanceled) && Boolean.parseBoolean(flowCanceled)) {
          return;
        }

        // 不是第一块，加上块间延时
        if (chunkIndex > 0) {
          Thread.sleep(delayMs);
        }
        // 动态计算本次块大小
        int chunkSize = calculateDynamicChunkSize(totalLength);
        // 处理剩余部分（避免越界）
        int remainingLength = totalLength - currentPosition;
        // The last chunk is cut to what remains: with 10 characters and chunks of 3, 3 and 3, the
        // fourth takes 1.
        chunkSize = Math.min(chunkSize, remainingLength);
        // 提取文本块
        int end = currentPosition + chunkSize;
        String chunk = text.substring(currentPosition, end);
        consumer.accept(chunk);
        // 更新状态
        currentPosition = end;
        chunkIndex++;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException("message stream push is interrupted", e);
      }
    }
  }

  /**
   * Texts of up to 20 characters use a base of 3 and longer ones 7, then nanoTime modulo 3 minus 1
   * shifts it. For a non-negative reading this gives 2 to 4 or 6 to 8, and the max keeps it at
   * least 1.
   */
  private int calculateDynamicChunkSize(int totalLength) {
    // 基础块大小：按总长度取 3 或 7 个字符
    int baseChunkSize;
    if (totalLength <= 20) { // 短文（20字以内），小块大小
      baseChunkSize = 3;
    } else { // 较长文本，较大块大小
      baseChunkSize = 7;
    }
    // 添加随机性（±1 个字符）
    int variation = (int) (System.nanoTime() % 3) - 1;
    // 确保块大小至少为 1
    return Math.max(1, baseChunkSize + variation);
  }

  /**
   * The message is already inserted at this point, so an action that does not save messages loads
   * that record and saves it again with enable set to the NO key.
   */
  private void judgeIfSaveMessage(MessageAction action, Message chatMessage) {
    if (!action.isSaveMessage()) {
      DynamicObject messageDo = BusinessDataServiceHelper.loadSingle(chatMessage.getMessageId(), GaiFormIdEnum.GAI_CHAT_MESSAGE.getId());
      messageDo.set("enable", EnableEnum.NO.getKeyStr());
      SaveServiceHelper.save(new DynamicObject[] {messageDo});
    }
  }

  /**
   * Flattens elements into the stored text: text gets a trailing space and CRLF, links, pictures
   * and non-empty iframes are wrapped in their tag pairs, and other types are dropped. Example:
   * text hi then picture p gives "hi \r\n[gaiimgurl]p[/gaiimgurl]".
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

  public MsgNodeMessage buildNodeMessage(Flow flow, MessageAction messageAction, Execution e) {
    MsgNodeMessage message = new MsgNodeMessage();
    message.setFlowId(flow.getId());
    message.setElementList(toMessages(e, messageAction));
    message.setReplaceLastMessage(messageAction.isReplaceLastMessage());
    message.setMergeLastMessage(messageAction.isMergeLastMessage());
    return message;
  }

  /**
   * Only message param definitions across the three directions become elements, in the order
   * getParamByDirection returns them. A null value becomes an empty string, so the streaming and
   * history code always receive a string.
   */
  public List<MsgNodeMessage.MessageElement> toMessages(Execution e, MessageAction messageAction) {
    IParamManager paramManager = this.getParamManager();
    List<ParamDefinition> paramDefList = messageAction.getParamByDirection(new ParamDirection[] {ParamDirection.BOTH, ParamDirection.OUTPUT, ParamDirection.INPUT});
    List<MsgNodeMessage.MessageElement> elementList = new ArrayList<>(paramDefList.size());
    paramDefList.forEach((paramDef) -> {
      if (paramDef instanceof MessageParamDefinition) {
        MessageParamDefinition messageParamDef = (MessageParamDefinition) paramDef;
        MsgNodeMessage.MessageElement messageElement = new MsgNodeMessage.MessageElement();
        elementList.add(messageElement);
        messageElement.setType(messageParamDef.getMessageType().getValue());
        Object value = paramManager.getParamValue(e, messageAction, messageParamDef);
        messageElement.setValue(value == null ? "" : value.toString());
      }
    });
    return elementList;
  }
}
