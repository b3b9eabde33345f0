/*
 * Turns a prompt request into one text prompt in the alternating "\n\nHuman:" / "\n\nAssistant:"
 * format, and reads the model's replies back into a ModelResult. buildPrompt fills the system
 * template and merges it into the latest user turn. It then walks the history from newest to
 * oldest, adding turns while a running character total stays within getInputLimit(). Finally it
 * reverses everything into chronological order. getResult handles streamed chunks, whose payload
 * is a base64 field holding JSON, and whole non-streamed JSON bodies, taking the text from
 * "completion" and token counts from "usage".
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AwsClaude2Param;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class AwsClaude2Service extends LlmService<AwsClaude2Param> {

    private static final Log logger = LogFactory.getLog(AwsClaude2Service.class);
    /**
     * Turn markers: the prompt is a plain string in which each turn begins with one of these, and
     * the text ends with assistantPre so the model answers as the assistant.
     */
    private static final String humanPre = "\n\nHuman:";
    private static final String assistantPre = "\n\nAssistant:";

    public AwsClaude2Service(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }


    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());
        AwsClaude2Param awsClaude2Param = new AwsClaude2Param(promptBuildParam.getLlmStyle(), customParamJson);
        List<String> promptList = new ArrayList<>();
        int tokenCount = 0;
        if (variableMap == null) {
            variableMap = new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // The token budget passed to getContext is the token count of the user input plus that of
        // the filled system text.
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        // With reference null, the context is appended after the filled template; otherwise the
        // getContext result alone becomes the system text.
        systemContent = reference == null ? systemContent + context : context;
        tokenCount = getTokenCount(systemContent);
        // This limit check counts characters, not tokens, and only logs; the same running total
        // later caps how much history fits.
        int total = userInput.length() + systemContent.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        // The newest turn is built first and left open with the Assistant marker, so the model's
        // reply continues it.
        String userLastInput = humanPre + userInput + assistantPre;
        promptList.add(userLastInput);
        tokenCount += getTokenCount(userInput);
        List<String> histroyList = new ArrayList<>();
        if (history != null && !history.isEmpty()) {
            // Reverses the caller's list in place so the loop sees the newest messages first; if
            // the count is odd, the last element, now the oldest message, is dropped.
            Collections.reverse(history);
            if (history.size() % 2 != 0) {
                history.remove(history.size() - 1);
            }
            // An item's text is added only if it alternates with the previous entry: an assistant
            // text when the list is empty or ends with a Human turn, a user text only after an
            // Assistant turn; other texts are skipped. For example, reversed history [a1, h1]
            // gives [Assistant:a1, Human:h1]. Once a text would push total over getInputLimit(),
            // the loop stops, so the oldest turns are the ones left out.
            for (UserHistoryMessage item : history) {
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    if (histroyList.isEmpty() || histroyList.get(histroyList.size() - 1).startsWith(humanPre)) {
                        total += item.getAssistant().length();
                        if (total > getInputLimit()) {
                            break;
                        }
                        histroyList.add(assistantPre + item.getAssistant());
                    }

                }
                if (StringUtils.isNotEmpty(item.getUser())) {
                    if (!histroyList.isEmpty() && histroyList.get(histroyList.size() - 1).startsWith(assistantPre)) {
                        total += item.getUser().length();
                        if (total > getInputLimit()) {
                            break;
                        }
                        histroyList.add(humanPre + item.getUser());
                    }

                }
            }
        }
        // The list's last entry is the oldest turn; an Assistant turn there is removed so the
        // history starts with a Human turn.
        if (!histroyList.isEmpty()) {
            int lastIndex = histroyList.size() - 1;
            String lastMsg = histroyList.get(lastIndex);
            if (lastMsg.startsWith(assistantPre)) {
                histroyList.remove(lastIndex);
            }
        }

        // Splitting the final turn on the Human marker, e.g. "\n\nHuman:hi\n\nAssistant:" into
        // ["", "hi\n\nAssistant:"], places the system text right after the marker and before the
        // user input.
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(systemContent)) {
            String firstMsg = promptList.get(promptList.size() - 1);
            String[] split = firstMsg.split(humanPre);
            if (split.length >= 2) {
                firstMsg = split[1];
            }
            promptList.set(promptList.size() - 1, humanPre + systemContent + firstMsg);
        }
        // promptList holds the newest turn first; reversing yields the oldest history first, then
        // the merged final turn ending in the Assistant marker.
        promptList.addAll(histroyList);
        Collections.reverse(promptList);
        StringBuilder promptString = new StringBuilder();
        for (String item : promptList) {
            promptString.append(item);
        }
        awsClaude2Param.setPrompt(promptString.toString());
        return awsClaude2Param;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();
        ModelResult modelResult = new ModelResult();
        // In stream mode the "data: [DONE]" line returns null, an empty parse gives empty content,
        // and any other chunk without a "bytes" field throws with the raw text.
        if (stream) {
            Long input_tokens = null;
            Long output_tokens = null;
            Long total_tokens = null;
            if ("data: [DONE]".equals(result)) {
                return null;
            } else {
                JSONObject json = GaiUtils.toJson(result);
                logger.info("aws claude2 原始内容：{} json处理结果：{}", result, json);
                if (json.isEmpty()) {
                    modelResult.setContent("");
                    return modelResult;
                } else if (json.containsKey("bytes")) {
                    JSONObject usage = null;
                    if (json.containsKey("usage")) {
                        usage = json.getJSONObject("usage");
                        input_tokens = usage.getLong("input_tokens");
                        modelResult.setPromptTokens(input_tokens);
                        output_tokens = usage.getLong("output_tokens");
                        modelResult.setCompletionTokens(output_tokens);
                        total_tokens = (input_tokens != null && output_tokens != null) ? input_tokens + output_tokens : null;
                        modelResult.setTotalTokens(total_tokens);
                    }
                    String base64String = json.getString("bytes");
                    String resultJson = new String(Base64.getDecoder().decode(base64String), StandardCharsets.UTF_8);
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(resultJson)) {
                        modelResult.setContent(resultJson);
                        return modelResult;
                    }
                    modelResult.setContent(kd.bos.dataentity.utils.StringUtils.isEmpty(resultJson) ? "" : (String) JSONPath.read(resultJson, "$.completion", String.class));
                    return modelResult;

                } else {
                    throw new KDBizException(ResManager.loadKDString("claude2 stream 返回结果不正确:%1$s", "AwsClaude2Service_0", "ai-gai-core", result));
                }
            }
        } else {
            // A non-streamed body must be non-empty and contain "completion", otherwise it is
            // rejected; usage is optional.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(result) || !JSONPath.contains(result, "$.completion")) {
                throw new KDBizException(ResManager.loadKDString("claude2 no stream 返回结果不正确:%1$s", "AwsClaude2Service_1", "ai-gai-core", result));
            }
            if (JSONPath.contains(result, "$.usage")) {
                Long input_tokens = (Long) JSONPath.read(result, "$.usage.input_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = (Long) JSONPath.read(result, "$.usage.output_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens = (input_tokens != null && output_tokens != null) ? input_tokens + output_tokens : null;
                modelResult.setTotalTokens(total_tokens);
            }
            modelResult.setContent((String) JSONPath.read(result, "$.completion", String.class));
            return modelResult;
        }
    }

    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // Default parameters for the style come from a blank AwsClaude2Param.
        AwsClaude2Param awsClaude2Param = new AwsClaude2Param();
        return awsClaude2Param.getDefaultTypeParam(llmStyle);
    }
}
