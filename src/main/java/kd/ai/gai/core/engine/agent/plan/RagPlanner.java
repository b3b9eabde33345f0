/*
 * Turns an agent's configuration and the user's input into a Prompt, then handles each model
 * callback for that prompt. buildPrompt starts the prompt text with an instruction placeholder and
 * appends text retrieved from the agent's repos. getPromptParam maps the key of that same name to
 * the agent's role description. buildPrompt then resolves the model service. callback keeps the
 * streamed text and the in-progress assistant message in the task's application cache and pushes
 * each chunk to the client. On the final callback it saves the message, marks the run completed
 * and sends the closing messages.
 */
package kd.ai.gai.core.engine.agent.plan;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Run;
import kd.ai.gai.core.domain.op.UserFeedbackEventParams;
import kd.ai.gai.core.domain.vo.KnowledgeCitationData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.AgentCallBackMessage;
import kd.ai.gai.core.engine.agent.AgentMessage;
import kd.ai.gai.core.engine.agent.Planner;
import kd.ai.gai.core.engine.handler.LLMActionHandler;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.enuz.op.UserFeedbackTypeEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.agent.RunService;
import kd.ai.gai.core.service.op.IUserFeedbackService;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用知识库检索
 */
public  class RagPlanner extends AgentCommonService implements Planner {


	private static final Log log = LogFactory.getLog(RagPlanner.class);

	@Override
	public  Map<String, String> getPromptParam(AgentMessage agentMessage) {
		Map<String, String> paramMap=new HashMap<>(16);
		// The key matches the {{instruction}} placeholder that buildPrompt writes at the head of
		// the prompt text.
		paramMap.put("instruction", agentMessage.getAgent().getRoleDescTag());
		return paramMap;
	}

	@Override
	public Prompt buildPrompt(Context context, AgentMessage agentMessage) {
    	Agent agent = agentMessage.getAgent();
    	StringBuilder builder = new StringBuilder();
    	builder.append("{{instruction}}\n\n");
    	Prompt prompt = new Prompt();
    	List<Repo> list = agent.getRepoList();
    	// With no repo list, the prompt text holds only the instruction placeholder and no
    	// retrieved text.
    	if (null != list) {
            List<Long> repoIds = new ArrayList<>(list.size());
    		for (Repo repo : list) {
            	repoIds.add(Long.valueOf(repo.getId()));
			}
    		// Reference is set to false just before the check, so the else branch runs: retrive is
    		// called with the user input, and its text goes after the instruction line instead of
    		// the repo IDs being stored on the prompt.
    		prompt.setReference(false);
        	if (prompt.getReference()) {
        		prompt.setRepoIds(repoIds);
        	} else {
                builder.append(retrive(repoIds, agentMessage.getUserInput(), 5));
        	}
    	}
    	//获取消息记忆
    	agentMessage.setRememberCount(agent.getRememberCount() * 6 + 6);
    	// The memory window is six times the agent's remember count plus six. For example, a count
    	// of 2 gives 2 * 6 + 6 = 18, and the prompt gets the same value.
    	prompt.setRemembercount(agentMessage.getRememberCount());
    	//指定提示信息
    	prompt.setId(2002989110637102080L);
		prompt.setPrecision(true);
    	//获取模型
    	Map<String, Object> service = AiccService.queryLlmAiccService(agent.getLlm());
    	// A null or empty service map stops here with a business exception, before any model field
    	// of the prompt is set.
    	if (null == service || service.isEmpty()) {
    		throw new KDBizException(ResManager.loadKDString("提示词对应的模型服务不存在，请在【Agent平台】-【配置中心】-【模型服务】确认。", "RagPlanner_0", "ai-gai-core", new Object[0]));
    	}
    	String llmNumber = (String)service.get("llm");
    	prompt.setServiceNumber(agent.getLlm());
    	prompt.setLlmStyle(LlmStyle.PRECISION);
    	prompt.setPrompt(builder.toString());
		prompt.setPrecision(true);
    	// The llm entry of the service map is parsed into the LLM enum, while the service number
    	// is the agent's own llm value.
    	LLM llm = LLM.parse(llmNumber);
    	prompt.setLlm(llm);
    	return prompt;
	}

	@Override
	public Result callback(Context context, AgentCallBackMessage callBackMessage) {
		String chatSessionId = callBackMessage.getChatSessionId();
		String errCode = callBackMessage.getErrCode();
		AgentMessage agentMessage = callBackMessage.getAgentMessage();
		String runId = agentMessage.getRunId();
		long assistantMessageId = agentMessage.getAssistantMessageId();
		String taskId = callBackMessage.getTaskId();
		// Text accumulated so far lives under this prefix plus the task ID, and the in-progress
		// assistant message lives under messageCacheKey. Both are kept in the task's app cache.
		String cacheKey = "llmTaskLLMOutputCache_";
		String messageCacheKey = "llmTaskMessageCache_" + taskId;
		String hisMsg = EngineCache.getAppCache(taskId).get(String.format("%s%s", cacheKey, taskId),
            String.class);
        // Nulls become empty strings. So cached "Hel" plus chunk "lo" gives "Hello", and on the
        // first chunk the result is just the chunk.
        String cacheMessages = String.format("%s%s",
            StringUtils.defaultString(hisMsg, ""), StringUtils.defaultString(callBackMessage.getLlmValue(), ""));
        log.info("cacheMessages: {}", cacheMessages);
		// An empty code, or any code other than OK, is an error. An empty code is replaced by the
		// generic model error code before the error result is built.
		if (kd.bos.util.StringUtils.isEmpty(errCode) || !errCode.equals(Errors.OK.getCode())) {
			errCode = kd.bos.util.StringUtils.isEmpty(errCode) ? Errors.getLLM_ERROR().getCode() : errCode;
			log.error("回调错误", callBackMessage);
			TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
			return new Result(new ErrorCode(errCode,
					ResManager.loadKDString("大语言模型出错：%s", "RagPlanner_1", "ai-gai-core", new Object[]{callBackMessage.getErrMsg()})));
		}
		String llmValue = callBackMessage.getLlmValue();
		// A non-final stream chunk: check for cancellation, forward any thinking text, then cache
		// and push the visible text.
		if (callBackMessage.isStream() && !callBackMessage.isEnd()) {
			//检查用户是否取消了消息,若是，停止流式输出
			if (runId != null) {
				// The cancel flag is read from the chat session's cache, not the task's. When it
				// holds the cancelled status, a stop-output result is returned without caching or
				// pushing this chunk.
				String messageCanceledKey = "messageCanceledKey_" + runId;
				String messageCanceled = EngineCache.getAppCache(chatSessionId).get(messageCanceledKey, String.class);
				if (messageCanceled != null && messageCanceled.equals(RunStepStatusEnum.CANCELLED.getId())) {
					log.info("user message cancelled : {}", taskId);
					return new Result(new ErrorCode(errCode,
						ResManager.loadKDString("停止输出", "RagPlanner_2", "ai-gai-core", new Object[0])));
				}
			}
			if (StringUtils.isNotEmpty(callBackMessage.getLlmThink())) {
				PushMsgService.pushStreamThinkChat(context, agentMessage.getRunId(), "0",
						callBackMessage.getSeqNo(), callBackMessage.getLlmThink(), false, callBackMessage.getSearchInfos());
			}
			// A chunk with no visible text is only logged and acknowledged, and the caches are
			// left as they are.
			if (StringUtils.isEmpty(llmValue)) {
				TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
				return new Result(Errors.OK);
			}
			// The output cache is written only after a non-empty chunk. So an empty history means
			// this is the first visible chunk, and the assistant message is created and cached
			// now.
			if (StringUtils.isEmpty(hisMsg)) {
				Message message = createNewAssistantMessage(chatSessionId, agentMessage.getMessageId(), assistantMessageId, agentMessage.getRunId());
				EngineCache.getAppCache(taskId).put(messageCacheKey, JSONObject.toJSONString(message));
			}
			// The message is read back from the cache and its content set to the full accumulated
			// text. Both cache entries are rewritten before only the new chunk is pushed.
			Message message = JSONObject.parseObject(EngineCache.getAppCache(taskId).get(messageCacheKey, String.class), Message.class);
			if (message != null) {
				message.setContentTag(cacheMessages);
				EngineCache.getAppCache(taskId).put(messageCacheKey, JSONObject.toJSONString(message));
				EngineCache.getAppCache(taskId).put(String.format("%s%s", cacheKey, taskId), cacheMessages);
				PushMsgService.pushStreamChat(context, agentMessage.getRunId(), callBackMessage.getFlowId() + "",
						callBackMessage.getSeqNo(), llmValue, false, callBackMessage.getSearchInfos());
			}
			TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
		} else if (callBackMessage.isEnd()) {
			//非流式输出或最后一条消息
			Message message = JSONObject.parseObject(EngineCache.getAppCache(taskId).get(messageCacheKey, String.class), Message.class);
			// On the end callback, a message cached during streaming is reused; otherwise a new
			// assistant message is created.
			if (message == null) {
				message = createNewAssistantMessage(chatSessionId, agentMessage.getMessageId(), assistantMessageId, agentMessage.getRunId());
			}
			// The run ID must parse as a long. The enable flag of the last user message is copied
			// onto the reply below.
			Message userMessage = MessageService.getLastUserMessage(chatSessionId, Long.parseLong(agentMessage.getRunId()));
			if (message != null) {
				// cacheMessages already includes this final chunk, so the saved content is the
				// whole reply.
				message.setContentTag(cacheMessages);
				message.setEnable(userMessage.getEnable());
				message.setThought(callBackMessage.getAllThink());
				//保存消息
				message = MessageService.saveJavaMessage(context.getChatSessionId(), message);
				//主动上报点赞/接受为正向
				IUserFeedbackService.create().reportUserFeedback(new UserFeedbackEventParams(context.getSlideenv(),
						context.getChatTraceId(), context.getTraceId(), UserFeedbackTypeEnum.OK.getId(), KDDateUtils.now().getTime()));
				//更新运行状态
				Run run = RunService.getRunById(message.getRunId());
				// The run is looked up by the saved message's run ID and marked completed only
				// after the message is stored.
				run.setRunStatus(RunStepStatusEnum.COMPLETED.getId());
				RunService.saveRun(run);

				// Only streamed replies get the last chunk, the citation footer and the done
				// signal. Every end callback still gets the waiting-done push and the trace log.
				if (callBackMessage.isStream()) {
					//最后一条消息，补上静态文本
					if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(llmValue)) {
						PushMsgService.pushStreamChat(context, agentMessage.getRunId(), callBackMessage.getFlowId() + "",
								callBackMessage.getSeqNo(), llmValue, false, callBackMessage.getSearchInfos());
					}
					//推送chat尾部信息
					List<KnowledgeCitationData> citationInfos = callBackMessage.getCitationInfos();
					LLMActionHandler.sendChatBottomMsg(context, null, context.getAssistantPageId(), context.getRootPageId(),
							context.getGlobalSessionId(), callBackMessage.getChatSessionId(), agentMessage.getRunId(), callBackMessage.getFlowId() + "", ResManager.loadKDString("参考文件", "RagPlanner_3", "ai-gai-core", new Object[0]), citationInfos);
					//推送done信息
					PushMsgService.pushStreamDown(context, agentMessage.getRunId(), callBackMessage.getFlowId() + "",
							llmValue, message.getMessageId() + "", runId);
				}
			}
			PushMsgService.pushWaitingDone(context);
			TraceUtil.saveIfStreamAsyncLLMLog(context, callBackMessage);
		}
		// A non-stream callback that is not flagged as the end reaches here without saving or
		// pushing anything.
		return new Result(Errors.OK);

	}
	
}
