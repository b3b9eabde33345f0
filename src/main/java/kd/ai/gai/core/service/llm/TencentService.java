/*
 * Adapts the platform's generic LLM service to a Hunyuan chat endpoint and always requests the
 * "hunyuan-pro" model. buildPrompt fills the system template with variables and retrieved chunks.
 * It then builds a message list with alternating roles, newest first, under a character budget,
 * and reverses it so messages run in time order with the system message first. getResult turns
 * either one streamed chunk or a whole non-streamed body into content and token usage, and throws
 * when neither expected shape is found. filterContext drops citations for short refusal-style
 * answers, and getTokenCount's weighted estimate feeds context selection in buildPrompt.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.TencentLlmV3Param;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Tencent;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class TencentService extends LlmService<TencentLlmV3Param> {

    private final static Log logger = LogFactory.getLog(BaiduErnieService.class);

    public TencentService(int inputLimit, LLM llm) {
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

        logger.info("构建提示，其中历史记录{}条，上下文{}条", (history == null ? 0 : history.size()), (chunkList == null ? 0 : chunkList.size()));
        // The request is seeded from the style and the caller's custom JSON; the stream flag set
        // here decides which branch of getResult the reply must later be parsed with.
        TencentLlmV3Param tencentLlmV3Param = new TencentLlmV3Param(promptBuildParam.getLlmStyle(),customParamJson);
        // 流式调用
        tencentLlmV3Param.setStream(stream);

        // messages
        List<MessageItem4Tencent> list = new ArrayList<>(16);
        // A null map is replaced so that fillVariable always receives a map.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);

        // keepCount is the token estimate of what is always sent, the question plus the filled
        // system prompt, and is handed to getContext together with the chunks.
        int keepCount = getTokenCount(userInput) + getTokenCount(systemContent);

        String context = getContext(reference, systemContent, chunkList, keepCount);
        // With no reference flag the context is appended to the system prompt; with any non-null
        // flag, true or false, getContext's result replaces the system content entirely.
        systemContent = reference == null ? systemContent + context : context;

        // 系统提示词和背景知识和用户提问的长度
        int total = userInput.length() + systemContent.length();
        // The budget is counted in characters, not in the token estimate above. Going over here
        // only logs, because the question and system content are always sent, but every history
        // message below then fails its budget check.
        if (total > getInputLimit()) {
            // 输入内容太长，告警提醒
            logger.info("输入可能超长,请关注：{}", total);
        }

        // 先放user提问
        MessageItem4Tencent messageItem4Tencent = new MessageItem4Tencent();
        // The current question goes in first because the list is built newest-first and reversed
        // at the end.
        messageItem4Tencent.setRole(LlmRole.user);
        messageItem4Tencent.setContent(userInput);
        list.add(messageItem4Tencent);

        // 放入用户提问前的历史记录
        // user,assistant,user,assistant,user,...
        if (history != null && !history.isEmpty()) {
            // 历史记录从后往前添加
            Collections.reverse(history);
            // The caller's history list is reversed and trimmed in place, so the oldest entry now
            // sits at the end. An odd count drops that entry; for example, 5 entries become the
            // newest 4.
            if (history.size() % 2 != 0) {
                history.remove(history.size() - 1);
            }
            // Each entry may carry an assistant reply and the user turn before it. Appending the
            // assistant and then the user keeps roles alternating backwards from the question:
            // user(question), assistant, user, assistant.
            for (UserHistoryMessage item : history) {
                // lastRole is read once per entry, before either append. The user check below reads
                // the role of the current last message instead.
                MessageItem4Tencent lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();
                // 先放assistant,再放user
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    // lastRole is assistant only when the previous entry added a reply but no user
                    // turn, so this reply would sit next to another assistant and all older
                    // history is dropped.
                    if (lastRole == LlmRole.assistant) {
                        // assistant连在一起了，忽略后面的
                        break;
                    }
                    // The list is never empty here because it starts with the question, so in
                    // practice only the user-role check matters.
                    if (list.isEmpty() || list.get(list.size() - 1).getRole() == LlmRole.user) {
                        total += item.getAssistant().length();
                        // Once total passes the limit the loop stops, so no older entry is added
                        // even if it is short; total keeps the rejected length.
                        if (total > this.getInputLimit()) {
                            break;
                        }
                        messageItem4Tencent = new MessageItem4Tencent();
                        messageItem4Tencent.setRole(LlmRole.assistant);
                        messageItem4Tencent.setContent(item.getAssistant());
                        list.add(messageItem4Tencent);
                    }
                }
                if (StringUtils.isNotEmpty(item.getUser())) {
                    // When this entry added no reply, the last message is still user, and adding
                    // another user would break alternation, so history ends here.
                    if (list.get(list.size() - 1).getRole() == LlmRole.user) {
                        // user连在一起了，忽略后面的
                        break;
                    }
                    if (!list.isEmpty() && list.get(list.size() - 1).getRole() == LlmRole.assistant) {
                        total += item.getUser().length();
                        if (total > this.getInputLimit()) {
                            break;
                        }
                        messageItem4Tencent = new MessageItem4Tencent();
                        messageItem4Tencent.setRole(LlmRole.user);
                        messageItem4Tencent.setContent(item.getUser());
                        list.add(messageItem4Tencent);
                    }
                }
            }
        }

        if (!list.isEmpty()) {
            MessageItem4Tencent item = list.get(list.size() - 1);
            // At most one message is removed, which is enough because the roles already alternate.
            if (item.getRole() == LlmRole.assistant) {
                // 反转后首条消息不能是assistant
                list.remove(list.size() - 1);
            }
        }

        // 背景知识放入
        if (StringUtils.isNotEmpty(systemContent.trim())) {
            // The system message is added last only when it holds non-blank text, so after the
            // reverse it comes first; a blank prompt sends no system message at all.
            MessageItem4Tencent messageItem4TencentLast = new MessageItem4Tencent();
            messageItem4TencentLast.setRole(LlmRole.system);
            messageItem4TencentLast.setContent(systemContent);
            list.add(messageItem4TencentLast);
        }


        // The model name is fixed and does not depend on the LLM value passed to the constructor.
        tencentLlmV3Param.setModel("hunyuan-pro");

        // Reversing gives time order: system (if any), oldest user turn, and so on, ending with
        // the current question.
        Collections.reverse(list);
        tencentLlmV3Param.setMessages(list);
        return tencentLlmV3Param;
    }

    /**
     * In stream mode the input is a single server-sent event line that may carry a "data: "
     * prefix; in non-stream mode it is the whole response body.
     */
    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {

        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        if (stream) {
            // An empty or null chunk yields empty content rather than an error.
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // Strips the 6-character "data: " prefix so the rest parses as JSON; e.g. data:
            // {"Choices":[{"Delta":{"Content":"Hi"}}]} ends up returning content "Hi" below.
            result = result.startsWith("data: ") ? result.substring(6) : result;
            if (JSONPath.contains(result, "$.usage")) {
                Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);//设置提示token数
                Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);//设置输出token数
                Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);//设置总token数
            }
            // A chunk with an empty Choices array returns empty content, keeping any usage already
            // set, instead of falling through to the error.
            if (JSONPath.contains(result, "$.Choices")) {
                int size = JSONPath.read(result, "$.Choices.size()", int.class);
                if (size == 0) {
                    modelResult.setContent("");
                    return modelResult;
                }
            }
            if (JSONPath.contains(result, "$.Choices[0].Delta.Content")) {
                String msg = JSONPath.read(result, "$.Choices[0].Delta.Content", String.class);
                // A JSON null for Content becomes an empty string.
                msg = msg == null ? "" : msg;
                modelResult.setContent(msg);
                return modelResult;
            }
            // The end marker, matched case-insensitively anywhere in the chunk, returns a result
            // with no content set.
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
            // Any other chunk shape is an error, and the raw text is placed in the message.
            throw new KDBizException(ResManager.loadKDString("Tencent(stream)返回结果不正确:%1$s", "TencentService_0", "ai-gai-core", result));
        } else {
            // Non-stream content must sit under Response.Choices[0].Message, while usage is read
            // only from a top-level usage object.
            if (JSONPath.contains(result, "$.Response.Choices[0].Message.Content")) {
                if (JSONPath.contains(result, "$.usage")) {
                    Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                    modelResult.setPromptTokens(input_tokens);//设置提示token数
                    Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                    modelResult.setCompletionTokens(output_tokens);//设置输出token数
                    Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                    modelResult.setTotalTokens(total_tokens);//设置总token数
                }
                String text = JSONPath.read(result, "$.Response.Choices[0].Message.Content", String.class);
                modelResult.setContent(text);
                return modelResult;
            } else {
                throw new KDBizException(ResManager.loadKDString("Tencent(no-stream) 返回结果不正确:%1$s", "TencentService_1", "ai-gai-core", result));
            }
        }
    }

    /**
     * Picks the file ids to cite as references for a finished answer.
     */
    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // Only non-empty answers of at most 10 characters are checked, so a longer answer that
        // contains a refusal phrase keeps its references; e.g. "不知道。" (4 characters) returns an
        // empty list.
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(allMsg) && allMsg.length() <= 10) {
            // 移除引用的分片
            if (allMsg.contains(ResManager.loadKDString("很抱歉", "TencentService_2", "ai-gai-core")) || allMsg.contains(ResManager.loadKDString("不知道", "TencentService_3", "ai-gai-core"))) {
                logger.info("不知道过滤引用");
                return new ArrayList<>();
            }
        }
        // Otherwise every given chunk id is resolved to its repository file and the file ids are
        // returned.
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
    }

    /**
     * 根据提示词返回提示词的token
     *
     * @param text 提示词
     * @return int
     */
    @Override
    public int getTokenCount(String text) {
        //提示词token
        int tokenCount = 0;
        // Chinese characters count 1/1.8 of a token each and English letters 1/3 each; the sum is
        // rounded up. For example, 9 Chinese and 6 English give 5 + 2 = 7, and 10 Chinese alone
        // give 5.56, which rounds to 6. Characters that neither helper counts add nothing.
        double chineseWeight = 1.8;
        double englishWeight = 3.0;
        //获取中文个数
        int cNum = GaiUtils.countChineseCharacters(text);
        //获取英文个数
        int eNum = GaiUtils.countEnglishLetters(text);
        //计算token
        tokenCount = (int) Math.ceil(cNum / chineseWeight + eNum / englishWeight);
        return tokenCount;
    }

    /**
     * 模型参数
     * @param llmStyle 大模型类型
     * @return 参数说明
     */
    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // A default-constructed param is used only to look up the default parameter description
        // for the given style.
        TencentLlmV3Param tencentLlmV3Param=new TencentLlmV3Param();
        return tencentLlmV3Param.getDefaultTypeParam(llmStyle);
    }
}
