/*
 * Serves the Hunyuan turbo models through the same prompt, parsing and citation logic as the pro
 * service, differing only in how the model name is chosen. buildPrompt merges template, variables
 * and retrieved chunks into a system message. It then gathers alternating history turns
 * newest-first until a character budget runs out, and reverses the list into time order. getResult
 * handles single streamed event lines and full non-streamed bodies, pulling content and usage
 * counts or throwing on an unknown shape. The model name comes from the LLM number given at
 * construction.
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

public class TencentTurboService extends LlmService<TencentLlmV3Param> {

    private final static Log logger = LogFactory.getLog(BaiduErnieService.class);

    public TencentTurboService(int inputLimit, LLM llm) {
        super(inputLimit, llm);

    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        boolean stream = promptBuildParam.isStream();
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();
        logger.info("构建提示，其中历史记录{}条，上下文{}条", (history == null ? 0 : history.size()), (chunkList == null ? 0 : chunkList.size()));
        // The stream flag stored here must match the mode getResult is later called with, since
        // each mode expects a different JSON layout.
        TencentLlmV3Param tencentLlmV3Param = new TencentLlmV3Param(promptBuildParam.getLlmStyle(),customParamJson);
        // 流式调用
        tencentLlmV3Param.setStream(stream);

        // messages
        List<MessageItem4Tencent> list = new ArrayList<>(16);
        // Guarantees fillVariable a non-null map.
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);

        // The question and the filled system prompt are always sent; their combined token estimate
        // is passed to getContext together with the chunks.
        int keepCount = getTokenCount(userInput) + getTokenCount(systemContent);

        String context = getContext(reference, systemContent, chunkList, keepCount);
        // A null reference flag appends context to the system prompt, while either Boolean value
        // makes getContext's output the whole system content.
        systemContent = reference == null ? systemContent + context : context;

        // 系统提示词和背景知识和用户提问的长度
        int total = userInput.length() + systemContent.length();
        // This limit is compared with character lengths, not token estimates. An oversize input is
        // still sent and only logged, and no history can be added after it.
        if (total > getInputLimit()) {
            // 输入内容太长，告警提醒
            logger.info("输入可能超长,请关注：{}", total);
        }

        // 先放user提问
        MessageItem4Tencent messageItem4Tencent = new MessageItem4Tencent();
        // Seeds the list with the current question, which ends up last after the final reverse.
        messageItem4Tencent.setRole(LlmRole.user);
        messageItem4Tencent.setContent(userInput);
        list.add(messageItem4Tencent);

        // 放入用户提问前的历史记录
        // user,assistant,user,assistant,user,...
        if (history != null && !history.isEmpty()) {
            // 历史记录从后往前添加
            Collections.reverse(history);
            // The caller's list itself is reversed and trimmed, so its last element is now the
            // oldest entry; an odd size such as 3 removes that oldest one and leaves 2.
            if (history.size() % 2 != 0) {
                history.remove(history.size() - 1);
            }
            // Walking newest-first, each entry appends its reply and then its user turn, so the
            // list keeps the pattern question, assistant, user, assistant as long as both parts
            // are present.
            for (UserHistoryMessage item : history) {
                // The role is captured once per entry, before anything is appended for it. The
                // user check below reads the role of the current last message instead.
                MessageItem4Tencent lastItem = list.get(list.size() - 1);
                LlmRole lastRole = lastItem.getRole();
                // 先放assistant,再放user
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    // A previous entry that left an assistant last (its user text was empty) means
                    // this reply would repeat the role, so the walk ends.
                    if (lastRole == LlmRole.assistant) {
                        // assistant连在一起了，忽略后面的
                        break;
                    }
                    // The question is always present, so the list is never empty here and the
                    // reply is added only after a user message.
                    if (list.isEmpty() || list.get(list.size() - 1).getRole() == LlmRole.user) {
                        total += item.getAssistant().length();
                        // The first turn that pushes total over the limit ends the walk; later,
                        // older turns are not tried even if shorter.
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
                    // An entry with an empty reply leaves the last message as user, so its user
                    // text would repeat the role and the walk ends.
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
            // Dropping one trailing reply suffices because alternation is already enforced above.
            if (item.getRole() == LlmRole.assistant) {
                // 反转后首条消息不能是assistant
                list.remove(list.size() - 1);
            }
        }

        // 背景知识放入
        if (StringUtils.isNotEmpty(systemContent.trim())) {
            // Non-blank system content is appended at the tail and becomes the head after
            // reversal; whitespace-only content sends no system message.
            MessageItem4Tencent messageItem4TencentLast = new MessageItem4Tencent();
            messageItem4TencentLast.setRole(LlmRole.system);
            messageItem4TencentLast.setContent(systemContent);
            list.add(messageItem4TencentLast);
        }

        // Maps the LLM number to a model name; both turbo numbers are matched exactly, and any
        // other number falls back to "hunyuan-turbo".
        if (getLlm().getNumber().equals("TENCENT_HUNYUAN_TURBO")) {
            tencentLlmV3Param.setModel("hunyuan-turbo");
        } else if (getLlm().getNumber().equals("TENCENT_HUNYUAN_TURBO_LATEST")) {
            tencentLlmV3Param.setModel("hunyuan-turbo-latest");
        } else {
            tencentLlmV3Param.setModel("hunyuan-turbo");
        }

        // After this reverse the order runs from the system message and oldest turn through to the
        // current question.
        Collections.reverse(list);
        tencentLlmV3Param.setMessages(list);
        return tencentLlmV3Param;
    }

    /**
     * A streamed call passes one event line at a time, optionally prefixed with "data: "; a
     * non-streamed call passes the full response body.
     */
    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        if (stream) {
            // A null or empty line gives empty content instead of failing.
            if (StringUtils.isEmpty(result)) {
                modelResult.setContent("");
                return modelResult;
            }
            // Removes the 6-character "data: " prefix; for data:
            // {"Choices":[{"Delta":{"Content":"ok"}}]} the JSON that remains yields content "ok".
            result = result.startsWith("data: ") ? result.substring(6) : result;
            if (JSONPath.contains(result, "$.usage")) {
                Long input_tokens = JSONPath.read(result, "$.usage.prompt_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);//设置提示token数
                Long output_tokens = JSONPath.read(result, "$.usage.completion_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);//设置输出token数
                Long total_tokens = JSONPath.read(result, "$.usage.total_tokens", Long.class);
                modelResult.setTotalTokens(total_tokens);//设置总token数
            }
            // An empty Choices array returns empty content, keeping any usage set just above.
            if (JSONPath.contains(result, "$.Choices")) {
                int size = JSONPath.read(result, "$.Choices.size()", int.class);
                if (size == 0) {
                    modelResult.setContent("");
                    return modelResult;
                }
            }
            if (JSONPath.contains(result, "$.Choices[0].Delta.Content")) {
                String msg = JSONPath.read(result, "$.Choices[0].Delta.Content", String.class);
                // A null delta content is reported as an empty string.
                msg = msg == null ? "" : msg;
                modelResult.setContent(msg);
                return modelResult;
            }
            // A line containing the done marker in any letter case returns without content.
            if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result, "[DONE]")) {
                return modelResult;
            }
            // Unrecognised stream lines raise a business exception that quotes the raw line.
            throw new KDBizException(ResManager.loadKDString("Tencent(stream)返回结果不正确:%1$s", "TencentTurboService_0", "ai-gai-core", result));
        } else {
            // A full reply needs content under Response.Choices[0].Message; usage counts are taken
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
                throw new KDBizException(ResManager.loadKDString("Tencent(no-stream) 返回结果不正确:%1$s", "TencentTurboService_1", "ai-gai-core", result));
            }
        }
    }

    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // Short answers of 1 to 10 characters containing a refusal phrase cite nothing; e.g. "很抱歉"
        // returns an empty list, while an 11-character reply with the same phrase keeps its files.
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(allMsg) && allMsg.length() <= 10) {
            // 移除引用的分片
            if (allMsg.contains(ResManager.loadKDString("很抱歉", "TencentTurboService_2", "ai-gai-core")) || allMsg.contains(ResManager.loadKDString("不知道", "TencentTurboService_3", "ai-gai-core"))) {
                logger.info("不知道过滤引用");
                return new ArrayList<>();
            }
        }
        // Each chunk id is resolved to its repository file, and those file ids become the citation
        // list.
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
        // Tokens are estimated as Chinese count / 1.8 plus English letter count / 3.0, rounded up;
        // e.g. 4 Chinese and 3 English give 2.22 + 1 = 3.22, which becomes 4.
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
        // Builds a default param solely to return the default parameter description for the style.
        TencentLlmV3Param tencentLlmV3Param=new TencentLlmV3Param();
        return tencentLlmV3Param.getDefaultTypeParam(llmStyle);
    }
}
