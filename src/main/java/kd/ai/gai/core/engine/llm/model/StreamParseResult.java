/*
 * Turns one raw model message into message text, reasoning text, search infos and token counts.
 * parseStreamContent has two paths. If the message is already parsed, it takes the text values
 * directly. Otherwise it runs each raw line through LlmService.getResult and accumulates the
 * pieces. isEmpty lets a caller drop results that carry neither message nor reasoning text.
 */
package kd.ai.gai.core.engine.llm.model;

import java.util.List;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StreamParseResult {

    private static final Log log = LogFactory.getLog(StreamParseResult.class);

    String msg;
    String think;
    List<LLMSearchInfo> searchInfos;
    private Long promptTokens;
    private Long completionTokens;
    private Long totalTokens;

    /**
     * Leaves all three token counts null. parseStreamContent always uses the six-argument
     * constructor.
     */
    public StreamParseResult(String msg,
                             String think,
                             List<LLMSearchInfo> searchInfos) {
        this.msg = msg;
        this.think = think;
        this.searchInfos = searchInfos;
    }

    public StreamParseResult(String msg,
                             String think,
                             List<LLMSearchInfo> searchInfos,
                             Long promptTokens,
                             Long completionTokens,
                             Long totalTokens) {
        this.msg = msg;
        this.think = think;
        this.searchInfos = searchInfos;
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
        this.totalTokens = totalTokens;
    }

    /**
     * result must be non-null. helper is used only when result is not already parsed, and then
     * once per line.
     */
    public static  StreamParseResult parseStreamContent(LLMRawMessage result, LlmService helper) {

        String msg = null, think = null;
        List<LLMSearchInfo> searchInfos = null;
        Long promptTokens = null, completionTokens = null, totalTokens = null;
        // Parsed path: only the text and search values are taken, so the token counts in the
        // returned result stay null.
        if (result.isParsedResult()) {

            think = result.getLlmThinkValue();
            msg = result.getLlmValue();
            searchInfos = result.getSearchInfoList();

        } else {
            List<String> lineList = result.getResult();

            StringBuilder msgBuild = new StringBuilder();
            StringBuilder thinkBuild = new StringBuilder();
            boolean isEnd = false;

            int i = 0;
            for (String line : lineList) {

                // Each line is parsed on its own. A line with content adds only to msg, even if it
                // also carries think. A line with neither content nor think counts as an end line.
                ModelResult modelResult = helper.getResult(new ModelResultParam(true, line));

                //累加接收的数据
                if (modelResult.getContent() != null) {
                    msgBuild.append(modelResult.getContent());
                } else if (modelResult.getThink() != null) {
                    thinkBuild.append(modelResult.getThink());
                } else {
                    // Once set, isEnd stays true for the rest of the loop. Later lines are still
                    // parsed, and their search infos and token counts are still collected.
                    isEnd = true;
                }

                // The first non-null search list wins. Lists on later lines are ignored.
                if (searchInfos == null) {
                    searchInfos = modelResult.getSearchInfoList();
                }

                // For each token count, the last non-null value wins. For example, lines reporting
                // 10 and then 25 completion tokens give 25.
                if (null != modelResult.getPromptTokens()) {
                    promptTokens = modelResult.getPromptTokens();
                }

                if (null != modelResult.getCompletionTokens()) {
                    completionTokens = modelResult.getCompletionTokens();
                }

                if (null != modelResult.getTotalTokens()) {
                    totalTokens = modelResult.getTotalTokens();
                }

                i++;
            }

            // 只有未遇到结束行时才返回消息
            if (!isEnd) {
                // If an end line was seen, msg and think stay null even though chunks were
                // collected. For example, lines "Hel", "lo" and an end line give null text, which
                // isEmpty reports as empty. An empty line list gives "" for both.
                think = thinkBuild.toString();
                msg = msgBuild.toString();
            }
        }

        return new StreamParseResult(msg, think, searchInfos, promptTokens, completionTokens, totalTokens);
    }

    public boolean isEmpty() {
        // True when both texts are null or "". Search infos and token counts are ignored here.
        return (msg == null || msg.isEmpty()) && (think == null || think.isEmpty());
    }

    public String getMsg() {
        return msg;
    }

    public String getThink() {
        return think;
    }

    public List<LLMSearchInfo> getSearchInfos() {
        return searchInfos;
    }

    public Long getPromptTokens() {
        return promptTokens;
    }

    public void setPromptTokens(Long promptTokens) {
        this.promptTokens = promptTokens;
    }

    public Long getCompletionTokens() {
        return completionTokens;
    }

    public void setCompletionTokens(Long completionTokens) {
        this.completionTokens = completionTokens;
    }

    public Long getTotalTokens() {
        return totalTokens;
    }

    public void setTotalTokens(Long totalTokens) {
        this.totalTokens = totalTokens;
    }
}
