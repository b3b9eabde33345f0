/*
 * Builds requests for chat-style language models, sends them through a remote dispatch service and
 * turns the replies into Result2User objects. The static entry points syncGpt and doAsyncGpt
 * follow one path: addChunkId retrieves knowledge chunks from the prompt's repositories,
 * TrustLayerService checks the input, a model-specific subclass from LlmServiceFactory builds the
 * LlmParam, and the parameter is then masked, serialized and dispatched with a context map filled
 * by addSourceCodeToMap. The synchronous paths parse the reply with the subclass's getResult, then
 * demask and check it; the asynchronous path instead returns the task id together with the masking
 * context. Subclasses supply prompt building, result parsing and type parameters, and can use
 * getContext, fillVariable and chunkList2LLMList to assemble system text within the inputLimit
 * budget. Per-request source data lives in an app cache keyed by the request trace id;
 * addAiccSourceColumn writes it and addSourceCodeToMap reads it.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.internal.LinkedTreeMap;
import com.kingdee.seed.service.SeedService;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.dao.SourceCodeDao;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.Chunks4LLMItem;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.SourceCodeInfo;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.GaiSourceReq;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.trusty.TrustLayerService;
import kd.ai.gai.core.trace.entity.PromptLog;
import kd.ai.gai.core.trace.entity.TrustLayerLog;
import kd.ai.gai.core.trace.entity.VectorRetrieverLog;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.GaiLangUtils;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.VLMessageUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description GPT执行器
 */
public abstract class LlmService<T extends LlmParam> {
    private static final Log logger = LogFactory.getLog(LlmService.class);

    /**
     * Same eight-character marker that the prompts built in getContextOld tell the model to wrap
     * each cited doc_id in, as in ########111########.
     */
    public static final String splitUserContent = "########";

    /**
     * Model this executor serves; getContextOld and filterContext switch on it to pick the prompt
     * wording and how citations are resolved.
     */
    private LLM llm;
    /**
     * Budget, measured in getTokenCount units, at which chunkList2LLMList stops packing chunks
     * into the prompt.
     */
    private int inputLimit;

    /**
     * Fixes the budget and the model at creation; both can be changed later through the setters,
     * which affects every later call on this instance.
     */
    public LlmService(int inputLimit, LLM llm) {
        this.inputLimit = inputLimit;
        this.llm = llm;
    }

    /**
     * Turns the shared build parameters (template, variables, history, chunks, user input, images)
     * into the model-specific request object; the static call paths serialize whatever this
     * returns as the request body.
     */
    public abstract LlmParam buildPrompt(PromptBuildParam buildParam);

    /**
     * Parses the raw result string from the remote service into content, thinking text, search
     * info and token counts; the syncGpt overloads call it only when the returned error code
     * equals Errors.OK.
     */
    public abstract ModelResult getResult(ModelResultParam modelResultParam);

    /**
     * 获取每个模型不同格式的提示拼接
     *
     * @param reference 是否需要引用格式
     * @param promptTemplate
     * @param chunkList
     * @param systemAndInputLen
     * @return
     */
    protected String getContext(Boolean reference, String promptTemplate, List<Chunk> chunkList, int systemAndInputLen) {
        // When reference is exactly true, the template is returned with localized citation rules
        // appended, which ask for [doc_id:N] markers after each sentence or paragraph; chunkList
        // and systemAndInputLen are not used in this branch. A null or false reference falls
        // through to getContextOld.
        if (reference != null && reference) {
            String refFormatTitle = ResManager.loadKDString("要求 2：引用格式", "LlmService_0", "ai-gai-core");
            String refInstruction = ResManager.loadKDString("当使用某段内容回答问题时，请在该内容后添加对应的 doc_id，引用格式如下：", "LlmService_1", "ai-gai-core");
            String refSingle = ResManager.loadKDString("使用到一条内容时：", "LlmService_2", "ai-gai-core");
            String refMultiple = ResManager.loadKDString("使用到多条内容时：例如", "LlmService_3", "ai-gai-core");
            String refPlacement = ResManager.loadKDString("请将引用插入在对应语句或段落后方，避免集中堆叠在结尾。", "LlmService_4", "ai-gai-core");

            // 使用 String.format 格式化
            return String.format(
                    "%1$s\n\n" +
                            "## %2$s\n\n" +
                            "%3$s\n\n" +
                            "- %4$s[doc_id:123]\n\n" +
                            "- %5$s [doc_id:123][doc_id:456]\n\n" +
                            "- %6$s\n",
                    promptTemplate,
                    refFormatTitle,
                    refInstruction,
                    refSingle,
                    refMultiple,
                    refPlacement
            );
        }
        return getContextOld(reference, promptTemplate, chunkList, systemAndInputLen);
    }

    /**
     * Picks the system text for a null or false reference. A null reference with retrieved chunks
     * whose first item has no kdCode yields a model-specific instruction block followed by the
     * chunks, and the template itself is not part of that output. A null reference with no chunks,
     * or with code chunks, yields an empty string. A false reference returns the template
     * unchanged through the final return.
     */
    private String getContextOld(Boolean reference, String promptTemplate, List<Chunk> chunkList, int systemAndInputLen) {
        if (null == reference) {
            if (null != chunkList && !chunkList.isEmpty()) {
                // Only the first chunk is tested. If it carries a kdCode, the whole list is
                // treated as code pairs, which fillVariable exposes through {{_sys_code_chunk}},
                // so no knowledge block is built here.
                if (!StringUtils.isNotEmpty(chunkList.get(0).getKdCode())) {
                    StringBuilder builder = new StringBuilder();
                    // The model constant picks one of four layouts; the three named groups share
                    // the ######## citation convention but differ in how much example text comes
                    // before the chunks.
                    switch (getLlm()) {
                        case AZURE_GPT_40:
                        case AZURE_GPT_40_32:
                        case XMINDAI_GPT_40:
                        case AWS_ANTHROPIC_CLAUDE_MESSAGES:
                            String systemRole = ResManager.loadKDString("你是一个知识问答助手，请严格依据提供的知识，准确、简洁地回答用户问题，请不要编造幻想。如果你无法从提供的知识中得出答案，请回复“不知道”。", "LlmService_5", "ai-gai-core");
                            String knowledgeFormat = ResManager.loadKDString("知识将会以json的形式出现，主要包含知识的ID（doc_id）、知识的内容（content）。知识的格式示例如下：", "LlmService_6", "ai-gai-core");
                            String partyAContact = ResManager.loadKDString("甲方联系人张三", "LlmService_7", "ai-gai-core");
                            String partyBContact = ResManager.loadKDString("乙方联系人李四", "LlmService_8", "ai-gai-core");
                            String replyRule = ResManager.loadKDString("你的回复主要包含回复文本和参考的知识ID。请你一句一句的回复，如果你回复中的某句话是参考某个知识而得出的，请你在这句话最后加上知识的doc_id，并在doc_id前后拼接“########”。", "LlmService_9", "ai-gai-core");
                            String fullExample = ResManager.loadKDString("完整示例如下：", "LlmService_10", "ai-gai-core");
                            String providedKnowledge = ResManager.loadKDString("提供的知识是", "LlmService_11", "ai-gai-core");
                            String userQuestion = ResManager.loadKDString("用户问题是“甲方和乙方联系人分别是谁？”", "LlmService_12", "ai-gai-core");
                            String answerPartA = ResManager.loadKDString("给出回复：甲方联系人是张三", "LlmService_13", "ai-gai-core");
                            String answerPartB = ResManager.loadKDString("乙方联系人是李四", "LlmService_14", "ai-gai-core");
                            String knowledgeLabel = ResManager.loadKDString("知识", "LlmService_15", "ai-gai-core");

                            // The worked example, a two-item JSON list with ids 111 and 222 and an
                            // answer citing each one, is written into the instruction; the reused
                            // %3$s and %4$s indexes fill both copies of the list with the same two
                            // contact strings.
                            String docStart = String.format(
                                    "#%1$s\n#%2$s\\n[{\\\"doc_id\\\":111,\\\"content\\\":\\\"%3$s\\\"},{\\\"doc_id\\\":222,\\\"content\\\":\\\"%4$s\\\"}]\\n#%5$s\\n#%6$s\\n%7$s[{\\\"doc_id\\\":111,\\\"content\\\":\\\"%3$s\\\"},{\\\"doc_id\\\":222,\\\"content\\\":\\\"%4$s\\\"}]\\n%8$s\\n%9$s ########111######## ，%10$s########222######## 。\\n#%11$s\\n",
                                    systemRole, knowledgeFormat, partyAContact, partyBContact, replyRule, fullExample, providedKnowledge, userQuestion, answerPartA, answerPartB, knowledgeLabel);
                            builder.append(docStart);

                            // Chunks are kept only while the running count that starts at
                            // systemAndInputLen stays under inputLimit; fastjson then turns the
                            // kept Chunks4LLMItem objects (built from id, chunk text and title)
                            // into a JSON array appended after the instructions.
                            List<Chunks4LLMItem> chunk4Llm = chunkList2LLMList(chunkList, systemAndInputLen);
                            builder.append(JSON.toJSON(chunk4Llm));
                            break;
                        // The shorter layout states the citation rule in one sentence and gives a
                        // single question-and-answer example before the chunks; the chunk budget
                        // is applied the same way.
                        case AZURE_GPT_35:
                        case DEEPSEEK_R1:
                        case DEEPSEEK_V3:
                        case AZURE_GPT_35_16:
                            String systemRoleShort = ResManager.loadKDString("你是一个知识问答助手，根据提供的知识准确、简洁地回答问题。在答复的每一句后边给出内容的出处，前后使“########”包裹引用到的doc_id。", "LlmService_16", "ai-gai-core");
                            String exampleLabel = ResManager.loadKDString("例子", "LlmService_17", "ai-gai-core");
                            String knowledgeColon = ResManager.loadKDString("知识：", "LlmService_18", "ai-gai-core");
                            String partyAContact1 = ResManager.loadKDString("甲方联系人张三", "LlmService_7", "ai-gai-core");
                            String partyBContact1 = ResManager.loadKDString("乙方联系人李四", "LlmService_8", "ai-gai-core");
                            String questionLabel = ResManager.loadKDString("问题：甲乙方联系人分别是谁？", "LlmService_21", "ai-gai-core");
                            String answerExample = ResManager.loadKDString("回复：甲方联系人是张三########111########，乙方联系人是李四########222########。", "LlmService_22", "ai-gai-core");
                            docStart = String.format(
                                    "#%1$s\n\n#%2$s\\n%3$s\\n[{\"doc_id\":111,\"content\":\"\n%4$s\\n\"},{\"doc_id\":222,\"content\":\"\n%5$s\\n\"}]\n%6$s\\n%7$s\\n",
                                    systemRoleShort, exampleLabel, knowledgeColon, partyAContact1, partyBContact1, questionLabel, answerExample);
                            builder.append(docStart);

                            List<Chunks4LLMItem> chunk4Llm1 = chunkList2LLMList(chunkList, systemAndInputLen);
                            builder.append(JSON.toJSON(chunk4Llm1));
                            break;
                        // This layout asks for all cited ids at the end of the reply after a
                        // single marker, comma-separated as in ########111,222, rather than after
                        // each sentence.
                        case BAIDU_ERNIE_BOT_PRO:
                            String systemRole2 = ResManager.loadKDString("你是一个知识问答助手，请严格依据提供的知识，准确、简洁地回答用户问题，请不要编造幻想。如果你无法从提供的知识中得出答案，请回复“不知道”。", "LlmService_5", "ai-gai-core");
                            String knowledgeFormatJson = ResManager.loadKDString("知识将会以json的形式出现，主要包含知识的ID（doc_id）、知识的内容（content）。", "LlmService_24", "ai-gai-core");
                            String replyRequirement = ResManager.loadKDString("你的回复需要遵循以下要求：1、在回复的末尾添加“########”。 2、依次添加回复所参考知识的doc_id", "LlmService_25", "ai-gai-core");
                            String fullExample2 = ResManager.loadKDString("完整示例如下：", "LlmService_10", "ai-gai-core");
                            String partyAContact2 = ResManager.loadKDString("甲方联系人张三", "LlmService_7", "ai-gai-core");
                            String partyBContact2 = ResManager.loadKDString("乙方联系人李四", "LlmService_8", "ai-gai-core");
                            String providedKnowledgeColon = ResManager.loadKDString("提供的知识是：", "LlmService_29", "ai-gai-core");
                            String userQuestionColon = ResManager.loadKDString("用户问题是：“甲方和乙方联系人分别是谁？”", "LlmService_30", "ai-gai-core");
                            String answerGiven = ResManager.loadKDString("给出回复：甲方联系人是张三，乙方联系人是李四。########111,222", "LlmService_31", "ai-gai-core");
                            String knowledgeLabel2 = ResManager.loadKDString("知识", "LlmService_15", "ai-gai-core");
                            String docStartForErnie = String.format(
                                    "#%1$s\n#%2$s\\n#%3$s\\n#%4$s\\n%5$s[{\\\"doc_id\\\":111,\\\"content\\\":\\\"%6$s\\\"},{\\\"doc_id\\\":222,\\\"content\\\":\\\"%7$s\\\"}]\\n%8$s\\n%9$s\\n%10$s\\n",
                                    systemRole2, knowledgeFormatJson, replyRequirement, fullExample2, providedKnowledgeColon, partyAContact2, partyBContact2, userQuestionColon, answerGiven, knowledgeLabel2);
                            builder.append(docStartForErnie);

                            List<Chunks4LLMItem> chunk4Llm2 = chunkList2LLMList(chunkList, systemAndInputLen);
                            builder.append(JSON.toJSON(chunk4Llm2));
                            break;
                        // Any other model gets a plain document list. Every chunk is written as
                        // <id> followed by its text and CRLF, with no budget check, and the
                        // instruction tells the model not to repeat the angle-bracketed numbers.
                        default:
                            String docRoleIntro = ResManager.loadKDString("你是一个文档问答助手，根据相关文档内容准确、简洁地回答问题。只回复内容，不要回复 <>包裹的数字序号", "LlmService_33", "ai-gai-core");
                            String noAnswerHint = ResManager.loadKDString("如果相关文档内容没有答案，就回答", "LlmService_34", "ai-gai-core");
                            String unknownText = ResManager.loadKDString("不知道", "LlmService_35", "ai-gai-core");
                            String doNotInvent = ResManager.loadKDString("不要编造。", "LlmService_36", "ai-gai-core");
                            String relatedDocs = ResManager.loadKDString("相关文档：", "LlmService_37", "ai-gai-core");

                            builder.append(String.format("#%1$s", docRoleIntro));
                            builder.append(String.format("#%1$s\\\"%2$s\\\"，%3$s\\r\\n", noAnswerHint, unknownText, doNotInvent));
                            builder.append(String.format("#%1$s\\\"%2$s\\\"，%3$s\\r\\n", noAnswerHint, unknownText, doNotInvent));
                            builder.append(String.format("#%1$s\\r\\n", relatedDocs));
                            for (Chunk chunk : chunkList) {
                                builder.append('<').append(chunk.getId()).append('>').append(' ').append(chunk.getChunk()).append("\r\n");
                            }
                            break;
                    }

                    return builder.toString();
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } else if (reference) {
            switch (getLlm()) {
                case AZURE_GPT_40:
                case AZURE_GPT_40_32:
                case XMINDAI_GPT_40:
                case AWS_ANTHROPIC_CLAUDE_MESSAGES:
                case DEEPSEEK_R1:
                case DEEPSEEK_V3:
                    String knowledgeFormat = ResManager.loadKDString("知识将会以json的形式出现，主要包含知识的ID（doc_id）、知识的内容（content）。知识的格式示例如下：", "LlmService_6", "ai-gai-core");
                    String partyAContact = ResManager.loadKDString("甲方联系人张三", "LlmService_7", "ai-gai-core");
                    String partyBContact = ResManager.loadKDString("乙方联系人李四", "LlmService_8", "ai-gai-core");
                    String replyRule = ResManager.loadKDString("你的回复主要包含回复文本和参考的知识ID。请你一句一句的回复，如果你回复中的某句话是参考某个知识而得出的，请你在这句话最后加上知识的doc_id，并在doc_id前后拼接“########”。", "LlmService_9", "ai-gai-core");
                    String fullExample = ResManager.loadKDString("完整示例如下：", "LlmService_10", "ai-gai-core");
                    String providedKnowledge = ResManager.loadKDString("提供的知识是", "LlmService_11", "ai-gai-core");
                    String userQuestion = ResManager.loadKDString("用户问题是“甲方和乙方联系人分别是谁？”", "LlmService_12", "ai-gai-core");
                    String answerPartA = ResManager.loadKDString("给出回复：甲方联系人是张三", "LlmService_13", "ai-gai-core");
                    String answerPartB = ResManager.loadKDString("乙方联系人是李四", "LlmService_14", "ai-gai-core");

                    String docStart = String.format(
                            "#%1$s\n[{\\\"doc_id\\\":111,\\\"content\\\":\\\"%2$s\\\"},{\\\"doc_id\\\":222,\\\"content\\\":\\\"%3$s\\\"}]\\n#%4$s\\n#%5$s\\n%6$s[{\\\"doc_id\\\":111,\\\"content\\\":\\\"%2$s\\\"},{\\\"doc_id\\\":222,\\\"content\\\":\\\"%3$s\\\"}]\\n%7$s\\n%8$s ########111######## ，%9$s########222######## 。",
                            knowledgeFormat, partyAContact, partyBContact, replyRule, fullExample, providedKnowledge, userQuestion, answerPartA, answerPartB);
                    return promptTemplate + docStart;
                case BAIDU_ERNIE_TURBO:
                    String chunkFormatIntro = ResManager.loadKDString("知识将会以JSON的形式呈现，主要包含知识的唯一标识符（chunkId）及对应的内容（chunk）。", "LlmService_47", "ai-gai-core");
                    String chunkFormatExample = ResManager.loadKDString("知识的具体格式示例如下：", "LlmService_48", "ai-gai-core");
                    String chunkPartyAContact = ResManager.loadKDString("甲方联系人张三", "LlmService_7", "ai-gai-core");
                    String chunkPartyBContact = ResManager.loadKDString("乙方联系人李四", "LlmService_8", "ai-gai-core");
                    String chunkReplyRule = ResManager.loadKDString("你的回复应以文本形式给出，并包含对应的参考知识ID。请在引用某个知识时，在该句话末尾添加该知识的chunkId，格式为“########chunkId########”。", "LlmService_51", "ai-gai-core");
                    String fullExampleIntro = ResManager.loadKDString("完整示例说明：", "LlmService_52", "ai-gai-core");
                    String assumedKnowledge = ResManager.loadKDString("假设提供的知识为", "LlmService_53", "ai-gai-core");
                    String userAskedQuestion = ResManager.loadKDString("面对用户提问“甲方和乙方联系人分别是谁？”", "LlmService_54", "ai-gai-core");
                    String chunkAnswer = ResManager.loadKDString("你的回复应为：甲方联系人是张三########111########，乙方联系人是李四########222########。", "LlmService_55", "ai-gai-core");

                    String docStartChunk = String.format(
                            "#%1$s\n%2$s\\n[{\\\"chunkId\\\":111,\\\"chunk\\\":\\\"%3$s\\\"},{\\\"chunkId\\\":222,\\\"chunk\\\":\\\"%4$s\\\"}]\\n#%5$s\\n#%6$s\\n%7$s[{\\\"chunkId\\\":111,\\\"chunk\\\":\\\"%3$s\\\"},{\\\"chunkId\\\":222,\\\"chunk\\\":\\\"%4$s\\\"}]\\n%8$s\\n%9$s",
                            chunkFormatIntro, chunkFormatExample, chunkPartyAContact, chunkPartyBContact, chunkReplyRule, fullExampleIntro, assumedKnowledge, userAskedQuestion, chunkAnswer);
                    return promptTemplate + docStartChunk;
                default:
                    String knowledgeFormatJson = ResManager.loadKDString("知识将会以json的形式出现，主要包含知识的ID（doc_id）、知识的内容（content）。", "LlmService_24", "ai-gai-core");
                    String replyRequirement = ResManager.loadKDString("你的回复需要遵循以下要求：1、在回复的末尾添加“########”。 2、依次添加回复所参考知识的doc_id", "LlmService_25", "ai-gai-core");
                    String fullExample2 = ResManager.loadKDString("完整示例如下：", "LlmService_10", "ai-gai-core");
                    String partyAContact2 = ResManager.loadKDString("甲方联系人张三", "LlmService_7", "ai-gai-core");
                    String partyBContact2 = ResManager.loadKDString("乙方联系人李四", "LlmService_8", "ai-gai-core");
                    String providedKnowledgeColon = ResManager.loadKDString("提供的知识是：", "LlmService_29", "ai-gai-core");
                    String userQuestionColon = ResManager.loadKDString("用户问题是：“甲方和乙方联系人分别是谁？”", "LlmService_30", "ai-gai-core");
                    String answerGiven = ResManager.loadKDString("给出回复：甲方联系人是张三，乙方联系人是李四。########111,222", "LlmService_31", "ai-gai-core");

                    String docStart2 = String.format(
                            "#%1$s\n#%2$s\\n#%3$s\\n%4$s[{\\\"doc_id\\\":111,\\\"content\\\":\\\"%5$s\\\"},{\\\"doc_id\\\":222,\\\"content\\\":\\\"%6$s\\\"}]\\n%7$s\\n%8$s",
                            knowledgeFormatJson, replyRequirement, fullExample2, providedKnowledgeColon, partyAContact2, partyBContact2, userQuestionColon, answerGiven);
                    return promptTemplate + docStart2;
            }
        }
        // Reached only for a false reference: the template goes out with no knowledge text or
        // citation text added.
        return promptTemplate;
    }

    /**
     * Packs chunks in list order until the running count reaches inputLimit. systemInputLen is the
     * count already used by system text and input. Each chunk's getTokenCount is added before the
     * check, so the chunk that reaches or crosses the limit is dropped and the loop stops, even if
     * later chunks are smaller. Example: limit 100, start 80, chunks of 10 and 15 give 90 (kept)
     * and then 105 (stop), so one item is returned. chunkList must not be null.
     */
    public List<Chunks4LLMItem> chunkList2LLMList(List<Chunk> chunkList, int systemInputLen) {
        List<Chunks4LLMItem> resultList = new ArrayList<>(chunkList.size());

        for (Chunk chunk : chunkList) {
            systemInputLen += getTokenCount(chunk.getChunk());
            if (getInputLimit() <= systemInputLen) {
                break;
            }

            Chunks4LLMItem chunks4LLMItem = new Chunks4LLMItem(chunk.getId(), chunk.getChunk(), chunk.getTitle());
            resultList.add(chunks4LLMItem);
        }
        return resultList;
    }

    /**
     * 用变量表替换模板中的 {{变量名}}，未匹配的 {{...}} 会被移除
     *
     * @param template
     * @param chunkList
     * @param variableMap
     * @return
     */
    public static String fillVariable(String template, List<Chunk> chunkList, Map<String, String> variableMap) {
        // An empty or null template yields an empty string before any variable work is done.
        if (StringUtils.isEmpty(template)) {
            return "";
        }
        // A null map is replaced by a fresh one. A non-null map is the caller's own object, and it
        // receives the _sys_code_chunk entry added below.
        if (null == variableMap) {
            variableMap = new HashMap<>();
        }
        // Code chunks are detected from the first chunk alone. Each chunk then becomes a {Q: chunk
        // text, A: kdCode} pair, and the list is stored as JSON under _sys_code_chunk so a
        // template can place it with {{_sys_code_chunk}}.
        if ((null != chunkList && !chunkList.isEmpty()) && (StringUtils.isNotEmpty(chunkList.get(0).getKdCode()))) {
            List<Map<String, String>> codeList = new ArrayList<>(16);
            for (Chunk chunk : chunkList) {
                Map<String, String> map = new HashMap<>();
                map.put("Q", chunk.getChunk());
                map.put("A", chunk.getKdCode());
                codeList.add(map);
            }
            variableMap.put("_sys_code_chunk", JSON.toJSONString(codeList));
        }
        Iterator<Map.Entry<String, String>> iterator = variableMap.entrySet().iterator();
        // Keys are wrapped as {{key}}, so bare occurrences of a variable name in the template are
        // left alone; for example, key city with value Paris turns {{city}} into Paris.
        HashMap<String, String> dataMap = new HashMap<>();
        while (iterator.hasNext()) {
            Map.Entry<String, String> item = iterator.next();
            String key = item.getKey();
            String value = item.getValue();
            dataMap.put("{{" + key + "}}", value);
        }
        // Put after the caller's entries, so the current language name always overrides a
        // caller-supplied system_lang.
        dataMap.put("{{system_lang}}", GaiLangUtils.getCurrentLangName());

        // Replacements run in HashMap order, which is unspecified, so a value that itself contains
        // a {{...}} placeholder may or may not be expanded by a later entry.
        for (Map.Entry<String, String> item : dataMap.entrySet()) {
            template = StringUtils.replace(template, item.getKey(), item.getValue());
        }

        // Any placeholder still left, such as one with no matching variable, is stripped by
        // replaceTemplateVariables instead of being sent to the model.
        if (template != null && template.contains("{{")) {
            template = replaceTemplateVariables(template);
        }
        return template;
    }

    /**
     * Removes every {{...}} span by copying only the text between spans; each {{ is matched with
     * the first }} after it. Example: a{{x}}b{{y becomes ab{{y, because the trailing {{ has no
     * closing pair and is kept as it is. Nesting is not tracked, so {{a{{b}}c}} becomes c}}. A
     * null template returns null.
     */
    public static String replaceTemplateVariables(String template) {
        if (template == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int length = template.length();
        int start = 0;
        while (start < length) {
            int openIndex = template.indexOf("{{", start);
            if (openIndex == -1) {
                // 没有找到 {{，直接追加剩余部分
                result.append(template.substring(start));
                break;
            }
            // 追加 {{ 之前的内容
            result.append(template, start, openIndex);
            // 查找对应的 }}
            int closeIndex = template.indexOf("}}", openIndex);
            if (closeIndex == -1) {
                // 没有找到闭合的 }}，直接追加剩余部分
                result.append(template.substring(openIndex));
                break;
            }
            // 跳过 {{变量名称}}
            start = closeIndex + 2;
        }
        return result.toString();
    }


    /**
     * 同步的GPT接口
     *
     * @param prompt
     * @param variableMap
     * @param history
     * @param userInput
     * @return
     */
    public static Result2User syncGpt(Prompt prompt, Map<String, String> variableMap,
                                      List<UserHistoryMessage> history, String userInput,
                                      int useKnowledgeTopK) {
        // Retrieval must come before the input check, because TrustLayerService.check takes the
        // retrieved chunks as an argument.
        LLM llm = prompt.getLlm();
        List<Chunk> chunkList = addChunkId(prompt, userInput, useKnowledgeTopK);

        logger.info("敏感词输入审查开始");
        TrustLayerResult trustLayerResult = TrustLayerService.check(prompt, variableMap, history, userInput, chunkList);
        logger.info("敏感词输入审查结束");
        // A failed check is not reported as an error: the method returns Errors.FAKE_OK with the
        // check message as both message and content and the fixed task id "100", and nothing is
        // sent to the model.
        if (null != trustLayerResult.getErrorCode()) {
            return new Result2User(Errors.FAKE_OK.getCode(), trustLayerResult.getErrorMsg(), "100", trustLayerResult.getErrorMsg());
        }

        // The current user id becomes the request's user field; the user name is used only in the
        // log line after the call.
        String userId = RequestContext.get().getCurrUserId() + "";
        // The factory returns the model-specific subclass; the second argument is the stream flag,
        // which is false on this path.
        LlmService helper = LlmServiceFactory.getExecutor(llm, false);
        // An empty prompt text is replaced by a single space before building.
        String promptTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();
        PromptBuildParam promptBuildParam = new PromptBuildParam();
        promptBuildParam.setUser(userId);
        promptBuildParam.setStream(false);
        promptBuildParam.setReference(prompt.getReference());
        promptBuildParam.setLlmStyle(prompt.getLlmStyle());
        promptBuildParam.setSystemPromptTemplate(promptTemplate);
        promptBuildParam.setVariableMap(variableMap);
        promptBuildParam.setHistory(history);
        promptBuildParam.setChunkList(chunkList);
        promptBuildParam.setUserInput(userInput);
        // No custom style JSON is passed on this path, unlike doAsyncGpt, which forwards
        // prompt.getCustomStyle().
        promptBuildParam.setCustomParamJson(null);
        LlmParam llmParam = helper.buildPrompt(promptBuildParam);
        // Masking is bracketed by startMasking and endMasking. The context that endMasking returns
        // records what was masked, and it is what demasks the reply below, so the request must be
        // serialized only after masking.
        TrustLayerService.startMasking();
        TrustLayerService.maskingLLMParam(llmParam);
        TrustLayerContext trustLayerContext = TrustLayerService.endMasking();

        String llmParamString = JSON.toJSONString(llmParam);
        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        contextMap.put("isEncrypt", String.valueOf(prompt.isEncrypt()));
        // The remote syncService receives the context map, the prompt's service number and the
        // masked request JSON, and answers with a string map that holds id, message, errorCode and
        // result.
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "syncService", new Object[]{contextMap,prompt.getServiceNumber(), llmParamString});
        logger.info("用户({})调用AICC {} 同步服务执行结果 {} ，耗时 {}", userName, "syncService", JSON.toJSON(result), System.currentTimeMillis() - start);
        String content = "";
        String think = "";
        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");
        ModelResultParam resultParam = new ModelResultParam(false, result.get("result"));
        List<LLMSearchInfo> searchInfoList=null;
        // Only a reply whose errorCode equals Errors.OK is parsed; any other code returns empty
        // think and content together with the remote code and message.
        if (Errors.OK.getCode().equals(errorCode)) {
            ModelResult modelResult = helper.getResult(resultParam);
            think = modelResult.getThink();
            // Thinking text is demasked and checked before the content. A failure in either one
            // replaces the whole reply with the FAKE_OK message, so neither part reaches the user.
            think = TrustLayerService.deMasking(think, trustLayerContext);
            TrustLayerResult trustLayerThoughtResult = TrustLayerService.checkOutput(think);
            if (null != trustLayerThoughtResult.getErrorCode()) {
                return new Result2User(Errors.FAKE_OK.getCode(), trustLayerThoughtResult.getErrorMsg(), "100", trustLayerThoughtResult.getErrorMsg());
            }

            content = modelResult.getContent();
            searchInfoList = modelResult.getSearchInfoList();
            content = TrustLayerService.deMasking(content, trustLayerContext);
            TrustLayerResult outCheckResult = TrustLayerService.checkOutput(content);
            if (null != outCheckResult.getErrorCode()) {
                return new Result2User(Errors.FAKE_OK.getCode(), outCheckResult.getErrorMsg(), "100", outCheckResult.getErrorMsg());
            }
        }
        final Result2User result2User = new Result2User(errorCode, errMessage, taskId, think, content);
        result2User.setSearchInfoList(searchInfoList);
        return result2User;
    }

    /**
     * 同步的GPT接口，加上traceId参数并记录追踪日志
     *
     * @param prompt
     * @param variableMap
     * @param history
     * @param userInput
     * @param chatSessionId
     * @param traceId
     * @return
     */
    public static Result2User syncGpt(Prompt prompt, Map<String, String> variableMap,
                                      List<UserHistoryMessage> history, String userInput,
                                      String chatSessionId, long traceId, int useKnowledgeTopK, long flowId, int nodeId,
                                      List<String> listUserImages) {
        LLM llm = prompt.getLlm();
        // Timestamps taken around retrieval, the input check and prompt building feed the trace
        // logs saved below.
        long beforeChunk = System.currentTimeMillis();
        List<Chunk> chunkList = addChunkId(prompt, userInput, useKnowledgeTopK);
        long endChunk = System.currentTimeMillis();

        long startTrust = System.currentTimeMillis();
        TrustLayerLog trustLayerLog = new TrustLayerLog(chatSessionId, traceId, userInput, prompt, flowId, nodeId);
        logger.info("敏感词输入审查开始");
        TrustLayerResult trustLayerResult = TrustLayerService.check(prompt, variableMap, history, userInput, chunkList);
        logger.info("敏感词输入审查结束");
        long endTrust = System.currentTimeMillis();

        // On a failed input check the trust log is saved on its own with FAKE_OK before returning,
        // so the trace records why no model call was made.
        if (null != trustLayerResult.getErrorCode()) {
            trustLayerLog.setStart(startTrust);
            trustLayerLog.setEnd(endTrust);
            trustLayerLog.setErrorCode(Errors.FAKE_OK.getCode());
            trustLayerLog.setErrorMsg(trustLayerResult.getErrorMsg());
            TraceUtil.saveTraceTrustLog(chatSessionId, traceId, trustLayerLog);
            return new Result2User(Errors.FAKE_OK.getCode(), trustLayerResult.getErrorMsg(), "100", trustLayerResult.getErrorMsg());
        }

        String userId = RequestContext.get().getCurrUserId() + "";
        LlmService helper = LlmServiceFactory.getExecutor(llm, false);
        String promptTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();

        long beforePrompt = System.currentTimeMillis();
        PromptBuildParam promptBuildParam = new PromptBuildParam();
        promptBuildParam.setUser(userId);
        promptBuildParam.setStream(false);
        promptBuildParam.setReference(prompt.getReference());
        promptBuildParam.setLlmStyle(prompt.getLlmStyle());
        promptBuildParam.setSystemPromptTemplate(promptTemplate);
        promptBuildParam.setVariableMap(variableMap);
        promptBuildParam.setHistory(history);
        promptBuildParam.setChunkList(chunkList);
        promptBuildParam.setUserInput(userInput);
        promptBuildParam.setCustomParamJson(null);
        // User images and the input text are combined by VLMessageUtils.getUserInput and passed to
        // the builder as user images.
        promptBuildParam.setUserImages(VLMessageUtils.getUserInput(listUserImages, userInput));
        LlmParam llmParam = helper.buildPrompt(promptBuildParam);
        long endPrompt = System.currentTimeMillis();

        TrustLayerService.startMasking();
        TrustLayerService.maskingLLMParam(llmParam);
        TrustLayerContext trustLayerContext = TrustLayerService.endMasking();
        String llmParamString = JSON.toJSONString(llmParam);
        String userName = RequestContext.get().getUserName();
        long start = System.currentTimeMillis();
        Map<String, String> contextMap = new HashMap<>();
        contextMap.put("stream", "false");
        contextMap.put("isEncrypt", String.valueOf(prompt.isEncrypt()));
        // Adds sourceCode, scene data and aiccLogKey from the per-trace cache to the context the
        // remote service receives.
        addSourceCodeToMap(contextMap); // aicc-maas透传参数
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "syncService", new Object[]{contextMap,prompt.getServiceNumber(), llmParamString});
        logger.info("用户({})调用AICC {} 同步服务执行结果 {} ，耗时 {}", userName, "syncService", JSON.toJSON(result), System.currentTimeMillis() - start);
        String content = "";
        String think = "";
        String taskId = result.get("id");
        String errMessage = result.get("message");
        String errorCode = result.get("errorCode");

        Long promptTokens = null;
        Long completionTokens = null;
        Long totalTokens = null;

        // Knowledge text that the caller left under cachedItems-<sessionId> is copied into the
        // session's app cache under needcachedKnowledge<taskId>, which ties it to the task id just
        // returned.
        String retrievalContent = variableMap.get("cachedItems-" + chatSessionId);
        logger.info("syncGpt.variableMap() : {}", variableMap);
        if (StringUtils.isNotEmpty(retrievalContent)) {
            EngineCache.getAppCache(chatSessionId).put("needcachedKnowledge" + taskId, retrievalContent);
            logger.info("syncGpt缓存知识数据：{}", retrievalContent);
        }

        // Runs after the call, so the model still receives the real system prompt. When the prompt
        // is encrypted, the string, the prompt log and the returned llmParamString carry the
        // placeholder from here on, and the Prompt object's text is replaced too.
        llmParamString = encryptPrompt(prompt, llmParamString);
        VectorRetrieverLog vectorRetrieverLog = new VectorRetrieverLog(chatSessionId, traceId, userInput,
                JSONObject.toJSONString(chunkList), flowId, nodeId, prompt, beforeChunk, endChunk);
        vectorRetrieverLog.setTaskId(taskId);

        PromptLog promptLog = new PromptLog(taskId, chatSessionId, traceId, prompt.getServiceNumber(), JSONObject.toJSONString(chunkList), llmParamString, flowId, nodeId,  prompt,  beforePrompt, endPrompt);

        trustLayerLog.setTaskId(taskId);
        trustLayerLog.setStart(startTrust);
        trustLayerLog.setEnd(endTrust);
        if (trustLayerResult.getErrorCode() != null) {
            trustLayerLog.setErrorCode(Errors.FAKE_OK.getCode());
            trustLayerLog.setErrorMsg(trustLayerResult.getErrorMsg());
        }else{
            trustLayerLog.setErrorCode(Errors.OK.getCode());
            trustLayerLog.setErrorMsg(Errors.OK.getMessage());
        }

        // Retrieval, prompt and trust logs are saved together before the reply is parsed, so they
        // are recorded even if the output check later rejects the reply.
        TraceUtil.saveTraceStepsLog(chatSessionId, traceId,vectorRetrieverLog, promptLog,trustLayerLog);

        List<LLMSearchInfo> searchInfoList=null;
        if (Errors.OK.getCode().equals(errorCode)) {
            ModelResultParam resultParam = new ModelResultParam(false, result.get("result"));
            ModelResult modelResult = helper.getResult(resultParam);
            searchInfoList = modelResult.getSearchInfoList();
            think = modelResult.getThink();
            // Token counts from the parsed reply go into the task record below and into the
            // returned object; they stay null when the remote call did not return OK.
            promptTokens = modelResult.getPromptTokens();
            completionTokens = modelResult.getCompletionTokens();
            totalTokens = modelResult.getTotalTokens();

            think = TrustLayerService.deMasking(think, trustLayerContext);
            TrustLayerResult outThoughtCheckResult = TrustLayerService.checkOutput(think);
            if (null != outThoughtCheckResult.getErrorCode()) {
                Result2User result2User = new Result2User(Errors.FAKE_OK.getCode(), outThoughtCheckResult.getErrorMsg(), "100", outThoughtCheckResult.getErrorMsg());
                result2User.setStartLlm(start);
                return result2User;
            }

            content = modelResult.getContent();
            content = TrustLayerService.deMasking(content, trustLayerContext);
            TrustLayerResult outCheckResult = TrustLayerService.checkOutput(content);
            if (null != outCheckResult.getErrorCode()) {
                Result2User result2User = new Result2User(Errors.FAKE_OK.getCode(), outCheckResult.getErrorMsg(), "100", outCheckResult.getErrorMsg());
                result2User.setStartLlm(start);
                return result2User;
            }
        }

        // When a task id exists, the aicc_task record is loaded by that id, only the non-null
        // token counts are written, and the record is saved; taskId must parse as a long.
        if (StringUtils.isNotBlank(taskId)) {
            DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "aicc_task", "id,prompttokens,completiontokens,totaltokens");
            if(null != promptTokens){
                taskObject.set("prompttokens", promptTokens);
            }
            if(null != completionTokens){
                taskObject.set("completiontokens", completionTokens);
            }
            if(null != totalTokens){
                taskObject.set("totaltokens", totalTokens);
            }
            SaveServiceHelper.update(taskObject);
        }

        Result2User result2User = new Result2User(errorCode, errMessage, taskId, think, content);
        result2User.setSearchInfoList(searchInfoList);
        result2User.setStartLlm(start);
        result2User.setLlmParamString(llmParamString);
        result2User.setPromptTokens(promptTokens);
        result2User.setCompletionTokens(completionTokens);
        result2User.setTotalTokens(totalTokens);
        return result2User;
    }

    public static Result2User doAsyncGpt(boolean stream, Prompt prompt, Map<String, String> variableMap,
                                         List<UserHistoryMessage> history, String userInput, String chatSessionId,
                                         LLMParsedMessage callbackMessage, long traceId, int useKnowledgeTopK,
                                         List<String> listUserImages) {
        // A null prompt raises the NO_PROMPT error through GaiExceptionUtil; a null input becomes
        // empty, which also makes addChunkId skip retrieval.
        GaiExceptionUtil.checkCondition(prompt != null, GaiErrorCode.NO_PROMPT);

        if (userInput == null) {
            userInput = "";
        }
        LLM llm = prompt.getLlm();
        String promptTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();
        LlmStyle llmStyle = prompt.getLlmStyle();

        String userId = RequestContext.get().getCurrUserId() + "";
        // Unlike the sync paths, the stream argument decides which executor the factory returns.
        LlmService helper = LlmServiceFactory.getExecutor(llm, stream);

        long beforeChunk = System.currentTimeMillis();
        List<Chunk> chunkList = addChunkId(prompt, userInput, useKnowledgeTopK);
        long endChunk = System.currentTimeMillis();

        long startTrust = System.currentTimeMillis();
        logger.info("敏感词输入审查开始");
        TrustLayerResult trustLayerResult = TrustLayerService.check(prompt, variableMap, history, userInput, chunkList);
        logger.info("敏感词输入审查结束");
        long endTrust = System.currentTimeMillis();
        if (null != trustLayerResult.getErrorCode()) {
            Result2User result2User = new Result2User(Errors.FAKE_OK.getCode(), trustLayerResult.getErrorMsg(), "100", trustLayerResult.getErrorMsg());
            result2User.setStartTrust(startTrust);
            result2User.setEndTrust(endTrust);
            return result2User;
        }

        long startPrompt = System.currentTimeMillis();
        PromptBuildParam promptBuildParam = new PromptBuildParam();
        promptBuildParam.setUser(userId);
        promptBuildParam.setStream(stream);
        promptBuildParam.setReference(prompt.getReference());
        promptBuildParam.setLlmStyle(llmStyle);
        promptBuildParam.setSystemPromptTemplate(promptTemplate);
        promptBuildParam.setVariableMap(variableMap);
        promptBuildParam.setHistory(history);
        promptBuildParam.setChunkList(chunkList);
        promptBuildParam.setUserInput(userInput);
        // This path forwards the prompt's custom style JSON to the builder.
        promptBuildParam.setCustomParamJson(prompt.getCustomStyle());
        promptBuildParam.setUserImages(VLMessageUtils.getUserInput(listUserImages, userInput));
        LlmParam llmParam = helper.buildPrompt(promptBuildParam);

        // For streamed calls, stream options with include_usage set to true are attached after
        // building and before masking, so they are serialized with the request; the one model
        // constant named in the condition is left without them.
        if (stream && llm != LLM.XUNFEI_SPARK_V3) {
            LlmParam.Options options = new LlmParam.Options();
            options.setInclude_usage(true);
            llmParam.setStream_options(options);
        }
        long endPrompt = System.currentTimeMillis();

        TrustLayerService.startMasking();
        TrustLayerService.maskingLLMParam(llmParam);
        TrustLayerContext trustLayerContext = TrustLayerService.endMasking();

        String llmParamString = JSON.toJSONString(llmParam);
        String userName = RequestContext.get().getUserName();
        long startLlm = System.currentTimeMillis();
        Map<String, String> contextMap = new HashMap<>();
        // One model constant is always sent as non-streaming even when stream is true; the
        // executor chosen above still follows the stream argument.
        String stringStream = (LLM.ALI_GPT_QWEN == llm) ? "false" : String.valueOf(stream);
        contextMap.put("stream", stringStream);
        // The four notify_ms_* entries give the remote side a cloud id, app id, service name and
        // method name for this asynchronous task: ai, gai, GaiCallBackService and llmNotify.
        contextMap.put("notify_ms_cloudid", "ai");
        contextMap.put("notify_ms_appid", "gai");
        contextMap.put("notify_ms_service_name", "GaiCallBackService");
        contextMap.put("notify_ms_method_name", "llmNotify");
        contextMap.put("isEncrypt", String.valueOf(prompt.isEncrypt()));
        addSourceCodeToMap(contextMap);
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc",
                "AiccService", "asyncService", new Object[]{contextMap,prompt.getServiceNumber(), llmParamString});
        logger.info("用户({})调用AICC {} 异步服务执行结果 {} ，耗时 {}，prompt参数{}", userName, "syncService", JSON.toJSON(result), System.currentTimeMillis() - startLlm, llmParamString);

        String errCode = result.get("errorCode");
        String errMsg = result.get("message");
        // Unlike the sync paths, a non-OK code is thrown as a KDBizException carrying the remote
        // code and message instead of being returned.
        if (!Errors.OK.getCode().equals(errCode)) {
            throw new KDBizException(new ErrorCode(errCode, ResManager.loadKDString("AICC服务调用失败。%s", "LlmService_15096281", "ai-gai-core", errMsg)));
        }

        String taskId = result.get("id");
        // The result here is the raw field from the dispatch answer; no getResult parsing,
        // demasking or output check happens on this path.
        String content = result.get("result");

        String retrievalContent = variableMap.get("cachedItems-" + chatSessionId);
        // Same knowledge caching as the traced syncGpt, keyed by the task id the remote service
        // has just assigned.
        if (StringUtils.isNotEmpty(retrievalContent)) {
            EngineCache.getAppCache(chatSessionId).put("needcachedKnowledge" + taskId, retrievalContent);
            logger.info("doAsyncGpt缓存知识数据：{}", retrievalContent);
        }

        Result2User result2User = new Result2User(errCode, errMsg, taskId, content);
        // The masking context, the request string, the retrieved chunks and the timing marks are
        // returned with the result, since this method neither demasks the reply nor writes trace
        // logs itself.
        result2User.setTrustLayerContext(trustLayerContext);
        result2User.setLlmParamString(llmParamString);
        result2User.setChunkList(chunkList);
        result2User.setBeforeChunk(beforeChunk);
        result2User.setEndChunk(endChunk);
        result2User.setStartTrust(startTrust);
        result2User.setEndTrust(endTrust);
        result2User.setStartLlm(startLlm);
        result2User.setStartPrompt(startPrompt);
        result2User.setEndPrompt(endPrompt);
        return result2User;
    }

    /**
     * Fills the source fields of contextMap from the cache keyed by the current request's trace
     * id. A cached maasParam JSON takes priority. Otherwise the sourceCode value written by
     * addAiccSourceColumn, in the form TYPE_id, is resolved through SourceCodeDao, and a hit is
     * cached as maasParam so later calls in the same trace skip the lookup. With no source code or
     * no record, sourceCode falls back to agent_platform.
     */
    public static void addSourceCodeToMap(Map<String, String> contextMap) {
        RequestContext requestContext = RequestContext.get();
        logger.debug("debugx contextMap:{},traceId:{}", JSON.toJSONString(contextMap), requestContext.getTraceId());
        final IAppCache sourceCache = EngineCache.getAppCache(EngineCache.getSourceCoceKey(requestContext.getTraceId()));

        final String traceCacheStr = sourceCache.get("maasParam", String.class);
        logger.debug("[debugx] traceCacheStr = " + traceCacheStr);
        if (StringUtils.isNotEmpty(traceCacheStr)) {
            // 包括sourceCode、sceneSessionId、scene
            final Map<String, String> newMap = JSON.parseObject(traceCacheStr, Map.class);
            contextMap.put("sourceCode", newMap.get("sourceCode"));
            contextMap.put("sceneSessionId", newMap.get("sceneSessionId"));
            contextMap.put("scene", newMap.get("scene"));
        } else {
            final String sourceCodeStr = sourceCache.get("sourceCode", String.class);
            logger.info("[debugx] sourceCodeStr = " + sourceCodeStr);
            if (StringUtils.isNotEmpty(sourceCodeStr)) {
                // The value is split on underscores: AGENT_42 gives type AGENT and id 42, and
                // anything after a second underscore is ignored.
                String bizType = sourceCodeStr.split("_")[0];
                String bizId = sourceCodeStr.split("_")[1];
                // 根据 bizType_bizId 查询 maas 上报的 sourceCode
                SourceCodeInfo sourceCodeInfo = SourceCodeDao.getSourceCodeInfo(bizType, bizId);
                String sourceCode = "";
                String sceneFlag = "";
                if (sourceCodeInfo != null) {
                    sourceCode = sourceCodeInfo.getName();
                    sceneFlag = sourceCodeInfo.getScene();
                    logger.info("llmservice sourcecode:{},scene:{},bizId:{}", sourceCodeInfo.getName(), sourceCodeInfo.getScene(), bizId);
                } else {
                    logger.info("sourceCodeInfo is null,bizId:{}", bizId);
                }
                // 获取maas场景会话ID
                SeedService service = new SeedService();
                String sceneSessionId = null;
                try {
                    // A failure to get the session id is logged and leaves sceneSessionId null
                    // instead of stopping the request.
                    sceneSessionId = service.getSessionId();
                } catch (Exception e) {
                    logger.error("CBB getSessionId error ", e);
                }
                // Only a non-empty record name counts as a hit; an empty name is treated like a
                // missing record.
                if (StringUtils.isNotEmpty(sourceCode)) {
                    contextMap.put("sourceCode", sourceCode);
                    contextMap.put("sceneSessionId", sceneSessionId);
                    contextMap.put("scene", sceneFlag);
                    // The whole context map at this point, including stream and isEncrypt, is
                    // cached as JSON; only the three source fields are read back from it above.
                    sourceCache.put("maasParam", JSON.toJSONString(contextMap));
                } else {
                    logger.debug("该次任务没有预置来源标识，souceCodeStr:{},记录表记录", sourceCodeStr);
                    // A missing record is not cached, so each later call in this trace repeats the
                    // lookup.
                    sourceCode = "agent_platform";
                    contextMap.put("sourceCode", sourceCode);
                }
            } else {
                logger.debug("该次任务没有预置来源标识，souceCodeStr:{},记录表记录", sourceCodeStr);
                contextMap.put("sourceCode", "agent_platform");
            }
        }

        // aiccLogKey, written by addAiccSourceColumn, is passed through unchanged whichever branch
        // ran.
        String aiccLogColumnStr = sourceCache.get("aiccLogKey", String.class);
        if (StringUtils.isNotEmpty(aiccLogColumnStr)) {
            contextMap.put("aiccLogKey", aiccLogColumnStr);
        }
    }

    /**
     * Records, once per trace id, where this request came from. The first call in a trace fixes
     * sourceCode as TYPE_bizId, so AGENT with id 42 gives AGENT_42; later calls leave it alone,
     * and enum values outside the five listed cases write nothing. aiccLogKey is likewise written
     * only once, as JSON of a GaiSourceReq that holds the app name, bizNumber, trace id and the
     * enum's business name.
     */
    public static void addAiccSourceColumn(SourceCodeEnum sourceCodeEnum, long bizId, String bizNumber) {
        RequestContext requestContext = RequestContext.get();
        final IAppCache sourceCache = EngineCache.getAppCache(EngineCache.getSourceCoceKey(requestContext.getTraceId()));
        if (StringUtils.isEmpty(sourceCache.get("sourceCode", String.class))) {
            switch (sourceCodeEnum) {
                case AGENT:
                    sourceCache.put ("sourceCode", "AGENT_" + bizId);
                    logger.debug("来源编码->智能体:{}", "AGENT_" + bizId);
                    break;
                case PROCESS:
                    sourceCache.put ("sourceCode", "PROCESS_" + bizId);
                    logger.debug("来源编码->任务流:{}", "PROCESS_" + bizId);
                    break;
                case PROMPT:
                    sourceCache.put ("sourceCode", "PROMPT_" + bizId);
                    logger.debug("来源编码->提示词:{}", "PROMPT_" + bizId);
                    break;
                case OLDREPODOC:
                    sourceCache.put ("sourceCode", "OLDREPODOC_" + bizId);
                    logger.debug("来源编码->旧文档型知识库:{}", "OLDREPODOC_" + bizId);
                    break;
                case OLDREPOSTRUCTURED:
                    sourceCache.put ("sourceCode", "OLDREPOSTRUCTURED_" + bizId);
                    logger.debug("来源编码->旧结构型知识库:{}", "OLDREPOSTRUCTURED_" + bizId);
                    break;
                default:
                    break;
            }
        }
        if (StringUtils.isEmpty(sourceCache.get("aiccLogKey", String.class))) {
            GaiSourceReq gaiSourceReq = new GaiSourceReq();
            gaiSourceReq.setSourceApp(Constant.getGaiAppName());
            gaiSourceReq.setBizNumber(bizNumber);
            gaiSourceReq.setGaiTraceId(RequestContext.get().getTraceId());
            gaiSourceReq.setSourceType(sourceCodeEnum.getBizName());
            String reqSource = JSON.toJSONString(gaiSourceReq);

            sourceCache.put("aiccLogKey", reqSource);
        }
    }

    /**
     * Formats at most the first 20 frames of the calling thread's stack, one line each as index:
     * class.method(file:line); element 0 is normally Thread.getStackTrace itself.
     */
    public static String getCurrentStackTrace() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int maxTraceLength = stackTrace.length; //打印完整的堆栈调用
        if (stackTrace.length > 20) {
            maxTraceLength = 20; //控制打印的堆栈调用层数
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < maxTraceLength; i++) {
            StackTraceElement element = stackTrace[i];
            String line = String.format("%d: %s.%s(%s:%d)%n", i, element.getClassName(),
                    element.getMethodName(), element.getFileName(), element.getLineNumber());
            stringBuilder.append(line);
        }
        return stringBuilder.toString();
    }

    /**
     * A null or zero task id is ignored; otherwise the remote stopStream service is called with
     * that task id.
     */
    public static void stopGpt(Long taskId) {
        if (null == taskId || taskId == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "stopStream", new Object[]{taskId});
    }

    /**
     * For an encrypted prompt, replaces the Prompt object's text and the content of the first
     * system-role message in the serialized request with a localized placeholder, then serializes
     * the request again. A request without a messages key is returned unchanged, though the Prompt
     * text is still replaced. Unencrypted prompts return the input string as it is.
     */
    public static String encryptPrompt(Prompt prompt, String llmParamString) {
        if (prompt.isEncrypt()) {
            String prompptEncryptContent = ResManager.loadKDString("该提示词已被加密", "LLMHandler_0", "ai-gai-core");
            prompt.setPrompt(prompptEncryptContent);
            JSONObject jsonObject = JsonUtil.fromJson(llmParamString, JSONObject.class);
            if (jsonObject.containsKey("messages")) {
                ArrayList<LinkedTreeMap> arrayList = (ArrayList<LinkedTreeMap>) jsonObject.get("messages");
                for (LinkedTreeMap linkedTreeMap : arrayList) {
                    // Only the first system message is replaced; the loop stops there.
                    if (linkedTreeMap.get("role").equals("system")) {
                        linkedTreeMap.put("content", prompptEncryptContent);
                        break;
                    }
                }
                llmParamString = JsonUtil.toJson(jsonObject);
            }
        }
        return llmParamString;
    }


    /**
     * 过滤无意义的上下文
     * 针对无意义回复过滤掉引用
     *
     * @param allMsg       用户收到的信息
     * @param chunkIdList
     * @param fileIdList
     * @return
     */
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // Null or empty chunk ids always give an empty list.
        if (null != chunkIdList && !chunkIdList.isEmpty()) {
            // A reply of at most 15 characters that contains the localized apology or don't-know
            // phrase is taken as no answer, so all citations are dropped; a 16-character reply is
            // kept even if it contains those words.
            if (!StringUtils.isEmpty(allMsg) && allMsg.length() <= 15
                    && (allMsg.contains(ResManager.loadKDString("很抱歉", "LlmService_15096283", "ai-gai-core"))
                    || allMsg.contains(ResManager.loadKDString("不知道", "LlmService_15096282", "ai-gai-core")))) {
                logger.info("不知道过滤引用");
                return new ArrayList<>();
            }

            // For the listed model constants the caller's file ids are returned as given; for
            // other models the files are looked up from the chunk ids through RepoService and
            // their file ids are returned.
            switch (getLlm()) {
                case AZURE_GPT_40:
                case AZURE_GPT_40_32:
                case XMINDAI_GPT_40:
                case AZURE_GPT_35_16:
                case BAIDU_ERNIE_BOT_PRO:
                    return fileIdList;
                default:
                    List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
                    return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
            }
        }
        return new ArrayList<>();
    }

    /**
     * 过滤无意义的上下文
     * 针对无意义回复过滤掉引用
     *
     * @param allMsg       用户收到的信息
     * @param chunkIdList
     * @return
     */
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList) {
        // Same no-answer rule as the three-argument form, but when the reply passes, the chunk ids
        // themselves are returned.
        if (null != chunkIdList && !chunkIdList.isEmpty()) {
            if (!StringUtils.isEmpty(allMsg) && allMsg.length() <= 15
                    && (allMsg.contains(ResManager.loadKDString("很抱歉", "LlmService_15096285", "ai-gai-core"))
                    || allMsg.contains(ResManager.loadKDString("不知道", "LlmService_15096284", "ai-gai-core")))) {
                logger.info("不知道过滤引用");
                return new ArrayList<>();
            }
            return chunkIdList;
        }
        return new ArrayList<>();
    }

    /**
     * Sum of the Chinese characters and English words that GaiUtils counts; chunkList2LLMList uses
     * it as the size measure against inputLimit.
     */
    public int getTokenCount(String text) {
        return GaiUtils.countChineseCharacters(text) + GaiUtils.countEnglishWords(text);
    }

    /**
     * Retrieves knowledge chunks for the user input, or an empty list when the prompt has no
     * repositories or the input is empty. With several repositories, the first one's embedding
     * model and vector metric select the search executor for all of them. The ids of the chunks
     * found are also stored on the prompt.
     */
    private static List<Chunk> addChunkId(Prompt prompt, String userInput, int useKnowledgeTopK) {
        List<Chunk> chunkList = new ArrayList<>();
        List<Long> repoIdList = prompt.getRepoIds();
        logger.info("上下文repoIdList:{}", JSON.toJSON(repoIdList));
        if (repoIdList != null && !repoIdList.isEmpty() && !StringUtils.isEmpty(userInput)) {
            // 若同时选取多个知识库，则以第一个知识库的参数配置为准
            RepoVO repoInfo = RepoService.queryRepoMainInfo(repoIdList.get(0));
            LLM embeddingModel = repoInfo.getLlm();
            VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();
            // A topK of zero or less uses the executor's default search, and values above 20 are
            // capped: 50 searches for 20 and 5 searches for 5.
            if (useKnowledgeTopK <= 0) {
                chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType)
                        .search(repoIdList, userInput);
            } else {
                if (useKnowledgeTopK > 20) {
                    chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType)
                            .search(repoIdList, userInput, 20);
                } else {
                    chunkList = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType)
                            .search(repoIdList, userInput, useKnowledgeTopK);
                }
            }

            logger.info("上下文chunkIdList:{}", JSON.toJSON(chunkList));
            // The prompt's chunk id list is set only when something was found; otherwise any
            // earlier value stays.
            if (chunkList != null && !chunkList.isEmpty()) {
                List<Long> chunkIdList = chunkList.stream().map(Chunk::getId).collect(Collectors.toList());
                prompt.setChunkIdList(chunkIdList);
            }
        }
        // Whatever the search returned is passed back, so callers get the same list whose ids were
        // stored on the prompt.
        return chunkList;
    }

    public int getInputLimit() {
        return inputLimit;
    }

    /**
     * A new budget affects only later chunkList2LLMList calls.
     */
    public void setInputLimit(int inputLimit) {
        this.inputLimit = inputLimit;
    }

    public LLM getLlm() {
        return llm;
    }

    /**
     * Changing the model changes which layout getContextOld picks and which citation rule
     * filterContext applies.
     */
    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    /**
     * Deserializes JSON into the concrete parameter type named in the subclass's direct superclass
     * type argument; for example, a class declared as extends LlmService<FooParam> gets a
     * FooParam. If the runtime class does not directly extend a parameterized LlmService, or no
     * argument is an LlmParam class, null is returned.
     */
    public T parseLLMParam(JSONObject jsonLLMParam) {
        Type genericSuperClass = getClass().getGenericSuperclass();

        if (genericSuperClass instanceof ParameterizedType) {
            Type[] actualTypeArguments = ((ParameterizedType) genericSuperClass).getActualTypeArguments();
            if (actualTypeArguments.length > 0) {
                for (Type actualType : actualTypeArguments) {
                    // Each type argument is cast to Class, and the first one assignable to
                    // LlmParam is used for fastjson's toJavaObject.
                    if (LlmParam.class.isAssignableFrom((Class<?>) actualType)) {
                        return (T) jsonLLMParam.toJavaObject(actualType);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取得自定义type对象参数格式
     *
     * @return
     */
    public abstract JSONObject getTypeParam(LlmStyle llmStyle);
}
