/*
 * Reshapes one streamed chunk of answer text and reasoning (think) text before it is sent, but
 * only for tasks flagged as having think capability; other chunks pass through unchanged. It
 * relies on state in the task's LLMCallbackCacheManager. An empty think or message buffer marks
 * the first chunk of that stream, whose leading newlines are cleared. A newline tag carries a
 * trailing think newline over to the next think chunk. process reads the buffers but writes only
 * the newline tag. A chunk left with no message and no think is reported as skipped, with a null
 * result.
 */
package kd.ai.gai.core.engine.llm.callback;

import kd.ai.gai.core.engine.llm.model.StreamParseResult;
import kd.ai.gai.core.util.StrUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * DeepSeek思维链格式化处理器
 * 
 * 负责处理DeepSeek等支持思维链的LLM的特殊格式化逻辑：
 * 1. 思维链内容前置换行符处理
 * 2. 思维链尾部换行符标记记录
 * 3. 流式消息与思维链的分离处理
 */
class DeepSeekThinkFormater {
    
    /**
     * 处理结果
     */
    static class ProcessResult {
        /**
         * Rebuilt chunk; null when the chunk is skipped or when process was given null.
         */
        final StreamParseResult result;
        /**
         * True when formatting left both message and think empty, so there is nothing to send.
         */
        final boolean shouldSkip;
        
        ProcessResult(StreamParseResult result, boolean shouldSkip) {
            this.result = result;
            this.shouldSkip = shouldSkip;
        }
    }
    
    /**
     * 处理思维链格式化
     * 
     * @param parseResult 解析结果
     * @param context 回调上下文
     * @return 处理结果，包含是否跳过的标志
     */
    public static ProcessResult process(StreamParseResult parseResult, CallbackContext context) {
        // A null input gives a null result without the skip flag, so a null result does not by
        // itself mean skip.
        if (parseResult == null) {
            return new ProcessResult(parseResult, false);
        }
        
        String processedMsg = parseResult.getMsg();
        String processedThink = parseResult.getThink();
        
        // 只有在有思维链能力时才进行格式化处理
        boolean hasThink = context.getCacheManager().hasThinkCapability();
        
        if (hasThink) {
            // 对于第一次答案分割出来的思维链，需要进行前置换行符处理
            String thinkCached = context.getCacheManager().getStreamThinkBuffer();
            
            // An empty think buffer means no think text has been recorded for this task yet, so
            // this chunk counts as the first one.
            if (StringUtils.isEmpty(thinkCached) && StringUtils.isNotEmpty(processedThink)) {
                // 当前思维链第一次出现，就clear前置换行
                processedThink = StrUtils.clearStartNewLine(processedThink);
                
                if (StringUtils.isEmpty(processedThink) && StringUtils.isEmpty(processedMsg)) {
                    return new ProcessResult(null, true);
                }
            }
            
            // 当前思维链最后一个字符是\n, 则记录标记，并将\n清除
            if (StringUtils.isNotEmpty(processedThink)) {
                
                // A trailing newline is held back and sent in front of the next non-empty think
                // chunk. For example, "a\n" then "b" are sent as "a" and "\nb". A
                // newline at the very end of the think stream is therefore never sent. Only one
                // newline is removed per chunk.
                if (StringUtils.endsWith(processedThink, "\n")) {
                    // When the tag is already set and this chunk also ends in a newline, the held
                    // newline goes in front and the tag stays set. For example, "a\n" then "\n"
                    // are sent as "a" and "\n", with one newline still held.
                    if (StringUtils.isNotEmpty(context.getCacheManager().getStreamThinkNewlineTag())) {
                        processedThink = String.format("\n%s", processedThink);
                    }
                    context.getCacheManager().setStreamThinkNewlineTag();
                    processedThink = processedThink.substring(0, processedThink.length() - 1);
                    
                    if (StringUtils.isEmpty(processedThink) && StringUtils.isEmpty(processedMsg)) {
                        return new ProcessResult(null, true);
                    }
                }
                // 当前思维链不是以\n结尾，但是缓存中有换行符标记，则在思维链前面拼接上\n
                else {
                    String thinkNewLineCached = context.getCacheManager().getStreamThinkNewlineTag();
                    
                    if (StringUtils.isNotEmpty(thinkNewLineCached)) {
                        context.getCacheManager().clearStreamThinkNewlineTag();
                        processedThink = String.format("\n%s", processedThink);
                    }
                }
            }
            
            // 对于第一次答案分割出来的流式消息，需要进行前置换行符处理
            String msgCached = context.getCacheManager().getStreamMessageBuffer();
            
            // Same first-chunk rule as for think, judged by the message buffer; a chunk emptied
            // here is skipped only if its think part is empty too.
            if (StringUtils.isEmpty(msgCached) && StringUtils.isNotEmpty(processedMsg)) {
                // 当前msg第一次出现，就clear前置换行
                processedMsg = StrUtils.clearStartNewLine(processedMsg);
                
                if (StringUtils.isEmpty(processedMsg) && StringUtils.isEmpty(processedThink)) {
                    return new ProcessResult(null, true);
                }
            }
        }
        
        // 构造处理后的结果
        StreamParseResult result = new StreamParseResult(
            processedMsg, 
            processedThink, 
            parseResult.getSearchInfos(),
            parseResult.getPromptTokens(),
            parseResult.getCompletionTokens(),
            parseResult.getTotalTokens()
        );
        
        return new ProcessResult(result, false);
    }
}
