/*
 * Drives an agent turn in which the model picks skills through native function calling.
 * getPromptParam gathers every skill as a function definition, and buildPrompt sets up a precision
 * prompt whose history also holds the calls. callback accumulates streamed pieces in the app
 * cache, keyed by task id, until the end callback. At the end it either runs the parsed call and
 * re-enters HandlerFactory with the result as the next input, or saves and pushes the answer. Two
 * cache entries per task hold the text so far and the assistant message created when the first
 * answer piece is pushed.
 */
package kd.ai.gai.core.engine.agent.plan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ChatItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.agent.Planner;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.agent.tool.ToolService;
import kd.ai.gai.core.engine.handler.LLMActionHandler;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.ChatHistoryService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * FunctionCall 规划：智能体的技能（工具、提示词、流程、知识库）以函数定义交给大模型（提示词变量 function，
 * 各模型服务把它转为自己协议的 tools/functions），由大模型的函数调用决定执行哪个技能。
 * <p>
 * 大模型的回复以流式片段回调：函数调用的片段为 "function.name&amp;名称"、"function.arguments&amp;参数"
 * （百度为 "function_call&amp;{name, arguments}"），不推送给用户，结束时由 ToolService.functionCall 执行，
 * 执行步骤与步骤消息保存在运行下；执行结果以 "functioncall&amp;函数名&amp;结果" 作为下一次的输入，再次交给
 * AgentHandler，直到大模型给出回答（流式推送并保存），或达到最多调用次数。
 */
public class FunctionCallPlanner extends AgentCommonService implements Planner {

    private static final Log log = LogFactory.getLog(FunctionCallPlanner.class);

    /**
     * 一轮对话中最多调用技能的次数。
     */
    static final int MAX_ITERATIONS = 6;

    /**
     * 函数执行结果作为输入时的前缀，各模型服务据此把它作为带函数名的消息发送。
     */
    static final String FUNCTION_CALL_INPUT = "functioncall";

    /**
     * The three markers are matched only at the start of the trimmed output. Text that merely
     * contains one of them further on is treated as an answer.
     */
    private static final String FUNCTION_NAME = "function.name&";

    private static final String FUNCTION_ARGUMENTS = "function.arguments&";

    private static final String BAIDU_FUNCTION_CALL = "function_call&";

    /**
     * Both cache keys end with the task id, so pieces and the assistant message of different tasks
     * stay apart. The output entry holds the joined pieces, and the message entry holds the
     * assistant message as JSON.
     */
    private static final String OUTPUT_CACHE_KEY = "functionCallOutputCache_";

    private static final String MESSAGE_CACHE_KEY = "functionCallMessageCache_";

    @Override
    public Map<String, String> getPromptParam(AgentMessage agentMessage) {
        Agent agent = agentMessage.getAgent();
        String chatSessionId = agentMessage.getChatSessionId();
        JSONArray functions = new JSONArray();
        // The same array is handed to tools, prompts, processes, repos and OpenAPI entries, in
        // that order. The order also sets the order of the definitions sent to the model.
        ToolService.toolToFunction(chatSessionId, agent.getToolList(), functions);
        ToolService.promtToFunction(chatSessionId, agent.getPromptList(), functions);
        ToolService.processToFunction(chatSessionId, agent.getProcessList(), functions);
        ToolService.ragToFunction(chatSessionId, agent.getRepoList(), functions);
        ToolService.openApiToFunction(chatSessionId, agent.getOpenApiList(), functions);
        Map<String, String> paramMap = new HashMap<>(4);
        paramMap.put("instruction", StringUtils.defaultString(agent.getRoleDescTag()));
        // The function parameter is set only when at least one definition exists. An agent without
        // skills therefore sends just the instruction.
        if (!functions.isEmpty()) {
            paramMap.put("function", functions.toJSONString());
        }
        return paramMap;
    }

    @Override
    public Prompt buildPrompt(Context context, AgentMessage agentMessage) {
        Agent agent = agentMessage.getAgent();
        Map<String, Object> service = AiccService.queryLlmAiccService(agent.getLlm());
        if (null == service || service.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("提示词对应的模型服务不存在，请在【Agent平台】-【配置中心】-【模型服务】确认。",
                    "FunctionCallPlanner_0", "ai-gai-core"));
        }
        Prompt prompt = new Prompt();
        // 以智能体为提示词记录历史：函数调用的结果作为历史的一部分，下一次调用时与用户的问题一起发给大模型
        prompt.setId(agent.getAgentId() == null ? 0L : agent.getAgentId());
        // The remember count is scaled and written back into agentMessage, so later steps see the
        // same value. For example, rememberCount 2 gives 2 * 6 + 6 = 18 history items.
        agentMessage.setRememberCount(agent.getRememberCount() * 6 + 6);
        prompt.setRemembercount(agentMessage.getRememberCount());
        prompt.setReference(false);
        prompt.setPrecision(true);
        prompt.setServiceNumber(agent.getLlm());
        prompt.setLlmStyle(LlmStyle.PRECISION);
        prompt.setLlm(LLM.parse((String) service.get("llm")));
        // The prompt text is only the instruction placeholder; the skills reach the model through
        // the separate function parameter.
        prompt.setPrompt("{{instruction}}");
        return prompt;
    }

    @Override
    public Result callback(Context context, AgentCallBackMessage callBackMessage) {
        // AgentHandler.callback handles a failed reply before it calls the planner.
        AgentMessage agentMessage = callBackMessage.getAgentMessage();
        String taskId = callBackMessage.getTaskId();
        String outputKey = OUTPUT_CACHE_KEY + taskId;
        String messageKey = MESSAGE_CACHE_KEY + taskId;
        // before is the text cached by earlier pieces of this task, empty on the first one. output
        // appends this callback's piece to it.
        String before = StringUtils.defaultString(EngineCache.getAppCache(taskId).get(outputKey, String.class));
        String llmValue = StringUtils.defaultString(callBackMessage.getLlmValue());
        String output = before + llmValue;
        // A stream piece is a streamed callback that is not the end. Only pieces are cached, so
        // the end callback's value is appended to before but never stored.
        boolean streamPiece = callBackMessage.isStream() && !callBackMessage.isEnd();
        if (streamPiece) {
            EngineCache.getAppCache(taskId).put(outputKey, output);
        }
        // On a mid-stream piece, the waiting indicator is not closed here; only a non-piece
        // callback pushes waiting-done. Every later piece of a cancelled run also lands in this
        // branch.
        if (isCancelled(agentMessage)) {
            log.info("agent run {} cancelled", agentMessage.getRunId());
            if (!streamPiece) {
                PushMsgService.pushWaitingDone(context);
            }
            return new Result(new ErrorCode(Errors.OK.getCode(), ResManager.loadKDString("停止输出", "FunctionCallPlanner_2", "ai-gai-core")));
        }
        if (streamPiece) {
            if (StringUtils.isNotEmpty(callBackMessage.getLlmThink())) {
                PushMsgService.pushStreamThinkChat(context, agentMessage.getRunId(), "0", callBackMessage.getSeqNo(),
                        callBackMessage.getLlmThink(), false, callBackMessage.getSearchInfos());
            }
            // 函数调用的片段不推送给用户，回答的片段逐段推送
            if (StringUtils.isNotEmpty(llmValue) && !isFunctionCall(output)) {
                // The function-call check looks at the whole output so far, so once a reply starts
                // with a marker, all later pieces are withheld too. The assistant message is
                // created once, with the first answer piece, and cached as JSON so finish reuses
                // it.
                if (StringUtils.isEmpty(EngineCache.getAppCache(taskId).get(messageKey, String.class))) {
                    Message message = createNewAssistantMessage(agentMessage.getChatSessionId(), agentMessage.getMessageId(),
                            agentMessage.getAssistantMessageId(), agentMessage.getRunId());
                    EngineCache.getAppCache(taskId).put(messageKey, JSONObject.toJSONString(message));
                }
                PushMsgService.pushStreamChat(context, agentMessage.getRunId(), callBackMessage.getFlowId() + "",
                        callBackMessage.getSeqNo(), llmValue, false, callBackMessage.getSearchInfos());
            }
            TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
            return new Result(Errors.OK);
        }
        // Non-stream callbacks that are not the end are ignored.
        if (!callBackMessage.isEnd()) {
            return new Result(Errors.OK);
        }
        TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
        // 非流式回复没有片段，整段回复在结束的回调中
        if (StringUtils.isEmpty(before) && StringUtils.isNotEmpty(callBackMessage.getAllMsg())) {
            // allMsg is used only when no piece was cached; for a streamed reply, the accumulated
            // text wins.
            output = callBackMessage.getAllMsg();
        }
        // With no call, the whole output is saved as the answer, and this callback's own value is
        // the last piece still to be pushed.
        AgentAction action = parseFunctionCall(output);
        if (action == null) {
            finish(context, callBackMessage, output, llmValue);
            return new Result(Errors.OK);
        }
        // retries grows by one per executed call, so starting from 0 at most six skills run. A
        // seventh requested call is not run; the turn ends with a fixed message instead.
        if (agentMessage.getRetries() >= MAX_ITERATIONS) {
            log.info("agent run {} reached {} function calls", agentMessage.getRunId(), MAX_ITERATIONS);
            finish(context, callBackMessage, ResManager.loadKDString("已达到最多调用次数，未能得到回答。", "FunctionCallPlanner_3",
                    "ai-gai-core"), null);
            return new Result(Errors.OK);
        }
        // The ordered name/arguments JSON is saved to history as an assistant item and also passed
        // to runSkill as the step details.
        String call = JSON.toJSONString(callDetails(action));
        // 流式回复结束时函数调用不记入历史；在此记下，下一次请求里用户的问题、这次调用与其结果依次相接
        Long agentId = agentMessage.getAgent().getAgentId();
        // A null agent id is saved under history id 0, matching the prompt id that buildPrompt
        // sets for that case.
        ChatHistoryService.save(agentMessage.getChatSessionId(), agentId == null ? 0L : agentId,
                Collections.singletonList(new ChatItem(ChatHistoryService.ROLE_ASSISTANT, call)));
        String observation = runSkill(context, agentMessage, action, null, call);
        // For an action get_weather, the next input becomes "functioncall&get_weather&" followed
        // by the observation. retries is raised before re-entering the handler, so the next
        // callback sees the new count.
        agentMessage.setUserInput(FUNCTION_CALL_INPUT + "&" + action.getName() + "&" + observation);
        agentMessage.setRetries(agentMessage.getRetries() + 1);
        // The result of the next handler run is returned as this callback's result.
        return HandlerFactory.runHandler(context, agentMessage);
    }

    /**
     * 回复是否是函数调用。
     */
    static boolean isFunctionCall(String output) {
        // trimToEmpty makes null and leading whitespace harmless; null yields false.
        String text = StringUtils.trimToEmpty(output);
        return text.startsWith(FUNCTION_NAME) || text.startsWith(FUNCTION_ARGUMENTS) || text.startsWith(BAIDU_FUNCTION_CALL);
    }

    /**
     * 从回复中取出函数调用：名称与参数（JSON 对象；不是 JSON 对象的参数作为 input）。回复不是函数调用时返回 null。
     */
    static AgentAction parseFunctionCall(String output) {
        if (!isFunctionCall(output)) {
            return null;
        }
        String text = StringUtils.trimToEmpty(output);
        String name;
        String arguments;
        if (text.startsWith(BAIDU_FUNCTION_CALL)) {
            // In the Baidu form, the rest of the text is read as one JSON object, and name and
            // arguments are taken as strings.
            JSONObject call = JSON.parseObject(text.substring(BAIDU_FUNCTION_CALL.length()));
            name = call == null ? null : call.getString("name");
            arguments = call == null ? null : call.getString("arguments");
        } else {
            StringBuilder nameText = new StringBuilder();
            StringBuilder argumentText = new StringBuilder();
            // 片段依次为名称与参数的若干段，各段以其标记开头
            int index = 0;
            // Each pass reads one segment, from after its marker up to the next name or arguments
            // marker, and appends it to the name or the arguments. For example,
            // "function.name&get", "function.name&_weather" and "function.arguments&{\"c\":1}"
            // yield name get_weather and arguments {"c":1}. Text at no marker goes to the
            // arguments. Every pass moves forward, because end is always past index.
            while (index < text.length()) {
                boolean isName = text.startsWith(FUNCTION_NAME, index);
                int start = index + (isName ? FUNCTION_NAME.length() : text.startsWith(FUNCTION_ARGUMENTS, index)
                        ? FUNCTION_ARGUMENTS.length() : 0);
                int nextName = text.indexOf(FUNCTION_NAME, start);
                int nextArguments = text.indexOf(FUNCTION_ARGUMENTS, start);
                int end = text.length();
                if (nextName >= 0) {
                    end = Math.min(end, nextName);
                }
                if (nextArguments >= 0) {
                    end = Math.min(end, nextArguments);
                }
                (isName ? nameText : argumentText).append(text, start, end);
                index = end;
            }
            name = nameText.toString().trim();
            arguments = argumentText.toString().trim();
        }
        // Without a name, the reply counts as an answer, so a reply made only of argument pieces
        // goes to finish.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        Map<String, Object> inputs = new LinkedHashMap<>(4);
        if (StringUtils.isNotEmpty(arguments)) {
            try {
                // Arguments that are not a JSON object are kept whole under "input". A parse that
                // yields null leaves the inputs empty.
                JSONObject args = JSON.parseObject(arguments);
                if (args != null) {
                    inputs.putAll(args);
                }
            } catch (RuntimeException e) {
                inputs.put("input", arguments);
            }
        }
        AgentAction action = new AgentAction(name, inputs);
        action.setLog(text);
        return action;
    }

    private static JSONObject callDetails(AgentAction action) {
        // The ordered JSONObject keeps name before arguments in the saved text.
        JSONObject details = new JSONObject(true);
        details.put("name", action.getName());
        details.put("arguments", action.getInputs());
        return details;
    }

    /**
     * 保存回答，运行结束；流式回复推送最后的片段、尾部信息与结束标记。
     */
    private void finish(Context context, AgentCallBackMessage callBackMessage, String answer, String lastPiece) {
        AgentMessage agentMessage = callBackMessage.getAgentMessage();
        String chatSessionId = agentMessage.getChatSessionId();
        String taskId = callBackMessage.getTaskId();
        // The cached message exists only if an answer piece was pushed. Otherwise, for example for
        // a non-stream reply or the call limit, a new one is built.
        String cached = EngineCache.getAppCache(taskId).get(MESSAGE_CACHE_KEY + taskId, String.class);
        Message message = StringUtils.isNotEmpty(cached) ? JSONObject.parseObject(cached, Message.class)
                : createNewAssistantMessage(chatSessionId, agentMessage.getMessageId(), agentMessage.getAssistantMessageId(),
                agentMessage.getRunId());
        message.setContentTag(StringUtils.defaultString(answer));
        message.setThought(callBackMessage.getAllThink());
        Long runId = StrUtils.isLong(agentMessage.getRunId()) ? Long.valueOf(agentMessage.getRunId()) : null;
        // The reply takes the enable flag of the run's last user message when one is found.
        Message userMessage = runId == null ? null : MessageService.getLastUserMessage(chatSessionId, runId);
        if (userMessage != null) {
            message.setEnable(userMessage.getEnable());
        }
        message = MessageService.saveJavaMessage(chatSessionId, message);
        // Every finished answer reports OK feedback with the current time.
        IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(),
                context.getChatTraceId(), context.getTraceId(), UserFeedbackTypeEnum.OK.getId(), KDDateUtils.now().getTime()));
        Run run = RunService.getRunById(runId);
        if (run != null) {
            run.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
            RunService.saveRun(run);
        }
        // The last piece was not pushed while streaming, because the end callback is not a piece.
        // So streaming replies push it here, followed by the citation footer and the end marker
        // carrying the saved message id. Waiting-done is pushed in both cases.
        if (agentMessage.isStream()) {
            if (StringUtils.isNotEmpty(lastPiece)) {
                PushMsgService.pushStreamChat(context, agentMessage.getRunId(), callBackMessage.getFlowId() + "",
                        callBackMessage.getSeqNo(), lastPiece, false, callBackMessage.getSearchInfos());
            }
            LLMActionHandler.sendChatBottomMsg(context, null, context.getAssistantPageId(), context.getRootPageId(),
                    context.getGlobalSessionId(), chatSessionId, agentMessage.getRunId(), callBackMessage.getFlowId() + "",
                    ResManager.loadKDString("参考文件", "FunctionCallPlanner_4", "ai-gai-core"), callBackMessage.getCitationInfos());
            PushMsgService.pushStreamDown(context, agentMessage.getRunId(), callBackMessage.getFlowId() + "",
                    StringUtils.defaultString(lastPiece), message.getMessageId() + "", agentMessage.getRunId());
        }
        PushMsgService.pushWaitingDone(context);
    }

    /**
     * 用户取消这一轮时，MessageService 在会话缓存中按运行记下取消标记。
     */
    private boolean isCancelled(AgentMessage agentMessage) {
        // The cancel flag is read from the chat session's app cache, not the task's, under a key
        // that ends with the run id.
        String cancelled = EngineCache.getAppCache(agentMessage.getChatSessionId())
                .get(MessageService.MESSAGE_CANCELED_KEY + agentMessage.getRunId(), String.class);
        return RunStepStatusEnum.CANCELLED.getId().equals(cancelled);
    }
}
