/*
 * Turns a prompt request into a chat-completion message list and turns the model's JSON replies,
 * streamed or whole, into ModelResult objects. buildPrompt creates the request parameter through
 * buildParam, then hands an empty message list to addHistoryMessage, which fills it and returns
 * the input token estimate stored on the parameter. addHistoryMessage appends messages
 * newest-first and reverses the list at the end, so the final order is system prompt, separate
 * context, history, user input. getResult reads usage, finish reason and content by JSONPath and
 * throws KDBizException when a reply matches none of the shapes it expects.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 调用OpenAI接口的 LlmService
 */
public class Azure35Service extends LlmService<AzureLlmParam> {
    private static final Log logger = LogFactory.getLog(Azure35Service.class);


    public Azure35Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * Factory used by buildPrompt for the request parameter; a subclass can override it to supply
     * its own AzureLlmParam built from the same style and custom JSON.
     */
    public AzureLlmParam buildParam(LlmStyle llmStyle, String customParamJson) {
        return new AzureLlmParam(llmStyle, customParamJson);
    }


    /**
     * 根据相关代码 配置 构建提示
     *
     * @return HTTP请求体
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
        // Counts are logged as 0 when history or the chunk list is null, so this line never
        // dereferences them.
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        // Going through buildParam instead of the constructor lets an overriding subclass change
        // the parameter object while reusing the rest of this method.
        AzureLlmParam azureGptParam = buildParam(promptBuildParam.getLlmStyle(), customParamJson);
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);

        // Passes false for isDeepSeekService, so any context becomes its own system message
        // instead of being appended to the system prompt; the list is filled in place and comes
        // back already in final order.
        int tokenCount = addHistoryMessage(reference, systemPromptTemplate, variableMap, history, chunkList, userInput, list, false, promptBuildParam);

        //总提示词token
        azureGptParam.setInPutToken(tokenCount);
        //总提示词内容
        azureGptParam.setMessages(list);
        return azureGptParam;
    }

    /**
     * .<p>
     * 方法作用：接收大模型接口返回值转化成 ModelResult 对象<p>
     * 入参：modelResultParam 大模型接口返回值<p>
     * 返回：ModelResult 对象<p>
     */
    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        //组织数据
        ModelResult modelResult = new ModelResult();
        if (stream) {
            // An empty or null event returns empty content instead of failing.
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // Drops everything before the first '{', e.g. 'data: {"choices":[]}' becomes
            // '{"choices":[]}'; text starting with 'data:' but holding no '{', such as 'data:
            // [DONE]', is left unchanged for the [DONE] check below.
            result = result.startsWith("data:") ? (result.indexOf("{") != -1 ? result.substring(result.indexOf("{")) : result) : result;
            //处理 token 用量
            if (JSONPath.contains(result, "$.usage")) {
                Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);
            }
            // Content-filter report events carry no text; they return empty content, with any
            // usage already copied.
            if (JSONPath.contains(result, "$.prompt_filter_results")) {
                modelResult.setContent("");
                return modelResult;
            }
            // An event with an empty choices array also gives empty content, which keeps the [0]
            // lookups below from running on it.
            if (JSONPath.contains(result, "$.choices") && ((Integer) JSONPath.read(result, "$.choices.size()", int.class)) == 0) {
                modelResult.setContent("");
                return modelResult;
            }

            //大模型数据处理
            if (JSONPath.contains(result, "$.choices[0].finish_reason")) {
                String finishReason = JSONPath.read(result, "$.choices[0].finish_reason", String.class);
                modelResult.setFinish_reason(finishReason);
            }
            // A delta without content, such as a role-only or closing event, is reported as an
            // empty string instead of null.
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                modelResult.setContent(msg == null ? "" : msg);
                return modelResult;
            } else if (StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            } else {
                // Any other event shape is an error; the message includes the model number and the
                // raw text.
                throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "Azure35Service_0", "ai-gai-core", getLlm().getNumber(), result));
            }
        }//非流模式
        else {
            // A non-streaming reply is one complete JSON body; usage is read the same way as in
            // streaming mode.
            if (JSONPath.contains(result, "$.usage")) {
                Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);
            }

            //大模型数据处理
            if (!StringUtils.isEmpty(result) && JSONPath.contains(result, "$.choices[0].message.content")) {
                modelResult.setContent(JSONPath.read(result, "$.choices[0].message.content", String.class));
                if (JSONPath.contains(result, "$.choices[0].finish_reason")) {
                    String finishReason = JSONPath.read(result, "$.choices[0].finish_reason", String.class);
                    modelResult.setFinish_reason(finishReason);
                }
                return modelResult;
            } else {
                throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "Azure35Service_0", "ai-gai-core", getLlm().getNumber(), result));
            }
        }
    }

    @Override
    public int getTokenCount(String text) {
        // Counts with the tokenizer held in TokenUtil; every token total in this class goes
        // through this method.
        return TokenUtil.c100Tokenizer.countTokens(text);
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // A throwaway default AzureLlmParam supplies the default type parameters for the style; no
        // state of this service is involved.
        AzureLlmParam azureLlmParam = new AzureLlmParam();
        return azureLlmParam.getDefaultTypeParam(llmStyle);
    }

    /**
     * .<p>
     * 方法作用：填补历史信息，添加系统说明，还有用户提问<p>
     *
     * @param reference 用户配置<p>
     * @param list      用户提示<p>
     * @return int      使用的token数量<p>
     */
    protected int addHistoryMessage(Boolean reference, String systemPromptTemplate, Map<String, String> variableMap,
                                    List<UserHistoryMessage> history, List<Chunk> chunkList, String userInput, List<MessageItem4AzureBaiduTencentXf> list, boolean isDeepSeekService, PromptBuildParam promptBuildParam) {
        int tokenCount = 0;
        // A null variable map is replaced by an empty one so fillVariable always receives a map.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        //系统提示也需要替换变量（因为系统提示要嵌入上下文的）
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // getContext is given the combined token count of the user input and the filled system
        // prompt; userInput must not be null, as its length is also read below.
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        //未指定引用时上下文单独添加（deepseek 拼接到系统提示），否则仅使用上下文
        systemContent = reference == null ? (isDeepSeekService ? systemContent + context : systemContent) : context;
        //计算上下文 token
        tokenCount = getTokenCount(systemContent) + getTokenCount(context);
        // total counts characters, not tokens; going over the limit only logs here, while in the
        // history loop below it stops adding messages.
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        //添加用户输入
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        // When images are attached, the token estimate uses their JSON text in place of the typed
        // user input.
        if (promptBuildParam.getUserImages() != null && promptBuildParam.getUserImages().size() > 0) {
            messageItem4AzureBaiduTencentXf.setUserImages(promptBuildParam.getUserImages());
            tokenCount += getTokenCount(promptBuildParam.getUserImages().toJSONString());
        } else {
            tokenCount += getTokenCount(userInput);
        }
        list.add(messageItem4AzureBaiduTencentXf);
        //添加用户的历史记录
        if (history != null && !history.isEmpty()) {
            //我们的消息时倒序的，所以需要翻转一下
            Collections.reverse(history);
            // The reverse above reorders the caller's history list in place. Roles must alternate:
            // the user input is the first entry, so the first history item must be an assistant
            // reply, and the first item repeating the previous role ends the loop.
            for (UserHistoryMessage item : history) {
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();
                // An item with assistant text counts as an assistant turn even if it also holds
                // user text; only otherwise is its user text used.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    //同一role不入列
                    if (lastRole == LlmRole.assistant) {
                        break;
                    }
                    // The running total grows before the check, so the first item that would pass
                    // the limit is dropped along with all later ones. Example: limit 1000, total
                    // 950, an 80-character reply gives 1030 and stops the loop.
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
                    //同一role不入列
                    if (lastRole == LlmRole.user) {
                        break;
                    }
                    // Same budget rule for user turns; getUser is read without a null check, so an
                    // item with empty assistant text needs user text.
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
        //未指定引用且上下文不为空时单独添加上下文，deepseek 不添加
        if (reference == null && !StringUtils.isEmpty(context) && !isDeepSeekService) {
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }
        //添加系统辅助
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        // Added last so that after the reversal it becomes the first message.
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);
        //因为前面给颠倒过，所以需要处理过来。 顺序为 系统提示，上下文，历史记录，用户输入
        Collections.reverse(list);
        // The count covers system prompt, context, user input or images, and each history item
        // that was kept.
        return tokenCount;
    }


}
