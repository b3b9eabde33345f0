/*
 * Adapter for a chat model whose replies nest choices under a "completion" object. buildPrompt
 * builds the message list newest-first: current user input, alternating history, optional context,
 * then system prompt. It then reverses the list so the system prompt leads, and stores an
 * estimated input token count. getResult turns streamed chunks or whole replies into ModelResult
 * objects. Every token estimate uses TokenUtil.c100Tokenizer.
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
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.XmindAiLlmParam;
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

public class XmindAiGpt40Service extends LlmService<XmindAiLlmParam> {
    private static final Log logger = LogFactory.getLog(XmindAiGpt40Service.class);
    public XmindAiGpt40Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * The caller's history list is reversed in place, so it is newest-first after this call
     * returns.
     */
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
        logger.info("构建提示，其中历史记录{}条，上下文{}条",
                history == null ? 0 : history.size(),
                chunkList == null ? 0 : chunkList.size());

        XmindAiLlmParam xmindAiLlmParam = new XmindAiLlmParam(promptBuildParam.getLlmStyle(), customParamJson);
        xmindAiLlmParam.setStream(stream);
        xmindAiLlmParam.setEndUser(user);
        xmindAiLlmParam.setTimeStamp(System.currentTimeMillis());
        xmindAiLlmParam.setModel(5);
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);

        // A null map is replaced so fillVariable always receives a map.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // 用分隔符标记用户输入的边界
        systemContent = ResManager.loadKDString("%1$s用户输入的内容将以%2$s字符为界。", "XmindAiGpt40Service_0", "ai-gai-core", new Object[]{systemContent + "\r\n", "########"});
        // The input is wrapped in the same marker the system prompt names, so "hi" becomes
        // "########hi########".
        userInput = "########" + userInput + "########";

        // The last argument is the token count of the wrapped input plus the system prompt.
        String context = getContext(reference, systemContent, chunkList, this.getTokenCount(userInput) + this.getTokenCount(systemContent));
        // When reference is null the context is sent as a separate system message; otherwise the
        // context replaces the system prompt.
        systemContent = reference == null ? systemContent : context;
        int tokenCount = this.getTokenCount(systemContent) + this.getTokenCount(context);
        // The total is measured in characters rather than tokens. Exceeding the limit here only
        // logs, and nothing is trimmed at this point.
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > this.getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        // user
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        // 用户询问图片时，填充userImages参数
        if (promptBuildParam.getUserImages() != null && promptBuildParam.getUserImages().size() > 0) {
            messageItem4AzureBaiduTencentXf.setUserImages(promptBuildParam.getUserImages());
            tokenCount += getTokenCount(promptBuildParam.getUserImages().toJSONString());
        } else {
            tokenCount += this.getTokenCount(userInput);
        }

        list.add(messageItem4AzureBaiduTencentXf);
        // history：从最近一条开始，角色交替添加，超出输入限制即停止
        if (history != null && !history.isEmpty()) {
            // Reversing puts the most recent exchange first, so older entries are the ones dropped
            // when the limit is reached.
            Collections.reverse(history);
            for (UserHistoryMessage item : history) {
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();
                // Entries must alternate with what was added last. Since the list starts with the
                // user input, the first entry taken must have assistant text. A repeated role or a
                // running character total above the input limit ends the loop, and any older
                // entries are dropped. An entry with assistant text adds only the assistant side.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (lastRole == LlmRole.assistant) {
                        break;
                    }
                    total = total + item.getAssistant().length();
                    if (total > this.getInputLimit()) {
                        break;
                    }
                    tokenCount += this.getTokenCount(item.getAssistant());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaiduTencentXf);
                } else {
                    if (lastRole == LlmRole.user) {
                        break;
                    }
                    total = total + item.getUser().length();
                    if (total > this.getInputLimit()) {
                        break;
                    }
                    tokenCount += this.getTokenCount(item.getUser());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    // History user turns get the same marker wrapping as the current input.
                    messageItem4AzureBaiduTencentXf.setContent("########" + item.getUser() + "########");
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }
        }
        // chunks
        if (reference == null && !StringUtils.isEmpty(context)) {
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }
        // systemPromptTemplate
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);

        // Reversing gives the order sent: system prompt, context, oldest kept history, up to the
        // current user input last. For example [user, assistant, system] becomes [system,
        // assistant, user].
        Collections.reverse(list);
        xmindAiLlmParam.setInPutToken(tokenCount);
        xmindAiLlmParam.setMessages(list);
        return xmindAiLlmParam;
    }

    /**
     * In stream mode each call handles one chunk and returns blank content for filter,
     * empty-choices or non-delta chunks. It returns no content for [DONE] and throws for anything
     * else. In whole-body mode the reply must carry completion.choices[0].message.content.
     */
    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        if (stream) {
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // Only the six-character prefix "data: " with its space is stripped. Any other prefix
            // is left in place.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            // Chunks carrying prompt_filter_results return blank content before any choices are
            // read.
            if (JSONPath.contains(result, "$.prompt_filter_results")) {
                modelResult.setContent("");
                return modelResult;

            }
            if (JSONPath.contains(result, "$.completion.choices")) {
                if ((Integer) JSONPath.read(result, "$.completion.choices.size()", int.class) == 0) {
                    modelResult.setContent("");
                    return modelResult;
                }
            }
            if (JSONPath.contains(result, "$.completion.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.completion.choices[0].delta.content", String.class);
                modelResult.setContent(msg == null ? "" : msg);
                return modelResult;
            }
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
            // Choices that exist but have no delta at index 0 give blank content rather than an
            // error.
            if (JSONPath.contains(result, "$.completion.choices")) {
                modelResult.setContent("");
                return modelResult;
            }
            throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "XmindAiGpt40Service_1", "ai-gai-core", new Object[]{this.getLlm(), result}));
        }
        // Usage is read from the top level, not from under completion, and as plain numbers with
        // no summing.
        if (JSONPath.contains(result, "$.usage")) {
            Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
            modelResult.setPromptTokens(input_tokens);
            Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
            modelResult.setCompletionTokens(output_tokens);
            Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
            modelResult.setTotalTokens(total_tokens);
        }
        if (JSONPath.contains(result, "$.completion.choices[0].message.content")) {
            modelResult.setContent(JSONPath.read(result, "$.completion.choices[0].message.content", String.class));
            return modelResult;
        }
        throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "XmindAiGpt40Service_1", "ai-gai-core", new Object[]{this.getLlm(), result}));
    }

    @Override
    public int getTokenCount(String text) {
        return TokenUtil.c100Tokenizer.countTokens(text);
    }

    /**
     * A fresh default XmindAiLlmParam is used only to look up the preset for the given style.
     */
    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        XmindAiLlmParam xmindAiLlmParam = new XmindAiLlmParam();
        return xmindAiLlmParam.getDefaultTypeParam(llmStyle);
    }
}
