/*
 * Asks the user a question in the middle of a flow and suspends the execution until an answer
 * arrives. onApplicationInvoke builds an AskUserMessage from the node's message parameters. It
 * wraps that message in an AskUserCallbackMessage, builds an option list when the type is
 * "option", and interrupts the execution with all of this stored under fixed keys. When the
 * runtime reports the interrupt, onRuntimeInterrupt reads the same keys back and sends the
 * question: it inserts a chat message, saves the callback record per session and pushes the
 * question to the client. onListenerEvent closes the node log with an INTERRUPT code so the trace
 * shows the node as waiting.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.vo.AskUserOptionVO;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.handler.MessageHandler;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.flow.chat.FlowMessageSystem;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.execution.IParamManager;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.store.FlowPersistStore;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.trace.entity.FlowNodeLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.flow.flow.core.Event;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.i.runtime.InterruptInfo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 向用户提问节点实现类
 **/
public class AskUserNodeApplicationImpl extends AbstractNodeApplication<AskUserAction> {
    private static final Log log = LogFactory.getLog(AskUserNodeApplicationImpl.class);
    /**
     * Values compared against the resolved ask-user type. Only "option" causes an option list to
     * be built; buildAskUserMessage picks one of the other two when the node has no type
     * configured.
     */
    private static final String ASK_USER_TYPE_OPTION = "option";
    private static final String ASK_USER_TYPE_USER_INPUT = "userinput";
    private static final String ASK_USER_TYPE_CALLBACK = "callback";

    public AskUserNodeApplicationImpl(Context context, Flow gaiFlow, AskUserAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        //组装askuser消息
        AskUserMessage message = buildAskUserMessage(context, gaiFlow, action, e);
        // The built question is logged as the node's input before the execution is suspended.
        getLog(e).logInput("message", message);
        // The callback envelope carries the session, flow and node ids, the start time and the
        // question itself. It is what gets saved under the session's ask-user key once the chat
        // message is inserted.
        AskUserCallbackMessage callbackMessage = new AskUserCallbackMessage();
        callbackMessage.setChatSessionId(context.getChatSessionId());
        callbackMessage.setFlowId(message.getFlowId());
        callbackMessage.setNodeId(message.getNodeId());
        callbackMessage.setMessage(message);
        callbackMessage.setStartTs(System.currentTimeMillis());
        // Stays null for any type other than "option". A null value later selects the pushAskUser
        // overload that sends no option list.
        AskUserOptionVO userOption = null;
        String askUserType = message.getAskUserType();
        if (ASK_USER_TYPE_OPTION.equals(askUserType)) {
            //获取选项相关的信息
            userOption = getAskUserOptionInfo(e, message);
        }
        //构建中断信息
        InterruptInfo interruptInfo = e.createInterruptInfo();
        // The resume point is copied into the callback record, so the stored record carries the
        // point from which this execution continues.
        callbackMessage.setResumePoint(interruptInfo.getResumePoint());
        // These four key names must match the ones read back in onRuntimeInterrupt; a mismatch
        // would yield missing data there.
        interruptInfo.addInterruptData("message", message);
        interruptInfo.addInterruptData("callbackMessage", callbackMessage);
        //用户选项数据
        interruptInfo.addInterruptData("userOption", userOption);
        // The round id is captured now and travels with the interrupt, so onRuntimeInterrupt does
        // not depend on the context's round at that later moment.
        interruptInfo.addInterruptData("roundId", context.getRoundId());
        e.interrupt(interruptInfo);
    }

    @Override
    protected void onListenerEvent(Execution e, Event event) {
        super.onListenerEvent(e, event);
        // Only the app-started event is handled here. The node log is ended with error code
        // "INTERRUPT" and a localized waiting-for-user text, then saved, so the trace records the
        // node as paused rather than finished.
        if (event == Event.ON_APP_STARTED) {
            FlowNodeLog flowNodeLog = (FlowNodeLog) getLog(e);
            flowNodeLog.logEnd(new Result(new ErrorCode("INTERRUPT", ResManager.loadKDString("等待用户澄清", "AskUserNodeApplicationImpl_2", "ai-gai-core", new Object[0]))));
            TraceUtil.saveFlowLog(flowNodeLog);
        }
    }

    @Override
    public void onRuntimeInterrupt(InterruptInfo interruptInfo) {
        // The parent handling runs first; the question, callback record, options and round id are
        // then read back from the keys written in onApplicationInvoke.
        super.onRuntimeInterrupt(interruptInfo);
        AskUserMessage message = interruptInfo.getInterruptDataByKey("message", AskUserMessage.class);
        AskUserCallbackMessage callbackMessage = interruptInfo.getInterruptDataByKey("callbackMessage", AskUserCallbackMessage.class);
        AskUserOptionVO userOption = interruptInfo.getInterruptDataByKey("userOption", AskUserOptionVO.class);
        String roundId = interruptInfo.getInterruptDataByKey("roundId", String.class);
        callbackMessage.setAssistantRoundId(roundId);
        //追问的消息需要持久化存储
        sendAskUserMessage(message, callbackMessage, userOption, true);
    }


    private void saveCallbackMessage(AskUserCallbackMessage callbackMessage, boolean isNeedPersistStore) {
        // The key depends only on the chat session id, so every ask-user record of a session uses
        // the same key. The flag selects durable storage (FlowPersistStore) or the flow cache
        // (FlowCacheData).
        String key = context.getChatSessionId() + "_ASK_USER";
        String value = JSON.toJSONString(callbackMessage);
        if (isNeedPersistStore) {
            FlowPersistStore.put(context.getChatSessionId(), key, value);
        } else {
            FlowCacheData.putCache(context.getChatSessionId(), key, value);
        }
    }

    /**
     * Convenience overload that stores the callback record in the cache, not the persistent store.
     */
    private void sendAskUserMessage(AskUserMessage message, AskUserCallbackMessage callbackMessage, AskUserOptionVO userOption) {
        sendAskUserMessage(message, callbackMessage, userOption, false);
    }

    private void sendAskUserMessage(AskUserMessage message, AskUserCallbackMessage callbackMessage, AskUserOptionVO userOption, boolean isNeedPersistStore) {
        // The question's elements are flattened into one history text, which becomes the content
        // of the inserted chat message.
        String userContent = MessageHandler.messageToHistory(message.getElementList());
        MessageConfig messageConfig = new MessageConfig();
        // Marks the message as an ask-user message; the config's string form is stored with the
        // chat message and the object itself is passed to the push.
        messageConfig.setAskUser(Boolean.TRUE);
        // The work runs inside the callback handed to the flow message pusher. The chat message is
        // inserted first because its generated message id is part of what gets pushed to the
        // client.
        FlowMessageSystem.getFlowMessagePusher(this).pushAskUserMessage(callbackMessage, () -> {
            Message chatMessage = MessageService.insertMessage(context.getChatSessionId(), userContent, "", messageConfig.toString(), context.getCurrentSkill(), ChatMessageTypeEnum.PROCESS, context.messageIsEnable());
            //保持入库成功后，再做持久化
            saveCallbackMessage(callbackMessage, isNeedPersistStore);
            // With options the option-aware overload is used; otherwise only the elements, input
            // flag and SSE auto-close flag are sent.
            if (userOption != null) {
                PushMsgService.pushAskUser(context, message.getElementList(), StrUtils.longAsString(chatMessage.getMessageId()), messageConfig, message.isAllowUserInput(), userOption, message.isSseAutoClose());
            } else {
                PushMsgService.pushAskUser(context, message.getElementList(), StrUtils.longAsString(chatMessage.getMessageId()), messageConfig, message.isAllowUserInput(), message.isSseAutoClose());
            }

        });
    }

    /**
     * Resolves the ask-user type. A configured non-blank type is kept as is. A blank type becomes
     * "userinput" when user input is allowed and "callback" when it is not; for example, a blank
     * type with allowUserInput=false yields "callback".
     */
    public AskUserMessage buildAskUserMessage(Context context, Flow flow, AskUserAction askUserAction, Execution e) {
        AskUserMessage message = new AskUserMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(askUserAction.getId());
        message.setElementList(toMessages(e, askUserAction));
        String askUserType = askUserAction.getAskUserType();
        if (StringUtils.isBlank(askUserType)) {
            boolean allowUserInput = askUserAction.isAllowUserInput();
            askUserType = allowUserInput ? ASK_USER_TYPE_USER_INPUT : ASK_USER_TYPE_CALLBACK;
        }
        message.setAskUserType(askUserType);
        message.setAllowUserInput(askUserAction.isAllowUserInput());
        message.setAllowMultiSelect(askUserAction.isAllowMultiSelect());
        message.setOptionSource(askUserAction.getOptionSource());
        message.setSseAutoClose(askUserAction.isSseAutoClose());
        return message;
    }

    /**
     * Turns the node's INPUT, OUTPUT and BOTH parameters into message elements, in the order
     * getParamByDirection returns them. Parameters that are not MessageParamDefinition are
     * skipped.
     */
    public List<MsgNodeMessage.MessageElement> toMessages(Execution e, AskUserAction askUserAction) {

        IParamManager paramManager = getParamManager();
        List<ParamDefinition> paramDefList = askUserAction.getParamByDirection(ParamDirection.BOTH, ParamDirection.OUTPUT, ParamDirection.INPUT);
        // The capacity is only an upper bound, because non-message parameters add no element.
        List<MsgNodeMessage.MessageElement> elementList = new ArrayList<>(paramDefList.size());
        paramDefList.forEach(paramDef -> {
            if (!(paramDef instanceof MessageParamDefinition)) {
                return;
            }
            MessageParamDefinition messageParamDef = (MessageParamDefinition) paramDef;
            MsgNodeMessage.MessageElement messageElement = new MsgNodeMessage.MessageElement();
            elementList.add(messageElement);
            messageElement.setType(messageParamDef.getMessageType().getValue());
            Object value = paramManager.getParamValue(e, askUserAction, messageParamDef);
            // A null parameter value becomes an empty string, so every element has a non-null
            // value.
            messageElement.setValue(value == null ? StringUtils.EMPTY : value.toString());
        });
        return elementList;
    }
    /**
     * Multi-select gives selectMode "multi" with submitOnChange false. Single-select gives
     * "single" with submitOnChange true, so a single choice submits at once. A single fixed
     * "confirm" primary action with a localized label is attached.
     */
    private AskUserOptionVO getAskUserOptionInfo(Execution e, AskUserMessage message) {
        AskUserOptionVO askUserOption = new AskUserOptionVO();
        // 组装参数
        AskUserOptionVO.OptionConfig optionConfig = new AskUserOptionVO.OptionConfig();
        // 是否多选
        boolean allowMultiSelect = message.isAllowMultiSelect();
        optionConfig.setSelectMode(allowMultiSelect ? "multi" : "single");
        optionConfig.setSubmitOnChange(!allowMultiSelect);
        askUserOption.setConfig(optionConfig);
        askUserOption.setOptions(getOptions(e));
        AskUserOptionVO.Action action = new AskUserOptionVO.Action();
        // 固定为：确认;
        action.setActionId("confirm");
        action.setType("primary");
        action.setLabel(ResManager.loadKDString("确认", "AskUserNodeApplicationImpl_0", "ai-gai-core", new Object[0]));
        askUserOption.setActions(Collections.singletonList(action));
        return askUserOption;
    }

    private List<AskUserOptionVO.Option> getOptions(Execution e) {
        // Options come from the parameter group named by getOptionParamGroup. optionSource
        // "dynamic" selects the list mode; any other value, including null, uses the static mode.
        Map<String, ParamDefinition> optionParamMap = action.getParams().get(action.getOptionParamGroup());
        String optionSource = action.getOptionSource();
        List<AskUserOptionVO.Option> options = new ArrayList<>(optionParamMap.size());
        IParamManager paramManager = getParamManager();
        if ("dynamic".equals(optionSource)) {
            // 只考虑第一个参数
            Map.Entry<String, ParamDefinition> optionParamEntry = optionParamMap.entrySet().iterator().next();
            ParamDefinition optionParam = optionParamEntry.getValue();
            String paramNameSource = optionParam.getName();
            if (StringUtils.isBlank(paramNameSource)) {
                throw new KDBizException(ResManager.loadKDString("动态参数解析失败，请检查选项参数格式。", "AskUserNodeApplicationImpl_1", "ai-gai-core", new Object[0]));
            }
            Object paramNames = optionParam.narrow(paramManager.getParamValueByPath(e, ParamPathHelper.parseFullPath(paramNameSource)));
            Object optionContent = optionParam.narrow(paramManager.getParamValue(e, action, optionParam));
            // Both values must be Lists after narrowing; otherwise the same localized format error
            // is raised as for a blank name.
            if ((!(optionContent instanceof List) || !(paramNames instanceof List))) {
                throw new KDBizException(ResManager.loadKDString("动态参数解析失败，请检查选项参数格式。", "AskUserNodeApplicationImpl_1", "ai-gai-core", new Object[0]));
            }
            List<Object> optionContentList = (List<Object>) optionContent;
            List<Object> optionNameList = (List<Object>) paramNames;
            // Values and labels are paired by index, and the shorter list sets the count. For
            // example, values [a,b,c] and labels [X,Y] give two options: a/X and b/Y.
            for (int i = 0; i < Math.min(optionContentList.size(), optionNameList.size()); i++) {
                AskUserOptionVO.Option askUserOption = new AskUserOptionVO.Option();
                // String.valueOf turns a null entry into the text "null" rather than failing.
                askUserOption.setValue(String.valueOf(optionNameList.get(i)));
                askUserOption.setLabel(String.valueOf(optionContentList.get(i)));
                options.add(askUserOption);
            }

        } else {
            // 静态
            for (Map.Entry<String, ParamDefinition> entry : optionParamMap.entrySet()) {
                AskUserOptionVO.Option option = new AskUserOptionVO.Option();
                option.setLabel(paramManager.getParamValue(e, action, entry.getValue()).toString());
                option.setValue(entry.getKey());
                options.add(option);
            }
        }


        return options;
    }
}
