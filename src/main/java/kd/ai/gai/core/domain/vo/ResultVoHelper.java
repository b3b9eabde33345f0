/*
 * Builds the response envelopes the chat engine sends to a client. Each static method wraps
 * exactly one action, either an ActionVO typed by ResultActionType or a raw JSONObject, in a
 * single-element list under "actionList". Most builders also add a "time" entry holding epoch
 * milliseconds. The buildChat, buildThinkChat, buildMultiMsg and buildAskUserMsg overloads fill in
 * defaults and delegate down to one full builder, so that builder is where payload fields change.
 * When a Context is passed, its chat trace id is copied into the payload. buildWaiting is the only
 * builder that reads stored state: it looks up the session and the last user message.
 */
package kd.ai.gai.core.domain.vo;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.aicreator.dto.IndicatorResult;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.MessageConfig;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.message.MsgNodeMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;

public class ResultVoHelper {
	
	/**
	 * Key under which every envelope stores its one-element action list. buildMultiMsg with an
	 * Action reads the list back through this key, so renaming it changes both the client contract
	 * and that lookup.
	 */
	public static final String ACTION_LIST = "actionList";

	/**
	 * Added only by buildResult(String, Object, Context) and buildCustomCtrlResult, each with a
	 * fresh random UUID, so two otherwise identical envelopes still differ.
	 */
	private static final String REQUEST_ID = "requestId";

	/**
	 * Sends the whole GaiInitConfig as the payload of an initial action, with time as a top-level
	 * string.
	 */
	public static Map<String, Object> buildInitial(GaiInitConfig gaiInitConfig) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.initial);
		actionVO.setData(gaiInitConfig);

		Map<String, Object> dataMap = new HashMap<>();
		// Concatenating with "" turns the long into its decimal text, so clients receive time as a
		// string here.
		dataMap.put("time", System.currentTimeMillis() + "");
		dataMap.put(ACTION_LIST, Collections.singletonList(actionVO));
		return dataMap;
	}

	/**
	 * 试验用的始初化
	 */
	public static Map<String, Object> buildSimpleChatInitial(JSONObject data) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.simpleChatInitial);
		actionVO.setData(data);

		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("time", System.currentTimeMillis() + "");
		dataMap.put(ACTION_LIST, Collections.singletonList(actionVO));
		return dataMap;
	}

	/**
	 * Html生成试验室始初化
	 */
	public static Map<String, Object> buildGenerateHtmlChatInitial(JSONObject data) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.generateHtmlChatInitial);
		actionVO.setData(data);

		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("time", System.currentTimeMillis() + "");
		dataMap.put(ACTION_LIST, Collections.singletonList(actionVO));
		return dataMap;
	}
	
	/**
	 * preSaveSkillList
	 */
	public static Map<String, Object> buildPreSaveSkillList() {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.preSaveSkillList);
		// The payload is an empty list rather than null, so a client iterating it gets no entries
		// instead of a missing value.
		actionVO.setData(Collections.emptyList());
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		// Here time is stored as a Long, not a string as in most builders, so a client reading
		// time must accept both forms.
		map.put("time", System.currentTimeMillis());
		return map;
	}

	/**
	 * Sends a plain, non-streamed chat message carrying only the session id and the text. Task,
	 * flow, index and trace id are not set, so they keep the ChatData defaults.
	 */
	public static Map<String, Object> buildTips(String chatId, String tips) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.chat);
		ChatData chatData = new ChatData();
		chatData.setId(chatId);
		chatData.setStream(false);
		chatData.setMessage(tips);
		actionVO.setData(chatData);

		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("time", System.currentTimeMillis() + "");
		dataMap.put(ACTION_LIST, Collections.singletonList(actionVO));
		return dataMap;
	}

	/**
	 * Fixes flowId to "0" and delegates, which adds a null multiMessageType, replaceLast false and
	 * the chat type. For example, buildChat(true, "c1", "t1", 2, "hi", true, null, ctx) ends in
	 * the full builder with flowId "0", index 2 and concatLast true.
	 */
	public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId,
			int index, String chatMessage, boolean concat, List<LLMSearchInfo> searchInfo, Context context) {
		return buildChat(stream, chatId, taskId, "0", index, chatMessage, concat, searchInfo, context);
	}

	/**
	 * Supplies a null multiMessageType and replaceLast false, then delegates to the overload that
	 * fixes the action type to chat.
	 */
	public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId, String flowId, int index,
			String chatMessage, boolean concat, List<LLMSearchInfo> searchInfo, Context context) {
		return buildChat(stream, chatId, taskId, flowId, index, chatMessage, null, false, concat,searchInfo, context);
	}

	/**
	 * Pins the action type to chat. Every chat overload ends in the full builder below, which
	 * alone fills ChatData.
	 */
	public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId, String flowId, int index,
			String chatMessage, String multiMessageType, boolean replaceLast, boolean concat,
			List<LLMSearchInfo> searchInfo, Context context) {
		return buildChat(stream, chatId, taskId, flowId, index, ResultActionType.chat,
				chatMessage, multiMessageType, replaceLast, concat, searchInfo, context);
	}

	/**
	 * Same defaulting as the plain chat overload (flowId "0"), but the result is tagged think_chat
	 * instead of chat.
	 */
	public static Map<String, Object> buildThinkChat(boolean stream, String chatId, String taskId, int index,
			String chatMessage, boolean concat, List<LLMSearchInfo> searchInfo, Context context) {

		return buildThinkChat(stream, chatId, taskId, "0", index, chatMessage, concat, searchInfo, context);
	}

	/**
	 * Routes through the deprecated typed overload, which still carries this live path, passing
	 * think_chat as the type. The payload fields are identical to a normal chat message.
	 */
	public static Map<String, Object> buildThinkChat(boolean stream, String chatId, String taskId, String flowId,
			int index, String chatMessage, boolean concat, List<LLMSearchInfo> searchInfo, Context context) {

		return buildChat(stream, chatId, taskId, flowId, index, ResultActionType.think_chat, chatMessage, concat,
				searchInfo, context);
	}

	/**
	 * Still called by buildThinkChat. It adds a null multiMessageType and replaceLast false before
	 * reaching the full builder.
	 */
	@Deprecated
	public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId, String flowId, int index,
			ResultActionType actionType, String chatMessage, boolean concat, List<LLMSearchInfo> searchInfo,
			Context context) {
		return buildChat(stream, chatId, taskId, flowId, index, actionType, chatMessage, null, false, concat, searchInfo, context);
	}

	/**
	 * Full chat builder that all chat and think_chat overloads end in. The concat flag is stored
	 * as concatLast, and replaceLast is stored separately, so a client can either append to or
	 * overwrite the previous chunk.
	 */
	public static Map<String, Object> buildChat(boolean stream, String chatId, String taskId, String flowId, int index,
			ResultActionType actionType, String chatMessage, String multiMessageType, boolean replaceLast, boolean concat,
			List<LLMSearchInfo> searchInfo, Context context) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(actionType);
		ChatData chatData = new ChatData();
		chatData.setMessage(chatMessage);
		chatData.setMultiMessageType(multiMessageType);
		chatData.setReplaceLast(replaceLast);
		chatData.setConcatLast(concat);
		chatData.setId(chatId);
		chatData.setIndex(index);
		chatData.setTaskId(taskId);
		chatData.setFlowId(flowId);
		chatData.setStream(stream);
		chatData.setSearchInfo(searchInfo);
		// With no Context the trace id is null and enableReportEdit is left at the ChatData
		// default, because it is only set when a Context exists.
		chatData.setChatTraceId(context != null ? context.getChatTraceId() : null);
		if (context != null) {
			chatData.setEnableReportEdit(context.isEnableReportEdit());
		}
		actionVO.setData(chatData);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * Uses a raw JSONObject with the type as a plain string, so any type name passes without being
	 * checked against ResultActionType.
	 */
	public static Map<String, Object> buildResult(String actionType, Object data) {
		JSONObject actionVO = new JSONObject();
		actionVO.put("type", actionType);
		actionVO.put("data", data);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * Puts time and chatTraceId inside the payload instead of at top level, so this envelope holds
	 * only actionList. replaceLast is a Boolean and may be passed as null.
	 */
	public static Map<String, Object> buildMultiMsg(String chatSessionId, Boolean replaceLast,
			List<MsgNodeMessage.MessageElement> messageElementList, String messageId, Context context) {
		
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.multiMsg);

		Map<String, Object> data = new HashMap<>();
		data.put("id", chatSessionId);
		data.put("replaceLast", replaceLast);
		data.put("msgList", messageElementList);
		data.put("time", System.currentTimeMillis() + "");
		data.put("messageId", messageId);
		data.put("chatTraceId", context != null ? context.getChatTraceId() : null);
		actionVO.setData(data);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	@Deprecated
	public static Map<String, Object> buildMultiMsg(String chatSessionId, Boolean replaceLast,
			List<MsgNodeMessage.MessageElement> messageElementList, String messageId, Context context, Action action) {
		// Deprecated form that passes concatLast false, then adds the node fields.
		return buildMultiMsg(chatSessionId, replaceLast, false, messageElementList, messageId, context, action);
	}

	/**
	 * Builds the base multiMsg envelope, then edits its payload in place to add the node id, node
	 * name and concatLast. This relies on the base builder storing a mutable HashMap inside an
	 * ActionVO. action must be non-null.
	 */
	public static Map<String, Object> buildMultiMsg(String chatSessionId, Boolean replaceLast, Boolean concatLast,
			List<MsgNodeMessage.MessageElement> messageElementList, String messageId, Context context, Action action) {

		Map<String, Object> resultVoMap = buildMultiMsg(chatSessionId, replaceLast, messageElementList, messageId, context);

		// Unchecked casts that hold only while buildMultiMsg puts an ActionVO list under
		// ACTION_LIST and a Map as its data.
		List<ActionVO> actionList = (List<ActionVO>) resultVoMap.get(ACTION_LIST);
		Map<String, Object> data = (Map<String, Object>) actionList.get(0).getData();
		data.put("nodeId", action.getId());
		data.put("nodeName", action.getName());
		data.put("concatLast", concatLast);
		return resultVoMap;
	}

	/**
	 * Passes a null askUserOption, so the payload gets no "cards" key.
	 */
	public static Map<String, Object> buildAskUserMsg(String chatSessionId,
			List<MsgNodeMessage.MessageElement> messageElementList, String messageId, MessageConfig messageConfig,
			boolean allowUserInput, boolean sseAutoClose, Context context) {
		return buildAskUserMsg(chatSessionId, messageElementList, messageId, messageConfig, allowUserInput, null, sseAutoClose, context);
	}

	/**
	 * Uses the same multiMsg type as buildMultiMsg but adds the message config, allowUserInput and
	 * sseAutoClose. A client tells an ask-user prompt apart by these extra keys, not by the type.
	 */
	public static Map<String, Object> buildAskUserMsg(String chatSessionId,
			List<MsgNodeMessage.MessageElement> messageElementList, String messageId, MessageConfig messageConfig,
			boolean allowUserInput, AskUserOptionVO askUserOption, boolean sseAutoClose, Context context) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.multiMsg);

		Map<String, Object> data = new HashMap<>();
		data.put("id", chatSessionId);
		data.put("config", messageConfig);
		data.put("msgList", messageElementList);
		data.put("time", System.currentTimeMillis() + "");
		data.put("messageId", messageId);
		data.put("allowUserInput", allowUserInput);
		if (askUserOption != null) {
			// The option is wrapped in a one-element list, and the "cards" key appears only when
			// an option is given.
			data.put("cards", Collections.singletonList(askUserOption));
		}
		data.put("sseAutoClose", sseAutoClose);
		data.put("chatTraceId", context != null ? context.getChatTraceId() : null);
		actionVO.setData(data);
		

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * The three getChatInfo builders differ only in which GetChatInfoData constructor they call.
	 * None of them adds a time key.
	 */
	public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle, String promptTemplate) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.getChatInfo);
		// The constructor takes promptTemplate before llmStyle, the reverse of this method's
		// parameter order, so keep the order when adding arguments.
		GetChatInfoData chatData = new GetChatInfoData(llm, promptTemplate, llmStyle);
		actionVO.setData(chatData);
		Map<String, Object> map = new HashMap<>();
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}
	
	public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle, String promptTemplate, boolean configSuccess) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.getChatInfo);
		GetChatInfoData chatData = new GetChatInfoData(llm, promptTemplate, llmStyle, configSuccess);
		actionVO.setData(chatData);
		Map<String, Object> map = new HashMap<>();
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}
	
	public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle, String llmCustomStyle, String promptTemplate, boolean configSuccess) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.getChatInfo);
		// The custom style is passed right after llmStyle, ahead of configSuccess.
		GetChatInfoData chatData = new GetChatInfoData(llm, promptTemplate, llmStyle, llmCustomStyle, configSuccess);
		actionVO.setData(chatData);
		Map<String, Object> map = new HashMap<>();
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	public static Map<String, Object> buildInjectInfo(Map<String, String> varMap) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.injectInfo);

		// A null map becomes an empty HashMap, so the client always receives an object.
		actionVO.setData(varMap == null ? new HashMap<>() : varMap);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	public static Map<String, Object> buildForward(String chatSessionId, ForwardType type, String actionKey,
			String forwardMsgKey) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.forward);

		Map<String, String> dataMap = new HashMap<>();
		dataMap.put("id", chatSessionId);
		// type must be non-null, because toString is called on it directly.
		dataMap.put("type", type.toString());
		dataMap.put("actionKey", actionKey);
		dataMap.put("forwardMsgKey", forwardMsgKey);
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	public static Map<String, Object> buildErrMsg(ErrorCode error, String chatSessionId, Context context) {
		return buildErrMsg(error.getCode(), error.getMessage(), chatSessionId, context);
	}

	/**
	 * code must be non-null, because equals is called on it. A code equal to STOP_STREAM produces
	 * a stopStream envelope instead of an error, and msg is then dropped.
	 */
	public static Map<String, Object> buildErrMsg(String code, String msg, String chatSessionId, Context context) {
		if (code.equals(Errors.STOP_STREAM.getCode())) {
			return buildStopStream(chatSessionId, context);
		}

		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.error);

		Map<String, String> dataMap = new HashMap<>();
		dataMap.put("id", chatSessionId);
		dataMap.put("code", code);
		dataMap.put("desc", msg);
		dataMap.put("time", System.currentTimeMillis() + "");
		dataMap.put("chatTraceId", context != null ? context.getChatTraceId() : null);
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * Same payload shape as an error, but tagged fakeOk and with no trace id, so the client treats
	 * it as a success.
	 */
	public static Map<String, Object> buildFakeErrMsg(String code, String msg, String chatSessionId) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.fakeOk);

		Map<String, String> dataMap = new HashMap<>();
		dataMap.put("id", chatSessionId);
		dataMap.put("code", code);
		dataMap.put("desc", msg);
		dataMap.put("time", System.currentTimeMillis() + "");
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * userInputMessageId defaults to "0". An empty taskId means no task filter (null). A
	 * non-numeric taskId makes Long.parseLong throw NumberFormatException. For example, taskId ""
	 * with no session found yields lngTaskId null and "0".
	 */
	public static Map<String, Object> buildWaiting(long flowId, String taskId, String chatSessionId, Context context) {
		String messageId = "0";
		Long lngTaskId = StringUtils.isEmpty(taskId) ? null : Long.parseLong(taskId);
		// The last user message is looked up only when the session exists, so an unknown session
		// skips the message query.
		if (ChatService.getChatSession(chatSessionId) != null) {
			Message message = MessageService.getLastUserMessage(chatSessionId, lngTaskId);
			if (message != null) {
				messageId = String.valueOf(message.getMessageId());
			}
		}
			 
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.waiting);

		Map<String, String> dataMap = new HashMap<>();
		dataMap.put("id", chatSessionId);
		dataMap.put("flowId", String.valueOf(flowId));
		dataMap.put("taskId", taskId);
		dataMap.put("chatTraceId", context != null ? context.getChatTraceId() : null);
		dataMap.put("userInputMessageId", messageId);
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * Nests the caller's output map under "output", and flowId is sent as decimal text.
	 */
	public static Map<String, Object> buildEndOutput(String chatSessionId, long flowId,
			Map<String, String> outputDataMap, Context context) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.endOutput);

		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("id", chatSessionId);
		dataMap.put("flowId", String.valueOf(flowId));
		dataMap.put("output", outputDataMap);
		dataMap.put("chatTraceId", context != null ? context.getChatTraceId() : null);
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * Minimal waitingDone carrying only the session id and trace id. The overload below also sends
	 * taskId and flowId.
	 */
	public static Map<String, Object> buildWaitingDone(String chatSessionId, Context context) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.waitingDone);

		Map<String, String> dataMap = new HashMap<>();
		dataMap.put("id", chatSessionId);
		dataMap.put("chatTraceId", context != null ? context.getChatTraceId() : null);
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * Same action type as the two-argument form. The client can tell them apart only by whether
	 * taskId and flowId are present.
	 */
	public static Map<String, Object> buildWaitingDone(String chatSessionId, long flowId, String taskId, Context context) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.waitingDone);

		Map<String, String> dataMap = new HashMap<>();
		dataMap.put("id", chatSessionId);
		dataMap.put("taskId", taskId);
		dataMap.put("flowId", String.valueOf(flowId));
		dataMap.put("chatTraceId", context != null ? context.getChatTraceId() : null);
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	public static Map<String, Object> buildRecommendQuestion(List<Map<String, Object>> questionList, Context context) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.recommendQuestion);

		// Capacity 4 fits the two entries stored without resizing.
		Map<String, Object> dataMap = new HashMap<>(4);
		dataMap.put("questionList", questionList);
		dataMap.put("chatTraceId", context != null ? context.getChatTraceId() : null);
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * 停止流式输出
	 */
	public static Map<String, Object> buildStopStream(String chatSessionId, Context context) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.stopStream);

		Map<String, String> dataMap = new HashMap<>();
		dataMap.put("id", chatSessionId);
		dataMap.put("chatTraceId", context != null ? context.getChatTraceId() : null);
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * 切换配置
	 */
	public static Map<String, Object> buildChangeConfig(GaiInitConfig gaiInitConfig) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.changeConfig);
		actionVO.setData(gaiInitConfig);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * 完成处理
	 */
	public static Map<String, Object> buildStreamDone(String chatId, String taskId, String flowId,
			String chatMsgJustRecord, String messageId, String runId, Context context) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.streamDone);

		// The payload is an anonymous HashMap subclass filled in an instance initializer. The
		// parameters it reads must therefore stay effectively final.
		actionVO.setData(new HashMap<String, String>() {
			{
				put("id", chatId);
				put("taskId", taskId);
				put("flowId", flowId);
				// Only this overload sends runId. The shorter overload leaves the key out
				// entirely.
				put("runId", runId);
				put("messageId", messageId);
				put("chatTraceId", context != null ? context.getChatTraceId() : null);
			}
		});

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * Same as the overload above but without a runId key.
	 */
	public static Map<String, Object> buildStreamDone(String chatId, String taskId, String flowId,
			String chatMsgJustRecord, String messageId, Context context) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.streamDone);

		actionVO.setData(new HashMap<String, String>() {
			{
				put("id", chatId);
				put("taskId", taskId);
				put("flowId", flowId);
				put("messageId", messageId);
				put("chatTraceId", context != null ? context.getChatTraceId() : null);
			}
		});

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * 流式输出开始
	 */
	public static Map<String, Object> buildStreamStart(String chatId, String taskId, String flowId, Context context) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.streamStart);

		actionVO.setData(new HashMap<String, String>() {
			{
				put("id", chatId);
				put("taskId", taskId);
				put("flowId", flowId);
				put("chatTraceId", context != null ? context.getChatTraceId() : null);
			}
		});

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * 技能列表
	 */
	public static Map<String, Object> buildProcessList(List<Skill> skillList) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.processList);
		actionVO.setData(skillList);

		Map<String, Object> map = new HashMap<>();
		// As in buildPreSaveSkillList, time is stored as a Long here.
		map.put("time", System.currentTimeMillis());
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * Writes the trace id and report-edit flag into the caller's ContextData object, so the caller
	 * sees these changes. With a null Context, contextData is sent unchanged.
	 */
	public static Map<String, Object> buildChatBottom(ContextData contextData, Context context) {
		if (context != null) {
			contextData.setChatTraceId(context.getChatTraceId());
			contextData.setEnableReportEdit(context.isEnableReportEdit());
		}
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.chatBottom);
		actionVO.setData(contextData);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	public static Map<String, Object> buildUserAgree(GaiInitConfig gaiInitConfig) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.userAgree);
		actionVO.setData(gaiInitConfig);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	public static Map<String, Object> buildResult(String resultActionType, Object data, Context context) {
		ActionVO actionVO = new ActionVO();
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null, unlike the JSONObject buildResult, which accepts any
		// string.
		actionVO.setType(ResultActionType.valueOf(resultActionType));
		actionVO.setData(data);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		map.put(REQUEST_ID, UUID.randomUUID().toString());
		return map;
	}

	public static Map<String, Object> buildIdentifySkill(String skillId) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.identifySkill);
		// The skill id string is the whole payload, not wrapped in a map.
		actionVO.setData(skillId);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * Typed counterpart of buildResult that needs no name lookup, and also adds a random
	 * requestId.
	 */
	public static Map<String, Object> buildCustomCtrlResult(ResultActionType resultActionType, Object data) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(resultActionType);
		actionVO.setData(data);

		Map<String, Object> map = new HashMap<>();
		map.put("time", System.currentTimeMillis() + "");
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		map.put(REQUEST_ID, UUID.randomUUID().toString());
		return map;
	}

	/**
	 * context must be non-null, because getChatSessionId is called on it directly. The trace id
	 * comes from the static Context.getChatTraceId.
	 */
	public static Map<String, Object> buildUpdateChatSessionTag(Context context, String tag, String title) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.updateChatSessionTag);

		Map<String, String> dataMap = new HashMap<>();
		dataMap.put("id", context.getChatSessionId());
		dataMap.put("tag", tag);
		dataMap.put("title", title);
		dataMap.put("time", System.currentTimeMillis() + "");
		dataMap.put("chatTraceId", Context.getChatTraceId(context));
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	public static Map<String, Object> buildIndicatorList(Context context,
			List<IndicatorResult> indicatorResultList) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.indicatorList);

		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("id", context.getChatSessionId());
		// The payload key is the enum constant's name, "indicatorList", so renaming the constant
		// changes the key the client reads.
		dataMap.put(ResultActionType.indicatorList.name(), indicatorResultList);
		dataMap.put("time", System.currentTimeMillis() + "");
		dataMap.put("chatTraceId", Context.getChatTraceId(context));
		actionVO.setData(dataMap);

		Map<String, Object> map = new HashMap<>();
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}

	/**
	 * Reports whether a Word document was generated. context must be non-null, and no trace id is
	 * sent.
	 */
	public static Map<String, Object> buildGenerateWord(Context context, boolean success, String errorMsg) {
		ActionVO actionVO = new ActionVO();
		actionVO.setType(ResultActionType.generateWord);

		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("id", context.getChatSessionId());
		dataMap.put("success", success);
		dataMap.put("errorMsg", errorMsg);
		dataMap.put("time", System.currentTimeMillis() + "");
		actionVO.setData(dataMap);

		// Capacity 1 because the envelope holds only the action list.
		Map<String, Object> map = new HashMap<>(1);
		map.put(ACTION_LIST, Collections.singletonList(actionVO));
		return map;
	}
}
