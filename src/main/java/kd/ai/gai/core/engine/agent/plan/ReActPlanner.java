/*
 * Runs an agent turn in the ReAct text format. getPromptParam writes each skill as a line "name:
 * desc, args: {...}" plus a comma-joined name list, and buildPrompt pairs them with a fixed
 * English template. callback waits for the whole reply, and parse splits it into either a final
 * answer or one action. For an action, runSkill runs it; then the reply up to its Action Input,
 * the observation and a new "Thought:" are appended to userInput, and HandlerFactory runs the
 * handler again. History goes out only on a turn's first call, and cancellation is read from the
 * run's stored status.
 */
package kd.ai.gai.core.engine.agent.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.agent.Planner;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.agent.tool.ToolService;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * ReAct 规划：把智能体的技能（工具、提示词、流程、知识库）以文本列给大模型，由它按
 * "Thought / Action / Action Input" 的格式决定调用哪个技能；每次调用的结果作为 "Observation" 接在
 * 输入之后再问一次，直到大模型给出 "Final Answer"，或达到最多调用次数。
 * <p>
 * 技能的函数名与类型由 ToolService 的 *ToFunction 缓存在会话中（不传 functionTools，函数名即技能名），
 * 调用时由 ToolService.functionCall 分派。每次调用是运行下的一个执行步骤（RunService），并推送给用户。
 * 这一轮的输入（含此前的步骤）放在 AgentMessage.userInput 中，通过 HandlerFactory 再次交给 AgentHandler。
 */
public class ReActPlanner extends AgentCommonService implements Planner {

    private static final Log log = LogFactory.getLog(ReActPlanner.class);

    /**
     * 一轮对话中最多调用技能的次数。
     */
    static final int MAX_ITERATIONS = 6;

    private static final String FINAL_ANSWER = "Final Answer:";

    /**
     * Group 1 is the name on the Action line; the optional digits accept forms such as "Action
     * 1:". Group 2 is everything after Action Input up to the end (DOTALL). parse later cuts it at
     * "\nObservation".
     */
    private static final Pattern ACTION_PATTERN = Pattern.compile(
            "Action\\s*\\d*\\s*:[ \\t]*(.*?)[ \\t]*\\n+\\s*Action\\s*\\d*\\s*Input\\s*\\d*\\s*:[\\s]*(.*)", Pattern.DOTALL);

    /**
     * The placeholders instruction, tools and tool_names come from getPromptParam. The format
     * lines are the ones parse and ACTION_PATTERN read back.
     */
    private static final String TEMPLATE = "{{instruction}}\n\n"
            + "Answer the following questions as best you can. You have access to the following tools:\n\n"
            + "{{tools}}\n\n"
            + "Use the following format:\n\n"
            + "Question: the input question you must answer\n"
            + "Thought: you should always think about what to do\n"
            + "Action: the action to take, should be one of [{{tool_names}}]\n"
            + "Action Input: the input to the action, a JSON object\n"
            + "Observation: the result of the action\n"
            + "... (this Thought/Action/Action Input/Observation can repeat N times)\n"
            + "Thought: I now know the final answer\n"
            + "Final Answer: the final answer to the original input question\n\n"
            + "Begin!";

    @Override
    public Map<String, String> getPromptParam(AgentMessage agentMessage) {
        Agent agent = agentMessage.getAgent();
        String chatSessionId = agentMessage.getChatSessionId();
        JSONArray skills = new JSONArray();
        // Passing null makes each call's returned list the source of the skills. Unlike
        // FunctionCallPlanner, no OpenAPI entries are listed here.
        skills.addAll(ToolService.toolToFunction(chatSessionId, agent.getToolList(), null));
        skills.addAll(ToolService.promtToFunction(chatSessionId, agent.getPromptList(), null));
        skills.addAll(ToolService.processToFunction(chatSessionId, agent.getProcessList(), null));
        skills.addAll(ToolService.ragToFunction(chatSessionId, agent.getRepoList(), null));
        StringBuilder tools = new StringBuilder();
        List<String> names = new ArrayList<>(skills.size());
        for (int i = 0; i < skills.size(); i++) {
            JSONObject skill = skills.getJSONObject(i);
            String name = skill.getString("name");
            // A skill without a name is left out of both the tool lines and the name list.
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            names.add(name);
            // Every JSON object in param is merged into one ordered args object, and later keys
            // override earlier ones. A skill "search" with desc "find" and param [{"q":"text"}]
            // becomes the line search: find, args: {"q":"text"}.
            JSONObject args = new JSONObject(true);
            JSONArray params = skill.getJSONArray("param");
            if (params != null) {
                for (int j = 0; j < params.size(); j++) {
                    Object param = params.get(j);
                    if (param instanceof JSONObject) {
                        args.putAll((JSONObject) param);
                    }
                }
            }
            tools.append(name).append(": ").append(StringUtils.defaultString(skill.getString("desc")))
                    .append(", args: ").append(args.toJSONString()).append('\n');
        }
        Map<String, String> paramMap = new HashMap<>(8);
        paramMap.put("instruction", StringUtils.defaultString(agent.getRoleDescTag()));
        paramMap.put("tools", tools.toString().trim());
        paramMap.put("tool_names", String.join(", ", names));
        return paramMap;
    }

    @Override
    public Prompt buildPrompt(Context context, AgentMessage agentMessage) {
        Agent agent = agentMessage.getAgent();
        Map<String, Object> service = AiccService.queryLlmAiccService(agent.getLlm());
        if (null == service || service.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("提示词对应的模型服务不存在，请在【Agent平台】-【配置中心】-【模型服务】确认。",
                    "ReActPlanner_0", "ai-gai-core"));
        }
        Prompt prompt = new Prompt();
        prompt.setId(agent.getAgentId() == null ? 0L : agent.getAgentId());
        // Earlier turns only on the first call of a turn; later calls carry the steps in the input.
        int rememberCount = agentMessage.getRetries() == 0 ? agent.getRememberCount() : 0;
        agentMessage.setRememberCount(rememberCount);
        prompt.setRemembercount(rememberCount);
        prompt.setReference(false);
        prompt.setPrecision(true);
        prompt.setServiceNumber(agent.getLlm());
        prompt.setLlmStyle(LlmStyle.PRECISION);
        prompt.setLlm(LLM.parse((String) service.get("llm")));
        prompt.setPrompt(TEMPLATE);
        return prompt;
    }

    @Override
    public Result callback(Context context, AgentCallBackMessage callBackMessage) {
        if (!callBackMessage.isEnd()) {
            // ReAct waits for the whole reply before it decides.
            return new Result(Errors.OK);
        }
        AgentMessage agentMessage = callBackMessage.getAgentMessage();
        // The full message is preferred, with this callback's value as the fallback.
        String reply = StringUtils.isNotEmpty(callBackMessage.getAllMsg()) ? callBackMessage.getAllMsg()
                : StringUtils.defaultString(callBackMessage.getLlmValue());
        String runId = agentMessage.getRunId();
        // Cancellation is checked before parsing, so a cancelled run neither runs a skill nor
        // saves an answer.
        if (isCancelled(agentMessage)) {
            log.info("agent run {} cancelled", runId);
            PushMsgService.pushWaitingDone(context);
            return new Result(Errors.OK);
        }
        ReActStep step = parse(reply);
        // Without an action, the final answer and thought are saved. When there was no Final
        // Answer marker, the whole reply is the answer and the thought is null.
        if (step.action == null) {
            finish(context, agentMessage, step.finalAnswer, step.thought);
            return new Result(Errors.OK);
        }
        // At the call limit the action is not run. The thought, or the whole reply when there is
        // no thought, becomes the answer.
        if (agentMessage.getRetries() >= MAX_ITERATIONS) {
            String answer = StringUtils.isNotEmpty(step.thought) ? step.thought : reply;
            finish(context, agentMessage, answer, null);
            return new Result(Errors.OK);
        }
        // The trimmed reply serves as the step details, and the parsed thought is stored on the
        // step message.
        String observation = runSkill(context, agentMessage, step.action, step.thought, step.raw);
        // The reply is cut at the first "\nObservation" after the Action Input starts, so only the
        // real observation follows the action.
        String done = reply.trim();
        Matcher matcher = ACTION_PATTERN.matcher(done);
        if (matcher.find()) {
            int observationIndex = done.indexOf("\nObservation", matcher.start(2));
            if (observationIndex >= 0) {
                done = done.substring(0, observationIndex).trim();
            }
        }
        // With input "Q", the next input becomes "Q", then the reply up to its Action Input, then
        // "Observation: " plus the result, then "Thought:" so the model continues. A null input
        // starts as an empty string.
        String scratchpad = StringUtils.defaultString(agentMessage.getUserInput()) + "\n" + done
                + "\nObservation: " + observation + "\nThought:";
        agentMessage.setUserInput(scratchpad);
        // retries is raised before the rerun, so buildPrompt sends no history on later calls of
        // the turn.
        agentMessage.setRetries(agentMessage.getRetries() + 1);
        return HandlerFactory.runHandler(context, agentMessage);
    }

    /**
     * 保存并推送最终回答，运行结束。
     */
    private void finish(Context context, AgentMessage agentMessage, String answer, String thought) {
        String chatSessionId = agentMessage.getChatSessionId();
        Message message = createNewAssistantMessage(chatSessionId, agentMessage.getMessageId(),
                agentMessage.getAssistantMessageId(), agentMessage.getRunId());
        // A null answer is saved as an empty string, and any answer is trimmed.
        message.setContentTag(StringUtils.defaultString(answer).trim());
        message.setThought(thought);
        Long runId = StrUtils.isLong(agentMessage.getRunId()) ? Long.valueOf(agentMessage.getRunId()) : null;
        Message userMessage = runId == null ? null : MessageService.getLastUserMessage(chatSessionId, runId);
        if (userMessage != null) {
            message.setEnable(userMessage.getEnable());
        }
        message = MessageService.saveJavaMessage(chatSessionId, message);
        Run run = RunService.getRunById(runId);
        if (run != null) {
            run.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
            RunService.saveRun(run);
        }
        // The saved answer is pushed once as a whole message, not streamed.
        ChatService.pushUserOrAssistantMessage(context, message);
        PushMsgService.pushWaitingDone(context);
    }

    /**
     * Cancellation here is the run's stored status, so a run id that does not parse as a long is
     * looked up as null.
     */
    private boolean isCancelled(AgentMessage agentMessage) {
        Long runId = StrUtils.isLong(agentMessage.getRunId()) ? Long.valueOf(agentMessage.getRunId()) : null;
        Run run = RunService.getRunById(runId);
        return run != null && RunStepStatusEnum.CANCELLED.getId().equals(run.getRunStatus());
    }

    /**
     * 解析大模型的一次回复：有 "Final Answer:" 时为最终回答；否则找 "Action: 名称" 与 "Action Input: 参数"
     * （参数为 JSON 对象，也可带 ``` 代码块标记；不是 JSON 对象时作为 input 参数）；两者都没有时整段回复就是回答。
     */
    static ReActStep parse(String reply) {
        ReActStep step = new ReActStep();
        String text = StringUtils.defaultString(reply).trim();
        step.raw = text;
        int finalIndex = text.indexOf(FINAL_ANSWER);
        Matcher matcher = ACTION_PATTERN.matcher(text);
        boolean hasAction = matcher.find();
        // Final Answer wins only if no action matched or the action starts after it. An action
        // written before a Final Answer is run first.
        if (finalIndex >= 0 && (!hasAction || matcher.start() > finalIndex)) {
            step.thought = thought(text.substring(0, finalIndex));
            step.finalAnswer = text.substring(finalIndex + FINAL_ANSWER.length()).trim();
            return step;
        }
        if (!hasAction) {
            step.finalAnswer = text;
            return step;
        }
        step.thought = thought(text.substring(0, matcher.start()));
        String name = matcher.group(1).trim();
        String input = matcher.group(2);
        int observationIndex = input.indexOf("\nObservation");
        if (observationIndex >= 0) {
            input = input.substring(0, observationIndex);
        }
        // A leading ``` or ```json fence and a trailing ``` fence are removed before the input is
        // read.
        input = input.trim().replaceAll("^```(?:json)?\\s*", "").replaceAll("\\s*```$", "").trim();
        Map<String, Object> inputs = new LinkedHashMap<>(4);
        // Input that starts with "{" is read as a JSON object, and on failure the whole string
        // goes under "input". Other non-empty input loses one leading and one trailing quote, so
        // "Paris" in quotes becomes input=Paris.
        if (input.startsWith("{")) {
            try {
                inputs.putAll(JSONObject.parseObject(input));
            } catch (RuntimeException e) {
                inputs.put("input", input);
            }
        } else if (StringUtils.isNotEmpty(input)) {
            inputs.put("input", input.replaceAll("^\"|\"$", ""));
        }
        AgentAction action = new AgentAction(name, inputs);
        action.setThought(step.thought);
        action.setLog(text);
        step.action = action;
        return step;
    }

    /**
     * The "Thought:" label is removed only when the text starts with it.
     */
    private static String thought(String text) {
        String thought = text.trim();
        if (thought.startsWith("Thought:")) {
            thought = thought.substring("Thought:".length()).trim();
        }
        return thought;
    }

    /**
     * 一次回复的解析结果：要调用的技能，或最终回答。
     */
    static final class ReActStep {
        /**
         * Holds the trimmed reply, which callback passes to runSkill as the step details.
         */
        String raw;
        String thought;
        AgentAction action;
        String finalAnswer;
    }
}
