/*
 * Builds OpenAI chat-completions requests for generically configured models. It also holds the
 * static helpers the other OpenAI-format services share: splitting a "functioncall" input into
 * name and arguments, turning the "function" variable into a tools array, and parsing a reply.
 * buildPrompt takes sampling values from the aicc_llm record when one exists, fills the messages
 * via addMessages and attaches tools. parseOpenAIResult accepts a whole body or one streamed line,
 * rejects error bodies, reads usage, then reads the first choice's content, reasoning and tool
 * calls.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.FunctionCallResponse;
import kd.ai.gai.core.domain.llm.OpenAIProtocolLLMParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * OpenAI 协议通用大模型服务：请求体为 OpenAI chat/completions 格式，模型名与采样参数取自模型服务（aicc_llm）的参数配置。
 * 这里的回复解析（content、reasoning_content 思考内容、tool_calls、usage，流式与非流式）也供其它 OpenAI 兼容协议的模型使用。
 */
public class OpenAIProtocolService extends Azure35Service {

    private static final Log logger = LogFactory.getLog(OpenAIProtocolService.class);

    /**
     * Marks the user input of a function-call turn: "functioncall&lt;name&gt;&amp;&lt;arguments&gt;".
     */
    static final String FUNCTION_CALL_PREFIX = "functioncall";

    /**
     * Used only for whole bodies whose content carries its reasoning inline instead of in a
     * separate field.
     */
    private static final String THINK_START = "<think>";
    private static final String THINK_END = "</think>";

    public OpenAIProtocolService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        OpenAIProtocolLLMParam param = buildProtocolParam(promptBuildParam.getLlmStyle(), promptBuildParam.getCustomParamJson());
        param.setStream(promptBuildParam.isStream());
        param.setUser(promptBuildParam.getUser());
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // false is passed on to addHistoryMessage as noSeparateContext.
        int tokenCount = addMessages(promptBuildParam, list, false);
        param.setInPutToken(tokenCount);
        param.setMessages(list);
        JSONArray tools = toTools(promptBuildParam.getVariableMap());
        if (tools != null) {
            param.setTools(tools);
        }
        return param;
    }

    /**
     * Model and sampling values come from the aicc_llm record of this model. Without such a record
     * the custom JSON is used, or the protocol's default sampling values.
     */
    private OpenAIProtocolLLMParam buildProtocolParam(LlmStyle llmStyle, String customParamJson) {
        LlmStyle style = llmStyle == null ? LlmStyle.BALANCE : llmStyle;
        // Each call runs one query, and only whether a record with this model's number exists
        // decides the branch; the record's values are not read here.
        boolean configured = QueryServiceHelper.exists("aicc_llm",
                new QFilter[]{new QFilter("number", "=", getLlm().getNumber())});
        if (configured) {
            return new OpenAIProtocolLLMParam(style, getLlm(), customParamJson);
        }
        OpenAIProtocolLLMParam param = new OpenAIProtocolLLMParam();
        // Descriptors from the style defaults supply the starting values, with 0.01 and 0.8 as
        // fallbacks when a descriptor has no value.
        JSONObject defaults = param.getDefaultTypeParam(style);
        param.setTemperature(valueOf(defaults, "temperature", 0.01f));
        param.setTop_p(valueOf(defaults, "top_p", 0.8f));
        // Custom keys override the defaults one by one, and any key that is absent keeps its
        // default.
        if (StringUtils.isNotEmpty(customParamJson)) {
            JSONObject custom = JSON.parseObject(customParamJson);
            if (custom.containsKey("temperature")) {
                param.setTemperature(custom.getFloatValue("temperature"));
            }
            if (custom.containsKey("top_p")) {
                param.setTop_p(custom.getFloatValue("top_p"));
            }
            if (custom.containsKey("presence_penalty")) {
                param.setPresence_penalty(custom.getFloatValue("presence_penalty"));
            }
            if (custom.containsKey("frequency_penalty")) {
                param.setFrequency_penalty(custom.getFloatValue("frequency_penalty"));
            }
            if (custom.containsKey("max_tokens")) {
                param.setMax_tokens(custom.getInteger("max_tokens"));
            }
        }
        return param;
    }

    private static float valueOf(JSONObject descriptors, String key, float fallback) {
        // For example, {"temperature":{"value":0.7}} gives 0.7, while a null map, a non-object
        // descriptor or a missing "value" gives the fallback.
        Object descriptor = descriptors == null ? null : descriptors.get(key);
        if (descriptor instanceof JSONObject && ((JSONObject) descriptor).get("value") != null) {
            return ((JSONObject) descriptor).getFloatValue("value");
        }
        return fallback;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        return parseOpenAIResult(getLlm(), modelResultParam);
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        return new OpenAIProtocolLLMParam().getDefaultTypeParam(llmStyle == null ? LlmStyle.BALANCE : llmStyle);
    }

    /**
     * Fills list with the OpenAI-format messages (system prompt, knowledge, history, the current
     * input) the way the Azure OpenAI service does. A function-call input
     * ("functioncall&amp;name&amp;arguments") is sent as the arguments with the function name on the
     * message. Returns the estimated input tokens.
     */
    int addMessages(PromptBuildParam promptBuildParam, List<MessageItem4AzureBaiduTencentXf> list, boolean noSeparateContext) {
        String userInput = promptBuildParam.getUserInput() == null ? "" : promptBuildParam.getUserInput();
        // For example, "functioncall&search&{\"q\":1}" sends "{\"q\":1}" as the input, and
        // "search" is set as the name after the messages are built.
        String[] functionCall = splitFunctionCallInput(userInput);
        if (functionCall != null) {
            userInput = functionCall[1];
        }
        logger.info("构建提示，其中历史记录{}条，上下文{}条",
                promptBuildParam.getHistory() == null ? 0 : promptBuildParam.getHistory().size(),
                promptBuildParam.getChunkList() == null ? 0 : promptBuildParam.getChunkList().size());
        int tokenCount = addHistoryMessage(promptBuildParam.getReference(), promptBuildParam.getSystemPromptTemplate(),
                promptBuildParam.getVariableMap(), promptBuildParam.getHistory(), promptBuildParam.getChunkList(),
                userInput, list, noSeparateContext, promptBuildParam);
        // The last message added is taken to be the current input.
        if (functionCall != null && !list.isEmpty()) {
            list.get(list.size() - 1).setName(functionCall[0]);
        }
        return tokenCount;
    }

    /**
     * {name, arguments} of a function-call input, or null for ordinary input.
     */
    static String[] splitFunctionCallInput(String userInput) {
        // The prefix must open the string and is matched case-sensitively.
        if (userInput == null || !userInput.startsWith(FUNCTION_CALL_PREFIX)) {
            return null;
        }
        // The limit of 3 keeps any "&" inside the arguments: "functioncall&f&a&b" gives name "f"
        // and arguments "a&b". An input with fewer than two "&" is treated as ordinary text.
        String[] parts = userInput.split("&", 3);
        if (parts.length < 3) {
            return null;
        }
        return new String[]{parts[1], parts[2]};
    }

    /**
     * The tool definitions of the "function" variable (a JSON array of function definitions),
     * each wrapped as {"type":"function","function":definition}; null when there are none.
     */
    static JSONArray toTools(Map<String, String> variableMap) {
        // Null is returned for a missing map, an empty variable or an empty array, so callers
        // leave tools unset.
        if (variableMap == null) {
            return null;
        }
        String functions = variableMap.get("function");
        if (StringUtils.isEmpty(functions)) {
            return null;
        }
        // A malformed string makes parseArray throw, and nothing here catches it.
        JSONArray definitions = JSON.parseArray(functions);
        if (definitions == null || definitions.isEmpty()) {
            return null;
        }
        JSONArray tools = new JSONArray();
        for (int i = 0; i < definitions.size(); i++) {
            JSONObject definition = definitions.getJSONObject(i);
            // Entries already in tool form pass through unchanged. A bare definition such as
            // {"name":"f"} becomes {"type":"function","function":{"name":"f"}}, and the ordered
            // JSONObject keeps "type" first when serialized.
            if (definition.containsKey("type") && definition.containsKey("function")) {
                tools.add(definition);
            } else {
                JSONObject tool = new JSONObject(true);
                tool.put("type", "function");
                tool.put("function", definition);
                tools.add(tool);
            }
        }
        return tools;
    }

    /**
     * Parses one OpenAI-compatible reply: a whole response body, or one streamed line (with or
     * without its "data:" prefix).
     * <ul>
     * <li>Stream: the end line "[DONE]" gives a result with neither content nor think. A line of
     * reasoning only gives think with null content; any other line gives content ("" when it
     * carries no text, such as a role, usage or finish line). Tool-call deltas are returned as
     * function call responses and, for the agents, as "function.name&amp;..." /
     * "function.arguments&amp;..." content.</li>
     * <li>Whole body: message content (or, for a tool call without text, the first call's JSON),
     * reasoning_content (or a leading &lt;think&gt; block) as think, tool calls, finish reason and
     * usage.</li>
     * </ul>
     * An error body or a body without choices throws KDBizException.
     */
    static ModelResult parseOpenAIResult(LLM llm, ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        // An empty streamed line gives content "" so blank lines between events do not end the
        // stream; an empty whole body throws.
        if (StringUtils.isEmpty(result)) {
            if (stream) {
                modelResult.setContent("");
                return modelResult;
            }
            throw wrongResult(llm, result);
        }
        String body = result.trim();
        // Streamed lines such as "data: {...}" are reduced to "{...}"; other bodies are only
        // trimmed.
        if (body.startsWith("data:")) {
            body = body.substring(5).trim();
        }
        if (stream && body.isEmpty()) {
            modelResult.setContent("");
            return modelResult;
        }
        // The end marker returns with content left null, which callers can tell apart from the ""
        // of an empty chunk.
        if (stream && "[DONE]".equalsIgnoreCase(body)) {
            return modelResult;
        }
        JSONObject json;
        // A reply that is not JSON, such as an error page, is reported with the raw text.
        try {
            json = JSON.parseObject(body);
        } catch (RuntimeException e) {
            throw wrongResult(llm, result);
        }
        if (json == null) {
            throw wrongResult(llm, result);
        }
        // Errors are checked before usage and choices, so an error body never reaches the
        // missing-choices path.
        checkError(llm, json, result);
        // Usage is read first, so a final streamed chunk with usage but empty choices still
        // returns its counts, with content "".
        readUsage(json, modelResult);
        JSONArray choices = json.getJSONArray("choices");
        if (choices == null || choices.isEmpty()) {
            if (stream) {
                modelResult.setContent("");
                return modelResult;
            }
            throw wrongResult(llm, result);
        }
        // Only the first choice is read; any further choices are ignored.
        JSONObject choice = choices.getJSONObject(0);
        String finishReason = choice.getString("finish_reason");
        if (StringUtils.isNotEmpty(finishReason)) {
            modelResult.setFinish_reason(finishReason);
        }
        // Streamed chunks normally carry "delta" and whole bodies "message"; the other key is
        // tried when the expected one is missing.
        JSONObject message = choice.getJSONObject(stream ? "delta" : "message");
        if (message == null) {
            message = choice.getJSONObject(stream ? "message" : "delta");
        }
        if (message == null) {
            if (stream) {
                modelResult.setContent("");
                return modelResult;
            }
            throw wrongResult(llm, result);
        }
        String content = message.getString("content");
        String reasoning = message.getString("reasoning_content");
        // Some services name the field "reasoning" instead.
        if (reasoning == null) {
            reasoning = message.getString("reasoning");
        }
        List<FunctionCallResponse> toolCalls = readToolCalls(message.getJSONArray("tool_calls"));
        if (!toolCalls.isEmpty()) {
            modelResult.setFunctionCallResponseList(toolCalls);
        }
        if (stream) {
            // In a stream, content wins over reasoning, and reasoning over a tool call; a chunk
            // with both content and reasoning returns only the content.
            if (StringUtils.isNotEmpty(content)) {
                modelResult.setContent(content);
            } else if (StringUtils.isNotEmpty(reasoning)) {
                modelResult.setThink(reasoning);
            } else if (!toolCalls.isEmpty()) {
                // Only the first tool call becomes text. For example, name "f" with arguments "{"
                // gives "function.name&ffunction.arguments&{", with no separator between the
                // parts.
                modelResult.setContent(toolCallText(toolCalls.get(0)));
            } else {
                modelResult.setContent("");
            }
            return modelResult;
        }
        // Applies only when there is no reasoning field. For example, "<think>plan</think>Answer"
        // gives think "plan" and content "Answer"; the split is at the first closing tag.
        if (reasoning == null && content != null && content.trim().startsWith(THINK_START) && content.contains(THINK_END)) {
            String trimmed = content.trim();
            int end = trimmed.indexOf(THINK_END);
            reasoning = trimmed.substring(THINK_START.length(), end).trim();
            content = trimmed.substring(end + THINK_END.length()).trim();
        }
        if (reasoning != null) {
            modelResult.setThink(reasoning);
        }
        // Content "" is still kept. Null content with tool calls uses the first call's raw JSON as
        // content, and with neither present the reply is rejected.
        if (content != null) {
            modelResult.setContent(content);
        } else if (message.getJSONArray("tool_calls") != null && !message.getJSONArray("tool_calls").isEmpty()) {
            modelResult.setContent(message.getJSONArray("tool_calls").getJSONObject(0).toJSONString());
        } else {
            throw wrongResult(llm, result);
        }
        return modelResult;
    }

    private static void checkError(LLM llm, JSONObject json, String raw) {
        // The error may be an object with a message or any other value, which is then stringified.
        Object error = json.get("error");
        if (error != null) {
            String msg = error instanceof JSONObject ? ((JSONObject) error).getString("message") : error.toString();
            throw new KDBizException(ResManager.loadKDString("%1$s返回错误:%2$s", "OpenAIProtocolService_1", "ai-gai-core",
                    llm == null ? "" : llm.getNumber(), msg == null ? raw : msg));
        }
        // Some OpenAI-compatible services report failures as a non-zero "code" with a message.
        Object code = json.get("code");
        // For example, {"code":"401","message":"x"} without choices throws with "x". Codes 0, 200
        // or "success" in any case pass, as does any body that has choices.
        if (code != null && json.get("choices") == null && !"0".equals(code.toString())
                && !"200".equals(code.toString()) && !"success".equalsIgnoreCase(code.toString())) {
            String msg = json.getString("message");
            throw new KDBizException(ResManager.loadKDString("%1$s返回错误:%2$s", "OpenAIProtocolService_1", "ai-gai-core",
                    llm == null ? "" : llm.getNumber(), msg == null ? raw : msg));
        }
    }

    private static void readUsage(JSONObject json, ModelResult modelResult) {
        JSONObject usage = json.getJSONObject("usage");
        if (usage == null) {
            return;
        }
        // Each count is set only when the reply includes it; absent counts stay unset.
        if (usage.get("prompt_tokens") != null) {
            modelResult.setPromptTokens(usage.getLong("prompt_tokens"));
        }
        if (usage.get("completion_tokens") != null) {
            modelResult.setCompletionTokens(usage.getLong("completion_tokens"));
        }
        if (usage.get("total_tokens") != null) {
            modelResult.setTotalTokens(usage.getLong("total_tokens"));
        }
    }

    private static List<FunctionCallResponse> readToolCalls(JSONArray toolCalls) {
        List<FunctionCallResponse> list = new ArrayList<>(1);
        if (toolCalls == null) {
            return list;
        }
        for (int i = 0; i < toolCalls.size(); i++) {
            JSONObject call = toolCalls.getJSONObject(i);
            if (call == null) {
                continue;
            }
            JSONObject function = call.getJSONObject("function");
            // A call without a function object gives null name and arguments.
            FunctionCallResponse response = new FunctionCallResponse(call.getString("id"),
                    function == null ? null : function.getString("name"),
                    function == null ? null : function.getString("arguments"));
            // Streamed deltas carry index to show which call a fragment belongs to; without it,
            // the array position is used.
            response.setIndex(call.containsKey("index") ? call.getInteger("index") : i);
            if (StringUtils.isNotEmpty(call.getString("type"))) {
                response.setType(call.getString("type"));
            }
            list.add(response);
        }
        return list;
    }

    /**
     * The agents' streamed tool-call text: "function.name&amp;name" and/or
     * "function.arguments&amp;arguments".
     */
    private static String toolCallText(FunctionCallResponse call) {
        StringBuilder sb = new StringBuilder();
        if (call.getFunction() != null) {
            if (StringUtils.isNotEmpty(call.getFunction().getName())) {
                sb.append("function.name&").append(call.getFunction().getName());
            }
            if (StringUtils.isNotEmpty(call.getFunction().getArguments())) {
                sb.append("function.arguments&").append(call.getFunction().getArguments());
            }
        }
        return sb.toString();
    }

    private static KDBizException wrongResult(LLM llm, String result) {
        // The raw reply, which may be null or empty, is placed into the message.
        return new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "OpenAIProtocolService_0", "ai-gai-core",
                llm == null ? "" : llm.getNumber(), result));
    }

}
