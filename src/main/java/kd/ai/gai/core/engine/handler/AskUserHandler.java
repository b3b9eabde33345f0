/*
 * Implements both halves of a pause in a legacy flow: process parks the node and shows the
 * question, and callback resumes the flow from the reply. The only shared state is the session
 * cache. process writes a serialized callback message that later turn handling reads back;
 * callback clears that entry, writes the node's output map and calls FlowNextHandler.next from the
 * same node. The calls must come in that order, and a callback that finds no cached context or
 * flow instance drops the reply.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Ask-user node of a legacy flow (the flow engine's twin is AskUserNodeApplicationImpl /
 * AskUserNodeCallbackImpl). process stores what the flow needs to go on under the session key
 * "&lt;chatSessionId&gt;_ASK_USER", records the question as a process message and pushes it; the flow
 * then waits. ChatHandler hands the user's next turn back as an AskUserCallbackMessage: callback
 * turns the reply into the node's outputs (askUser_output, user_response, optionId/optionContent
 * and declared outputs sent by the page) and lets the flow go on.
 */
public class AskUserHandler implements IMessageHandler<AskUserMessage>, IActionCallBack<AskUserCallbackMessage> {

    private static final Log log = LogFactory.getLog(AskUserHandler.class);

    /**
     * Option id reported when the reply is free text rather than a chosen option.
     */
    private static final String USER_INPUT_OPTION = "userInput";

    @Override
    public Result process(Context context, AskUserMessage message) {
        String chatSessionId = context.getChatSessionId();
        // Everything callback later needs in order to resume is captured now: the flow and node
        // ids, the question itself, the time it was asked and the assistant round.
        AskUserCallbackMessage callbackMessage = new AskUserCallbackMessage();
        callbackMessage.setChatSessionId(chatSessionId);
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setMessage(message);
        callbackMessage.setStartTs(System.currentTimeMillis());
        callbackMessage.setAssistantRoundId(context.getRoundId());
        // The key depends only on the session id, not on the flow or the node.
        FlowCacheData.putCache(chatSessionId, chatSessionId + "_ASK_USER", JSONObject.toJSONString(callbackMessage));

        // A question without elements is still recorded and pushed, as an empty list.
        List<MsgNodeMessage.MessageElement> elements = message.getElementList() == null
                ? new ArrayList<>() : message.getElementList();
        MessageConfig messageConfig = new MessageConfig();
        messageConfig.setAskUser(Boolean.TRUE);
        // The question is saved as a PROCESS message flagged askUser, and its id is the one the
        // pushed question refers to.
        Message chatMessage = MessageService.insertMessage(chatSessionId, MessageHandler.messageToHistory(elements), "",
                messageConfig.toString(), context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
        PushMsgService.pushAskUser(context, elements, StrUtils.longAsString(chatMessage.getMessageId()), messageConfig,
                message.isAllowUserInput(), message.isSseAutoClose());

        Result result = new Result(Errors.OK);
        // The flow waits for the user's reply.
        result.setCallback(true);
        return result;
    }

    @Override
    public void callback(AskUserCallbackMessage callbackMessage) {
        String chatSessionId = callbackMessage.getChatSessionId();
        // The reply arrives in a later request, so the context comes from the session cache rather
        // than from a caller.
        Context context = FlowCacheData.getContext(chatSessionId);
        // Without a context the reply is dropped before the ask-user entry is cleared, and nothing
        // is pushed.
        if (context == null) {
            log.error("no context for chat session {}, the reply to node {} is dropped", chatSessionId, callbackMessage.getNodeId());
            return;
        }
        // The question is answered; a later turn is a new chat turn again.
        FlowCacheData.clearCache(chatSessionId, chatSessionId + "_ASK_USER");
        long flowId = callbackMessage.getFlowId();
        Flow flow = FlowCacheData.getFlowById(chatSessionId, flowId);
        // The waiting indicator is closed so the page does not keep waiting on a flow instance
        // that is gone.
        if (flow == null) {
            log.error("flow instance {} not found, the reply to node {} is dropped", flowId, callbackMessage.getNodeId());
            PushMsgService.pushWaitingDone(context);
            return;
        }
        // Node inputs are resolved again at reply time from the current cached outputs, so option
        // ids can be mapped to their texts; a node that is not an ask-user node gets no inputs.
        Action action = flow.findActionById(callbackMessage.getNodeId());
        Map<String, String> inputs = action instanceof AskUserAction
                ? FlowNextHandler.resolveInputs(chatSessionId, flowId, ((AskUserAction) action).getVarList(), action.getInParamMap())
                : new HashMap<>();
        // These are the names of the node's declared outputs; only these are taken from the
        // parameters the page sends with a typed reply.
        List<String> declaredOutputs = new ArrayList<>();
        if (action instanceof AskUserAction && ((AskUserAction) action).getOutputVarList() != null) {
            for (Var var : ((AskUserAction) action).getOutputVarList()) {
                if (var != null && var.getName() != null) {
                    declaredOutputs.add(var.getName());
                }
            }
        }

        Map<String, String> outData = new HashMap<>();
        List<String> confirmOptions = callbackMessage.getConfirmOptions();
        ChatMessage chatMessage = callbackMessage.getChatMessage();
        // A chosen option takes precedence over any typed reply in the same callback.
        if (confirmOptions != null && !confirmOptions.isEmpty()) {
            JSONArray userResponse = new JSONArray();
            List<String> contents = new ArrayList<>(confirmOptions.size());
            for (String optionId : confirmOptions) {
                // An option's text is the node input of that name; the id stands for itself
                // otherwise.
                String content = inputs.containsKey(optionId) ? inputs.get(optionId) : optionId;
                JSONObject option = new JSONObject();
                option.put("optionId", optionId);
                option.put("optionContent", content);
                userResponse.add(option);
                contents.add(content);
            }
            // Every chosen option goes into user_response, but optionId and optionContent hold
            // only the first. Example: options [a, b] with input a = Yes give user_response [{a,
            // Yes}, {b, b}], optionId a, optionContent Yes, and a user message "Yes,b".
            outData.put("user_response", userResponse.toJSONString());
            outData.put("optionId", confirmOptions.get(0));
            outData.put("optionContent", contents.get(0));
            MessageConfig messageConfig = new MessageConfig();
            messageConfig.setAskUser(true);
            // The choices are recorded as the user's chat message, joined by commas in selection
            // order.
            MessageService.insertMessage(chatSessionId, String.join(",", contents), "", messageConfig.toString(),
                    context.getCurrentSkill(), ChatMessageTypeEnum.USER, context.messageIsEnable());
        } else if (chatMessage != null) {
            Map<String, String> inParaMap = chatMessage.getInParaMap();
            if (inParaMap != null) {
                for (String name : declaredOutputs) {
                    if (inParaMap.containsKey(name)) {
                        outData.put(name, inParaMap.get(name));
                    }
                }
            }
            String userInput = chatMessage.getUserInput();
            // An empty reply leaves askUser_output unset, so later mappings of it read null.
            if (StringUtils.isNotEmpty(userInput)) {
                outData.put("askUser_output", userInput);
            }
            JSONArray userResponse = new JSONArray();
            JSONObject option = new JSONObject();
            option.put("optionId", USER_INPUT_OPTION);
            option.put("optionContent", userInput);
            userResponse.add(option);
            // putIfAbsent lets page parameters named user_response, optionId or optionContent,
            // when they are declared outputs, win over these defaults.
            outData.putIfAbsent("user_response", userResponse.toJSONString());
            outData.putIfAbsent("optionId", USER_INPUT_OPTION);
            outData.putIfAbsent("optionContent", StringUtils.defaultString(userInput));
        }
        // Outputs are stored before next runs, so the following transfers' conditions and input
        // mappings see them. With neither options nor a chat message, the map is empty but the
        // flow still goes on.
        FlowCacheData.setFlowNodeData(chatSessionId, flowId, callbackMessage.getNodeId(), outData);
        FlowNextHandler.next(context, flowId, callbackMessage.getNodeId());
    }
}
