/*
 * Runs one agent step in two phases. In process, a Planner chosen by the agent's role mode builds
 * a prompt and its parameters, which are sent as an LLMMessage through HandlerFactory with an
 * AgentCallBackMessage attached that carries the original AgentMessage. In callback, the stored
 * AgentMessage selects the same kind of Planner and passes it the LLM result. Failures in either
 * phase, including a non-OK error code, are turned into a FlowErrorMessage that is dispatched
 * through the factory.
 */
package kd.ai.gai.core.engine.agent;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class AgentHandler implements IMessageHandler<AgentMessage>, IActionCallBack<AgentCallBackMessage> {

    private static final Log log = LogFactory.getLog(AgentHandler.class);

    /**
     * Logs the error and pushes its code and message to the chat session held by the context.
     */
    private void sendError(Context context, ErrorCode errorCode) {
        log.error("code: {} message: {}", errorCode.getCode(), errorCode.getMessage());
        PushMsgService.pushErrMsg(context, errorCode.getCode(), errorCode.getMessage());
    }

    @Override
    public Result process(Context context, AgentMessage message) {
        // The run id is generated only when absent, so it is returned in the result data and also
        // carried inside the callback's AgentMessage.
        if (message.getRunId() == null) {

            message.setRunId(String.valueOf(ID.genLongId()));
        }
        try {
            RequestContext.get();
            Agent agent = message.getAgent();
            Long agentId = agent.getAgentId();
            LlmService.addAiccSourceColumn(SourceCodeEnum.AGENT, agentId, agent.getNumber());
            // Only when all three lists are null does the agent fall back to RAG; empty lists do
            // not count. This runs before Planner.getInstance so that the RAG planner is the one
            // chosen.
            if (agent.getToolList() == null && agent.getPromptList() == null && agent.getProcessList() == null) {
                // 如果没有设置工具，强制走RAG
                agent.setRoleMode("Rag");
                message.setStream(true);
            }
            Planner planner = Planner.getInstance(agent.getRoleMode());
            Map<String, String> paramMap = planner.getPromptParam(message);
            Prompt prompt = planner.buildPrompt(context, message);
            // Stores the chat session, flow, node and the whole AgentMessage, which callback later
            // needs to restore the context and pick the planner.
            AgentCallBackMessage callbackMessage = new AgentCallBackMessage();
            callbackMessage.setParseOutput(false);
            callbackMessage.setChatSessionId(context.getChatSessionId());
            callbackMessage.setFlowId(message.getFlowId());
            callbackMessage.setNodeId(message.getNodeId());
            callbackMessage.setAgentMessage(message);

            LLMMessage llmMessage = new LLMMessage();
            llmMessage.setCallbackMessage(callbackMessage);
            llmMessage.setPrompt(prompt);
            llmMessage.setParamMap(paramMap);
            llmMessage.setStream(message.isStream());
            llmMessage.setUserInput(message.getUserInput());
            // Dispatches to whatever handler is registered for LLMMessage; a non-OK error code
            // ends this step through flowError.
            Result result = HandlerFactory.runHandler(context, llmMessage);
            if (!result.getErrorCode().equals(Errors.OK)) {
                //调用LLM错误
                // 调用LLM出错的情况，需要发送事件，触发流程后续
                return flowError(context, 0, result.getErrorCode());
            }
            // The run id is added only when the LLM result carries a data map; a null map is left
            // null.
            Map<String, String> data = result.getData();
            if (data != null) {
                data.put("runId", message.getRunId());
            }
            result.setData(data);
            //已经在处理了，不要额外处理了
            result.setCallback(true);
            // The callback flag is returned set to true.
            return result;
        } catch (Exception exp) {
            log.error(String.format("执行消息{%s}发生异常{}", JsonUtil.toJson(message)), exp);
            ErrorCode errorCode = this.getErrorCode(exp);
            // 发送系统异常事件
            return flowError(context, 0, errorCode);
        }
    }

    /**
     * Dispatches a FlowErrorMessage whose message text is taken from the error code; the callers
     * here pass 0 as flowId.
     */
    public static Result flowError(Context context, long flowId, ErrorCode errorCode) {
        FlowErrorMessage flowErrorMessage = new FlowErrorMessage();
        flowErrorMessage.setFlowId(flowId);
        flowErrorMessage.setErrorCode(errorCode);
        flowErrorMessage.setMsg(errorCode.getMessage());
        log.info("flow error {}", JsonUtil.toJson(flowErrorMessage));
        return HandlerFactory.runHandler(context, flowErrorMessage);
    }

    /**
     * A KDBizException whose error code has a non-empty code keeps that code; any other exception,
     * such as an IllegalStateException, becomes an internal error built from the exception's
     * message.
     */
    public static ErrorCode getErrorCode(Exception exp) {
        ErrorCode errorCode = null;
        if (exp instanceof KDBizException) {
            errorCode = ((KDBizException) exp).getErrorCode();
        }
        if (errorCode == null || StringUtils.isEmpty(errorCode.getCode())) {
            errorCode = Errors.internalError(exp.getMessage());
        }
        return errorCode;
    }


    @Override
    public void callback(AgentCallBackMessage callbackMessage) {
        String chatSessionId = callbackMessage.getChatSessionId();
        // The context is looked up before the error check so that both the error path and the
        // planner path can use it.
        Context context = FlowCacheData.getContext(chatSessionId);
        String errCode = callbackMessage.getErrCode();
        // Any code other than OK, including null, counts as a failure. A null or empty code
        // becomes the LLM error code, still paired with the callback's own error message.
        if (!Errors.OK.getCode().equals(errCode)) {
            errCode = kd.bos.dataentity.utils.StringUtils.isEmpty(errCode) ? Errors.getLLM_ERROR().getCode() : errCode;
            log.error("回调错误", callbackMessage);
            FlowErrorMessage message = new FlowErrorMessage();
            message.setErrorCode(new ErrorCode(errCode, callbackMessage.getErrMsg()));
            message.setFlowId(callbackMessage.getFlowId());
            message.setChatSessionId(callbackMessage.getChatSessionId());
            HandlerFactory.runHandler(FlowCacheData.getContext(callbackMessage.getChatSessionId()), message);
            // On this path the asynchronous LLM trace is saved after the flow error has been
            // dispatched.
            TraceUtil.saveAsyncLLMLog(context, callbackMessage);
            return;
        }
        try {
            AgentMessage agentMessage = callbackMessage.getAgentMessage();
            Agent agent = agentMessage.getAgent();
            // Uses the role mode stored on the carried agent, which includes a "Rag" mode forced
            // in process.
            Planner planner = Planner.getInstance(agent.getRoleMode());
            planner.callback(context, callbackMessage);
        } catch (Exception e) {
            log.error(String.format("执行消息{%s}发生异常{}", JsonUtil.toJson(callbackMessage)), e);
            // Planner failures are reported as a flow error with flowId 0 and are not rethrown.
            ErrorCode errorCode = this.getErrorCode(e);
            // 发送系统异常事件
            flowError(context, 0, errorCode);
        }

    }
}
