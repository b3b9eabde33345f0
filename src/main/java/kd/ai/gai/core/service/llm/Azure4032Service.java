/*
 * Builds a chat-completion message list in which every user text is fenced by a delimiter that the
 * system prompt announces, and parses the model's JSON replies, streamed or whole, into
 * ModelResult objects. buildPrompt fills the template, appends the delimiter notice, wraps the
 * input, fetches context, then appends messages newest-first and reverses the list so it reads
 * system prompt, separate context, history, user input. The token estimate collected along the way
 * is stored on the returned parameter. getResult reads usage and content by JSONPath and throws
 * KDBizException on unexpected shapes.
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

/**
 * 调用OpenAI接口的 LlmService
 */
public class Azure4032Service extends LlmService<AzureLlmParam> {
    private static final Log logger = LogFactory.getLog(Azure4032Service.class);


    public Azure4032Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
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
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        // Stream flag and user are copied onto the request now; messages and the token count are
        // set only at the end.
        AzureLlmParam azureGptParam = new AzureLlmParam(promptBuildParam.getLlmStyle(), customParamJson);
        azureGptParam.setStream(stream);
        azureGptParam.setUser(user);
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);

        // A null variable map is replaced so fillVariable always receives a map.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        //系统提示也需要替换变量（因为系统提示要嵌入上下文的）
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        //在系统提示中说明用户输入的分界符
        systemContent = ResManager.loadKDString("%1$s用户输入的内容将以%2$s字符为界。",
                "Azure4032Service_0", "ai-gai-core", systemContent + "\r\n", "########");
        // The localized notice above takes the filled prompt plus a line break and the delimiter
        // as its two arguments; the input is then fenced by the same delimiter, so input 'hi'
        // becomes '########hi########'.
        userInput = "########" + userInput + "########";
        // getContext is given the token count of the fenced input plus the prompt with its notice,
        // so the added delimiters are included.
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        //未指定引用时系统提示不拼接上下文（上下文单独添加），否则仅使用上下文
        systemContent = reference == null ? systemContent : context;
        //计算上下文 token
        int tokenCount = getTokenCount(systemContent) + getTokenCount(context);
        // total is in characters and includes the 16 delimiter characters around the input; going
        // over the limit only logs here.
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        //添加用户输入
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        // With images attached, their JSON text is counted instead of the fenced input.
        if (promptBuildParam.getUserImages() != null && promptBuildParam.getUserImages().size() > 0) {
            messageItem4AzureBaiduTencentXf.setUserImages(promptBuildParam.getUserImages());
            tokenCount += getTokenCount(promptBuildParam.getUserImages().toJSONString());
        } else {
            tokenCount += getTokenCount(userInput);
        }
        list.add(messageItem4AzureBaiduTencentXf);
        //添加用户的历史记录
        if (history != null && !history.isEmpty()) {
            //我们的消息是倒序的，所以需要翻转一下
            Collections.reverse(history);
            // The caller's history list is reversed in place above. Roles must alternate: since
            // the first entry is the user input, the first history item must be an assistant
            // reply, and a repeated role ends the loop.
            for (UserHistoryMessage item : history) {
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();
                // Assistant text takes priority; an item falls to the user branch only when its
                // assistant text is empty.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    //同一role不入列
                    if (lastRole == LlmRole.assistant) {
                        break;
                    }
                    // The character total grows before the check, so the first item over the limit
                    // and every item after it are dropped.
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
                    // Budget and token count use the bare user text, although the stored message
                    // gets the 16 delimiter characters added below.
                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getUser());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    // Earlier user turns get the same fence as the current input, so the announced
                    // delimiter holds for every user message.
                    messageItem4AzureBaiduTencentXf.setContent("########" + item.getUser() + "########");
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }
        }
        //未指定引用且上下文不为空时单独添加上下文
        if (reference == null && !StringUtils.isEmpty(context)) {
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }
        //添加系统辅助
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        // Appended last so that the reversal below puts the system prompt first.
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);
        //因为前面给颠倒过，所以需要处理过来。 顺序为 系统提示，上下文，历史记录，用户输入
        Collections.reverse(list);
        //总提示词token
        azureGptParam.setInPutToken(tokenCount);
        //总提示词内容
        azureGptParam.setMessages(list);
        // The token count covers prompt, context, input or images, and each kept history item.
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
            // Only the exact six-character prefix 'data: ' is removed, e.g. 'data: {...}' becomes
            // '{...}'; 'data:' without the space is left unchanged.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            // Usage is copied before the early returns, so a final event with an empty choices
            // array still reports its counts.
            if (JSONPath.contains(result, "$.usage")) {
                Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);
            }
            // Content-filter report events return empty content.
            if (JSONPath.contains(result, "$.prompt_filter_results")) {
                modelResult.setContent("");
                return modelResult;
            }
            // Empty choices return early so the [0] lookups below never see them.
            if (JSONPath.contains(result, "$.choices") && ((Integer) JSONPath.read(result, "$.choices.size()", int.class)) == 0) {
                modelResult.setContent("");
                return modelResult;
            }
            // finish_reason is not read in either mode here; only the delta text is kept, with a
            // missing one turned into an empty string.
            if (JSONPath.contains(result, "$.choices[0].delta")) {
                //大模型数据处理
                String msg = JSONPath.read(result, "$.choices[0].delta.content", String.class);
                modelResult.setContent(msg == null ? "" : msg);
                return modelResult;
            } else if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            } else if (JSONPath.contains(result, "$.choices")) {
                //大模型数据处理
                modelResult.setContent("");
                // An event that still has a choices array but no delta becomes empty content
                // instead of an error; only events without choices, delta or the end marker reach
                // the exception.
                return modelResult;
            } else {
                throw new KDBizException(ResManager.loadKDString("azure4032返回结果不正确:%1$s",
                        "Azure4032Service_2", "ai-gai-core", result));
            }
        }//非流模式
        else {
            // A non-streaming reply is one JSON body; usage is copied when present.
            if (JSONPath.contains(result, "$.usage")) {
                Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);
            }

            //大模型数据处理
            if (JSONPath.contains(result, "$.choices[0].message.content")) {
                modelResult.setContent(JSONPath.read(result, "$.choices[0].message.content", String.class));
                return modelResult;
            } else {
                throw new KDBizException(ResManager.loadKDString("azure40返回结果不正确:%1$s",
                        "Azure4032Service_3", "ai-gai-core", result));
            }
        }
    }


    @Override
    public int getTokenCount(String text) {
        // Counts with the tokenizer held in TokenUtil; every token total in this class uses it.
        return TokenUtil.c100Tokenizer.countTokens(text);
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // A new default AzureLlmParam yields the default type parameters for the style.
        AzureLlmParam azureLlmParam = new AzureLlmParam();
        return azureLlmParam.getDefaultTypeParam(llmStyle);
    }

}
