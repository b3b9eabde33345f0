/*
 * Gives named access to per-task streaming state kept in the two caches of a CallbackContext. App
 * cache entries use a fixed prefix plus the task id as key, so tasks reading one session's app
 * cache stay apart. These cover the marker processor and marked content, the think capability
 * flag, the think newline tag, and the message, think and repo text buffers. The stop flag and
 * first token time live in the task cache. Text buffers grow by appending chunks and are removed
 * by the clear methods. Each getter reads the cache afresh, so separate manager instances for the
 * same task see the same values.
 */
package kd.ai.gai.core.engine.llm.callback;

import kd.bos.gptas.common.llm.marker.processor.MarkerProcessor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * LLM回调缓存管理器
 * 
 * 统一管理回调处理过程中的各种流式缓存和状态标记，提供：
 * 1. 流式消息、思维链、知识库引用的缓存管理
 * 2. 停止标记的管理
 * 3. 思维链格式化标记的统一存取
 */
class LLMCallbackCacheManager {
    
    private static final Log logger = LogFactory.getLog(LLMCallbackCacheManager.class);

    // ==================== 1. 缓存键与标记管理 ====================
    private static final String KEY_STOP_RESULT_KEY_MESSAGE_SEND_END = "stop_result_messagesended";
    /**
     * Used without the task id suffix; it is only stored in the task cache.
     */
    private static final String KEY_FIRST_TOKEN_TIME = "task_first_token_time";
    private static final String KEY_HAS_THINK_CAPABILITY = "streamHasThink";
    private static final String KEY_STREAM_THINK_NEWLINE = "streamThinkNewLine";
    private static final String KEY_STREAM_MESSAGE_BUFFER = "streamBuffer";
    private static final String KEY_STREAM_THINK_BUFFER = "streamThinkBuffer";
    private static final String KEY_STREAM_REPO_BUFFER = "streamRepoBuffer";
    private static final String KEY_MARKER_PROCESSOR = "markerProcessor";
    private static final String KEY_MARKER_CONTENT = "markerContent";


    /**
     * Source of both caches and of the task id added to the keys.
     */
    private final CallbackContext callbackContext;

    public LLMCallbackCacheManager(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    // === 流式标记处理器管理 ===
    public void setMarkerProcessor(MarkerProcessor markerProcessor) {
        // Kept in the app cache so that later contexts for the same task get this processor and
        // its state.
        callbackContext.getAppCache().put(KEY_MARKER_PROCESSOR + callbackContext.getTaskId(), markerProcessor);
    }

    public MarkerProcessor getMarkerProcessor() {
        return (MarkerProcessor) callbackContext.getAppCache().get(KEY_MARKER_PROCESSOR + callbackContext.getTaskId());
    }

    public void clearMarkerProcessor() {
        callbackContext.getAppCache().remove(KEY_MARKER_PROCESSOR + callbackContext.getTaskId());
    }

    // === 流式标记内容缓冲区管理 ===
    public String getMarkerContent() {
        return (String) callbackContext.getAppCache().get(KEY_MARKER_CONTENT + callbackContext.getTaskId());
    }

    /**
     * A null chunk is ignored, and the first chunk is stored as is; "[doc" then "_id:" gives
     * "[doc_id:".
     */
    public void updateMarkerContent(String content) {
        if (content == null) return;
        String existing = getMarkerContent();
        String updated = existing == null ? content : existing + content;
        callbackContext.getAppCache().put(KEY_MARKER_CONTENT + callbackContext.getTaskId(), updated);
        logger.debug("更新流式标记缓冲区: taskId={}, contentLength={}, totalLength={}", 
                callbackContext.getTaskId(), content.length(), updated.length());
    }

    public void clearMarkerContent() {
        callbackContext.getAppCache().remove(KEY_MARKER_CONTENT + callbackContext.getTaskId());
    }

    // === 发送停止结束标记管理 ===
    public void markSendStop() {
        // Stored as the string "true", which isSendStop parses back.
        callbackContext.getTaskCache().put(KEY_STOP_RESULT_KEY_MESSAGE_SEND_END + callbackContext.getTaskId(), Boolean.TRUE.toString());
        logger.debug("设置task停止标记: taskId={}", callbackContext.getTaskId());
    }

    public boolean isSendStop() {
        String hasSendStop = (String) callbackContext.getTaskCache().get(KEY_STOP_RESULT_KEY_MESSAGE_SEND_END + callbackContext.getTaskId());
        // A missing value, or any value other than a case-insensitive "true", reads as false.
        return StringUtils.isNotEmpty(hasSendStop) && Boolean.parseBoolean(hasSendStop);
    }

    // === 首Token时间管理（TaskCache存储） ===
    public void setFirstTokenTime(long firstTokenTime) {
        // Stored as a decimal string; getFirstTokenTime converts it back.
        callbackContext.getTaskCache().put(KEY_FIRST_TOKEN_TIME, String.valueOf(firstTokenTime));
        logger.debug("设置首Token时间: taskId={}, time={}", callbackContext.getTaskId(), firstTokenTime);
    }

    public Long getFirstTokenTime() {
        // 写入时以字符串存储，读取时兼容字符串与Long
        Object firstTokenTime = callbackContext.getTaskCache().get(KEY_FIRST_TOKEN_TIME);
        if (firstTokenTime == null) {
            return null;
        }
        // Accepts a Long, or any value whose text is a decimal number; other text makes
        // Long.valueOf throw NumberFormatException.
        return firstTokenTime instanceof Long ? (Long) firstTokenTime : Long.valueOf(firstTokenTime.toString());
    }

    public Long calculateFirstTokenDelay() {
        Long firstTokenTime = getFirstTokenTime();
        if (firstTokenTime == null) {
            return null;
        }
        // Milliseconds since the stored time; for example, a stored 1000 with a clock of 1350
        // gives 350. Returns null if the time was never set.
        return System.currentTimeMillis() - firstTokenTime;
    }

    // ==================== 2. 思维链格式化标记 ====================

    // === 思维链能力标记 ===
    public void markHasThinkCapability() {
        callbackContext.getAppCache().put(KEY_HAS_THINK_CAPABILITY + callbackContext.getTaskId(), true);
        logger.debug("标记任务具有思维链能力: taskId={}", callbackContext.getTaskId());
    }

    public boolean hasThinkCapability() {
        Object hasThink = callbackContext.getAppCache().get(KEY_HAS_THINK_CAPABILITY + callbackContext.getTaskId());
        // A missing entry reads as false.
        return hasThink != null && (Boolean) hasThink;
    }

    // === 流式思维链换行标记管理 ===
    public void setStreamThinkNewlineTag() {
        // The tag's value is a single newline, but DeepSeekThinkFormater only tests whether it is
        // non-empty.
        callbackContext.getAppCache().put(KEY_STREAM_THINK_NEWLINE + callbackContext.getTaskId(), "\n");
        logger.debug("设置流式思维链换行标记: taskId={}", callbackContext.getTaskId());
    }

    public String getStreamThinkNewlineTag() {
        Object thinkNewLineTag = callbackContext.getAppCache().get(KEY_STREAM_THINK_NEWLINE + callbackContext.getTaskId());
        return thinkNewLineTag == null ? null : thinkNewLineTag.toString();
    }

    public void clearStreamThinkNewlineTag() {
        callbackContext.getAppCache().remove(KEY_STREAM_THINK_NEWLINE + callbackContext.getTaskId());
        logger.debug("清除思维链换行标记: taskId={}", callbackContext.getTaskId());
    }

    // ==================== 3. 流式缓存管理 ====================

    // === 流式消息缓冲区管理 ===
    public String getStreamMessageBuffer() {
        return (String) callbackContext.getAppCache().get(KEY_STREAM_MESSAGE_BUFFER + callbackContext.getTaskId());
    }

    /**
     * Appends: a null chunk is ignored, the first chunk is stored as is, and "Hel" then "lo" gives
     * "Hello".
     */
    public void updateStreamMessageBuffer(String content) {
        if (content == null) return;
        String existing = getStreamMessageBuffer();
        String updated = existing == null ? content : existing + content;
        callbackContext.getAppCache().put(KEY_STREAM_MESSAGE_BUFFER + callbackContext.getTaskId(), updated);
        logger.info("更新流式消息缓冲区: taskId={}, oldMsg={}, newMsg={}", 
                callbackContext.getTaskId(), existing, updated);
        logger.debug("更新流式消息缓冲区: taskId={}, contentLength={}, totalLength={}", 
                callbackContext.getTaskId(), content.length(), updated.length());
    }

    /**
     * Replaces the whole buffer instead of appending, unlike updateStreamMessageBuffer.
     */
    public void setStreamMessageBuffer(String content) {
        callbackContext.getAppCache().put(KEY_STREAM_MESSAGE_BUFFER + callbackContext.getTaskId(), content);
        logger.debug("设置流式消息缓冲区: taskId={}, content={}", callbackContext.getTaskId(), content);
    }

    public void clearStreamMessageBuffer() {
        callbackContext.getAppCache().remove(KEY_STREAM_MESSAGE_BUFFER + callbackContext.getTaskId());
        logger.debug("清空流式消息缓冲区: taskId={}", callbackContext.getTaskId());
    }

    // === 流式思维链缓冲区管理 ===
    public String getStreamThinkBuffer() {
        return (String) callbackContext.getAppCache().get(KEY_STREAM_THINK_BUFFER + callbackContext.getTaskId());
    }

    /**
     * A non-empty think buffer tells DeepSeekThinkFormater that think text has already appeared,
     * so later chunks keep their leading newlines.
     */
    public void updateStreamThinkBuffer(String content) {
        if (content == null) return;
        String existing = getStreamThinkBuffer();
        String updated = existing == null ? content : existing + content;
        callbackContext.getAppCache().put(KEY_STREAM_THINK_BUFFER + callbackContext.getTaskId(), updated);
        logger.debug("更新流式思维链缓冲区: taskId={}, contentLength={}, totalLength={}", 
                callbackContext.getTaskId(), content.length(), updated.length());
    }

    public void clearStreamThinkBuffer() {
        callbackContext.getAppCache().remove(KEY_STREAM_THINK_BUFFER + callbackContext.getTaskId());
        logger.debug("清空流式思维链缓冲区: taskId={}", callbackContext.getTaskId());
    }

    // === 流式知识库引用缓冲区管理 ===
    public String getStreamRepoBuffer() {
        return (String) callbackContext.getAppCache().get(KEY_STREAM_REPO_BUFFER + callbackContext.getTaskId());
    }

    /**
     * Same append rule as the other buffers, applied to knowledge-base reference text.
     */
    public void updateStreamRepoBuffer(String content) {
        if (content == null) return;
        String existing = getStreamRepoBuffer();
        String updated = existing == null ? content : existing + content;
        callbackContext.getAppCache().put(KEY_STREAM_REPO_BUFFER + callbackContext.getTaskId(), updated);
        logger.debug("更新流式知识库引用缓冲区: taskId={}, contentLength={}, totalLength={}", 
                callbackContext.getTaskId(), content.length(), updated.length());
    }

    public void clearStreamRepoBuffer() {
        callbackContext.getAppCache().remove(KEY_STREAM_REPO_BUFFER + callbackContext.getTaskId());
        logger.debug("清空流式知识库引用缓冲区: taskId={}", callbackContext.getTaskId());
    }

    // === 缓存清理方法 ===
    public void clearAllStreamBuffers() {
        // Only the three text buffers are removed; the marker processor, marker content, think
        // flag and newline tag stay in the app cache.
        clearStreamMessageBuffer();
        clearStreamThinkBuffer();
        clearStreamRepoBuffer();
        logger.debug("清理所有流式缓冲区: taskId={}", callbackContext.getTaskId());
    }

    public void clearAllTaskCache() {
        // 清理所有与当前任务相关的TaskCache
        callbackContext.getTaskCache().clear();
        logger.debug("清理任务所有缓存: taskId={}", callbackContext.getTaskId());
    }

    // ==================== 4. 通用工具方法 ====================

    // === 获取和设置通用属性方法 ===
    public Object getFromAppCache(String key) {
        // Uses the caller's key exactly as given; no task id suffix is added.
        return callbackContext.getAppCache().get(key);
    }

    public void setToAppCache(String key, Object value) {
        callbackContext.getAppCache().put(key, value);
        logger.debug("设置应用缓存: key={}, value={}", key, value);
    }

    public void removeFromAppCache(String key) {
        callbackContext.getAppCache().remove(key);
        logger.debug("移除应用缓存: key={}", key);
    }
}
