/*
 * Turns an agent's skills (prompts, processes, knowledge repositories, platform open APIs and
 * configured tools) into function definitions a language model can choose from, and later runs the
 * skill the model chose. Each builder method registers two entries per function in the session's
 * app cache: the function name maps to a key value such as "number&id", and
 * "<sessionId>_<function>" maps to the skill type id. functionCall reads the type entry to pick a
 * handler. Each handler reads the key value, splits it on SPLITTAG and searches the agent's
 * matching list for the entry to call. So the builders must run for a session before functionCall
 * can resolve any name the model returns. The schema helpers near the end turn OpenAPI request
 * bodies into parameter descriptions for those definitions.
 */
package kd.ai.gai.core.engine.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.agent.tool.openapi.v3.models.MediaType;
import kd.ai.gai.core.agent.tool.openapi.v3.models.OpenAPI;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Operation;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Parameter;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Path;
import kd.ai.gai.core.agent.tool.openapi.v3.models.RequestBody;
import kd.ai.gai.core.agent.tool.openapi.v3.models.Schema;
import kd.ai.gai.core.agent.tool.util.CosmicOpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.OpenAPIProtocolUtils;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIParam;
import kd.ai.gai.core.domain.dto.agent.GptPrompt;
import kd.ai.gai.core.domain.dto.agent.OpenApi;
import kd.ai.gai.core.domain.dto.agent.Prompt;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.RunStep;
import kd.ai.gai.core.domain.dto.agent.RunStepMessage;
import kd.ai.gai.core.domain.dto.agent.ThirdOpenAPI;
import kd.ai.gai.core.domain.dto.agent.Tool;
import kd.ai.gai.core.domain.dto.agent.VarParam;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.agent.plan.AgentCommonService;
import kd.ai.gai.core.engine.agent.result.AgentAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.AgentSkillTypeEnum;
import kd.ai.gai.core.enuz.agent.RunStepStatusEnum;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.helper.ProcessHelper;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.CosmicOpenAPIService;
import kd.ai.gai.core.service.agent.GPTPromptService;
import kd.ai.gai.core.service.agent.OpenAPIService;
import kd.ai.gai.core.service.agent.ToolServiceFactory;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.service.KDDateFormatUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the class keeps no state of its own. The building and calling phases
 * share the function-name mapping through the session app cache.
 */
public class ToolService {
    /**
     * Separator between the two halves of a cached key value. For example, a prompt numbered
     * weather with id 123 is stored as "weather&123". Handlers split on it and read index 0 as the
     * number or operation id, and index 1 as the id or tool number.
     */
    public static final String SPLITTAG = "&";
    /**
     * Alphabet that genFunctionName draws its random characters from; each draw picks one of its
     * ten letters.
     */
    public static final String CHARACTERS = "characters";
    /**
     * Two loggers coexist: logger (platform logging) carries most messages, while log (SLF4J)
     * records the open API parameter dumps.
     */
    private static final Log logger = LogFactory.getLog(ToolService.class);

    private static final Logger log = LoggerFactory.getLogger(ToolService.class);

    /**
     * Runs a prompt skill the model chose. The cache maps the model's function name to
     * "number&id". Each prompt in the agent's list is compared by id when the second half parses
     * as a long, or else by number ignoring case, and the first match is called synchronously
     * through the prompt service. Returns null if the agent has no prompts or none matches. The
     * run step's type is overwritten with each prompt's name as the loop goes, so after a miss it
     * holds the last prompt's name.
     */
    public static BaseResult promptFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {
        List<Prompt> promptList = agent.getPromptList();
        String actionName = EngineCache.getAppCache(chatSessionId).get(action.getName(), String.class);
        logger.info("actionName:{}", actionName);
        logger.info("action:{}", action.toString());
        if (promptList != null) {
            for (Prompt prompt : promptList) {
                // The key is split again on every pass. When called through functionCall, a value
                // without SPLITTAG makes index 1 throw, and that call then returns null.
                String promptNumber = actionName.split(SPLITTAG)[1].trim();
                String promptName = actionName.split(SPLITTAG)[0].trim();
                runStep.setType(prompt.getName());
                // Example: the key "weather&123" gives promptNumber "123"; a prompt with id 123
                // matches, and so does one numbered "WEATHER" whatever its id.
                if ((StrUtils.isLong(promptNumber) && prompt.getId() == Long.parseLong(promptNumber)) || promptName.equalsIgnoreCase(prompt.getNumber())) {
                    GptPrompt gptPrompt = new GptPrompt();
                    gptPrompt.setPromptId(prompt.getId());
                    Map<String, Object> param = action.getInputs();
                    // With no inputs at all, neither the input nor the variables are set on the
                    // request. Otherwise the "input" entry becomes the prompt's user input (""
                    // when absent), and every other entry becomes a variable converted with
                    // String.valueOf, so a number 5 becomes "5" and a null value becomes "null".
                    if (param.size() > 0) {
                        String input = "";
                        if (param.get("input") == null) {
                            input = "";
                        } else {
                            // The input entry is cast straight to String, so a non-string value
                            // there throws ClassCastException.
                            input = (String) param.get("input");
                        }
                        gptPrompt.setInput(input);
                        Map<String, String> varParam = new HashMap<>();
                        param.forEach((key, value) -> {
                            if (!key.equals("input")) {
                                varParam.put(key, String.valueOf(value));
                            }
                        });
                        gptPrompt.setVarParams(varParam);
                    }
                    // The first matching prompt ends the search, and its synchronous call result
                    // is returned as it is.
                    return GPTPromptService.syncCall(gptPrompt, chatSessionId);
                }
            }
        }
        return null;
    }

    /**
     * Runs a process (flow) skill the model chose, matching the cached "number&id" key against the
     * agent's process list the same way promptFunction does. Inputs are flattened to a string map,
     * and the chat session id, run-step id and an asTool flag are added. An in-progress run-step
     * message is then pushed to the client, and the process is called through ProcessHelper. Any
     * exception inside is logged and returned as error code "-1" with the exception message as
     * data; no match returns null.
     */
    public static BaseResult processFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {

        List<kd.ai.gai.core.domain.dto.agent.Process> processList = agent.getProcessList();
        String actionName = EngineCache.getAppCache(chatSessionId).get(action.getName(), String.class);
        logger.info("actionName:{}", actionName);
        try {
            if (processList != null) {
                for (kd.ai.gai.core.domain.dto.agent.Process process : processList) {
                    String processNumber = actionName.split(SPLITTAG)[1].trim();
                    String processName = actionName.split(SPLITTAG)[0].trim();
                    runStep.setType(process.getName());
                    if ((StrUtils.isLong(processNumber) && process.getId() == Long.parseLong(processNumber)) || processName.equalsIgnoreCase(process.getNumber())) {
                        Map<String, String> map = new HashMap<>(16);
                        Map<String, Object> param = action.getInputs();
                        String userInput = "";
                        // userInput stays "" when there are no inputs. Otherwise it is the "input"
                        // entry cast to String, which is null when that key is absent.
                        if (param.size() > 0) {
                            userInput = (String) param.get("input");
                        }

                        // Every input, including "input" itself, is also copied into the variable
                        // map. Maps and lists are serialized as JSON text, for example
                        // {"a":[1,2]}, so nested values survive in the string-only map; other
                        // values use toString.
                        for (Map.Entry<String, Object> entry : param.entrySet()) {
                            // 将 Object 转换为 String
                            Object value = entry.getValue();
                            String strValue = value.toString();
                            if (value instanceof Map || value instanceof List) {
                                strValue = JSON.toJSONString(value);
                            }
                            // 添加到新的 Map 中
                            map.put(entry.getKey(), strValue);
                        }
                        long st = System.currentTimeMillis();

                        // These three keys are added after the inputs, so an input with the same
                        // name is replaced by them.
                        map.put("chatSessionId", chatSessionId);
                        map.put("system.runStepId", String.valueOf(runStep.getRunStepId()));
                        map.put("asTool", String.valueOf(true));
                        Context context = FlowCacheData.getContext(chatSessionId);
                        RunStepMessage runStepMessage = new RunStepMessage();
                        String stepType = runStep.getType();
                        runStepMessage.setId(chatSessionId);
                        runStepMessage.setStepType(stepType);
                        runStepMessage.setStepTypeName(stepType);
                        runStepMessage.setRunId(StrUtils.longAsString(runStep.getRunId()));
                        runStepMessage.setRunStepId(StrUtils.longAsString(runStep.getRunStepId()));
                        runStepMessage.setTaskId(StrUtils.longAsString(runStep.getRunId()));
                        runStepMessage.setType(ChatMessageTypeEnum.RUNSTEP.getId());
                        runStepMessage.setStream(Boolean.FALSE);
                        runStepMessage.setId(chatSessionId);
                        runStepMessage.setStepStatus(RunStepStatusEnum.IN_PROGRESS.getId());
                        runStepMessage.setAgentSkillType(AgentSkillTypeEnum.PROCESS.getId());
                        // The in-progress message is pushed before the call, so the client gets
                        // the step while the process runs. The message carries the run id both as
                        // run id and as task id.
                        PushMsgService.pushResult(context, ResultActionType.runStepChat.name(), runStepMessage);

                        Result result = ProcessHelper.agentCallProcess(process.getId(), userInput, map);

                        long et = System.currentTimeMillis();
                        logger.info("ProcessSyncCall end: {}, cost:{} ms, result:{}", KDDateFormatUtils.getDateTimeFormat().format(new Date(et)), et - st, JSONObject.toJSONString(result));

                        // Result mapping: OK returns the process data with the OK code and
                        // message. The code "cancell" is passed through with its data, so callers
                        // can tell a cancelled run from a failure. Any other code becomes "-1"
                        // with null data, and the message is not copied.
                        if (result.getErrorCode().equals(Errors.OK)) {
                            BaseResult br = new BaseResult(result.getData());
                            br.setErrCode(result.getErrorCode().getCode());
                            br.setErrMsg(result.getErrorCode().getMessage());
                            return br;
                        } else if (result.getErrorCode().getCode().equals("cancell")) {
                            BaseResult br = new BaseResult(result.getData());
                            br.setErrCode("cancell");
                            br.setErrMsg(result.getErrorCode().getMessage());
                            return br;
                        } else {
                            logger.error("processFunction error");
                            BaseResult br = new BaseResult();
                            br.setErrCode("-1");
                            br.setData(null);
                            return br;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("processFunction error:{}", e.getMessage());
            BaseResult br = new BaseResult();
            br.setErrCode("-1");
            br.setData(e.getMessage());
            return br;
        }
        return null;
    }

    /**
     * Builds a random function name for the model: the fixed prefix "func_" followed by length
     * characters drawn with SecureRandom from CHARACTERS. Every caller here passes 8, which gives
     * 13 characters, for example "func_" plus eight letters taken from the word characters. The
     * StringBuilder's initial capacity is only a hint and grows as the prefix and characters are
     * appended.
     */
    public static String genFunctionName(int length) {
        StringBuilder functionName = new StringBuilder(length);
        functionName.append("func_");
        // 使用SecureRandom来生成安全的随机数
        SecureRandom random = new SecureRandom();

        for (int i = 0; i < length; i++) {
            // 随机选择一个字符
            int index = random.nextInt(CHARACTERS.length());
            functionName.append(CHARACTERS.charAt(index));
        }

        // 确保名称不以数字开头
        if (Character.isDigit(functionName.charAt(0))) {
            functionName.setCharAt(0, CHARACTERS.charAt(random.nextInt(26) + 26));
        }

        return functionName.toString();
    }

    /**
     * Entry point for a model's function call. The skill type stored under "<sessionId>_<function
     * name>" by the matching builder picks the handler, and the type string is recorded on the run
     * step before dispatch. Upper-casing matches the stored id to the upper-case enum constants,
     * and the English locale keeps that conversion independent of the server's default locale. Any
     * exception is logged and yields null, the same result as an unknown type. This covers a
     * missing cache entry, an unknown type, or a failure a handler does not catch itself.
     */
    public static BaseResult functionCall(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {
        try {
            String toolType = EngineCache.getAppCache(chatSessionId).get(String.format("%s%s%s", chatSessionId, "_", action.getName()), String.class);
            runStep.setAgentSkillType(toolType);
            logger.info("action:{}", action.toString());
            switch (AgentSkillTypeEnum.valueOf(toolType.toUpperCase(Locale.ENGLISH))) {
                case TOOL:
                    return toolFunction(chatSessionId, agent, action, runStep);
                case PROMPT:
                    return promptFunction(chatSessionId, agent, action, runStep);
                case RAG:
                    return ragFunction(chatSessionId, agent, action, runStep);
                case PROCESS:
                    return processFunction(chatSessionId, agent, action, runStep);
                case OPENAPI:
                    return openApiFunction(chatSessionId, agent, action, runStep);
                default:
                    return null;
            }
        } catch (Exception e) {
            logger.error("调用工具失败:{}", e.getMessage());
            return null;
        }
    }

    /**
     * Runs a platform open API skill. The cached key is split like the others, and an entry
     * matches by id or by its name, ignoring case. Before the call, the inputs get a default
     * pageSize of 10 unless one was given, plus an optionvariables map of three string flags. The
     * whole map is then round-tripped through JSON into a JSONObject. The request uses an empty
     * header map and the API id as both API id and operation id. The request and raw result go to
     * the agent tool-call trace with start and end times.
     */
    public static BaseResult openApiFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {
        List<OpenApi> openApiList = agent.getOpenApiList();
        String actionName = EngineCache.getAppCache(chatSessionId).get(action.getName(), String.class);
        logger.info("actionName:{},action:{}", actionName, action.toString());
        if (openApiList != null) {
            for (OpenApi openApi : openApiList) {
                String openApiNumber = actionName.split(SPLITTAG)[1].trim();
                String openApiName = actionName.split(SPLITTAG)[0].trim();
                runStep.setType(openApi.getName());
                if ((StrUtils.isLong(openApiNumber) && openApi.getId() == Long.parseLong(openApiNumber)) || openApiName.equalsIgnoreCase(openApi.getName())) {
                    Map<String, Object> param = action.getInputs();
                    // A null input map is replaced so the defaults below can still be added.
                    if (param == null) {
                        param = new HashMap<>();
                    }
                    if (!param.containsKey("pageSize")) {
                        param.put("pageSize", 10);
                    }
                    log.info("openApiFunction data:{}", JSONObject.toJSONString(param.get("data")));
                    // Any existing optionvariables input is replaced by this fixed map. The built
                    // map is immutable, and it is only read afterwards, when serialized.
                    param.put("optionvariables", ImmutableMap.builder()
                            .put("mutex_ignoremodify", "true")
                            .put("isStrict", "false")
                            .put("ignoreValidation", "true")
                            .build());
                    log.info("openApiFunction param:{}", JSONObject.toJSONString(param));
                    Map<String, String> header = new HashMap<>(0);
                    JSONObject jsonParam = JSONObject.parseObject(JSONObject.toJSONString(param));
                    BaseAPI api = new BaseAPI(openApi.getId(), jsonParam, header);
                    api.setOperationId(String.valueOf(openApi.getId()));
                    long start = System.currentTimeMillis();
                    OpenApiResult result = CosmicOpenAPIService.getService().call(api);
                    // Result data is serialized to JSON text, or "" when it is null, and the error
                    // code and message are copied as the platform returned them.
                    BaseResult br = new BaseResult(result.getData() != null ? JSONObject.toJSONString(result.getData()) : "");
                    br.setErrCode(result.getErrorCode());
                    br.setErrMsg(result.getMessage());
                    long end = System.currentTimeMillis();
                    TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),openApi.getId(),openApi.getName(),
                            JSONObject.toJSONString(param),JSONObject.toJSONString(result),start,end);
                    return br;
                }
            }
        }
        return null;
    }

    /**
     * Runs a configured tool. For most tool types the cached value is "operationId&toolNumber";
     * without SPLITTAG the whole value is taken as the tool number and the operation id stays "".
     * The first tool whose number equals it exactly is called according to its type: third-party
     * or platform OpenAPI, RESTful API, MCP tool, internal MCP (the operation id is an API id) or
     * platform action. Each branch records the call in the tool trace and returns the service
     * result. Null is returned when nothing matches or the matching tool's type is none of these.
     */
    public static BaseResult toolFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {
        List<Tool> toolList = agent.getToolList();
        String actionName = EngineCache.getAppCache(chatSessionId).get(action.getName(), String.class);
        String[] splits = actionName.split(SPLITTAG);
        logger.info("toolFunction actionName:{}, toolList:{}", actionName, JSONObject.toJSONString(toolList));
        // flag holds the HTTP method chosen for the operation: 0 for GET (its starting value) and
        // 1 for POST.
        int flag = 0;
        if (toolList != null) {
            for (Tool tool : toolList) {
                String name = tool.getName();
                runStep.setType(name);
                String type = tool.getType();
                String toolNumber = "";
                String operationId = "";
                String operationName = "";
                // Example: "getWeather&weather_tool" gives operationId "getWeather" and toolNumber
                // "weather_tool".
                if(splits.length==2){
                    toolNumber = actionName.split(SPLITTAG)[1].trim();
                    operationId = actionName.split(SPLITTAG)[0].trim();
                    logger.info("toolNumber:{},operationId:{},operationName{},name{}",
                            toolNumber, operationId,operationName, name);
                }else{
                    toolNumber = actionName;
                }

                logger.info("action:{},toolNumber:{},operationId:{}",action.getName(), toolNumber, operationId);

                // The number comparison here is case-sensitive, while the inner search below
                // compares numbers ignoring case.
                if (toolNumber.equals(tool.getNumber())) {
                    //根据工具id和operationid获取工具名称
                    for (Tool toolDo :agent.getToolList()) {
                        if (toolDo.getId() == tool.getId()) {
                            if(toolNumber.equalsIgnoreCase(toolDo.getNumber())){
                                JSONObject jsonObject = JSON.parseObject(toolDo.getSelected());
                                if (jsonObject != null && jsonObject.size() > 0){
                                    for(String key : jsonObject.keySet()){
                                        if(key.equals("operations")){
                                            String operationIds = jsonObject.getString("operations");
                                            if(operationIds!=null&&(operationIds.length()>0)){
                                                if(operationIds.equalsIgnoreCase(operationId)){
                                                    operationName = jsonObject.getString("operationName");
                                                    runStep.setType(name+"|"+operationName);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }

                    Map<String, Object> params = action.getInputs();
                    if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.THIRD_OPENAPI.getType())
                            || StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.COSMIC_OPENAPI.getType())) {
                        // The swagger schema text from the tool's config is parsed to find the
                        // path that declares operationId. On each path the GET operation is
                        // checked before POST, and the first hit ends the search.
                        JSONObject congfitTag = tool.getConfigTag();
                        String swagger = congfitTag.getString("swaggerSchema");
                        OpenAPI openAPI = OpenAPIUtils.parserSwaggerConfig(swagger);

                        if (openAPI != null) {
                            Map<String, Path> pathMap = openAPI.getPaths();
                            if (pathMap != null) {
                                for (Map.Entry<String, Path> entry : pathMap.entrySet()) {
                                    Path path = entry.getValue();
                                    if (path == null) {
                                        continue;
                                    }
                                    Operation getOp = path.getGet();
                                    if (getOp != null && getOp.getOperationId().equals(operationId)) {
                                        flag = 0;
                                        break;
                                    }

                                    Operation postOp = path.getPost();
                                    if (postOp != null && postOp.getOperationId().equals(operationId)) {
                                        flag = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        // The inputs are prepared in two shapes at once: body, a JSON object of
                        // name to value for a POST body, and getParameters, a list of {name,
                        // value} pairs for query-style parameters. Only one of them is sent,
                        // chosen by flag.
                        ThirdOpenAPI api = new ThirdOpenAPI();
                        JSONObject body = new JSONObject();
                        JSONArray getParameters = new JSONArray();
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            body.put(entry.getKey(), entry.getValue());
                            JSONObject json = new JSONObject();
                            json.put("name", entry.getKey());
                            json.put("value", entry.getValue());
                            getParameters.add(json);
                        }
                        JSONObject toolParams = new JSONObject();
                        toolParams.put("operationId", operationId);
                        JSONArray parameters = new JSONArray();
                        toolParams.put("parameters", parameters);
                        // Example: inputs {city: "Paris"} for a POST operation send requestBody
                        // {contentType: application/json, body: "{\"city\":\"Paris\"}"} with an
                        // empty parameters list. For GET they send parameters [{name: city, value:
                        // Paris}] and no requestBody.
                        if (flag == 1) {
                            JSONObject requestBody = new JSONObject();
                            requestBody.put("contentType", "application/json");
                            requestBody.put("body", JSONObject.toJSONString(body));
                            toolParams.put("requestBody", requestBody);
                        } else {
                            parameters.addAll(getParameters);
                        }
                        api.setToolParams(toolParams);
                        api.setToolId(tool.getId());
                        api.setChatSessionId(chatSessionId);
                        api.setRunId(runStep.getRunId());
                        api.setRunStepId(runStep.getRunStepId());
                        logger.info("tool function api:{}", JSONObject.toJSONString(api));
                        long start = System.currentTimeMillis();
                        // The OpenAPI service's data is read as a JSON object, and its "output"
                        // field replaces the data, so callers see only that text. When the data is
                        // missing or getDataAsJSONObject gives null, the result is returned
                        // unchanged and the trace records an empty output.
                        BaseResult result = OpenAPIService.getService().call(api);
                        long end = System.currentTimeMillis();
                        String output = "";
                        if (result != null && result.getData() != null && result.getDataAsJSONObject() != null) {
                            output = result.getDataAsJSONObject().getString("output");
                            result.setData(output);
                        }
                        TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),tool.getId(),tool.getName(),
                                JSONObject.toJSONString(toolParams),output,start,end);
                        return result;
                    } else if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.RESTFUL_API.getType())) {
                        // RESTful tools carry their operations in the config tag. The operation's
                        // declared method decides flag, so "POST" in any letter case counts as a
                        // post.
                        JSONObject congfitTag = tool.getConfigTag();
                        Map<String, OperationParam> operationParamMap = OpenAPIUtils.parserRestfulOperationParam(congfitTag, new String[0]);
                        OperationParam operationParam = operationParamMap.get(operationId);
                        operationParam.getParameters();
                        if (operationParam.getMethod().equalsIgnoreCase("post")) {
                            flag = 1;
                        }
                        BaseAPI api = new BaseAPI();
                        JSONObject body = new JSONObject();
                        JSONArray getParameters = new JSONArray();
                        for (Map.Entry<String, Object> entry : params.entrySet()) {
                            body.put(entry.getKey(), entry.getValue());
                            JSONObject json = new JSONObject();
                            json.put("name", entry.getKey());
                            json.put("value", entry.getValue());
                            getParameters.add(json);
                        }
                        JSONObject toolParams = new JSONObject();
                        // For both methods, toolParams ends up holding the inputs as name-value
                        // pairs; for POST it is the same body object built above.
                        if (flag == 1) {
                            toolParams = body;
                        } else {
                            for (Map.Entry<String, Object> entry : params.entrySet()) {
                                toolParams.put(entry.getKey(), entry.getValue());
                            }
                        }
                        api.setOperationId(operationId);
                        api.setToolParams(toolParams);
                        api.setToolId(tool.getId());
                        api.setChatSessionId(chatSessionId);
                        api.setRunId(runStep.getRunId());
                        api.setRunStepId(runStep.getRunStepId());
                        logger.info("tool function api:{}", JSONObject.toJSONString(api));
                        long start = System.currentTimeMillis();
                        // ToolServiceFactory returns a service for the given API description, and
                        // its call performs the request. The operation id, tool id, session id and
                        // run ids set above travel with it.
                        BaseResult result = ToolServiceFactory.getService(api).call();
                        long end = System.currentTimeMillis();
                        TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),tool.getId(),tool.getName(),
                                JSONObject.toJSONString(toolParams),JSONObject.toJSONString(result.getData()),start,end);
                        return result;
                    } else if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.MCP_TOOL.getType())) {
                        // MCP tools receive the inputs as a JSONObject made by a JSON round trip,
                        // plus the operation id from the cached key; the config tag is only logged
                        // here.
                        JSONObject congfitTag = tool.getConfigTag();
                        BaseAPI mcpTool = new BaseAPI();
                        mcpTool.setToolId(tool.getId());

                        mcpTool.setToolParams(JSONObject.parseObject(JSONObject.toJSONString(params)));
                        mcpTool.setChatSessionId(chatSessionId);
                        mcpTool.setRunId(runStep.getRunId());
                        mcpTool.setRunStepId(runStep.getRunStepId());
                        mcpTool.setOperationId(operationId);

                        logger.info("mcp operationId:{}", operationId);
                        logger.info("tool function api.mcpTool:{}, configTag:{}", JSONObject.toJSONString(mcpTool), JSONObject.toJSONString(congfitTag));
                        long start = System.currentTimeMillis();
                        BaseResult result = ToolServiceFactory.getService(mcpTool).call();
                        logger.info("mcp toolCallResult:{}", JSONObject.toJSONString(result));
                        long end = System.currentTimeMillis();
                        TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),tool.getId(),tool.getName(),
                                JSONObject.toJSONString(mcpTool.getToolParams()),JSONObject.toJSONString(result.getData()),start,end);
                        return result;
                    } else if( StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.INTERNAL_MCP.getType())){
                        logger.info("actionName:{},action:{}", actionName, action.toString());
                        // For internal MCP tools the first half of the key is a platform API id
                        // (toolToFunction stores "apiId&toolNumber"), so a non-numeric value
                        // throws NumberFormatException. The API's info supplies the run step type
                        // and the name written to the trace.
                        Long apiId =  Long.parseLong(operationId);
                        CosmicOpenAPIInfo openApi = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(apiId);
                        runStep.setType(openApi.getName());
                        Map<String, Object> param = action.getInputs();
                        if (param == null) {
                            param = new HashMap<>();
                        }
                        // Same defaults as openApiFunction: pageSize 10 unless one is given, and
                        // optionvariables replaced by the fixed flag map.
                        if (!param.containsKey("pageSize")) {
                            param.put("pageSize", 10);
                        }
                        log.info("openApiFunction data:{}", JSONObject.toJSONString(param.get("data")));
                        param.put("optionvariables", ImmutableMap.builder()
                                .put("mutex_ignoremodify", "true")
                                .put("isStrict", "false")
                                .put("ignoreValidation", "true")
                                .build());
                        log.info("openApiFunction param:{}", JSONObject.toJSONString(param));
                        Map<String, String> header = new HashMap<>(0);
                        JSONObject jsonParam = JSONObject.parseObject(JSONObject.toJSONString(param));
                        BaseAPI api = new BaseAPI(tool.getId(), jsonParam, header);
                        api.setOperationId(operationId);
                        api.setChatSessionId(chatSessionId);
                        api.setRunId(runStep.getRunId());
                        api.setRunStepId(runStep.getRunStepId());
                        long start = System.currentTimeMillis();
                        // The call goes through ToolServiceFactory with the tool id, and the API
                        // id as operation id. The returned data is serialized to JSON text before
                        // returning, and the trace records the same serialized data.
                        BaseResult br = ToolServiceFactory.getService(api).call();
                        Object result = br.getData();
                        br.setData(JSONObject.toJSONString(result));
                        long end = System.currentTimeMillis();
                        TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),apiId,openApi.getName(),
                                JSONObject.toJSONString(api.getToolParams()),JSONObject.toJSONString(result),start,end);
                        return br;
                    }else if(StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.COSMIC_ACTION.getType())){

                            // Platform actions send the inputs unchanged as toolParams, with no
                            // operation id.
                            BaseAPI cosmicAction = new BaseAPI();
                            cosmicAction.setToolId(tool.getId());
                            cosmicAction.setChatSessionId(chatSessionId);
                            JSONObject toolParams = new JSONObject();
                            cosmicAction.setToolParams(toolParams);
                            cosmicAction.setRunId(runStep.getRunId());
                            cosmicAction.setRunStepId(runStep.getRunStepId());
                            for (Map.Entry<String, Object> entry : params.entrySet()) {
                                toolParams.put(entry.getKey(), entry.getValue());
                            }
                            long start = System.currentTimeMillis();
                            BaseResult br = ToolServiceFactory.getService(cosmicAction).call();
                            long end = System.currentTimeMillis();
                            JSONObject output = null;
                            // When the data can be read as a JSON object, that object replaces the
                            // raw data and is what the trace records. Otherwise output stays null
                            // for the trace and the data is returned unchanged.
                            if (br != null && br.getData() != null && br.getDataAsJSONObject() != null) {
                                output = br.getDataAsJSONObject();
                                br.setData(output);
                            }
                            TraceUtil.saveAgentCallToolLog(chatSessionId,runStep.getRunId(),tool.getId(),tool.getName(),
                                    JSONObject.toJSONString(toolParams),JSONObject.toJSONString(output),start,end);
                            return br;
                     }
                }
            }
        }
        return null;
    }

    /**
     * Runs a knowledge-repository search. The cached "number&id" key is matched against the
     * agent's repos by id or by number. On a match, the id half of the key is parsed and searched
     * for the "text" input, asking for up to 10 results, and the list of retrieved strings becomes
     * the result data. Returns null without a match.
     */
    public static BaseResult ragFunction(String chatSessionId, Agent agent, AgentAction action, RunStep runStep) {
        List<Repo> repoList = agent.getRepoList();
        String actionName = EngineCache.getAppCache(chatSessionId).get(action.getName(), String.class);
        logger.info("actionName:{}", actionName);
        if (repoList != null) {
            for (Repo repo : repoList) {
                String ragNumber = actionName.split(SPLITTAG)[1].trim();
                String name = actionName.split(SPLITTAG)[0].trim();
                ragNumber = actionName.split(SPLITTAG)[1].trim();
                name = actionName.split(SPLITTAG)[0].trim();
                runStep.setType(repo.getName());
                logger.info("ragNumber:{},repo.getId:{},name:{},getNumber:{}", ragNumber, repo.getId(), name, repo.getNumber());
                if ((StrUtils.isLong(ragNumber) && repo.getId() == Long.parseLong(ragNumber)) || name.equalsIgnoreCase(repo.getNumber())) {
                    Map<String, Object> params = action.getInputs();
                    AgentCommonService agentCommonService = new AgentCommonService();
                    List<Long> repos = new ArrayList<>(2);
                    repos.add(Long.parseLong(ragNumber));
                    // A missing "text" input makes toString throw NullPointerException, which
                    // functionCall turns into a null result.
                    List<String> retrievalResult = agentCommonService.retrive(repos, params.get("text").toString(), 10);
                    return new BaseResult(retrievalResult);
                }
            }
        }
        return null;
    }

    /**
     * Describes each process as a function. The process's flow is decoded from its base64 text,
     * and the start node's input parameters become the function's parameters. System parameters
     * are left out except system.user_input, which is exposed as "input". Each process yields a
     * compact entry {name, desc, param} in the returned array. When functionTools is given, it
     * also yields a {name, description, parameters} definition appended to that array. The
     * description falls back to the process name when empty.
     */
    public static JSONArray processToFunction(String chatSessionId, List<kd.ai.gai.core.domain.dto.agent.Process> processList, JSONArray functionTools) {
        JSONArray prmptArray = new JSONArray();
        if (processList != null) {
            for (kd.ai.gai.core.domain.dto.agent.Process process : processList) {
                String name = process.getName();
                String flowBase64Str = process.getFflow();
                Flow flow = JsonUtil.fromBase64String(flowBase64Str);
                List<ParamDefinition> vars = flow.getStart().getInputParams();
                Long id = process.getId();
                String desc = process.getDescription();
                JSONObject processJo = new JSONObject();
                prmptArray.add(processJo);

                // functionName is the key value that handlers later split: process number,
                // SPLITTAG, id, for example "leave_apply&1001". It is stored under the function
                // name, and the PROCESS type is stored under "<sessionId>_<function>".
                String functionName = process.getNumber() + SPLITTAG + id;
                JSONObject functionToolJo = new JSONObject();
                // With a function-tool array the model sees a random name such as func_ plus eight
                // letters. Without it the process's own name is used, so two processes with the
                // same name share cache keys.
                String function = "";

                //大模型返回的function名称
                if (functionTools != null) {
                    functionTools.add(functionToolJo);
                    function = genFunctionName(8);
                } else {
                    function = name;
                }
                // 保存映射关系
                EngineCache.getAppCache(chatSessionId).put(function, functionName);
                EngineCache.getAppCache(chatSessionId).put(String.format("%s%s%s", chatSessionId, "_", function), AgentSkillTypeEnum.PROCESS.getId());
                processJo.put("name", function);
                if (desc == null || desc.length() == 0) {
                    desc = name;
                }
                processJo.put("desc", desc);
                JSONArray paramJsonArray = new JSONArray();
                processJo.put("param", paramJsonArray);
                functionToolJo.put("name", function);
                functionToolJo.put("description", desc);
                JSONObject properties = new JSONObject();
                JSONObject functionPrameters = new JSONObject();
                functionPrameters.put("type", "object");
                functionToolJo.put("parameters", functionPrameters);
                functionPrameters.put("properties", properties);
                for (ParamDefinition var : vars) {
                    // Example: start inputs system.user_input, system.user_id and days produce the
                    // parameters input and days; system.user_id is skipped.
                    if (var.getName().startsWith("system") && !var.getName().equals("system.user_input")) {
                        continue;
                    }
                    if (var.getName().equals("system.user_input")) {
                        var.setName("input");
                    }
                    // Each parameter is wrapped as {name: {type, desc}}. That wrapper goes both
                    // into the compact param list and, under the same name, into properties.
                    JSONObject param = new JSONObject();
                    param.put("type", var.getType());
                    param.put("desc", var.getDescription());
                    JSONObject paramStr = new JSONObject();
                    paramStr.put(var.getName(), param);
                    properties.put(var.getName(), paramStr);
                    paramJsonArray.add(paramStr);
                }
            }
        }
        return prmptArray;
    }


    /**
     * Describes each prompt as a function, in the same two shapes as processToFunction, with
     * "number&id" keys and the PROMPT type. The prompt's variables become parameters of their
     * declared type, with "String" rewritten to "string". An "input" variable is skipped in the
     * loop because every prompt gets one "input" parameter added at the end. That parameter's
     * localized description reads as the user need recognised from the conversation record.
     */
    public static JSONArray promtToFunction(String chatSessionId, List<Prompt> promptList, JSONArray functionTools) {
        JSONArray prmptArray = new JSONArray();
        if (promptList != null) {
            for (Prompt prompt : promptList) {
                String name = prompt.getName();
                Long id = prompt.getId();
                String desc = prompt.getDescription();
                JSONObject promptJo = new JSONObject();
                prmptArray.add(promptJo);

                String functionName = prompt.getNumber() + SPLITTAG + id;
                JSONObject functionToolJo = new JSONObject();
                String function = "";

                //大模型返回的function名称
                if (functionTools != null) {
                    functionTools.add(functionToolJo);
                    function = genFunctionName(8);
                } else {
                    function = name;
                }
                // 保存映射关系
                EngineCache.getAppCache(chatSessionId).put(function, functionName);
                EngineCache.getAppCache(chatSessionId).put(String.format("%s%s%s", chatSessionId, "_", function), AgentSkillTypeEnum.PROMPT.getId());
                promptJo.put("name", function);
                if (desc == null || desc.length() == 0) {
                    desc = name;
                }
                promptJo.put("desc", desc);
                JSONArray paramJsonArray = new JSONArray();
                promptJo.put("param", paramJsonArray);
                functionToolJo.put("name", function);
                functionToolJo.put("description", desc);
                JSONObject properties = new JSONObject();
                JSONObject functionPrameters = new JSONObject();
                functionPrameters.put("type", "object");
                functionToolJo.put("parameters", functionPrameters);
                functionPrameters.put("properties", properties);
                List<VarParam> varParams = prompt.getVarParams();
                for (VarParam varParam : varParams) {
                    JSONObject param = new JSONObject();
                    String type = varParam.getType();
                    if (type.equals("String")) {
                        type = "string";
                    }
                    param.put("type", type);
                    // The variable's display name is used as its description, and its key as the
                    // parameter name.
                    param.put("desc", varParam.getName());
                    JSONObject paramStr = new JSONObject();
                    paramStr.put(varParam.getKey(), param);

                    //特殊处理用户的输入参数
                    if ("input".equals(varParam.getKey())) {
                        continue;
                    }
                    paramJsonArray.add(paramStr);
                    properties.put(varParam.getKey(), param);

                }
                // 特殊处理用户的输入参数
                JSONObject param = new JSONObject();
                param.put("type", "string");
                param.put("desc", ResManager.loadKDString("基于会话记录识别的用户需求", "ToolService_0", "ai-gai-core", new Object[0]));
                JSONObject paramStr = new JSONObject();
                paramStr.put("input", param);
                properties.put("input", paramStr);
                paramJsonArray.add(paramStr);
            }
        }
        return prmptArray;
    }

    /**
     * Describes each knowledge repository as a function with a single string parameter "text", the
     * content to search for. The key value is "repoNumber&repoId" with the RAG type. Without a
     * function-tool array the repo number is the function name, and the description falls back to
     * it when empty.
     */
    public static JSONArray ragToFunction(String chatSessionId, List<Repo> repoList, JSONArray functionTools) {
        JSONArray repos = new JSONArray();
        if (repoList != null) {
            for (Repo repo : repoList) {
                JSONObject repoJo = new JSONObject();
                Long repoId = repo.getId();
                String name = repo.getNumber();
                String functionName = repo.getNumber() + SPLITTAG + repoId;
                JSONObject functionToolJo = new JSONObject();
                String function = genFunctionName(8);
                //大模型返回的function名称
                if (functionTools != null) {
                    functionTools.add(functionToolJo);
                    function = genFunctionName(8);
                } else {
                    function = name;
                }
                // 保存映射关系
                EngineCache.getAppCache(chatSessionId).put(function, functionName);
                EngineCache.getAppCache(chatSessionId).put(String.format("%s%s%s", chatSessionId, "_", function), AgentSkillTypeEnum.RAG.getId());
                repoJo.put("name", function);
                String desc = repo.getDescription();
                if (desc == null || desc.length() == 0) {
                    desc = name;
                }
                repoJo.put("desc", desc);
                functionToolJo.put("name", function);
                functionToolJo.put("description", desc);
                JSONObject properties = new JSONObject();
                JSONObject functionPrameters = new JSONObject();
                functionPrameters.put("type", "object");
                functionToolJo.put("parameters", functionPrameters);
                functionPrameters.put("properties", properties);
                JSONArray param = new JSONArray();
                repoJo.put("param", param);
                JSONObject paramJson = new JSONObject();
                param.add(paramJson);
                JSONObject textVar = new JSONObject();
                paramJson.put("text", textVar);
                textVar.put("desc", ResManager.loadKDString("需要检索的内容", "ToolService_1", "ai-gai-core", new Object[0]));
                textVar.put("type", "string");
                repos.add(repoJo);
                // properties maps "text" to the wrapper {text: {desc, type}}, the same object
                // placed in the compact param list.
                properties.put("text", paramJson);
            }
        }
        return repos;
    }

    /**
     * Describes each platform open API as a function. The request parameter list comes from the
     * platform API info for the API id, and each parameter becomes {name: {type, desc}}. A
     * parameter with children is rewritten so its value describes them: a list of {child: {type,
     * desc}} when the type contains "array", or otherwise one object of child entries. Keys are
     * "number&apiId" with the OPENAPI type. Without a function-tool array the API info's name is
     * the function name.
     */
    public static JSONArray openApiToFunction(String chatSessionId, List<OpenApi> openApiList, JSONArray functionTools) {
        JSONArray openApis = new JSONArray();
        if (openApiList == null) {
            return openApis;
        }

        for (OpenApi openApi : openApiList) {
            Long apiId = openApi.getId();
            CosmicOpenAPIInfo info = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(apiId);
            List<CosmicOpenAPIParam> params = info.getRequest();
            List<Map<String, String>> headers = info.getHeaders();
            JSONArray paramArray = new JSONArray();
            JSONObject functionToolJo = new JSONObject();
            String function = "";
            //大模型返回的function名称
            if (functionTools != null) {
                function = genFunctionName(8);
                functionTools.add(functionToolJo);
            } else {
                function = info.getName();
            }
            String functionName = openApi.getNumber() + SPLITTAG + apiId;
            // 保存映射关系
            EngineCache.getAppCache(chatSessionId).put(String.format("%s%s%s", chatSessionId, "_", function), AgentSkillTypeEnum.OPENAPI.getId());
            functionToolJo.put("name", function);
            EngineCache.getAppCache(chatSessionId).put(function, functionName);
            JSONObject openApiJo = new JSONObject();
            openApis.add(openApiJo);
            openApiJo.put("name", function);
            String desc = openApi.getDescription();
            if (desc == null || desc.length() == 0) {
                desc = openApi.getName();
            }
            openApiJo.put("desc", desc);
            functionToolJo.put("description", desc);
            JSONObject properties = new JSONObject();
            JSONObject functionPrameters = new JSONObject();
            functionPrameters.put("type", "object");
            functionToolJo.put("parameters", functionPrameters);

            functionPrameters.put("properties", properties);
            for (CosmicOpenAPIParam param : params) {
                JSONObject paramJo = new JSONObject();
                String paramDesc = param.getDesc();
                String paramName = param.getParamName();
                String type = param.getParamType();
                paramJo.put("type", type);
                paramJo.put("desc", paramDesc);
                JSONObject paramStr = new JSONObject();
                // param is attached inside the loop, so an API with no request parameters gets no
                // param key in its compact entry.
                openApiJo.put("param", paramArray);
                paramStr.put(paramName, paramJo);
                paramArray.add(paramStr);
                // properties holds the same paramStr object that is rewritten below for children,
                // so the child description shows in both places.
                properties.put(paramName, paramStr);
                //子节点
                if (param.getChildList().size() > 0) {
                    // Example: a parameter items of type "array<object>" with children sku and qty
                    // becomes {items: [{sku: {...}}, {qty: {...}}]}. With type "object" it becomes
                    // {items: {sku: {...}, qty: {...}}}.
                    if (type.toLowerCase(Locale.ROOT).contains("array")) {
                        JSONArray jsonArray = new JSONArray();
                        paramStr.put(paramName, jsonArray);
                        for (CosmicOpenAPIParam childParam : param.getChildList()) {
                            String childDesc = childParam.getDesc();
                            String childParamName = childParam.getParamName();
                            String childType = childParam.getParamType();
                            JSONObject childParamJson = new JSONObject();
                            childParamJson.put("type", childType);
                            childParamJson.put("desc", childDesc);
                            JSONObject parammStr = new JSONObject();
                            parammStr.put(childParamName, childParamJson);
                            jsonArray.add(parammStr);
                        }

                    } else {
                        JSONObject jsonJo = new JSONObject();
                        paramStr.put(paramName, jsonJo);
                        for (CosmicOpenAPIParam childParam : param.getChildList()) {
                            String childDesc = childParam.getDesc();
                            String childParamName = childParam.getParamName();
                            String childType = childParam.getParamType();
                            JSONObject childParamJson = new JSONObject();
                            childParamJson.put("type", childType);
                            childParamJson.put("desc", childDesc);
                            JSONObject parammStr = new JSONObject();
                            parammStr.put(childParamName, childParamJson);
                            jsonJo.putAll(parammStr);
                        }
                    }

                }

            }
            for (Map map : headers) {

            }
        }
        return openApis;
    }

    /**
     * Describes each configured tool as one or more functions, by tool type. OpenAPI tools yield
     * one function per operation in their swagger schema. RESTful and MCP tools yield one per
     * operation parsed from the config tag, filtered by the selected operation. An internal MCP
     * tool yields one function built from the platform API whose id is the selected operation. A
     * platform action yields one function from the config tag's inputParams. The stored key values
     * are "operationId&toolNumber", "apiId&toolNumber" or "name&toolNumber", all with the TOOL
     * type, and toolFunction splits them back.
     */
    public static JSONArray toolToFunction(String chatSessionId, List<Tool> toolList, JSONArray functionTools) {
        JSONArray tools = new JSONArray();
        if (toolList != null) {
            for (Tool tool : toolList) {
                String name = tool.getName();
                String toolNumber = tool.getNumber();
                String desc = tool.getDescription();
                String type = tool.getType();
                String toolSelected = tool.getSelected();
                String operationId = "";
                String operationName = "";
                // The selected JSON names the chosen operation under "operations" and its label
                // under "operationName". With no selection both stay "", and a selection without
                // those keys gives null.
                if (StringUtils.isNotEmpty(toolSelected)) {
                    JSONObject jsonObject = JSONObject.parseObject(toolSelected);
                    operationId = jsonObject.getString("operations");
                    operationName = jsonObject.getString("operationName");
                }
                JSONObject congfitTag = tool.getConfigTag();
                if (type.equals(ToolConstant.ToolType.THIRD_OPENAPI.getType())
                        || type.equals(ToolConstant.ToolType.COSMIC_OPENAPI.getType())) {

                    // The components section is kept as JSON text so that $ref targets such as
                    // "#/components/schemas/Order" can be resolved while describing request
                    // bodies.
                    String swagger = congfitTag.getString("swaggerSchema");
                    JSONObject swaggerJson = JSONObject.parseObject(swagger);
                    JSONObject componentsJson = swaggerJson.getJSONObject("components");
                    String components = null;
                    if (componentsJson != null) {
                        components = JSONObject.toJSONString(componentsJson);
                    }
                    Map<String, OperationParam> operationParamMap = OpenAPIUtils.parseOperationParam(swagger);
                    for (Map.Entry<String, OperationParam> entry : operationParamMap.entrySet()) {
                        OperationParam operationParam = entry.getValue();
                        JSONObject toolJo = new JSONObject();
                        JSONObject functionToolJo = new JSONObject();
                        tools.add(toolJo);
                        // Example: operation getOrder of tool number shop_api is stored as
                        // "getOrder&shop_api".
                        String functionName = operationParam.getOperationId() + SPLITTAG + toolNumber;
                        String function = "";
                        //大模型返回的function名称
                        if (functionTools != null) {
                            function = genFunctionName(8);
                            functionTools.add(functionToolJo);
                        } else {
                            // Without a function-tool array every operation of the tool is named
                            // after the tool, so all of them map to the same cache key.
                            function = name;
                        }
                        // 保存映射关系
                        EngineCache.getAppCache(chatSessionId).put(function, functionName);
                        EngineCache.getAppCache(chatSessionId).put(String.format("%s%s%s", chatSessionId, "_", function), AgentSkillTypeEnum.TOOL.getId());
                        toolJo.put("name", function);
                        toolJo.put("desc", operationParam.getSummary());
                        functionToolJo.put("name", function);
                        functionToolJo.put("description", operationParam.getSummary());
                        List<Parameter> parameters = operationParam.getParameters();
                        JSONArray parametersJo = new JSONArray();
                        toolJo.put("param", parametersJo);

                        JSONObject properties = new JSONObject();
                        JSONObject functionPrameters = new JSONObject();
                        functionPrameters.put("type", "object");
                        functionToolJo.put("parameters", functionPrameters);
                        functionPrameters.put("properties", properties);

                        // Each path or query parameter becomes {name: {desc, type}}. A schema type
                        // "String" is rewritten to "string" on the parsed model itself.
                        for (Parameter parameter : parameters) {
                            JSONObject param = new JSONObject();
                            JSONObject paramVar = new JSONObject();
                            param.put(parameter.getName(), paramVar);
                            properties.put(parameter.getName(), paramVar);
                            paramVar.put("desc", parameter.getDescription());
                            if (parameter.getSchema() != null) {
                                if (parameter.getSchema().getType().equals("String")) {
                                    parameter.getSchema().setType("string");
                                }
                                paramVar.put("type", parameter.getSchema().getType());
                            }

                            parametersJo.add(param);
                        }
                        // Each request body content type goes through its own helper. JSON bodies
                        // keep their nested structure, while form-encoded and multipart bodies are
                        // flattened to a list of {name, dataType}. Other content types add
                        // nothing.
                        RequestBody requestBody = operationParam.getRequestBody();
                        if (requestBody != null) {
                            Map<String, MediaType> content = requestBody.getContent();
                            if (content != null && !content.isEmpty()) {
                                List<String> contentTypes = new ArrayList<>(content.keySet());
                                for (String contentType : contentTypes) {
                                    MediaType mediaType = content.get(contentType);
                                    JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(mediaType));
                                    if (jsonObject == null) {
                                        continue;
                                    }
                                    JSON json = null;
                                    if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_JSON.getType())) {
                                        json = handlerApplicationJSON(components, jsonObject);
                                    } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.X_WWW_FORM_URLENCODED.getType())) {
                                        json = handlerBodyURLEncodedParam(components, contentType, jsonObject);
                                    } else if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.MULTIPART_FORM_DATA.getType())) {
                                        json = handlerBodyURLEncodedParam(components, contentType, jsonObject);
                                    }

                                    if (json != null) {
                                        parametersJo.add(json);
                                    }
                                }

                            }
                        }

                        // Every object-shaped parameter entry and body description is merged into
                        // the flat properties object, so a later entry with the same name replaces
                        // an earlier one. Array entries stay in the "param" list only.
                        for (int i = 0; i < parametersJo.size(); i++) {
                            if (parametersJo.get(i) instanceof JSONObject) {
                                JSONObject json = parametersJo.getJSONObject(i);
                                properties.putAll(json);
                            }
                        }
                    }
                } else if (type.equals(ToolConstant.ToolType.RESTFUL_API.getType()) || type.equals(ToolConstant.ToolType.MCP_TOOL.getType())) {
                    // The selected operation id is passed as a filter. When the selection has no
                    // "operations" key, an empty array is passed instead.
                    Map<String, OperationParam> operationParamMap = OpenAPIUtils.parserRestfulOperationParam(congfitTag, operationId == null ? new String[0] : new String[]{operationId});
                    for (Map.Entry<String, OperationParam> entry : operationParamMap.entrySet()) {
                        OperationParam operationParam = entry.getValue();
                        JSONObject toolJo = new JSONObject();
                        JSONObject functionToolJo = new JSONObject();
                        String function = "";
                        //大模型返回的function名称
                        if (functionTools != null) {
                            functionTools.add(functionToolJo);
                            function = genFunctionName(8);
                        } else {
                            // Without a function-tool array the function is named after the
                            // selected operation's label.
                            function = operationName;
                        }
                        tools.add(toolJo);
                        String functionName = operationParam.getOperationId() + SPLITTAG + toolNumber;
                        // 保存映射关系
                        EngineCache.getAppCache(chatSessionId).put(function, functionName);
                        EngineCache.getAppCache(chatSessionId).put(String.format("%s%s%s", chatSessionId, "_", function), AgentSkillTypeEnum.TOOL.getId());
                        toolJo.put("name", function);
                        toolJo.put("desc", operationParam.getSummary());
                        functionToolJo.put("name", function);
                        functionToolJo.put("description", operationParam.getSummary());
                        List<Parameter> parameters = operationParam.getParameters();
                        JSONArray parametersJo = new JSONArray();
                        toolJo.put("param", parametersJo);

                        JSONObject properties = new JSONObject();
                        JSONObject functionPrameters = new JSONObject();
                        functionPrameters.put("type", "object");
                        functionToolJo.put("parameters", functionPrameters);
                        functionPrameters.put("properties", properties);

                        for (Parameter parameter : parameters) {
                            JSONObject param = new JSONObject();
                            JSONObject paramVar = new JSONObject();
                            param.put(parameter.getName(), paramVar);
                            properties.put(parameter.getName(), paramVar);
                            paramVar.put("desc", parameter.getDescription());
                            if (parameter.getSchema() != null) {
                                if (parameter.getSchema().getType().equals("String")) {
                                    parameter.getSchema().setType("string");
                                }
                                paramVar.put("type", parameter.getSchema().getType());
                            }
                            parametersJo.add(param);
                        }
                        RequestBody requestBody = operationParam.getRequestBody();
                        if (requestBody != null) {
                            Map<String, MediaType> content = requestBody.getContent();
                            if (content != null && !content.isEmpty()) {
                                List<String> contentTypes = new ArrayList<>(content.keySet());
                                for (String contentType : contentTypes) {
                                    MediaType mediaType = content.get(contentType);
                                    JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(mediaType));
                                    if (jsonObject == null) {
                                        continue;
                                    }
                                    // Body schemas here go through OpenAPIProtocolUtils instead of
                                    // the local helpers, and its result is added whole to the
                                    // param list.
                                    Schema schema = mediaType.getSchema();
                                    JSONObject schemaObj = JSONObject.parseObject(JSONObject.toJSONString(schema));
                                    JSON outputSchema = OpenAPIProtocolUtils.getSchemaJSONAndType(schemaObj);
                                    parametersJo.add(outputSchema);
                                }

                            }
                        }

                        // JSON objects in the param list are merged into properties, so body
                        // fields appear as top-level properties. Array entries stay in the param
                        // list only.
                        for (int i = 0; i < parametersJo.size(); i++) {
                            if(parametersJo.get(i) instanceof JSONObject){
                                JSONObject json = parametersJo.getJSONObject(i);
                                properties.putAll(json);
                                continue;
                            }
                            if (parametersJo.get(i) instanceof JSONArray) {
                                JSONArray jsonArray = parametersJo.getJSONArray(i);
                                for(int j=0;j<jsonArray.size();j++){
                                }
                            }
                        }
                    }
                } else if (type.equals(ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                    // For internal MCP tools the selected operation holds a platform API id, so a
                    // tool with no selection fails to parse. This branch yields one function per
                    // tool and builds parameters the way openApiToFunction does.
                    Long apiId = Long.parseLong(operationId);
                    CosmicOpenAPIInfo openApi = CosmicOpenAPIUtils.parserCosmicOpenAPIInfo(apiId);
                    List<CosmicOpenAPIParam> params = openApi.getRequest();
                    List<Map<String, String>> headers = openApi.getHeaders();
                    JSONArray paramArray = new JSONArray();
                    JSONObject functionToolJo = new JSONObject();
                    String function = "";
                    //大模型返回的function名称
                    if (functionTools != null) {
                        function = genFunctionName(8);
                        functionTools.add(functionToolJo);
                    } else {
                        function = openApi.getName();
                    }
                    // The key value is "apiId&toolNumber", which toolFunction reads back by
                    // parsing the first half as the API id.
                    String functionName = apiId + SPLITTAG + tool.getNumber();
                    // 保存映射关系
                    EngineCache.getAppCache(chatSessionId).put(String.format("%s%s%s", chatSessionId, "_", function), AgentSkillTypeEnum.TOOL.getId());
                    functionToolJo.put("name", function);
                    EngineCache.getAppCache(chatSessionId).put(function, functionName);
                    JSONObject openApiJo = new JSONObject();
                    tools.add(openApiJo);
                    openApiJo.put("name", function);
                    // The tool's own description is used unless the API's description is empty, in
                    // which case the API name replaces it.
                    String openApiDesc = openApi.getDescription();
                    if (openApiDesc == null || openApiDesc.length() == 0) {
                        desc = openApi.getName();
                    }
                    openApiJo.put("desc", desc);
                    functionToolJo.put("description", desc);
                    JSONObject properties = new JSONObject();
                    JSONObject functionPrameters = new JSONObject();
                    functionPrameters.put("type", "object");
                    functionToolJo.put("parameters", functionPrameters);
                    functionPrameters.put("properties", properties);
                    for (CosmicOpenAPIParam param : params) {
                        JSONObject paramJo = new JSONObject();
                        String paramDesc = param.getDesc();
                        String paramName = param.getParamName();
                        String openApiType = param.getParamType();
                        paramJo.put("type", openApiType);
                        paramJo.put("desc", paramDesc);
                        JSONObject paramStr = new JSONObject();
                        openApiJo.put("param", paramArray);
                        paramStr.put(paramName, paramJo);
                        paramArray.add(paramStr);
                        properties.put(paramName, paramStr);
                        //子节点
                        if (param.getChildList().size() > 0) {
                            if (openApiType != null && openApiType.toLowerCase(Locale.ROOT).contains("array")) {
                                JSONArray jsonArray = new JSONArray();
                                paramStr.put(paramName, jsonArray);
                                for (CosmicOpenAPIParam childParam : param.getChildList()) {
                                    String childDesc = childParam.getDesc();
                                    String childParamName = childParam.getParamName();
                                    String childType = childParam.getParamType();
                                    JSONObject childParamJson = new JSONObject();
                                    childParamJson.put("type", childType);
                                    childParamJson.put("desc", childDesc);
                                    JSONObject parammStr = new JSONObject();
                                    parammStr.put(childParamName, childParamJson);
                                    jsonArray.add(parammStr);
                                }

                            } else {
                                JSONObject jsonJo = new JSONObject();
                                paramStr.put(paramName, jsonJo);
                                for (CosmicOpenAPIParam childParam : param.getChildList()) {
                                    String childDesc = childParam.getDesc();
                                    String childParamName = childParam.getParamName();
                                    String childType = childParam.getParamType();
                                    JSONObject childParamJson = new JSONObject();
                                    childParamJson.put("type", childType);
                                    childParamJson.put("desc", childDesc);
                                    JSONObject parammStr = new JSONObject();
                                    parammStr.put(childParamName, childParamJson);
                                    jsonJo.putAll(parammStr);
                                }
                            }

                        }

                    }
                    for (Map map : headers) {

                    }
                } else if (type.equals(ToolConstant.ToolType.COSMIC_ACTION.getType())) {

                        // Platform action parameters come from the config tag's inputParams array.
                        // Each item supplies paramName, paramType and paramDesc, with "String"
                        // rewritten to "string".
                        JSONArray inputs = congfitTag.getJSONArray("inputParams");
                        JSONObject toolJo = new JSONObject();
                        // The key value is "toolName&toolNumber". toolFunction reads the second
                        // half as the tool number and does not use the first half for this type.
                        String functionName = name + SPLITTAG + toolNumber;
                        JSONObject functionToolJo = new JSONObject();
                        String function = "";
                        //大模型返回的function名称
                        if (functionTools != null) {
                            function = genFunctionName(8);
                            functionTools.add(functionToolJo);
                        } else {
                            function = name;
                        }
                        // 保存映射关系
                        EngineCache.getAppCache(chatSessionId).put(function, functionName);
                        EngineCache.getAppCache(chatSessionId).put(String.format("%s%s%s", chatSessionId, "_", function), AgentSkillTypeEnum.TOOL.getId());
                        toolJo.put("name", function);
                        toolJo.put("desc", desc);
                        functionToolJo.put("name", function);
                        functionToolJo.put("description", desc);
                        JSONObject properties = new JSONObject();
                        JSONObject functionPrameters = new JSONObject();
                        functionPrameters.put("type", "object");
                        functionToolJo.put("parameters", functionPrameters);
                        functionPrameters.put("properties", properties);
                        JSONArray parametersJo = new JSONArray();
                        toolJo.put("param", parametersJo);
                        tools.add(toolJo);
                        for (int i = 0; i < inputs.size(); i++) {
                            JSONObject param = new JSONObject();
                            JSONObject paramVar = new JSONObject();
                            param.put("type", inputs.getJSONObject(i).getString("paramType"));
                            if (param.getString("type").equals("String")) {
                                param.put("type", "string");
                            }
                            param.put("desc", inputs.getJSONObject(i).getString("paramDesc"));
                            paramVar.put(inputs.getJSONObject(i).getString("paramName"), param);
                            // properties gets the bare {type, desc} object, while the param list
                            // gets it wrapped under the parameter name.
                            properties.put(inputs.getJSONObject(i).getString("paramName"), param);
                            parametersJo.add(paramVar);
                        }


                }
            }
        }
        return tools;
    }

    /**
     * Precondition: $ref starts with pre, because only the length of pre is used.
     * ("#/components/schemas/", "#/components/schemas/Pet") gives "Pet".
     */
    public static String parseSchemaName(String pre, String $ref) {
        return $ref.substring(pre.length());
    }

    /**
     * Looks up a schema by name in components and describes it with a fresh XML config.
     */
    public static JSON getSchemaJSON(String components, String schemaName, String type) {
        return getSchemaJSON(components, schemaName, type, new JSONObject());
    }

    /**
     * Describes an inline schema that has no property name, with a fresh XML config.
     */
    public static JSON getSchemaJSON(String components, JSONObject schema, String type) {
        return getSchemaJSON(components, null, schema, type, new JSONObject());
    }

    /*
        支持递归解析，目前适用于Application/Json格式的Body参数
     */
    public static JSON getSchemaJSON(String components, String propName, JSONObject schema, String type, JSONObject xmlConfig) {
        // Only object and array schemas produce a description. An object gives a JSONObject of its
        // properties, an array gives a JSONArray from its items, and any other type gives null.
        JSON data = null;
        String schemaType = schema.getString("type");
        if (StringUtils.equalsIgnoreCase(schemaType, "object")) {
            JSONObject props = schema.getJSONObject("properties");
            data = handlerProperties(components, props, type, xmlConfig);
        } else if (StringUtils.equalsIgnoreCase(schemaType, "array")) {
            data = handlerItems(components, propName, schema, type, xmlConfig);
        }
        return data;

    }

    /**
     * Resolves schemaName in the components' schemas and describes it like the inline variant. An
     * unknown name, empty components, or a schema that is neither object nor array gives null. For
     * arrays the schema name is passed as the property name when XML settings are recorded.
     */
    public static JSON getSchemaJSON(String components, String schemaName, String type, JSONObject xmlConfig) {
        JSON data = null;
        // The components text is parsed again on every lookup, including each nested $ref.
        Map<String, JSONObject> stringJSONObjectMap = parseSchema(components);
        if (stringJSONObjectMap != null && !stringJSONObjectMap.isEmpty()) {
            JSONObject schema = stringJSONObjectMap.get(schemaName);
            if (schema != null) {
                String schemaType = schema.getString("type");
                if (StringUtils.equalsIgnoreCase(schemaType, "object")) {
                    JSONObject props = schema.getJSONObject("properties");
                    data = handlerProperties(components, props, type, xmlConfig);
                } else if (StringUtils.equalsIgnoreCase(schemaType, "array")) {
                    data = handlerItems(components, schemaName, schema, type, xmlConfig);
                }
            }
        }
        return data;
    }


    /**
     * Returns the components' schemas keyed by name. Empty text, empty components, or a missing or
     * empty schemas section each give an empty map, never null.
     */
    public static Map<String, JSONObject> parseSchema(String componentsJson) {
        Map<String, JSONObject> stringJSONObjectMap = new HashMap<>();
        if (StringUtils.isEmpty(componentsJson)) {
            return new HashMap<>();
        }
        JSONObject components = JSONObject.parseObject(componentsJson);
        if (components == null || components.isEmpty()) {
            return stringJSONObjectMap;
        }
        JSONObject schemas = components.getJSONObject("schemas");
        if (schemas == null || schemas.isEmpty()) {
            return stringJSONObjectMap;
        }
        for (String schemaName : schemas.keySet()) {
            stringJSONObjectMap.put(schemaName, schemas.getJSONObject(schemaName));
        }
        return stringJSONObjectMap;
    }

    /**
     * Returns the xml.name of a referenced schema, or "" when the schema is unknown or has no xml
     * block. For example, a Pet schema with xml {name: "pet"} gives "pet".
     */
    public static String parseRefXMLNode(String components, String $ref) {
        String nodeName = "";
        String schemaName = parseSchemaName("#/components/schemas/", $ref);
        Map<String, JSONObject> stringJSONObjectMap = parseSchema(components);
        if (stringJSONObjectMap != null && !stringJSONObjectMap.isEmpty()) {
            JSONObject schema = stringJSONObjectMap.get(schemaName);
            if (schema != null && schema.containsKey("xml")) {
                nodeName = schema.getJSONObject("xml").getString("name");
            }
        }
        return nodeName;
    }


    /**
     * Records XML node settings for an array property, then describes its items. This applies only
     * to application/xml content. If the schema's xml block marks it wrapped, the node name comes
     * from the items' xml name or from the xml name of the items' $ref schema. With no xml block,
     * the name comes from the items' $ref schema. The name and wrapped flag are stored in
     * xmlConfig under propName, for example {tags: {_$XML_NODE_NAME$_: "tag", _$XML_WRAPPED$_:
     * true}}. Other content types leave xmlConfig untouched.
     */
    public static JSONArray handlerItems(String components, String propName, JSONObject schema, String contentType, JSONObject xmlConfig) {
        //Application/XML
        String xmlNodeName = "";
        boolean wrapped = Boolean.FALSE;
        if (StringUtils.equalsIgnoreCase(contentType, ToolConstant.ContentType.APPLICATION_XML.getType())) {
            if (schema.containsKey("xml")) {
                JSONObject xml = schema.getJSONObject("xml");
                if (xml != null) {
                    if (xml.containsKey("wrapped")) {
                        wrapped = xml.getBoolean("wrapped");
                    }
                    if (wrapped) {
                        JSONObject itemsObj = schema.getJSONObject("items");
                        if (itemsObj.containsKey("xml")) {
                            JSONObject xmlObj = itemsObj.getJSONObject("xml");
                            if (xmlObj != null) {
                                if (xmlObj.containsKey("name")) {
                                    xmlNodeName = xmlObj.getString("name");
                                }
                            }
                        } else if (itemsObj.containsKey("$ref")) {
                            xmlNodeName = parseRefXMLNode(components, itemsObj.getString("$ref"));
                        }
                    }
                }
            } else {
                JSONObject items = schema.getJSONObject("items");
                if (items != null && items.containsKey("$ref")) {
                    xmlNodeName = parseRefXMLNode(components, items.getString("$ref"));
                }
            }
            if (!StringUtils.isEmpty(propName)) {
                JSONObject config = new JSONObject();
                config.put("_$XML_NODE_NAME$_", xmlNodeName);
                config.put("_$XML_WRAPPED$_", wrapped);
                xmlConfig.put(propName, config);
            }
        }
        return parseItems(components, propName, schema, contentType, xmlConfig);

    }


    /**
     * Describes an array's items as a one-element JSONArray. A $ref is resolved by schema name,
     * and an inline object gives its properties. A nested array recurses through handlerItems with
     * the items as the new array schema. Integer, number, boolean and string items give {type,
     * description}, with the description taken from the outer array schema. Any other item type
     * gives an empty array. Example: {type: array, description: "ids", items: {type: integer}}
     * gives [{type: integer, description: ids}].
     */
    public static JSONArray parseItems(String components, String propName, JSONObject schema, String contentType, JSONObject xmlConfig) {
        JSONObject items = schema.getJSONObject("items");
        JSONArray data = new JSONArray();
        if (items.containsKey("$ref")) {
            String ref = items.getString("$ref");
            String schemaName = parseSchemaName("#/components/schemas/", ref);
            JSON json = getSchemaJSON(components, schemaName, contentType,xmlConfig);
            data.add(json);
        } else {
            String itemType = items.getString("type");
            String desc = schema.getString("description");
            if (StringUtils.equalsIgnoreCase(itemType, "object")) {
                JSONObject itemProps = items.getJSONObject("properties");
                JSONObject item = handlerProperties(components, itemProps, contentType,xmlConfig);
                data.add(item);
            } else if ("array".equalsIgnoreCase(itemType)) {
                JSONObject itemsObj = items.getJSONObject("items");
                JSONArray array = handlerItems(components, propName, items, contentType, xmlConfig);
                data.add(array);
            } else if ("integer".equalsIgnoreCase(itemType)) {
                JSONObject item = new JSONObject();
                item.put("type", itemType);
                item.put("description", desc);
                data.add(item);
            } else if ("number".equalsIgnoreCase(itemType)) {
                JSONObject item = new JSONObject();
                item.put("type", itemType);
                item.put("description", desc);
                data.add(item);
            } else if ("boolean".equalsIgnoreCase(itemType)) {
                JSONObject item = new JSONObject();
                item.put("type", itemType);
                item.put("description", desc);
                data.add(item);
            } else if ("string".equalsIgnoreCase(itemType)) {
                JSONObject item = new JSONObject();
                // String items are written as lower-case "string", since the type match above
                // ignores case.
                item.put("type", "string");
                item.put("description", desc);
                data.add(item);
            }
        }
        return data;
    }

    /**
     * Resolves a $ref to its schema object. Returns an empty JSONObject when components has no
     * schemas, but null when schemas exist and the name is absent.
     */
    public static JSONObject getRefSchema(String components, String $ref) {
        String schemaName = parseSchemaName("#/components/schemas/", $ref);
        Map<String, JSONObject> stringJSONObjectMap = parseSchema(components);
        if (stringJSONObjectMap != null && !stringJSONObjectMap.isEmpty()) {
            return stringJSONObjectMap.get(schemaName);
        }
        return new JSONObject();
    }


    /**
     * Describes properties with a fresh XML config, so XML settings found at this level are not
     * passed back to the caller.
     */
    public static JSONObject handlerProperties(String components, JSONObject props, String contentType) {
        return handlerProperties(components, props, contentType, new JSONObject());
    }

    /**
     * Turns an OpenAPI properties map into a description keyed by property name. Scalar types give
     * {description, type}, with "string" forced to lower case. A nested object is described
     * recursively and stored under its own name inside its entry. An array replaces the entry with
     * its items' description. A $ref is resolved and its properties are nested like an object. An
     * unknown type without $ref leaves an empty object. Example: {id: {type: integer, description:
     * "key"}} gives {id: {description: key, type: integer}}.
     */
    public static JSONObject handlerProperties(String components, JSONObject props, String contentType, JSONObject xmlConfig) {
        JSONObject data = new JSONObject();
        if (props != null && !props.isEmpty()) {
            for (String propName : props.keySet()) {
                JSONObject prop = props.getJSONObject(propName);
                String type = prop.getString("type");
                String desc = prop.getString("description");
                JSONObject propData = new JSONObject();
                data.put(propName, propData);
                if ("string".equalsIgnoreCase(type)) {
                    propData.put("description", desc);
                    propData.put("type", "string");
                } else if ("integer".equalsIgnoreCase(type)) {
                    propData.put("description", desc);
                    propData.put("type", type);
                } else if ("number".equalsIgnoreCase(type)) {
                    propData.put("description", desc);
                    propData.put("type", type);
                } else if ("boolean".equalsIgnoreCase(type)) {
                    propData.put("description", desc);
                    propData.put("type", type);
                } else if ("object".equalsIgnoreCase(type)) {
                    // Nested objects use the three-argument overload, so array XML settings inside
                    // them go to a fresh config and not to xmlConfig.
                    JSONObject subProps = prop.getJSONObject("properties");
                    JSONObject subPropsData = handlerProperties(components, subProps, contentType);
                    propData.put(propName, subPropsData);
                } else if ("array".equalsIgnoreCase(type)) {
                    JSONArray array = handlerItems(components, propName, prop, contentType, xmlConfig);
                    data.put(propName, array);
                } else if (prop.containsKey("$ref")) {
                    String ref = prop.getString("$ref");
                    JSONObject schema = getRefSchema(components, ref);
                    JSONObject subProps = schema.getJSONObject("properties");
                    JSONObject subPropsData = handlerProperties(components, subProps, contentType, xmlConfig);
                    propData.put(propName, subPropsData);
                }
            }
        }
        return data;
    }


    /*
        支持递归解析，目前适用于Application/Json格式的Body参数
     */
    public static JSON handlerApplicationJSON(String components, JSONObject mediaType) {
        // Describes a JSON request body from its media type. A schema $ref is resolved through
        // components by name, and an inline schema is described directly. A media type without a
        // schema gives null.
        JSONObject schema = mediaType.getJSONObject("schema");
        JSON data = null;
        if (schema != null) {
            String $ref = schema.getString("$ref");
            if (!StringUtils.isEmpty($ref)) {
                String schemaName = parseSchemaName("#/components/schemas/", $ref);
                data = getSchemaJSON(components, schemaName, ToolConstant.ContentType.APPLICATION_JSON.getType());
            } else {
                data = getSchemaJSON(components, schema, ToolConstant.ContentType.APPLICATION_JSON.getType());
            }
        }
        return data;
    }

    /**
     * Flattens a schema description into a list of {name, dataType}. For an array only the first
     * element is used, and an empty array gives an empty list.
     */
    public static JSONArray handlerProps(JSON json) {
        JSONArray params = new JSONArray();
        if (json != null) {
            if (json instanceof JSONObject) {
                JSONObject item = (JSONObject) json;
                handlerParameters(params, item);
            } else if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                if (array != null && !array.isEmpty()) {
                    JSONObject item = array.getJSONObject(0);
                    handlerParameters(params, item);
                }
            }
        }
        return params;
    }

    /**
     * dataType is the simple Java class name of each value. For example, a nested property
     * description gives "JSONObject" and an array description gives "JSONArray". A null value
     * produces an entry with only a name.
     */
    public static void handlerParameters(JSONArray params, JSONObject item) {
        for (String propName : item.keySet()) {
            JSONObject data = new JSONObject();
            Object value = item.get(propName);
            data.put("name", propName);
            if (value != null) {
                String typeName = value.getClass().getName();
                int length = typeName.lastIndexOf(".");
                String type = typeName.substring(length + 1);
                data.put("dataType", type);
            }
            params.add(data);
        }
    }

    /*
        支持递归解析，目前适用于application/x-www-form-urlencoded和multipart/form-data格式的Body参数
     */
    public static JSON handlerBodyURLEncodedParam(String components, String contentType, JSONObject mediaType) {
        // Describes a form-encoded or multipart body as a flat list of fields. The schema is
        // resolved by $ref or used inline, then described with the JSON content type, so no XML
        // settings are recorded. handlerProps then flattens it. A media type without a schema
        // gives null.
        JSONObject schema = mediaType.getJSONObject("schema");
        if (schema != null) {
            String $ref = schema.getString("$ref");
            if (!StringUtils.isEmpty($ref)) {
                String schemaName = parseSchemaName("#/components/schemas/", $ref);
                JSON data = getSchemaJSON(components, schemaName, ToolConstant.ContentType.APPLICATION_JSON.getType());
                return handlerProps(data);
            } else {
                JSON data = getSchemaJSON(components, schema, ToolConstant.ContentType.APPLICATION_JSON.getType());
                return handlerProps(data);
            }
        }
        return null;

    }

    public static BaseResult restCall(Map<String, Object> requestParams) {
        return null;
    }

    /**
     * Runs a platform action from a plain request map, outside the agent flow. toolId is parsed
     * from its text form and chatSessionId is taken as text. params, if present, is converted
     * through JSON into a map whose entries become the tool parameters, and no run ids are set.
     * When the result data can be read as a JSON object, that object replaces the data. Otherwise
     * the error message becomes the data.
     */
    public static BaseResult cosmicCall(Map<String, Object> requestParams) {
        BaseAPI cosmicAction = new BaseAPI();
        // A missing toolId becomes the text "null" and fails to parse; toolService validates it
        // before calling here.
        cosmicAction.setToolId(Long.parseLong(String.valueOf(requestParams.get("toolId"))));
        String chatSessionId = String.valueOf(requestParams.get("chatSessionId"));
        cosmicAction.setChatSessionId(chatSessionId);
        Object paramsObj = requestParams.get("params");
        JSONObject toolParams = new JSONObject();
        cosmicAction.setToolParams(toolParams);
        if (paramsObj != null) {
            Map<String,Object> params = JSON.parseObject(JSONObject.toJSONString(paramsObj),Map.class);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                toolParams.put(entry.getKey(), entry.getValue());
            }
        }

        BaseResult br = ToolServiceFactory.getService(cosmicAction).call();
        if (br != null) {
            if (br.getData() != null && br.getDataAsJSONObject() != null) {
                br.setData(br.getDataAsJSONObject());
            } else {
                br.setData(br.getErrMsg());
            }
        }
        return br;
    }

    /**
     * Collects every problem before failing, so one exception can report both a blank id and a bad
     * type, joined with "; ". The type must name a ToolType constant after upper-casing.
     */
    private static void validateParameters(String toolId, String toolType) {
        List<String> errors = new ArrayList<>();
        if (StringUtils.isBlank(toolId)) {
            errors.add("toolId cannot be null or empty");
        }
        if (StringUtils.isBlank(toolType)) {
            errors.add("toolType cannot be null or empty");
        } else {
            try {
                ToolConstant.ToolType.valueOf(toolType.toUpperCase());
            } catch (IllegalArgumentException e) {
                errors.add("invalid searchMode: " + toolType);
            }
        }
        if (!errors.isEmpty()) {
            String errorMessage = String.join("; ", errors);
            logger.error("Parameter validation failed: {}", errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Entry for direct tool calls from a request map. toolId and type are validated first, and a
     * failure throws IllegalArgumentException. Only platform actions are dispatched; any other
     * valid type is logged and returns null.
     */
    public static BaseResult toolService(Map<String, Object> requestParams) {
        logger.info("the requestParams is {}", requestParams.toString());
        Object toolId = requestParams.get("toolId");
        String type = String.valueOf(requestParams.get("type"));
        validateParameters(toolId == null ? "" : String.valueOf(toolId), type);
        switch (ToolConstant.ToolType.valueOf(type.toUpperCase())) {
            case COSMIC_ACTION:
                return cosmicCall(requestParams);
            default:
                logger.error("the tool type is not the cosmic or rest");
                return null;
        }
    }

}
