/*
 * Maps each engine message class to the handler class that processes it, and each action callback
 * message class to the handler class that receives it. The two maps are filled once in a static
 * block and can be changed later through the register and unregister methods. runHandler and
 * callback are the dispatch entry points. Each one looks up the message's runtime class, creates a
 * new handler instance for that call, and invokes process or callback on it. Lookups use the exact
 * class as a key, so a subclass of a registered message type finds no handler unless it is
 * registered itself.
 */
package kd.ai.gai.core.engine;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentHandler;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.handler.APILLMHandler;
import kd.ai.gai.core.engine.handler.AskUserHandler;
import kd.ai.gai.core.engine.handler.ChatHandler;
import kd.ai.gai.core.engine.handler.ConfirmHandler;
import kd.ai.gai.core.engine.handler.EndFlowHandler;
import kd.ai.gai.core.engine.handler.FlowErrorHandler;
import kd.ai.gai.core.engine.handler.FlowNextHandler;
import kd.ai.gai.core.engine.handler.JavaActionHandler;
import kd.ai.gai.core.engine.handler.LLMActionHandler;
import kd.ai.gai.core.engine.handler.LLMHandler;
import kd.ai.gai.core.engine.handler.MessageHandler;
import kd.ai.gai.core.engine.handler.MessageSplitHandler;
import kd.ai.gai.core.engine.handler.MserviceLLMHandler;
import kd.ai.gai.core.engine.handler.OpenAIChatHandler;
import kd.ai.gai.core.engine.handler.PromptTestHandler;
import kd.ai.gai.core.engine.handler.RepoHandler;
import kd.ai.gai.core.engine.handler.RepoReplyHandler;
import kd.ai.gai.core.engine.handler.StartFlowHandler;
import kd.ai.gai.core.engine.handler.StopStreamHandler;
import kd.ai.gai.core.engine.handler.UndoHandler;
import kd.ai.gai.core.engine.message.APILLMMessage;
import kd.ai.gai.core.engine.message.AskUserCallbackMessage;
import kd.ai.gai.core.engine.message.AskUserMessage;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ConfirmCallbackMessage;
import kd.ai.gai.core.engine.message.ConfirmMessage;
import kd.ai.gai.core.engine.message.EndFlowMessage;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.FlowNextMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.JavaActionMessage;
import kd.ai.gai.core.engine.message.LLMActionMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.engine.message.OpenAIChatMessage;
import kd.ai.gai.core.engine.message.RepoCallbackMessage;
import kd.ai.gai.core.engine.message.RepoMessage;
import kd.ai.gai.core.engine.message.RepoReplyCallbackMessage;
import kd.ai.gai.core.engine.message.RepoReplyMessage;
import kd.ai.gai.core.engine.message.StartFlowMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.engine.message.UndoCallbackMessage;
import kd.ai.gai.core.engine.message.UndoMessage;
import kd.ai.gai.core.engine.message.llmcallback.APICallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.ChatCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMActionCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage;
import kd.ai.gai.core.engine.message.llmcallback.MserviceLLMCallbackMessage;
import kd.ai.gai.core.engine.message.llmcallback.OpenAIChatCallBackMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Static-only registry and dispatcher; all state lives in the two static maps shared by every
 * caller.
 */
public class HandlerFactory {

    private HandlerFactory() {
        // do nothing
    }

    private static final Log log = LogFactory.getLog(HandlerFactory.class);

    /**
     * Key is the exact message class; the value is instantiated on every lookup, so handlers keep
     * no state between messages.
     */
    private static final Map<Class<? extends Message>, Class<? extends IMessageHandler<? extends Message>>> messageHandlerTypeMap = new HashMap<>();

    /**
     * A handler class may appear here and in the message map when it implements both interfaces,
     * as AgentHandler does for AgentMessage and AgentCallBackMessage.
     */
    private static final Map<Class<? extends ActionCallbackMessage>, Class<? extends IActionCallBack<? extends ActionCallbackMessage>>> messageCallbackTypeMap;

    static {
        messageHandlerTypeMap.put(ChatMessage.class, ChatHandler.class);
        messageHandlerTypeMap.put(ConfirmMessage.class, ConfirmHandler.class);
        messageHandlerTypeMap.put(EndFlowMessage.class, EndFlowHandler.class);
        messageHandlerTypeMap.put(FlowNextMessage.class, FlowNextHandler.class);
        messageHandlerTypeMap.put(JavaActionMessage.class, JavaActionHandler.class);
        messageHandlerTypeMap.put(LLMActionMessage.class, LLMActionHandler.class);
        messageHandlerTypeMap.put(LLMMessage.class, LLMHandler.class);
        messageHandlerTypeMap.put(StartFlowMessage.class, StartFlowHandler.class);
        messageHandlerTypeMap.put(UndoMessage.class, UndoHandler.class);
        messageHandlerTypeMap.put(FlowErrorMessage.class, FlowErrorHandler.class);
        messageHandlerTypeMap.put(StopStreamMessage.class, StopStreamHandler.class);
        messageHandlerTypeMap.put(MsgNodeMessage.class, MessageHandler.class);
        messageHandlerTypeMap.put(APILLMMessage.class, APILLMHandler.class);
        messageHandlerTypeMap.put(AskUserMessage.class, AskUserHandler.class);
        // AgentHandler in turn dispatches an LLMMessage through this same factory, so this entry
        // and the LLMMessage entry are used together.
        messageHandlerTypeMap.put(AgentMessage.class, AgentHandler.class);

        messageHandlerTypeMap.put(RepoMessage.class, RepoHandler.class);
        messageHandlerTypeMap.put(RepoReplyMessage.class, RepoReplyHandler.class);
        messageHandlerTypeMap.put(OpenAIChatMessage.class, OpenAIChatHandler.class);

        // register callback message, hard code
        messageCallbackTypeMap = new HashMap<>();
        // MessageSplitHandler, MserviceLLMHandler and PromptTestHandler are registered only here,
        // so they can receive callbacks but cannot be reached through runHandler.
        messageCallbackTypeMap.put(LLMSplitMessage.class, MessageSplitHandler.class);
        messageCallbackTypeMap.put(LLMRawMessage.class, LLMHandler.class);
        messageCallbackTypeMap.put(ChatCallbackMessage.class, ChatHandler.class);
        messageCallbackTypeMap.put(ConfirmCallbackMessage.class, ConfirmHandler.class);
        messageCallbackTypeMap.put(ForwardMessage.class, JavaActionHandler.class);
        messageCallbackTypeMap.put(LLMActionCallbackMessage.class, LLMActionHandler.class);
        messageCallbackTypeMap.put(MserviceLLMCallbackMessage.class, MserviceLLMHandler.class);
        messageCallbackTypeMap.put(UndoCallbackMessage.class, UndoHandler.class);
        messageCallbackTypeMap.put(PromptTestCallbackMessage.class, PromptTestHandler.class);
        messageCallbackTypeMap.put(APICallbackMessage.class, APILLMHandler.class);
        messageCallbackTypeMap.put(AskUserCallbackMessage.class, AskUserHandler.class);
        // Pairs with the AgentCallBackMessage that AgentHandler attaches to its LLMMessage,
        // routing the LLM result back to AgentHandler.callback.
        messageCallbackTypeMap.put(AgentCallBackMessage.class, AgentHandler.class);

        messageCallbackTypeMap.put(RepoCallbackMessage.class, RepoHandler.class);
        messageCallbackTypeMap.put(RepoReplyCallbackMessage.class, RepoReplyHandler.class);
        messageCallbackTypeMap.put(OpenAIChatCallBackMessage.class, OpenAIChatHandler.class);
    }

    /**
     * Map.put replaces any existing entry, so this can override a built-in mapping for the same
     * message type.
     */
    public static <T extends IMessageHandler<? extends Message>> void registerHandler(Class<? extends Message> messageType,
                                                                                      Class<T> handlerType) {
        messageHandlerTypeMap.put(messageType, handlerType);
    }

    public static <T extends IActionCallBack<? extends ActionCallbackMessage>> void registerCallbackHandler(Class<? extends ActionCallbackMessage> messageType,
                                                                                                            Class<T> callbackType) {
        messageCallbackTypeMap.put(messageType, callbackType);
    }

    /**
     * The unchecked cast means a caller who expects the wrong handler type gets a
     * ClassCastException at its own use site, not here.
     */
    public static <T extends IMessageHandler<? extends Message>> T getHandler(Class<? extends Message> messageType) {
        Class<T> handlerType = (Class<T>) messageHandlerTypeMap.get(messageType);
        if (handlerType == null) {
            // An unregistered message type fails with a business exception that names the message
            // class.
            throw new KDBizException(Errors.handlerNotExistedError(messageType.getName()));
        }
        T handler;
        try {
            // Requires an accessible no-argument constructor; any failure is logged with its stack
            // trace and rethrown as a business exception that carries only the cause's message.
            handler = handlerType.newInstance();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // instance error
            throw new KDBizException(Errors.instanceHandlerError(e.getMessage()));
        }
        return handler;
    }

    /**
     * Works like getHandler but reads the callback map, with the same errors for a missing mapping
     * or a failed instantiation.
     */
    public static <T extends IActionCallBack<? extends ActionCallbackMessage>> T getHandlerCallback(Class<? extends ActionCallbackMessage> messageType) {
        Class<T> handlerType = (Class<T>) messageCallbackTypeMap.get(messageType);
        if (handlerType == null) {
            throw new KDBizException(Errors.handlerNotExistedError(messageType.getName()));
        }
        T handler;
        try {
            handler = handlerType.newInstance();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // instance error
            throw new KDBizException(Errors.instanceHandlerError(e.getMessage()));
        }
        return handler;
    }

    /**
     * Resolution uses message.getClass(), not T, so passing a FlowErrorMessage typed as Message
     * still reaches FlowErrorHandler.
     */
    public static <T extends Message> Result runHandler(Context context, T message) {
        IMessageHandler<T> handler = getHandler(message.getClass());
        return handler.process(context, message);
    }

    /**
     * Nothing is returned; exceptions thrown by the handler's callback propagate to the caller.
     */
    public static <T extends ActionCallbackMessage> void callback(T message) {
        IActionCallBack<T> handlerCallback = getHandlerCallback(message.getClass());
        handlerCallback.callback(message);
    }

    /**
     * After removal, runHandler for this type throws the handler-not-existed error; removing an
     * absent type only logs the warning.
     */
    public static void unRegister(Class<? extends Message> messageType) {
        log.warn("un register handler message: {}", messageType);
        messageHandlerTypeMap.remove(messageType);
    }

    /**
     * Same as unRegister, but for the callback map, affecting later calls to callback.
     */
    public static void unRegisterCallback(Class<? extends ActionCallbackMessage> messageType) {
        log.warn("un register callback handler message : {}", messageType);
        messageCallbackTypeMap.remove(messageType);
    }

}
