/*
 * Builds a request in which the filled system prompt and knowledge go to the separate system
 * field, and the message list holds only user and assistant turns. History is walked from newest
 * to oldest, adding alternating turns after the current input. The walk stops when the role order
 * breaks or the character total would pass getInputLimit. The list is then reversed, so it reads
 * oldest first and ends with the current input. Function definitions from the "function" variable
 * are attached as functions.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.BaiduLlmParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 百度文心一言（带 system 角色的高级版）服务。与文心一言服务相同的请求与回复格式，但系统提示（含知识）放在请求体的
 * system 字段中，不再拼到用户问题前面。消息须以用户开始、用户结束，角色交替。
 */
public class BaiduErnieWithSystemService extends BaiduErnieService {

    private static final Log logger = LogFactory.getLog(BaiduErnieWithSystemService.class);

    public BaiduErnieWithSystemService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        Boolean reference = promptBuildParam.getReference();
        // A null variable map is replaced by an empty one so the later get("function") cannot
        // throw.
        Map<String, String> variableMap = promptBuildParam.getVariableMap() == null ? new HashMap<>()
                : promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput() == null ? "" : promptBuildParam.getUserInput();
        logger.info("构建提示，其中历史记录{}条，上下文{}条", history == null ? 0 : history.size(), chunkList == null ? 0 : chunkList.size());

        // A null style defaults to BALANCE before the request param is made.
        LlmStyle style = promptBuildParam.getLlmStyle() == null ? LlmStyle.BALANCE : promptBuildParam.getLlmStyle();
        SystemParam param = new SystemParam(style, promptBuildParam.getCustomParamJson());
        param.setStream(promptBuildParam.isStream());
        param.setUser_id(promptBuildParam.getUser());

        String systemContent = fillVariable(promptBuildParam.getSystemPromptTemplate(), chunkList, variableMap);
        // getContext is given the estimated tokens already used by the input and the filled system
        // prompt.
        String context = getContext(reference, systemContent, chunkList, getTokenCount(userInput) + getTokenCount(systemContent));
        // With no reference flag the context is appended to the filled system prompt; otherwise
        // getContext's result replaces the system content entirely.
        systemContent = reference == null ? systemContent + context : context;
        // total counts characters, not tokens; passing the limit here is only logged, while the
        // history walk below stops at the same limit.
        int total = userInput.length() + systemContent.length();
        if (total > getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }

        List<MessageItem4AzureBaiduTencentXf> list = new ArrayList<>(16);
        // The current input is added first; the final reverse makes it the last message.
        list.add(toUserMessage(userInput));
        if (history != null && !history.isEmpty()) {
            // The history is copied before reversing so the caller's list keeps its order.
            List<UserHistoryMessage> newestFirst = new ArrayList<>(history);
            Collections.reverse(newestFirst);
            for (UserHistoryMessage item : newestFirst) {
                // Read afresh for each history item; within an item the reply is added before its
                // question because the walk runs backwards.
                LlmRole lastRole = list.get(list.size() - 1).getRole();
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    // A second assistant turn in a row would break alternation; this happens when
                    // the previous item had a reply but no question. The walk stops.
                    if (lastRole != LlmRole.user) {
                        break;
                    }
                    total += item.getAssistant().length();
                    // total already includes this reply when checked; for example, limit 100,
                    // total 90 and a 15-character reply give 105, so the reply is dropped and the
                    // walk ends.
                    if (total > getInputLimit()) {
                        break;
                    }
                    list.add(new MessageItem4AzureBaiduTencentXf(LlmRole.assistant, item.getAssistant()));
                    lastRole = LlmRole.assistant;
                }
                if (StringUtils.isNotEmpty(item.getUser())) {
                    // A question whose reply was absent leaves lastRole as user, so two user turns
                    // would follow each other and the walk stops.
                    if (lastRole != LlmRole.assistant) {
                        break;
                    }
                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    list.add(toUserMessage(item.getUser()));
                }
            }
        }
        // The conversation must open with a user turn.
        if (list.get(list.size() - 1).getRole() == LlmRole.assistant) {
            // Before reversing, the last element is the oldest turn. A reply whose question was
            // cut off by the limit is dropped here; for example, [input, reply] becomes [input].
            list.remove(list.size() - 1);
        }
        Collections.reverse(list);
        param.setMessages(list);
        // Blank or whitespace-only system content is not sent, leaving the field null.
        if (StringUtils.isNotEmpty(systemContent) && StringUtils.isNotEmpty(systemContent.trim())) {
            param.setSystem(systemContent);
        }
        // The estimate covers only the system content and the current input; kept history turns
        // are not counted.
        param.setInPutToken(getTokenCount(systemContent) + getTokenCount(userInput));

        String tools = variableMap.get("function");
        if (tools != null && tools.length() > 0) {
            // The "function" JSON array is sent as it is, not wrapped into tool objects as the
            // OpenAI-format services do.
            param.setFunctions(JSONArray.parseArray(tools));
        }
        return param;
    }

    /**
     * A user message; a function-call turn ("functioncall&amp;name&amp;arguments") carries the
     * function name and its arguments as content.
     */
    private static MessageItem4AzureBaiduTencentXf toUserMessage(String text) {
        MessageItem4AzureBaiduTencentXf item = new MessageItem4AzureBaiduTencentXf();
        item.setRole(LlmRole.user);
        // History questions pass through here too. For example, "functioncall&getWeather&{...}"
        // becomes name "getWeather" with content "{...}", and ordinary text (a null split) is kept
        // whole.
        String[] functionCall = OpenAIProtocolService.splitFunctionCallInput(text);
        if (functionCall != null) {
            item.setName(functionCall[0]);
            item.setContent(functionCall[1]);
        } else {
            item.setContent(text);
        }
        return item;
    }

    /**
     * The Ernie request with its system field.
     */
    public static class SystemParam extends BaiduLlmParam {

        @MaskingField
        private String system;

        public SystemParam() {
        }

        public SystemParam(LlmStyle llmStyle, String llmParamJson) {
            super(llmStyle, llmParamJson);
        }

        public String getSystem() {
            return system;
        }

        public void setSystem(String system) {
            this.system = system;
        }
    }
}
