/*
 * Turns a prompt request into a chat request for the Qwen model and parses the model's replies.
 * buildPrompt fills the system template and asks the inherited getContext for retrieved context.
 * It then builds messages newest-first: the current user turn, as many older turns as fit the
 * character limit while roles keep alternating, the system prompt, and optionally the context.
 * Reversing the list at the end restores time order. getResult reads token usage and the output
 * text from a streamed "data: " line or from a full JSON body, and getTokenCount supplies the
 * estimate that both prompt building and getContext budget against.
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
import kd.ai.gai.core.domain.llm.AliLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.AliLlmParamInput;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 阿里千问模型服务
 */
public class AliQWService extends LlmService<AliLlmParam> {

    private final static Log logger = LogFactory.getLog(AliQWService.class);

    private String botEnsure = ResManager.loadKDString("我会确保首先严格遵守以上提示。", "AliQWService_0", "ai-gai-core", new Object[0]) + "";

    public AliQWService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * 构建提示
     */
    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        boolean stream = promptBuildParam.isStream();
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        promptBuildParam.getCustomParamJson();
        logger.info("构建AliQWService提示，其中历史记录{}条，上下文{}条",
                history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        // fillVariable is handed a non-null map even when the caller supplied none.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        // 替换掉系统提示词模版中的参数
        String systemContent = this.fillVariable(systemPromptTemplate, chunkList, variableMap);
        // 获取上下文，作为单独的system消息
        String context = getContext(reference, systemContent, chunkList,
                getTokenCount(userInput) + getTokenCount(systemContent));
        // With no reference flag the filled system prompt is kept and the context is sent as its
        // own system message. With a flag, the system content becomes whatever getContext returned.
        systemContent = reference == null ? systemContent : context;
        int tokenCount = 0;

        // This is an estimate from the heuristic in getTokenCount.
        tokenCount = getTokenCount(systemContent) + getTokenCount(context);
        // This counts characters, not tokens, and only logs when over the limit without trimming
        // anything. It also seeds the running total that the history loop adds to, so userInput,
        // systemContent and context must all be non-null here.
        int total = userInput.length() + systemContent.length() + context.length();
        if (total > this.getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        // Messages are appended newest-first and reversed at the end; the system and context
        // messages are added last so they end up at the front.
        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);

        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);

        messageItem4AzureBaiduTencentXf.setContent(userInput);

        // With images attached, the text content is still sent, but the token estimate is taken
        // from the images' JSON text instead of from userInput.
        if(promptBuildParam.getUserImages() != null && promptBuildParam.getUserImages().size() > 0){
            // 多模态
            messageItem4AzureBaiduTencentXf.setUserImages(promptBuildParam.getUserImages());
            tokenCount += getTokenCount(promptBuildParam.getUserImages().toJSONString());
        }else {
            tokenCount += getTokenCount(userInput);
        }
        list.add(messageItem4AzureBaiduTencentXf);


        // The caller's history list is reversed in place and stays newest-first after this call.
        if (history != null && !history.isEmpty()) {
            // 从最近的记录开始，按长度限制裁剪
            Collections.reverse(history);
            for (UserHistoryMessage item : history) {

                // The list always starts with a user turn, so the newest history entry must carry
                // assistant text or the loop stops at once. Example: entries u1, a1, u2, a2 are
                // walked as a2, u2, a1, u1 and give user(input), assistant(a2), user(u2) and so
                // on.
                MessageItem4AzureBaiduTencentXf lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();

                // An entry with non-empty assistant text counts only as an assistant turn and its
                // user text is ignored; otherwise getUser must be non-null.
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (lastRole == LlmRole.assistant) {
                        // 相邻角色一致
                        break;
                    }
                    // The length is added before the check, so the entry that overflows is dropped
                    // and every older entry with it.
                    total += item.getAssistant().length();
                    if (total > this.getInputLimit()) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getAssistant());

                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    // 加入大模型回答
                    messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaiduTencentXf);

                } else {
                    if (lastRole == LlmRole.user) {
                        // 相邻角色一致
                        break;
                    }
                    total += item.getUser().length();
                    if (total > this.getInputLimit()) {
                        break;
                    }
                    tokenCount += getTokenCount(item.getUser());

                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    // 加入用户问题
                    messageItem4AzureBaiduTencentXf.setContent(item.getUser());
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }

        }

        // Appended after the history so that, once reversed, it comes first.
        messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);

        // After reversal the order is context, system prompt, history, user input, so this
        // separate context message comes before the system prompt.
        if (reference == null && !StringUtils.isEmpty(context)) {
            // 上下文作为单独的system消息
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }


        Collections.reverse(list); // 逆转 messages 列表，恢复时间顺序
        AliLlmParam aliLlmParam = new AliLlmParam();
        // This is the heuristic estimate summed above, not a count returned by the model.
        aliLlmParam.setInPutToken(tokenCount);
        aliLlmParam.setStream(stream);
        AliLlmParamInput aliLlmParamInput = new AliLlmParamInput();
        aliLlmParamInput.setMessages(list);
        aliLlmParam.setInput(aliLlmParamInput);
        return aliLlmParam;
    }

    /**
     * 重载父类的方法
     */
    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        // 先判断返回结果是哪种类型，再进行后续处理
        ModelResult modelResult = new ModelResult();
        // An empty stream chunk yields empty content rather than an error.
        if (stream) { //有很多空字符串的返回数据，先处理掉

            // 流式输出结果是data: 开头的json串

            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // 去掉最前面的data:
            result = result.startsWith("data: ") ? result.substring(6) : result;
            //token计算
            if (JSONPath.contains(result, "$.usage")) {
                // Usage is read before the filter check, so a chunk carrying both still reports
                // its token counts.
                Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);

            }
            // 内容过滤结果，不输出内容
            if (JSONPath.contains(result, "$.prompt_filter_results")) {
                modelResult.setContent("");
                return modelResult;
            }
            // A null text becomes "", so callers always get a string for text chunks.
            if (JSONPath.contains(result, "$.output.text")) {
                String msg = JSONPath.read(result, "$.output.text", String.class);
                modelResult.setContent(msg == null ? "" : msg);
                return modelResult;
            } else if (StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            } else {
                // Any other chunk shape is an error that carries the model and the raw chunk.
                throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "AliQWService_1",
                        "ai-gai-core", new Object[]{getLlm(), result}));
            }

        } else {
            // Non-stream usage is read only when prompt_tokens itself is present.
            if (JSONPath.contains(result, "$.usage")
                    && JSONPath.contains(result, "$.usage.prompt_tokens")) {
                Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);
            }
            // An empty or text-less body throws instead of returning empty content.
            if (!StringUtils.isEmpty(result)
                    && JSONPath.contains(result, "$.output.text")) {
                modelResult.setContent(JSONPath.read(result, "$.output.text", String.class));
                return modelResult;
            } else {
                throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "AliQWService_1",
                        "ai-gai-core", new Object[]{getLlm(), result}));
            }

        }
    }

    @Override
    public int getTokenCount(String text) {
        // Estimate: English words × 1.3, rounded up, plus Chinese characters. For example, two
        // English words and two Chinese characters give ceil(2.6) + 2 = 5.
        return (int) Math.ceil(GaiUtils.countEnglishWords(text) * 1.3) + GaiUtils.countChineseCharacters(text);
    }

    /**
     * 默认模型参数
     */
    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // A fresh AliLlmParam supplies the defaults for the given style.
        AliLlmParam aliLlmParam=new AliLlmParam();
        return aliLlmParam.getDefaultTypeParam(llmStyle);
    }

}
