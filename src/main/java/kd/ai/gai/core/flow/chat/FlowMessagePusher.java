/*
 * Turns flow output events into queued messages whose Runnables call PushMsgService when the base
 * pusher releases them. Ask-user prompts of the Await or Interrupt kind become ASK_USER messages,
 * which take the single gate permit and hold back later output until the gate is reopened.
 * Streamed chat and think chunks become LLM_STREAM messages that keep their index, and all other
 * output becomes NORMAL. Each send captures its arguments in a lambda, so a push returns without
 * delivering when the gate is closed.
 */
package kd.ai.gai.core.flow.chat;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.flow.flow.core.CancellationToken;
import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;
import kd.bos.dataentity.utils.StringUtils;

public class FlowMessagePusher extends MessagePusher {

    FlowMessagePusher(CancellationToken cancellationToken, MessageGate messageGate) {
        super(cancellationToken, messageGate);
    }

    public void pushAskUserMessage(AskUserCallbackMessage callbackMessage, Runnable runnable) {
        ResumePoint.CallBackInfo callBackInfo = callbackMessage.getResumePoint().getCallBackInfo();
        String callBackType = callBackInfo.getCallBackType();
        // An empty callback type is treated as Suspend, which falls to the default branch and is
        // pushed as NORMAL, so it does not close the gate.
        if (StringUtils.isEmpty(callBackType)) {
            callBackType = "Suspend";
        }
        switch (callBackType) {
            // Only these two types produce ASK_USER; once sent, that message holds the gate
            // permit, and every later message waits in the queue until openGate.
            case "Await":
            case "Interrupt":
                this.pushMessage(new FlowMessage(MessageType.ASK_USER, runnable));
                break;
            default:
                this.pushMessage(new FlowMessage(MessageType.NORMAL, runnable));
                break;
        }

    }


    public void pushNormalMessage(Runnable runnable) {
        this.pushMessage(new FlowMessage(MessageType.NORMAL, runnable));
    }

    private void pushLLMStreamMessage(FlowLLMStreamMessage message) {
        this.pushMessage(message);
    }

    public void pushStreamThinkChat(Context context, String taskId, String flowId, int index, String think, boolean mergeLastMessageCard, List<LLMSearchInfo> searchInfos) {
        FlowLLMStreamMessage message = new FlowLLMStreamMessage(index, () -> PushMsgService.pushStreamThinkChat(context, taskId, flowId, index, think, mergeLastMessageCard, searchInfos));
        this.pushLLMStreamMessage(message);
    }

    public void pushStreamChat(Context context, String taskId, String flowId, int index, String chat, boolean mergeLastMessageCard, List<LLMSearchInfo> searchInfos) {
        FlowLLMStreamMessage message = new FlowLLMStreamMessage(index, () -> PushMsgService.pushStreamChat(context, taskId, flowId, index, chat, mergeLastMessageCard, searchInfos));
        this.pushLLMStreamMessage(message);
    }

    public void pushStreamDown(Runnable runnable) {
        // Index -1 marks the end-of-stream message, so isFirstStream is false for it.
        this.pushLLMStreamMessage(new FlowLLMStreamMessage(-1, runnable));
    }

    public void pushChatBottom(Runnable runnable) {
        // Pushed as NORMAL, in the same queue order as other output.
        this.pushNormalMessage(runnable);
    }


    public void pushEndOutput(Context context, long flowId, Map<String, String> dataMap) {
        pushNormalMessage(() -> PushMsgService.pushEndOutput(context, flowId, dataMap));
    }


    public void pushWaitingDone(Context context) {
        pushNormalMessage(() -> PushMsgService.pushWaitingDone(context));
    }

    public void pushResult(Context context, String resultActionType, Object data) {
        pushNormalMessage(() -> PushMsgService.pushResult(context, resultActionType, data));
    }

    public void pushForward(Context context, ForwardType type, String actionKey, String forwardMsgKey) {
        pushNormalMessage(() -> PushMsgService.pushForward(context, type, actionKey, forwardMsgKey));
    }

    public void pushRecommendQuestion(Context context, List<Map<String, Object>> questionList) {
        pushNormalMessage(() -> PushMsgService.pushRecommendQuestion(context, questionList));
    }

    public void pushWaiting(Context context, long flowId, String taskId) {
        pushNormalMessage(() -> PushMsgService.pushWaiting(context, flowId, taskId));
    }

}
