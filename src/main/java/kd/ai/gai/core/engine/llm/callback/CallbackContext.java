/*
 * Rebuilds per-task callback state when an LLM callback arrives, then hands it to the rest of the
 * callback code. restoreCallbackContext reads the task's serialized parsed message from the task
 * cache. If the message is not there yet, it polls again with growing sleeps. OpenAI chat
 * callbacks are forwarded to OpenAIChatService and produce null. Every other message gets its
 * sequence number and error details from the raw message and is wrapped in a context. The context
 * pairs the task cache, keyed by task id, with the app cache, keyed by chat session id. Its lazily
 * created LLMCallbackCacheManager and MarkerProcessor keep streaming state in those caches, so
 * separate context instances for one task share that state.
 */
package kd.ai.gai.core.engine.llm.callback;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.engine.message.llmcallback.OpenAIChatCallBackMessage;
import kd.ai.gai.core.service.llm.chat.OpenAIChatService;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.common.llm.marker.processor.MarkerProcessor;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class CallbackContext {

    private static final Log logger = LogFactory.getLog(CallbackContext.class);
    private final String taskId;
    /**
     * Obtained from EngineCache by the task id; holds the serialized parsed message and the retry
     * whitelist flag read in restoreCallbackMessageWithRetry.
     */
    private final LocalMemoryCache taskCache;
    /**
     * Obtained by the chat session id rather than the task id; values written through the cache
     * manager carry the task id in their keys.
     */
    private final LocalMemoryCache appCache;
    private final LLMParsedMessage llmParsedMessage;
    private final String chatSessionId;
    private final Prompt prompt;
    /**
     * Always false when the context is built by restoreCallbackContext.
     */
    private final boolean stopTag;
    private final boolean stream;

    /**
     * Created on the first call to getCacheManager, which is why it is not final.
     */
    private LLMCallbackCacheManager cacheManager;

    /**
     * Start and end strings "[doc_id:" and "]" for the default MarkerProcessor; used only when no
     * processor is cached for the task yet.
     */
    private final Marker marker;

    private volatile MarkerProcessor markerProcessor;

    public CallbackContext(String taskId, LocalMemoryCache taskCache, LocalMemoryCache appCache,
                            LLMParsedMessage llmParsedMessage, String chatSessionId, Prompt prompt,
                            boolean stopTag, boolean stream) {
        this.taskId = taskId;
        this.taskCache = taskCache;
        this.appCache = appCache;
        this.llmParsedMessage = llmParsedMessage;
        this.chatSessionId = chatSessionId;
        this.prompt = prompt;
        this.stopTag = stopTag;
        this.stream = stream;
        this.marker = new Marker("[doc_id:", "]", false);
    }

    /**
     * Returns null for OpenAI chat callbacks, which are handled entirely by OpenAIChatService
     * here, so callers must check for null. Throws KDBizException when the cached message is still
     * missing after the retries.
     */
    public static CallbackContext restoreCallbackContext(LLMRawMessage result) {
        // 获取缓存内存
        String taskId = String.valueOf(result.getId());
        LocalMemoryCache taskCache = EngineCache.getLocalCache(taskId);

        // ===== 重试策略：确保缓存获取成功 =====
        int[] attemptsHolder = new int[1];
        // A one-element array lets the helper report how many cache reads it made, which the error
        // log below prints.
        String llmParsedMessageString = restoreCallbackMessageWithRetry(taskId, taskCache, attemptsHolder);

        if (StringUtils.isEmpty(llmParsedMessageString)) {
            logger.error("GAI 异步调用回调缓存获取失败，已尝试{}次。taskId: {}", attemptsHolder[0], taskId);
            throw new KDBizException(ResManager.loadKDString("GAI 异步调用回调缓存获取失败。", "CallbackContext_0", "ai-gai-core", new Object[0]));
        }

        // ===== 处理消息内容 =====
        LLMParsedMessage llmParsedMessage = JsonUtil.fromJson(llmParsedMessageString, LLMParsedMessage.class);
        if (llmParsedMessage instanceof OpenAIChatCallBackMessage) {
          OpenAIChatCallBackMessage openAIChatCallBackMessage = (OpenAIChatCallBackMessage) llmParsedMessage;
          OpenAIChatService.openAIChatCallback(result, openAIChatCallBackMessage);
          return null;
        }
        logger.info("AICC 回调 LLMHandler {}", JSON.toJSON(result));
        // Per-callback values come from the raw message on every callback: stream sequence number,
        // task id, error code and error message.
        llmParsedMessage.setSeqNo(result.getStreamSeqNO());
        llmParsedMessage.setTaskId(taskId);
        llmParsedMessage.setErrCode(result.getErrCode());
        llmParsedMessage.setErrMsg(result.getErrMsg());
        String chatSessionId = llmParsedMessage.getChatSessionId();
        LocalMemoryCache appCache = EngineCache.getLocalCache(chatSessionId);
        // The app cache is found through the session id stored in the parsed message, and the
        // prompt is read from it under "prompt" plus the task id.
        Prompt prompt = (Prompt) appCache.get("prompt" + taskId);
        return new CallbackContext(taskId, taskCache, appCache, llmParsedMessage, chatSessionId, prompt, false, result.isStream());
    }

    public String getTaskId() {
        return taskId;
    }

    public LocalMemoryCache getTaskCache() {
        return taskCache;
    }

    public LocalMemoryCache getAppCache() {
        return appCache;
    }

    public LLMParsedMessage getLlmParsedMessage() {
        return llmParsedMessage;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public boolean isStream() {
        return this.stream;
    }

    public boolean isStopTag() {
        return stopTag;
    }

    public LLMCallbackCacheManager getCacheManager() {
        if (cacheManager == null) {
            cacheManager = new LLMCallbackCacheManager(this);
        }
        return cacheManager;
    }

    public MarkerProcessor getMarkerProcessor() {
        // Lookup order: this instance's field, then the processor cached in the app cache for the
        // task, then a new one built from the doc_id marker. The new one is stored back so later
        // contexts of the same task reuse its state.
        if (markerProcessor == null) {
            markerProcessor = getCacheManager().getMarkerProcessor();
            if (markerProcessor == null) {
                markerProcessor = new MarkerProcessor(Collections.singletonList(marker));
                getCacheManager().setMarkerProcessor(markerProcessor);
            }
        }
        return markerProcessor;
    }

    /**
     * 带重试策略的缓存获取方法
     * <p>
     * 1. 首次获取失败且未执行过重试时进入重试流程
     * 2. 使用指数退避算法：100ms → 200ms → 400ms → 500ms → 500ms → ...
     * 3. 最多重试8次，总等待时间最多约3200ms
     * 4. 支持线程中断，记录已尝试次数
     * </p>
     */
    private static String restoreCallbackMessageWithRetry(String taskId, LocalMemoryCache taskCache, int[] attemptsHolder) {
        // A full miss makes nine cache reads: one before the loop and one after each of the eight
        // sleeps.
        final int MAX_RETRIES = 8;
        final long BASE_INTERVAL = 100L;
        String cacheKey = "llmTask" + taskId;
        String retryWhitelistKey = "llmTaskretry_whitelist_" + taskId;

        // 防重试风暴机制：检查重试白名单
        boolean inWhitelist = taskCache.get(retryWhitelistKey) != null;

        long interval = BASE_INTERVAL;
        // A hit on this first read returns at once and does not set the whitelist flag.
        String llmParsedMessageString = (String) taskCache.get(cacheKey);
        // Counts cache reads: 1 here, then attempt + 1 after each sleep, so 9 after exhaustion. On
        // an interrupt during attempt k, it stays at k.
        attemptsHolder[0] = 1;
        // ===== 成功路径：首次尝试成功 =====
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(llmParsedMessageString)) {
            logger.info("GAI 异步调用回调缓存获取，taskId({}), content：{}", taskId, llmParsedMessageString);
            return llmParsedMessageString;
        }
        // Success after a retry, an interrupt and exhaustion all set the flag. A flagged task gets
        // one read and no waiting on later calls.
        if (inWhitelist) {
            logger.debug("GAI 异步调用回调缓存获取失败（已执行过重试策略），taskId: {}", taskId);
            return null;
        }

        // ===== 重试流程：首次获取失败 =====
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            logger.info("GAI 异步调用回调缓存未命中，准备重试，taskId: {}, 当前重试次数: {}/{}, " +
                    "等待时间: {}ms", taskId, attempt, MAX_RETRIES, interval);

            // 线程中断处理
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // Restores the interrupt status so code further up can still see it.
                Thread.currentThread().interrupt();
                // 线程中断：标记task_Id在重试白名单中
                taskCache.put(retryWhitelistKey, Boolean.TRUE);
                logger.warn("GAI 异步调用回调缓存重试被中断，taskId: {}, 已尝试{}次", taskId, attemptsHolder[0]);
                return null;
            }
            attemptsHolder[0] = attempt + 1;
            // 再次尝试获取
            llmParsedMessageString = (String) taskCache.get(cacheKey);

            // 找到缓存，标记白名单并记录成功指标
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(llmParsedMessageString)) {
                taskCache.put(retryWhitelistKey, Boolean.TRUE);
                logger.info("GAI 异步调用回调缓存重试成功，taskId: {}, " +
                                "重试次数: {}, 累计等待: {}ms",
                    taskId, attempt, calculateTotalWaitTime(attempt));
                return llmParsedMessageString;
            }
            interval = (long) Math.min(interval * 2.0D, 500L);
        }

        // ===== 失败处理：重试耗尽仍未找到缓存 =====
        // 标记白名单
        taskCache.put(retryWhitelistKey, Boolean.TRUE);

        // 记录失败指标
        logger.warn("GAI 异步调用回调缓存获取失败，taskId: {}, 已达到最大重试次数: {}, " +
                "总尝试次数: {}", taskId, MAX_RETRIES, attemptsHolder[0]);
        return null;
    }

    /**
     * 计算累计等待时间
     */
    private static long calculateTotalWaitTime(int attempts) {
        // Sums the same sleep sequence as the retry loop for the given number of sleeps; for
        // example, attempts = 3 gives 100 + 200 + 400 = 700 ms.
        long total = 0;
        long interval = 100L;
        for (int i = 0; i < attempts; i++) {
            total += interval;
            interval = (long) Math.min(interval * 2.0D, 500L);
        }
        return total;
    }
}
