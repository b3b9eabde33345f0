/*
 * Reads trace log records of the gai_log entity, each holding an entryentity collection of steps,
 * and shapes them into fastjson JSONObjects for session, trace and step views. Each query method
 * builds a QFilter, picks a field list from the build*Properties helpers, loads through
 * BusinessDataServiceHelper or QueryServiceHelper, then passes the records to a converter such as
 * sessionDetailDynConvert or an inline loop. The converters sort each trace's steps by entry id
 * before deriving anything, because a trace's input, output and latency are read from its first
 * and last steps. Process node names come from loading the referenced gai_process record and
 * searching its decoded flow. Every member is static, and no state is kept between calls.
 */
package kd.ai.gai.core.trace.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.trace.constant.Constant;
import kd.ai.gai.core.trace.entity.StepLog;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionLogUtil {

	private static final Logger log = LoggerFactory.getLogger(SessionLogUtil.class);

	/**
	 * 根据chatsessionid查询最新的traceid
	 * 
	 * @param chatSessionId
	 * @return
	 */
	public static Long lastTraceIdByChatSessionId(String chatSessionId) {
		// The full trace-plus-step field list is requested, although only traceid is read from the
		// result.
		String properties = buildProperties();
		// Sorting by createtime descending with a limit of 1 returns only the newest record for
		// the chat session, so its traceid is the latest one.
		String order = String.format("%s desc", "createtime");
		QFilter[] filters = new QFilter("chatsessionid", "=", chatSessionId).toArray();
		DynamicObjectCollection traceInfos = QueryServiceHelper.query("gai_log", properties, filters, order,
				1);
		// With no matching record, or a null result, the method returns null rather than zero, so
		// callers must check for null before unboxing.
		if (traceInfos != null && !traceInfos.isEmpty()) {
			return traceInfos.get(0).getLong("traceid");
		}
		return null;
	}

	/**
	 * 根据chatsessionid查询主表sessionid
	 * 
	 * @param chatSessionId
	 * @return
	 */
	public static Long querySessionIdByChatSessionId(String chatSessionId) {
		String properties = buildTraceProperties();
		QFilter[] filters = new QFilter("chatsessionid", "=", chatSessionId).toArray();
		// Only trace-level fields are needed here. loadSingleFromCache returns null when nothing
		// matches, and that null is passed on to the caller.
		DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache("gai_log", properties, filters);
		if (data != null) {
			return data.getLong("sessionid");
		}
		return null;
	}

	/**
	 * 根据chatsessionid查询对话明细
	 * 
	 * @param chatSessionId
	 * @param order
	 * @return
	 */
	public static JSONObject queryChatSessionDetail(String chatSessionId, String order) {
		String properties = buildProperties();
		QFilter[] filters = new QFilter("chatsessionid", "=", chatSessionId).toArray();
		// The caller's order string is passed through unchanged, so the order of traces in the
		// result is whatever that string gives.
		DynamicObject[] tracesObjects = BusinessDataServiceHelper.load("gai_log", properties, filters,
				order);
		return sessionDetailDynConvert(tracesObjects);
	}

	public static JSONObject querySessionDetailByChatSessionId(String chatSessionId) {
		QFilter[] filters = new QFilter("chatsessionid", "=", chatSessionId).toArray();
		// Ascending createtime puts the session's oldest trace first, which is the order the
		// converter reports traces in.
		String order = String.format("%s asc", "createtime");
		return querySessionDetail(filters, order);
	}

	public static JSONObject querySessionDetail(long sessionId) {
		// Filters on sessionid instead of chatsessionid, then shares the same cached load and
		// conversion path as the chat-session variant.
		QFilter[] filters = new QFilter[] { new QFilter("sessionid", "=", sessionId) };
		String order = String.format("%s asc", "createtime");

		return querySessionDetail(filters, order);
	}

	/**
	 * 查询链路日志，包含步骤信息
	 * 
	 * @param filters
	 * @return
	 */
	public static JSONObject queryLogs(QFilter[] filters) {

		// Unlike the session summaries, this returns every step of every matching trace with its
		// full fields, grouped under a traces array.
		String properties = buildProperties();
		DynamicObject[] tracesObjects = BusinessDataServiceHelper.load("gai_log", properties, filters,
				String.format("%s asc", "createtime"));
		JSONObject data = new JSONObject();
		if (tracesObjects != null && tracesObjects.length > 0) {
			JSONArray traces = new JSONArray();
			data.put("traces", traces);
			// Session-level keys such as cloudid, appid, createorg, userid, chatsessionid and
			// sessionid are written to the same data object for each record. When records differ,
			// the last record processed decides the value.
			Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {
				@Override
				public void accept(DynamicObject dynamicObject) {
					// 遍历链路
					JSONObject trace = new JSONObject();
					String chatSessionId = dynamicObject.getString("chatsessionid");
					long sessionId = dynamicObject.getLong("sessionid");
					long traceId = dynamicObject.getLong("traceid");
					String cloudId = dynamicObject.getString("cloudid");
					String appId = dynamicObject.getString("appid");
					// Empty cloudid or appid values are skipped, so an earlier non-empty value is
					// not replaced by a blank one.
					if (!StringUtils.isEmpty(cloudId)) {
						data.put("cloudid", cloudId);
					}
					if (!StringUtils.isEmpty(appId)) {
						data.put("appid", appId);
					}
					DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
					if (createOrg != null) {
						data.put("createorg", createOrg.getPkValue());
					}
					DynamicObject user = dynamicObject.getDynamicObject("userid");
					if (user != null) {
						data.put("userid", user.getPkValue());
					}

					data.put("chatsessionid", chatSessionId);
					data.put("sessionid", sessionId);
					trace.put("traceid", traceId);
					trace.put("createtime", dynamicObject.getDate("createtime"));
					DynamicObjectCollection stepsCollection = dynamicObject
							.getDynamicObjectCollection("entryentity");
					// Steps are sorted in place by their entry row id, so the steps array follows
					// insertion order and not load order.
					stepsCollection.sort(new Comparator<DynamicObject>() {
						@Override
						public int compare(DynamicObject o1, DynamicObject o2) {
							return Long.compare(o1.getLong("id"), o2.getLong("id"));
						}
					});

					JSONArray steps = new JSONArray();
					trace.put("steps", steps);
					for (DynamicObject stepDynamicObject : stepsCollection) {
						JSONObject step = new JSONObject();
						// 遍历步骤
						BigDecimal time = stepDynamicObject.getBigDecimal("latency");
						step.put("latency", time);
						// stepid is the logical step identifier, which is separate from the entry
						// row id used for sorting.
						long id = stepDynamicObject.getLong("stepid");
						int token = stepDynamicObject.getInt("totaltoken");
						step.put("totaltoken", token);
						String input = stepDynamicObject.getString("stepinput_tag");
						String output = stepDynamicObject.getString("stepoutput_tag");
						step.put("stepid", id);
						step.put("stepinput", input);
						step.put("stepoutput", output);
						String stepType = stepDynamicObject.getString("steptype");
						step.put("steptype", stepType);
						DynamicObject gptProcess = stepDynamicObject.getDynamicObject("gptprocessid");
						if (gptProcess != null) {
							step.put("gptprocessid", gptProcess.getPkValue());
							step.put("gptprocessname", gptProcess.getString("name"));
							step.put("gptprocessnumber", gptProcess.getString("number"));

							// Each step that references a process triggers its own load of the
							// gai_process record, so a trace with many process steps makes many
							// loads.
							DynamicObject process = BusinessDataServiceHelper.loadSingle(gptProcess.getPkValue(),
									"gai_process");
							if (process != null) {
								String flowJson = process.getString("flow");
								long nodeId = stepDynamicObject.getLong("gptprocessnodeid");
								// The node name is looked up by matching gptprocessnodeid against
								// action ids in the process's stored flow, and it is an empty
								// string when nothing matches.
								String gptNodeName = parseProcessNodeName(nodeId, flowJson);
								step.put("gptprocessnodeid", nodeId);
								step.put("gptprocessnodename", gptNodeName);
							}
						} else {
							// When a step has no process reference, the node id is set to 0 and
							// the name, number and node-name keys are left out.
							step.put("gptprocessnodeid", 0);
						}

						step.put("modelname", stepDynamicObject.getString("modelname"));
						step.put("metadata_tag", stepDynamicObject.getString("metadata_tag"));
						step.put("tags", stepDynamicObject.getString("tags"));
						step.put("createtime", stepDynamicObject.getDate("step_createtime"));
						step.put("thought_tag", stepDynamicObject.getString("thought_tag"));
						step.put("conversation_tag", stepDynamicObject.getString("conversation_tag"));
						steps.add(step);
					}

					traces.add(trace);
				}
			});
		}

		return data;
	}

	/**
	 * 将一个session 按照链路封装
	 * 
	 * @param filters
	 * @param order
	 * @return
	 */
	public static JSONObject querySessionDetail(QFilter[] filters, String order) {
		String properties = buildProperties();
		// loadFromCache returns a map keyed by primary key. The array follows that map's values()
		// iteration, and that becomes the trace order in the result.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("gai_log",
				properties, filters, order);
		// An empty map produces an empty array, and the converter then returns an empty
		// JSONObject.
		DynamicObject[] sessions = dynamicObjectMap.values().toArray(new DynamicObject[0]);
		return sessionDetailDynConvert(sessions);
	}

	/**
	 * 查询会话详情-采样日志明细概览信息
	 * 
	 * @param sessionId
	 * @return
	 */
	public static JSONObject querySessionDetailSample(long sessionId) {
		// This is a lighter session summary than querySessionDetail. It loads a reduced step field
		// list, and it fetches user records in one batch after the loop instead of once per trace.
		QFilter[] filters = new QFilter[] { new QFilter("sessionid", "=", sessionId) };
		String order = String.format("%s asc", "createtime");

		String traceProperties = buildTraceProperties();
		String stepProperties = buildSessionStepProperties();
		// The combined field list leaves out gptprocessid, modelname, thought_tag and the other
		// tag fields, so this method must not read them from steps.
		String properties = StringUtils.join(new String[] { traceProperties, stepProperties }, ",");
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("gai_log",
				properties, filters, order);

		DynamicObject[] tracesObjects = dynamicObjectMap.values().toArray(new DynamicObject[0]);
		JSONObject data = new JSONObject();
		if (tracesObjects != null && tracesObjects.length > 0) {
			data.put("tracenum", tracesObjects.length);
			// The one-element array holds the session-wide token sum across all traces. Each trace
			// also keeps its own count in traceTotalToken.
			final int[] totalToken = { 0 };
			long totalTime = 0;
			JSONArray traces = new JSONArray();
			data.put("traces", traces);
			// 保存人员信息
			final Map<String, Object> traceUserMap = new HashMap<String, Object>(0);
			for (DynamicObject dynamicObject : tracesObjects) {
				String chatSessionId = dynamicObject.getString("chatsessionid");
				String traceId = String.valueOf(dynamicObject.getLong("traceid"));
				String cloudId = dynamicObject.getString("cloudid");
				String appId = dynamicObject.getString("appid");
				if (!StringUtils.isEmpty(cloudId)) {
					data.put("cloudid", cloudId);
				}
				if (!StringUtils.isEmpty(appId)) {
					data.put("appid", appId);
				}
				DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
				if (createOrg != null) {
					data.put("createorg_name", createOrg.getString("name"));
				}

				DynamicObject user = dynamicObject.getDynamicObject("userid");
				if (user != null) {
					Object uid = user.getPkValue();
					traceUserMap.computeIfAbsent(traceId, k -> uid);
				}

				DynamicObject process = dynamicObject.getDynamicObject("processbd");
				if (process != null) {
					data.put("processname", process.getString("name"));
				}

				data.put("sessionid", sessionId);
				data.put("chatsessionid", chatSessionId);
				// 遍历链路
				JSONObject trace = new JSONObject();
				traces.add(trace);
				trace.put("traceid", traceId);
				trace.put("createtime", dynamicObject.getDate("createtime"));
				// The session createtime is overwritten by each trace, so it ends up as the
				// createtime of the last trace processed.
				data.put("createtime", dynamicObject.getDate("createtime"));

				// The steps must be sorted before the loop, because the input and output fallbacks
				// and getTraceTotalTimes read the first and last steps.
				DynamicObjectCollection steps = dynamicObject.getDynamicObjectCollection("entryentity");
				steps.sort(new Comparator<DynamicObject>() {
					@Override
					public int compare(DynamicObject o1, DynamicObject o2) {
						return Long.compare(o1.getLong("id"), o2.getLong("id"));
					}
				});
				// 输入取第一条，输出取最后一条
				Map<String, List<String>> inputsMap = new LinkedHashMap<>();
				Map<String, List<String>> outputsMap = new LinkedHashMap<>();
				LinkedList<String> stepInputs = new LinkedList<>();
				LinkedList<String> stepOutputs = new LinkedList<>();
				long traceTotalTime = 0;
				final int[] traceTotalToken = { 0 };
				for (DynamicObject step : steps) {
					int token = step.getInt("totaltoken");
					// Every step's tokens count toward both totals, whatever its type.
					totalToken[0] += token;
					traceTotalToken[0] += token;
					String stepType = step.getString("steptype");
					stepInputs.add(step.getString("stepinput_tag"));
					stepOutputs.add(step.getString("stepoutput_tag"));
					// Only vector-retriever, prompt and generation steps are grouped by type.
					// LinkedHashMap keeps the types in the order each was first seen.
					if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())
							|| StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType())
							|| StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType())) {
						if (!inputsMap.containsKey(stepType)) {
							List<String> inputs = new ArrayList<String>();
							inputs.add(step.getString("stepinput_tag"));
							inputsMap.put(stepType, inputs);
						} else {
							List<String> inputs = inputsMap.get(stepType);
							inputs.add(step.getString("stepinput_tag"));
							inputsMap.put(stepType, inputs);
						}
						if (!outputsMap.containsKey(stepType)) {
							List<String> outputs = new ArrayList<String>();
							outputs.add(step.getString("stepoutput_tag"));
							outputsMap.put(stepType, outputs);
						} else {
							List<String> outputs = outputsMap.get(stepType);
							outputs.add(step.getString("stepoutput_tag"));
							outputsMap.put(stepType, outputs);
						}
					}
				}
				String traceInput = "";
				String traceOutpt = "";
				// The trace input is the first input of the first step type seen, and the output
				// is the last output of the last type first seen. Example: retriever(a→b),
				// prompt(c→d), generation(e→f), prompt(g→h) gives key order retriever, prompt,
				// generation, so the input is a and the output is f, not h.
				if (!inputsMap.isEmpty()) {
					List<String> types = new ArrayList<String>(inputsMap.keySet());
					List<String> inputs = inputsMap.get(types.get(0));
					if (inputs != null && !inputs.isEmpty()) {
						traceInput = inputs.get(0);
					}
				}
				if (!outputsMap.isEmpty()) {
					List<String> types = new ArrayList<String>(outputsMap.keySet());
					List<String> outputs = outputsMap.get(types.get(types.size() - 1));
					if (outputs != null && !outputs.isEmpty()) {
						traceOutpt = outputs.get(outputs.size() - 1);
					}
				}
				// If none of the three types occurred, or the chosen value is null or empty, the
				// method falls back to the first or last raw step value across all step types.
				if (StringUtils.isEmpty(traceInput) && !stepInputs.isEmpty()) {
					traceInput = stepInputs.get(0);
				}
				if (StringUtils.isEmpty(traceOutpt) && !stepOutputs.isEmpty()) {
					traceOutpt = stepOutputs.get(stepOutputs.size() - 1);
				}

				trace.put("traceinput", traceInput);
				trace.put("traceoutput", traceOutpt);
				// Latency is the wall-clock span from the first step's begin time to the last
				// step's finish time. It is not a sum of the per-step latency values.
				if (steps.size() > 0) {
					traceTotalTime = getTraceTotalTimes(steps);
				}
				trace.put("latency", traceTotalTime);
				trace.put("totaltoken", traceTotalToken[0]);
				totalTime += traceTotalTime;
			}
			data.put("totaltoken", totalToken[0]);
			data.put("latency", totalTime);

			// 获取人员信息
			Object[] users = traceUserMap.values().toArray(new Object[0]);
			QFilter filter = new QFilter("id", "in", Arrays.asList(users));
			Map<Object, DynamicObject> userMaps = BusinessDataServiceHelper.loadFromCache("bos_user",
					"id,name,picturefield", new QFilter[] { filter });
			Map<String, DynamicObject> userMap = new HashMap<String, DynamicObject>(0);
			// The primary keys returned are turned into strings so they match the
			// String.valueOf(uid) lookup below.
			userMaps.forEach((k, v) -> {
				userMap.computeIfAbsent(String.valueOf(k), k1 -> v);
			});

			// Runs a second pass over the finished traces to attach user fields. The session-level
			// username is overwritten by each trace whose user is found, so the last such trace
			// decides it.
			for (int i = 0; i < traces.size(); i++) {
				JSONObject trace = traces.getJSONObject(i);
				String traceId = trace.getString("traceid");
				Object userObj = traceUserMap.get(traceId);
				// If a trace has no user, userObj is null and becomes the string "null", which
				// finds no entry, so the user fields are skipped for that trace.
				String userId = String.valueOf(userObj);
				DynamicObject bosUser = userMap.get(userId);
				if (bosUser != null) {
					data.put("username", bosUser.getString("name"));
					trace.put("username", bosUser.getString("name"));
					RequestContext rc = RequestContext.get();
					String accountId = rc.getAccountId();
					// The avatar is the stored picture path plus a kdcdc query parameter set to
					// the current request's account id. RequestContext.get() must return a context
					// on this thread.
					trace.put("avatar", String.format("%s?kdcdc=%s", bosUser.getString("picturefield"), accountId));
					trace.put("picture", bosUser.getString("picturefield"));
				}
			}
		}

		return data;
	}

	/**
	 * 将一个session 按照链路封装
	 * 
	 * @param tracesObjects
	 * @return
	 */
	public static JSONObject sessionDetailDynConvert(DynamicObject[] tracesObjects) {
		// Builds a session summary with the same input, output, latency and token rules as
		// querySessionDetailSample. It also adds the last generation step's thought text, and it
		// loads the user once per trace, writing name and avatar at session level only.
		JSONObject data = new JSONObject();
		if (tracesObjects != null && tracesObjects.length > 0) {
			// tracenum is the number of records passed in. A null or empty array gives an empty
			// JSONObject with no tracenum key.
			data.put("tracenum", tracesObjects.length);
			final int[] totalToken = { 0 };
			Long totalTime = 0L;
			JSONArray traces = new JSONArray();
			data.put("traces", traces);
			for (DynamicObject dynamicObject : tracesObjects) {
				String sessionId = String.valueOf(dynamicObject.getLong("sessionid"));
				String chatSessionId = dynamicObject.getString("chatsessionid");
				String traceId = String.valueOf(dynamicObject.getLong("traceid"));
				String cloudId = dynamicObject.getString("cloudid");
				String appId = dynamicObject.getString("appid");
				if (!StringUtils.isEmpty(cloudId)) {
					data.put("cloudid", cloudId);
				}
				if (!StringUtils.isEmpty(appId)) {
					data.put("appid", appId);
				}
				DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
				if (createOrg != null) {
					data.put("createorg_name", createOrg.getString("name"));
				}
				DynamicObject user = dynamicObject.getDynamicObject("userid");
				if (user != null) {
					Object uid = user.getPkValue();
					// One bos_user load per trace record. With several traces, the session-level
					// username and avatar come from the last record that has a user.
					DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(uid, "bos_user",
							"id,name,picturefield");
					if (bosUser != null) {
						data.put("username", bosUser.getString("name"));
						RequestContext rc = RequestContext.get();
						String accountId = rc.getAccountId();
						data.put("avatar", String.format("%s?kdcdc=%s", bosUser.getString("picturefield"), accountId));
						data.put("picture", bosUser.getString("picturefield"));
					}
				}

				DynamicObject processbd = dynamicObject.getDynamicObject("processbd");
				if (processbd != null) {
					data.put("processname", processbd.getString("name"));
				}

				// The sessionid is stored here as a string, whereas querySessionDetailSample
				// stores the long it was given.
				data.put("sessionid", sessionId);
				data.put("chatsessionid", chatSessionId);
				// 遍历链路
				JSONObject trace = new JSONObject();
				traces.add(trace);
				trace.put("traceid", traceId);
				trace.put("createtime", dynamicObject.getDate("createtime"));
				data.put("createtime", dynamicObject.getDate("createtime"));

				DynamicObjectCollection steps = dynamicObject.getDynamicObjectCollection("entryentity");
				steps.sort(new Comparator<DynamicObject>() {
					@Override
					public int compare(DynamicObject o1, DynamicObject o2) {
						return Long.compare(o1.getLong("id"), o2.getLong("id"));
					}
				});
				// 输入取第一条，输出取最后一条
				Map<String, List<String>> inputsMap = new LinkedHashMap<>();
				Map<String, List<String>> outputsMap = new LinkedHashMap<>();
				LinkedList<String> stepInputs = new LinkedList<>();
				LinkedList<String> stepOutputs = new LinkedList<>();
				String traceThought = "";
				final int[] traceTotalToken = { 0 };
				for (DynamicObject step : steps) {
					int token = step.getInt("totaltoken");
					totalToken[0] += token;
					traceTotalToken[0] += token;
					String stepType = step.getString("steptype");
					stepInputs.add(step.getString("stepinput_tag"));
					stepOutputs.add(step.getString("stepoutput_tag"));
					if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())
							|| StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_PROMPT.getType())
							|| StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType())) {
						if (!inputsMap.containsKey(stepType)) {
							List<String> inputs = new ArrayList<String>();
							inputs.add(step.getString("stepinput_tag"));
							inputsMap.put(stepType, inputs);
						} else {
							List<String> inputs = inputsMap.get(stepType);
							inputs.add(step.getString("stepinput_tag"));
							inputsMap.put(stepType, inputs);
						}
						if (!outputsMap.containsKey(stepType)) {
							List<String> outputs = new ArrayList<String>();
							outputs.add(step.getString("stepoutput_tag"));
							outputsMap.put(stepType, outputs);
						} else {
							List<String> outputs = outputsMap.get(stepType);
							outputs.add(step.getString("stepoutput_tag"));
							outputsMap.put(stepType, outputs);
						}
					}

					// Each generation step overwrites traceThought, so after sorting, the thought
					// of the last generation step is kept. It stays empty if the trace has none.
					if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_GENERATION.getType())) {
						traceThought = step.getString("thought_tag");
					}
				}
				String traceInput = "";
				String traceOutpt = "";
				if (!inputsMap.isEmpty()) {
					List<String> types = new ArrayList<String>(inputsMap.keySet());
					List<String> inputs = inputsMap.get(types.get(0));
					if (inputs != null && !inputs.isEmpty()) {
						traceInput = inputs.get(0);
					}
				}
				if (!outputsMap.isEmpty()) {
					List<String> types = new ArrayList<String>(outputsMap.keySet());
					List<String> outputs = outputsMap.get(types.get(types.size() - 1));
					if (outputs != null && !outputs.isEmpty()) {
						traceOutpt = outputs.get(outputs.size() - 1);
					}
				}
				if (StringUtils.isEmpty(traceInput) && !stepInputs.isEmpty()) {
					traceInput = stepInputs.get(0);
				}
				if (StringUtils.isEmpty(traceOutpt) && !stepOutputs.isEmpty()) {
					traceOutpt = stepOutputs.get(stepOutputs.size() - 1);
				}
				long traceTotalTime = 0;
				if (steps.size() > 0) {
					traceTotalTime = getTraceTotalTimes(steps);
				}
				// totalTime is a boxed Long, so each addition unboxes and reboxes. The result is
				// the sum of the per-trace spans.
				totalTime += traceTotalTime;

				trace.put("traceinput", traceInput);
				trace.put("traceoutput", traceOutpt);
				trace.put("tracethoughtoutput", traceThought);
				trace.put("latency", traceTotalTime);
				trace.put("totaltoken", traceTotalToken[0]);
			}
			data.put("totaltoken", totalToken[0]);
			data.put("latency", totalTime);
		}
		return data;
	}

	/**
	 * Expects steps already sorted by entry id. It subtracts the first step's begin time from the
	 * last step's finish time, for example 10:00:00.000 to 10:00:02.500 gives 2500 ms. If either
	 * date is null it returns 0.
	 */
	private static Long getTraceTotalTimes(DynamicObjectCollection steps) {
		if (steps.isEmpty()) {
			return 0L;
		}

		Date finishDate = steps.get(steps.size() - 1).getDate("stepfinishtime");
		Date beginDate = steps.get(0).getDate("stepbegintime");
		if (finishDate != null && beginDate != null) {
			return finishDate.getTime() - beginDate.getTime();
		} else {
			return 0L;
		}
	}

	/**
	 * 查询链路详情
	 * 
	 * @param traceId
	 * @return
	 */
	public static JSONObject queryTraceDetail(long traceId) {
		// Looks up only the trace header to find its sessionid, then returns the detail of the
		// whole session. The result covers every trace in that session, not just this one.
		QFilter[] filters = new QFilter[] { new QFilter("traceid", "=", traceId) };
		DynamicObject trace = queryTraceDetail(filters);
		// An unknown traceId gives an empty JSONObject instead of null.
		if (trace == null) {
			return new JSONObject();
		}
		long sessionId = trace.getLong("sessionid");
		return querySessionDetail(sessionId);
	}

	/**
	 * Loads only trace-level fields through the cache and returns null when no record matches the
	 * filters.
	 */
	public static DynamicObject queryTraceDetail(QFilter[] filters) {
		String properties = buildTraceProperties();
		return BusinessDataServiceHelper.loadSingleFromCache("gai_log", properties, filters);
	}

	/**
	 * 查询步骤详情
	 * 
	 * @param stepId
	 * @return
	 */
	public static JSONObject queryStepDetail(long stepId) {
		// The filter is on the entry field entryentity.stepid, so it selects the trace records
		// that contain the step. Each record still brings back all of its steps, and the loop
		// below picks out the matching one.
		QFilter[] filters = new QFilter[] {
				new QFilter(String.format("%s.%s", "entryentity", "stepid"), "=", stepId) };
		String properties = buildProperties();
		DynamicObject[] tracesObjects = BusinessDataServiceHelper.load("gai_log", properties, filters,
				String.format("%s.%s asc", "entryentity", "step_createtime"));
		JSONObject data = new JSONObject();
		if (tracesObjects != null && tracesObjects.length > 0) {
			final int[] totalToken = { 0 };
			// The latency total is a BigDecimal because step latency is stored as a decimal. Null
			// latencies are skipped instead of being treated as zero.
			final BigDecimal[] totalTime = { new BigDecimal(0) };
			Arrays.stream(tracesObjects).forEach(new Consumer<DynamicObject>() {
				@Override
				public void accept(DynamicObject dynamicObject) {
					String sessionId = String.valueOf(dynamicObject.getLong("sessionid"));
					String traceId = String.valueOf(dynamicObject.getLong("traceid"));
					String cloudId = dynamicObject.getString("cloudid");
					String appId = dynamicObject.getString("appid");
					if (!StringUtils.isEmpty(cloudId)) {
						data.put("cloudid", cloudId);
					}
					if (!StringUtils.isEmpty(appId)) {
						data.put("appid", appId);
					}
					DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
					if (createOrg != null) {
						data.put("createorg_name", createOrg.getString("name"));
					}
					DynamicObject user = dynamicObject.getDynamicObject("userid");
					if (user != null) {
						Object uid = user.getPkValue();
						DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(uid, "bos_user",
								"id,name,picturefield");
						if (bosUser != null) {
							data.put("username", bosUser.getString("name"));
						}
					}

					data.put("sessionid", sessionId);
					// Trace-level keys are overwritten by each loaded record. If several records
					// contain the stepid, the last one processed decides these values.
					data.put("traceid", traceId);
					data.put("createtime", dynamicObject.getDate("createtime"));
					DynamicObjectCollection steps = dynamicObject.getDynamicObjectCollection("entryentity");

					for (DynamicObject step : steps) {
						long id = step.getLong("stepid");
						// Steps with a different stepid are ignored. If the same stepid appears
						// more than once, the tokens and latency are summed, and the field values
						// come from the last match.
						if (id != stepId) {
							continue;
						}
						BigDecimal time = step.getBigDecimal("latency");
						if (time != null) {
							totalTime[0] = totalTime[0].add(time);
						}
						int token = step.getInt("totaltoken");
						totalToken[0] += token;
						String input = step.getString("stepinput_tag");
						String output = step.getString("stepoutput_tag");
						data.put("stepid", id);
						data.put("stepinput", input);
						data.put("stepoutput", output);
						String stepType = step.getString("steptype");
						data.put("steptype", stepType);
						// Adds a display name for the step type that is resolved through
						// Constant.StepType. The list views leave this out.
						data.put("steptype_name", Constant.StepType.getStepTypeName(stepType));
						DynamicObject gptProcess = step.getDynamicObject("gptprocessid");
						if (gptProcess != null) {
							data.put("gptprocessid", gptProcess.getPkValue());
							data.put("gptprocessname", gptProcess.getString("name"));
							data.put("gptprocessnumber", gptProcess.getString("number"));

							DynamicObject process = BusinessDataServiceHelper.loadSingle(gptProcess.getPkValue(),
									"gai_process");
							if (process != null) {
								String flowJson = process.getString("flow");
								long nodeId = step.getLong("gptprocessnodeid");
								String gptNodeName = parseProcessNodeName(nodeId, flowJson);
								data.put("gptprocessnodeid", nodeId);
								data.put("gptprocessnodename", gptNodeName);
							}
						} else {
							data.put("gptprocessnodeid", 0);
						}

						data.put("modelname", step.getString("modelname"));
						data.put("metadata_tag", step.getString("metadata_tag"));
						data.put("tags", step.getString("tags"));
						// In this single-step view, the step time goes under step_createtime,
						// while the data-level createtime holds the trace's createtime.
						data.put("step_createtime", step.getDate("step_createtime"));
						data.put("thought_tag", step.getString("thought_tag"));
						data.put("conversation_tag", step.getString("conversation_tag"));
					}
				}
			});
			data.put("totaltoken", totalToken[0]);
			data.put("latency", totalTime[0]);
		}
		return data;
	}

	/**
	 * 查询单条链路信息
	 * 
	 * @param traceId
	 * @return
	 */
	public static JSONObject querySingleTraceDetail(long traceId) {
		// Returns one trace with all its steps. loadSingle is used here, so a null result yields
		// an empty JSONObject.
		QFilter[] filters = new QFilter[] { new QFilter("traceid", "=", traceId) };
		String properties = buildProperties();
		DynamicObject tracesObject = BusinessDataServiceHelper.loadSingle("gai_log", properties, filters);
		JSONObject trace = new JSONObject();
		if (tracesObject != null) {
			final int[] totalToken = { 0 };
			// Here the trace latency is the sum of the per-step latency values, unlike the
			// begin-to-finish span used in the session summaries.
			final BigDecimal[] totalTime = { new BigDecimal(0) };

			String sessionId = String.valueOf(tracesObject.getLong("sessionid"));
			String cloudId = tracesObject.getString("cloudid");
			String appId = tracesObject.getString("appid");
			if (!StringUtils.isEmpty(cloudId)) {
				trace.put("cloudid", cloudId);
			}
			if (!StringUtils.isEmpty(appId)) {
				trace.put("appid", appId);
			}
			DynamicObject createOrg = tracesObject.getDynamicObject("createorg");
			if (createOrg != null) {
				trace.put("createorg_name", createOrg.getString("name"));
			}

			DynamicObject user = tracesObject.getDynamicObject("userid");
			if (user != null) {
				Object uid = user.getPkValue();
				DynamicObject bosUser = BusinessDataServiceHelper.loadSingle(uid, "bos_user", "id,name,picturefield");
				if (bosUser != null) {
					trace.put("username", bosUser.getString("name"));
					RequestContext rc = RequestContext.get();
					String accountId = rc.getAccountId();
					trace.put("avatar", String.format("%s?kdcdc=%s", bosUser.getString("picturefield"), accountId));
					trace.put("picture", bosUser.getString("picturefield"));
				}
			}

			trace.put("sessionid", sessionId);
			// traceid is written as the long argument, while the session converters write it as a
			// string.
			trace.put("traceid", traceId);
			trace.put("createtime", tracesObject.getDate("createtime"));
			DynamicObjectCollection steps = tracesObject.getDynamicObjectCollection("entryentity");
			steps.sort(new Comparator<DynamicObject>() {
				@Override
				public int compare(DynamicObject o1, DynamicObject o2) {
					return Long.compare(o1.getLong("id"), o2.getLong("id"));
				}
			});
			// The array is presized to the number of steps. It is filled after the in-place sort
			// by entry id, so steps appear in insertion order.
			JSONArray stepsArray = new JSONArray(steps.size());
			for (DynamicObject step : steps) {
				BigDecimal time = step.getBigDecimal("latency");
				if (time != null) {
					totalTime[0] = totalTime[0].add(time);
				}
				int token = step.getInt("totaltoken");
				totalToken[0] += token;
				JSONObject stepData = new JSONObject();
				String stepType = step.getString("steptype");
				stepData.put("stepid", step.getLong("stepid"));
				stepData.put("latency", time);
				stepData.put("totaltoken", token);
				stepData.put("step_createtime", step.getDate("step_createtime"));
				stepData.put("steptype", stepType);
				stepData.put("stepinput", step.getString("stepinput_tag"));
				stepData.put("stepoutput", step.getString("stepoutput_tag"));
				stepData.put("steptype_name", Constant.StepType.getStepTypeName(stepType));
				DynamicObject gptProcess = step.getDynamicObject("gptprocessid");
				if (gptProcess != null) {
					stepData.put("gptprocessid", gptProcess.getPkValue());
					stepData.put("gptprocessname", gptProcess.getString("name"));
					stepData.put("gptprocessnumber", gptProcess.getString("number"));

					// Each process step loads its gai_process record again, one load per step, so
					// that the node name can be resolved from the stored flow.
					DynamicObject process = BusinessDataServiceHelper.loadSingle(gptProcess.getPkValue(),
							"gai_process");
					if (process != null) {
						String flowJson = process.getString("flow");
						long nodeId = step.getLong("gptprocessnodeid");
						String gptNodeName = parseProcessNodeName(nodeId, flowJson);
						stepData.put("gptprocessnodeid", nodeId);
						stepData.put("gptprocessnodename", gptNodeName);
					}
				} else {
					stepData.put("gptprocessnodeid", 0);
				}

				stepData.put("modelname", step.getString("modelname"));
				stepData.put("metadata_tag", step.getString("metadata_tag"));
				stepData.put("tags", step.getString("tags"));
				stepData.put("thought_tag", step.getString("thought_tag"));
				stepData.put("conversation_tag", step.getString("conversation_tag"));
				stepsArray.add(stepData);
			}
			trace.put("totaltoken", totalToken[0]);
			trace.put("latency", totalTime[0]);
			trace.put("steps", stepsArray);
		}
		return trace;
	}

	/**
	 * Decodes the process's flow column with JsonUtil.fromBase64String and scans its actions for
	 * one whose int id equals nodeId. It returns the first match's name, or an empty string if the
	 * flow decodes to null or no action matches.
	 */
	private static String parseProcessNodeName(long nodeId, String flowJson) {
		Flow flow = JsonUtil.fromBase64String(flowJson);
		if (flow == null) {
			return "";
		}
		List<Action> actions = flow.getActions();
		String nodeName = "";
		for (Action action : actions) {
			int id = action.getId();
			// The long nodeId is compared with an int id after widening, so a node id outside int
			// range never matches.
			if (nodeId == id) {
				nodeName = action.getName();
				break;
			}
		}
		return nodeName;
	}

	/**
	 * Loads a narrow projection, with trace ids and only the step id, type, input, metadata and
	 * tags, for callers that need no tokens, timings or process data. Results are in the values()
	 * order of the cached map, requested by ascending createtime.
	 */
	public static DynamicObject[] querySessionTraces(QFilter[] filters) {
		String traceProperties = StringUtils.join(new String[] { "id", "number", "traceid", "sessionid",
				"chatsessionid" }, ",");
		String stepProperties = StringUtils.join(
				new String[] {
						String.format("%s.%s", "entryentity", "id"),
						String.format("%s.%s", "entryentity", "stepid"),
						String.format("%s.%s", "entryentity", "steptype"),
						String.format("%s.%s", "entryentity", "stepinput_tag"),
						String.format("%s.%s", "entryentity", "metadata_tag"),
						String.format("%s.%s", "entryentity", "tags") },
				",");
		String properties = StringUtils.join(new String[] { traceProperties, stepProperties }, ",");
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("gai_log",
				properties, filters, String.format("%s asc", "createtime"));
		return dynamicObjectMap.values().toArray(new DynamicObject[0]);
	}

	/**
	 * The full field list used by most queries, made of trace-level fields followed by every entry
	 * field that the converters read.
	 */
	public static String buildProperties() {

		String traceProperties = buildTraceProperties();
		String stepProperties = buildStepProperties();

		return StringUtils.join(new String[] { traceProperties, stepProperties }, ",");
	}

	/**
	 * Trace-level fields shared by every query. Reference fields such as createorg, userid and
	 * processbd come back as DynamicObjects, which is why callers read their name or primary key.
	 */
	public static String buildTraceProperties() {
		return StringUtils.join(new String[] { "id", "number", "traceid", "sessionid",
				"chatsessionid", "appid", "cloudid", "createorg", "userid", "createtime", "processbd", "agentbd" },
				",");
	}

	/**
	 * Includes stepbegintime and stepfinishtime, which getTraceTotalTimes needs. Removing them
	 * would make every computed trace latency 0.
	 */
	public static String buildStepProperties() {
		return StringUtils
				.join(new String[] { String.format("%s.%s", "entryentity", "id"),
						String.format("%s.%s", "entryentity", "stepid"),
						String.format("%s.%s", "entryentity", "steptype"),
						String.format("%s.%s", "entryentity", "totaltoken"),
						String.format("%s.%s", "entryentity", "latency"),
						String.format("%s.%s", "entryentity", "stepinput_tag"),
						String.format("%s.%s", "entryentity", "stepoutput_tag"),
						String.format("%s.%s", "entryentity", "step_createtime"),
						String.format("%s.%s", "entryentity", "gptprocessid"),
						String.format("%s.%s", "entryentity", "gptprocessnodeid"),
						String.format("%s.%s", "entryentity", "tags"),
						String.format("%s.%s", "entryentity", "modelname"),
						String.format("%s.%s", "entryentity", "metadata_tag"),
						String.format("%s.%s", "entryentity", "thought_tag"),
						String.format("%s.%s", "entryentity", "conversation_tag"),
						String.format("%s.%s", "entryentity", "stepbegintime"),
						String.format("%s.%s", "entryentity", "stepfinishtime")},
						",");
	}

	/**
	 * A reduced step list for the session sample view. It keeps the id for sorting, the tags for
	 * input and output, tokens, and the begin and finish times for latency.
	 */
	public static String buildSessionStepProperties() {
		return StringUtils
				.join(new String[] { String.format("%s.%s", "entryentity", "id"),
						String.format("%s.%s", "entryentity", "stepid"),
						String.format("%s.%s", "entryentity", "steptype"),
						String.format("%s.%s", "entryentity", "totaltoken"),
						String.format("%s.%s", "entryentity", "latency"),
						String.format("%s.%s", "entryentity", "stepinput_tag"),
						String.format("%s.%s", "entryentity", "stepoutput_tag"),
						String.format("%s.%s", "entryentity", "step_createtime"),
						String.format("%s.%s", "entryentity", "stepbegintime"),
						String.format("%s.%s", "entryentity", "stepfinishtime")},
						",");
	}

	/**
	 * Returns null unless the tag is a valid JSON object that has the key "system.user_input".
	 * That key is read as a single flat key, not as a nested path.
	 */
	public static String getUserInput(String stepInputTag) {
		String userInput = null;
		if (StrUtils.isValidJSONObject(stepInputTag)) {
			JSONObject stepInputJo = JSONObject.parseObject(stepInputTag);
			if (stepInputJo != null && stepInputJo.containsKey("system.user_input")) {
				userInput = stepInputJo.getString("system.user_input");
			}
		}
		return userInput;
	}

	/**
	 * Collects one StepLog for each vector-retriever step in the given chat sessions. A null or
	 * empty id list returns an empty list without querying.
	 */
	public static List<StepLog> getVectorRetrieverStepLogList(List<String> chatSessionIdList) {
		List<StepLog> stepLogList = new ArrayList<StepLog>(10);
		if (chatSessionIdList == null || chatSessionIdList.isEmpty()) {
			return stepLogList;
		}

		// The entry-level filter selects log records that contain at least one retriever step. The
		// loop below checks each entry row's type again so that only retriever steps are turned
		// into StepLogs.
		QFilter qFilter = new QFilter("chatsessionid", "in", chatSessionIdList).and("entryentity.steptype", "=",
				Constant.StepType.GPT_VECTOR_RETRIEVER.getType());
		DynamicObject[] logArr = BusinessDataServiceHelper.load("gai_log",
				"id,traceid,chatsessionid,entryentity.steptype,,entryentity.stepinput_tag",
				qFilter.toArray(), null, -1);
		if (logArr == null) {
			return stepLogList;
		}
		for (DynamicObject logDo : logArr) {
			// The entry collection is read with a raw get and a cast, and null or empty
			// collections are skipped.
			DynamicObjectCollection entryEntityDoc = (DynamicObjectCollection) logDo.get("entryentity");

			if (entryEntityDoc == null || entryEntityDoc.isEmpty()) {
				continue;
			}

			for (DynamicObject entryEntityDo : entryEntityDoc) {
				String stepType = entryEntityDo.getString("steptype");
				// The type is compared ignoring case, the same rule the session converters use for
				// step types.
				if (StringUtils.equalsIgnoreCase(stepType, Constant.StepType.GPT_VECTOR_RETRIEVER.getType())) {
					StepLog stepLog = new StepLog();
					stepLog.setChatSessionId(logDo.getString("chatsessionid"));
					stepLog.setTraceId(logDo.getLong("traceid"));
					stepLog.setStepType(stepType);
					stepLog.setStepInput(entryEntityDo.getString("stepinput_tag"));
					stepLogList.add(stepLog);
				}
			}
		}
		return stepLogList;
	}
}
