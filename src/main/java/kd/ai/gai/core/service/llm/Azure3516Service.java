/*
 * Builds a role-tagged message list for a chat-completion style endpoint and parses its replies
 * into a ModelResult. buildPrompt fills the system template, starts from the current user message,
 * then walks the history from newest to oldest while a character total stays within
 * getInputLimit(). It then appends system messages and reverses the list, so system messages come
 * first and the current user message last. It also records the estimated input token count on the
 * parameter. getResult parses streamed "data: " lines or a full response body, taking text from
 * choices and token counts from usage. Token estimates here use TokenUtil.c100Tokenizer instead of
 * the inherited counter.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AzureLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.TokenUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class Azure3516Service extends LlmService<AzureLlmParam> {

    private static final Log logger = LogFactory.getLog(Azure3516Service.class);

    public Azure3516Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);

    }


    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        String user = promptBuildParam.getUser();
        boolean stream = promptBuildParam.isStream();
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());
        // The stream flag and the user are copied onto the request parameter.
        AzureLlmParam azureGptParam = new AzureLlmParam(promptBuildParam.getLlmStyle(), customParamJson);
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // The budget for getContext is the token count of the input plus that of the filled
        // template.
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        // When reference is null, the filled template is kept and the context is sent as its own
        // system message; otherwise the getContext result replaces it.
        systemContent = reference == null ? systemContent : context;
        // Both the token count and the character total include the system text and the context,
        // since both may be sent.
        int tokenCount = getTokenCount(systemContent) + getTokenCount(context);
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        // With images attached, tokens are estimated from the images' JSON text rather than from
        // userInput, while the message content stays userInput.
        if (promptBuildParam.getUserImages() != null && promptBuildParam.getUserImages().size() > 0) {
            messageItem4AzureBaiduTencentXf.setUserImages(promptBuildParam.getUserImages());
            tokenCount += getTokenCount(promptBuildParam.getUserImages().toJSONString());
        } else {
            tokenCount += getTokenCount(userInput);
        }
        list.add(messageItem4AzureBaiduTencentXf);
        if (history != null && !history.isEmpty()) {
            // Reverses the caller's history in place so items are visited newest first.
            Collections.reverse(history);
            for (UserHistoryMessage item : history) {
                // Roles must alternate back from the current user message, so the first history
                // item accepted is an assistant reply. An item with non-empty assistant text is an
                // assistant turn; any other item is a user turn. Two turns of the same role in a
                // row, or a text that lifts the character total past getInputLimit(), ends the
                // loop and drops that item and all older ones. For example, reversed history [a2,
                // u2, a1] with room for all gives [input, a2, u2, a1].
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (lastRole == LlmRole.assistant) {
                        break;
                    }
                    total += item.getAssistant().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getAssistant());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaiduTencentXf);
                } else {
                    if (lastRole == LlmRole.user) {
                        break;
                    }
                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getUser());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    messageItem4AzureBaiduTencentXf.setContent(item.getUser());
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }
        }
        // The context is added before the main system message so that, after the reversal, it
        // follows it.
        if (reference == null && !StringUtils.isEmpty(context)) {
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);
        // Reversing turns the newest-first list into chronological order: system text, optional
        // context, history oldest first, then the current input.
        Collections.reverse(list);
        azureGptParam.setInPutToken(tokenCount);
        azureGptParam.setMessages(list);
        return azureGptParam;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        // Stream chunks are checked in order. Usage is read first, so token counts survive the
        // early returns below. Filter-result chunks and chunks with an empty choices array give
        // empty content. A delta gives its content, or "" when it has none. A [DONE] line returns
        // a result with no content set. Anything else throws with the raw line.
        if (stream) {
            String msg;
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // Drops the 6-character "data: " prefix of a server-sent-events line before JSON
            // parsing.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            if (JSONPath.contains(result, "$.usage")) {
                Long input_tokens = (Long) JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = (Long) JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = (Long) JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);
            }
            if (JSONPath.contains(result, "$.prompt_filter_results")) {
                modelResult.setContent("");
                return modelResult;
            }
            if (JSONPath.contains(result, "$.choices") && ((int) JSONPath.read(result, "$.choices.size()", int.class)) == 0) {
                modelResult.setContent("");
                return modelResult;
            }
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                msg = (String) JSONPath.read(result, "$.choices[0].delta.content", String.class);
                modelResult.setContent(msg == null ? "" : msg);
                return modelResult;
            }
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
            throw new KDBizException(ResManager.loadKDString("azure3516返回结果不正确:%1$s", "Azure3516Service_0", "ai-gai-core", result));
        } else {
            // Non-streamed usage totals are taken as reported rather than summed.
            if (JSONPath.contains(result, "$.usage")) {
                Long input_tokens = (Long) JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = (Long) JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = (Long) JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);
            }
            // A full response must carry choices[0].message.content, otherwise it is rejected with
            // the raw text.
            if (!JSONPath.contains(result, "$.choices[0].message.content")) {
                throw new KDBizException(ResManager.loadKDString("azure35返回结果不正确:%1$s", "Azure3516Service_1", "ai-gai-core", result));
            }
            modelResult.setContent((String) JSONPath.read(result, "$.choices[0].message.content", String.class));
            return modelResult;
        }
    }

    @Override
    public int getTokenCount(String text) {
        // Overrides the base counter, so every token estimate made in this class, including the
        // history budget, uses this tokenizer.
        return TokenUtil.c100Tokenizer.countTokens(text);
    }


    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // Default parameters for the style come from a blank AzureLlmParam.
        AzureLlmParam azureLlmParam = new AzureLlmParam();
        return azureLlmParam.getDefaultTypeParam(llmStyle);
    }
}
