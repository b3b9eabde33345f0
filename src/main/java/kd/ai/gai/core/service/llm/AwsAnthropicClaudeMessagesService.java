/*
 * Builds request parameters for Claude's Messages API on AWS Bedrock and parses the replies.
 * buildPrompt puts the filled system prompt and context into the separate system field. It then
 * walks the history newest-first, skips entries until one has assistant text, and emits
 * alternating assistant/user turns within the character limit. A trailing non-user turn is
 * dropped, time order is restored, and the current user input is appended last. getResult decodes
 * base64 "bytes" events when streaming or reads content[0].text from a full response, and sums
 * input and output tokens into a total.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.AwsAnthropicClaudeMessagesParam;
import kd.ai.gai.core.domain.llm.PromptBuildParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4Claude3;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * AWS bedrock anthropic Messages服务
 */
public class AwsAnthropicClaudeMessagesService extends LlmService<AwsAnthropicClaudeMessagesParam> {
    private final static Log logger = LogFactory.getLog(AwsAnthropicClaudeMessagesService.class);

    public AwsAnthropicClaudeMessagesService(int inputLimit,
                                      LLM llm) {
        super(inputLimit, llm);
    }

    /**
     * 构建提示
     */
    @Override
    public LlmParam buildPrompt(PromptBuildParam promptBuildParam) {
        promptBuildParam.getUser();
        promptBuildParam.isStream();
        Boolean reference = promptBuildParam.getReference();
        String systemPromptTemplate = promptBuildParam.getSystemPromptTemplate();
        Map<String, String> variableMap = promptBuildParam.getVariableMap();
        List<UserHistoryMessage> history = promptBuildParam.getHistory();
        List<Chunk> chunkList = promptBuildParam.getChunkList();
        String userInput = promptBuildParam.getUserInput();
        String customParamJson = promptBuildParam.getCustomParamJson();
        logger.info("构建提示，其中历史记录{}条，上下文{}条",
                history == null ? 0 : history.size(),chunkList == null ? 0 : chunkList.size());

        // The request object is seeded from the style and the caller's custom parameter JSON
        // before system and messages are set.
        AwsAnthropicClaudeMessagesParam awsAnthropicClaudeMessagesParam = new AwsAnthropicClaudeMessagesParam(promptBuildParam.getLlmStyle(),customParamJson);

        List<MessageItem4Claude3> list = new ArrayList<>(1);


        if(variableMap==null){
            variableMap = new HashMap<>();
        }

        // 替换掉系统提示词模版中的参数
        String systemContent = this.fillVariable(systemPromptTemplate, chunkList,variableMap);

        // 获取上下文后拼接到系统提示词
        String context = this.getContext(reference, systemContent, chunkList, this.getTokenCount(userInput)+getTokenCount(systemContent));
        // Unlike a separate context message, context here is appended to the system prompt when
        // reference is null; otherwise the system prompt becomes whatever getContext returned.
        systemContent = reference==null?systemContent+context:context;

        // This counts characters only and just logs; it also seeds the total that history entries
        // add to.
        int total = userInput.length() + systemContent.length() ;
        if (total > this.getInputLimit()) {
            logger.info("输入可能超长,请关注：{}", total);
        }
        // The system prompt goes in its own field, so the messages list holds only user and
        // assistant turns.
        awsAnthropicClaudeMessagesParam.setSystem(systemContent);



        // 在历史记录里，找到第一条assistant的消息
        if (history != null && history.size() != 0) {
            // 从最近的记录开始，按长度限制裁剪
            Collections.reverse(history);
            ListIterator<UserHistoryMessage> listIterator = history.listIterator();
            // The newest kept history turn ends up directly before the current user input, so it
            // must be an assistant turn; newer entries without assistant text are skipped
            // entirely.
            boolean bFindFirstAssistantRoleMessage = false;
            // null lets the first emitted turn pass the same-role check.
            LlmRole lastRole = null;
            int i=0;
            historyLoop:
            while (listIterator.hasNext()) {
                UserHistoryMessage historyMessage = listIterator.next();
                i++;
                // Every visited entry is logged, including the skipped ones, and the string is
                // formatted regardless of log level.
                logger.info(String.format("History[%s]\nAssistant=%s\nUser=%s",i, StringUtils.isEmpty(historyMessage.getAssistant())?"":historyMessage.getAssistant(),StringUtils.isEmpty(historyMessage.getUser())?"":historyMessage.getUser()));
                // 先找到第一条assistant的消息
                if(!bFindFirstAssistantRoleMessage){
                    bFindFirstAssistantRoleMessage=StringUtils.isNotEmpty(historyMessage.getAssistant());
                }
                // 如果没有找到第一条assistant的消息，则继续查找
                if(!bFindFirstAssistantRoleMessage){
                    continue;
                }
                // Non-empty assistant text becomes an assistant turn, then non-empty user text becomes
                // a user turn (in this reversed order).
                for (LlmRole role : new LlmRole[]{LlmRole.assistant, LlmRole.user}) {
                    String text = role == LlmRole.assistant ? historyMessage.getAssistant() : historyMessage.getUser();
                    if(StringUtils.isEmpty(text)){
                        continue;
                    }
                    // 相邻的两条消息的角色不能相同，跳出循环
                    if(role == lastRole){
                        // Two turns of the same role in a row, such as two entries holding only
                        // user text, end the whole walk, and all older entries are dropped.
                        break historyLoop;
                    }
                    // 累加每条历史记录的长度，超过限制则停止
                    total += text.length();
                    // The overflowing turn and everything older are dropped, even if a partial
                    // entry was already added.
                    if (total > this.getInputLimit()) {
                        break historyLoop;
                    }


                    MessageItem4Claude3 messageItem4Claude3 = new MessageItem4Claude3();
                    messageItem4Claude3.setRole(role);
                    // 加入历史消息
                    messageItem4Claude3.setContent(Collections.singletonList(new MessageItem4Claude3.Claude3Item(text)));
                    list.add(messageItem4Claude3);
                    // Recording the role emitted last is what makes the alternation check work
                    // across entries.
                    lastRole = role;
                }
            }

            //如果最后一条不是user，则移除
            if(!list.isEmpty() && list.get(list.size()-1).getRole() != LlmRole.user){
                // The oldest kept turn must be a user turn. Example: if the walk stops after r1,
                // the list r2, q2, r1 loses r1, is reversed to q2, r2, and then gets the input
                // appended. Only one message is removed.
                list.remove(list.size()-1);
            }
            //恢复顺序
            Collections.reverse(list);
        }

        // 最新的提示用户输入信息
        MessageItem4Claude3 messageItem4Claude3 = new MessageItem4Claude3();
        // The current input is always sent, whatever the running total.
        messageItem4Claude3.setRole(LlmRole.user);
        messageItem4Claude3.setContent(Collections.singletonList(new MessageItem4Claude3.Claude3Item(userInput)));
        list.add(messageItem4Claude3);


        awsAnthropicClaudeMessagesParam.setMessages(list);
        return awsAnthropicClaudeMessagesParam;
    }

    @Override
    public ModelResult getResult(ModelResultParam modelResultParam) {
        boolean stream = modelResultParam.isStream();
        String result = modelResultParam.getResult();

        ModelResult modelResult=new ModelResult();
        if (stream) {
            // anthropic的：{"type": "content_block_delta","index": 0,"delta": {"type": "text_delta", "text": "Hello"}}
            if("data: [DONE]".equals(result)){
                return modelResult;
            }
            JSONObject json = GaiUtils.toJson(result);
            logger.info("aws bedrock 原始内容：{} json处理结果：{}",result,json);
            // An empty parse yields empty content instead of an error.
            if(json.isEmpty()){
                modelResult.setContent("");
                return modelResult;
            }
            // Every non-empty stream event must carry a "bytes" payload, or it is rejected with
            // the raw text.
            if(!json.containsKey("bytes")){
                throw new KDBizException(ResManager.loadKDString("claude2 stream 返回结果不正确:%1$s", "AwsAnthropicClaudeMessagesService_0", "ai-gai-core", new Object[]{result}));
            }

            // Total is set only when both counts are present; for example 15 input and 25 output
            // give 40.
            if(json.containsKey("usage")){
                JSONObject usage = json.getJSONObject("usage");
                Long input_tokens= usage.getLong("input_tokens");
                modelResult.setPromptTokens(input_tokens==null? null:input_tokens);
                Long output_tokens= usage.getLong("output_tokens");
                modelResult.setCompletionTokens(output_tokens==null? null:output_tokens);
                Long total_tokens= input_tokens==null||output_tokens==null? null:input_tokens+output_tokens;
                modelResult.setTotalTokens(total_tokens);
            }

            // The payload is base64 of a UTF-8 JSON event, decoded before its type is checked.
            String base64String = json.getString("bytes");
            String resultJsonString = new String(
                    Base64.getDecoder().decode(base64String),
                    StandardCharsets.UTF_8
            );
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(resultJsonString)) {
                modelResult.setContent(resultJsonString);
                return modelResult;
            }
            JSONObject resultJson = JSON.parseObject(resultJsonString);
            // Only content_block_delta events produce text; every other event type falls through
            // to empty content.
            if(resultJson.getString("type").equals("content_block_delta")){
                modelResult.setContent(resultJson.getJSONObject("delta").getString("text"));
                return modelResult;
            }
            modelResult.setContent("");//未处理的其它类型数据

        } else {
            // {"id":"68e4461b250d4b2cc6b8045bad6f2b73","type":"message","role":"assistant","model":"claude-3-haiku-20240307","stop_sequence":null,"usage":{"input_tokens":15,"output_tokens":25},"content":[{"type":"text","text":"Here's a short joke for you:\n\nWhat do you call a bear with no teeth?\nA gummy bear!"}],"stop_reason":"end_turn"}
            if(JSONPath.contains(result, "$.usage")){
                Long input_tokens = JSONPath.read(result, "$.usage.input_tokens", Long.class);
                modelResult.setPromptTokens(input_tokens);
                Long output_tokens = JSONPath.read(result, "$.usage.output_tokens", Long.class);
                modelResult.setCompletionTokens(output_tokens);
                Long total_tokens= input_tokens==null||output_tokens==null? null:input_tokens+output_tokens;
                modelResult.setTotalTokens(total_tokens);
            }
            // Only the first content block's text is returned; a response without it throws.
            if(!JSONPath.contains(result, "$.content[0].text")){
                throw new KDBizException(ResManager.loadKDString("%1$s返回结果不正确:%2$s", "AwsAnthropicClaudeMessagesService_1", "ai-gai-core", new Object[]{this.getLlm().getNumber(), result}));
            }
            modelResult.setContent(JSONPath.read(result, "$.content[0].text", String.class));
        }
        return modelResult;
    }


    @Override
    public int getTokenCount(String text) {
        // Same estimate as the other services: English words × 1.3, rounded up, plus Chinese
        // characters.
        return (int) Math.ceil(GaiUtils.countEnglishWords(text)*1.3)+GaiUtils.countChineseCharacters(text);
    }

    /**
     * 默认模型参数
     */
    @Override
    public JSONObject getTypeParam(LlmStyle llmStyle) {
        // A fresh parameter object supplies the defaults for the given style.
        AwsAnthropicClaudeMessagesParam awsAnthropicClaudeMessagesParam=new AwsAnthropicClaudeMessagesParam();
        return awsAnthropicClaudeMessagesParam.getDefaultTypeParam(llmStyle);
    }

}
