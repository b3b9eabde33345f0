/*
 * Receives the gateway's completion notices for asynchronous LLM and embedding tasks and hands
 * each one to the engine. Every public method first turns the notice into a JSONObject with
 * toJson, then reads its fields through first, which accepts several alias keys per field. An LLM
 * notice becomes an LLMRawMessage through toRawMessage and toLines. waitForTask then gives the
 * starting handler time to fill the task's local cache, and the message goes to
 * HandlerFactory.callback either raw or wrapped in LLMSplitMessage. Embedding notices become a
 * Result2User and go straight to their handler without waiting. The only state shared with the
 * rest of the engine is that per-task cache, which is read here and never written.
 */
package kd.ai.gai.core.api.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.handler.EmbeddingHandler;
import kd.ai.gai.core.engine.handler.StructuredEmbeddingHandler;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Micro-service ai/gai/GaiCallBackService: the model gateway (ai/aicc AiccService) answers the
 * asynchronous tasks this module starts here, as the context map of every asyncService call
 * names (notify_ms_cloudid=ai, notify_ms_appid=gai, notify_ms_service_name=GaiCallBackService,
 * notify_ms_method_name=llmNotify | embeddingNotify | embeddingStructuredNotify).
 * <p>
 * Each method takes one argument, the notice: a map (or its JSON text) with
 * <ul>
 * <li>id: the gateway task id, as returned by asyncService;</li>
 * <li>errorCode ("0" when the task went well) and message;</li>
 * <li>result: the model's answer. For a stream, the raw lines of this piece (a list of strings,
 * or one text with one line per row); otherwise the whole raw reply;</li>
 * <li>stream, streamSeqNO (pieces numbered from 0) and status ("success", "stopped", ...) for
 * LLM tasks; optionally parsedResult with llmValue, llmThinkValue and searchInfoList when the
 * gateway parsed the answer itself.</li>
 * </ul>
 * Answers the gateway with {"errorCode": "0"} once the notice was handed on.
 */
public class GaiCallBackServiceImpl {

    private static final Log log = LogFactory.getLog(GaiCallBackServiceImpl.class);

    /**
     * Written last by the handlers that start an asynchronous LLM task, after the callback message
     * and the trust-layer keys.
     */
    private static final String TASK_READY_KEY = "TrustLayer.SensitiveCheck.Enable";

    /**
     * Bounds the wait at eight sleeps; with the interval sequence used in waitForTask they add up
     * to 3200 ms before the notice is passed on regardless.
     */
    private static final int MAX_WAIT_ROUNDS = 8;

    /**
     * An answer piece of an LLM task. It goes to LLMHandler as an LLMRawMessage, or first through
     * the trust layer (MessageSplitHandler) when the task's request was masked or output
     * moderation is on.
     */
    public Map<String, Object> llmNotify(Object notice) {
        // Conversion comes before any logging, so a null or unparsable notice throws here and the
        // gateway gets that exception instead of the ok answer.
        JSONObject data = toJson(notice);
        LLMRawMessage raw = toRawMessage(data);
        // The cache is looked up by the decimal text of the parsed id, so an id of " 42 " in the
        // notice becomes the task key "42".
        String taskId = String.valueOf(raw.getId());
        log.info("LLM notice for task {} piece {} status {} code {}", taskId, raw.getStreamSeqNO(), raw.getStatus(), raw.getErrCode());
        LocalMemoryCache taskCache = EngineCache.getLocalCache(taskId);
        // Only the first pieces of a task can sleep here; once the ready key is cached, later
        // pieces pass the loop condition at once.
        waitForTask(taskId, taskCache);
        // Error notices never take the trust-layer path; an OK piece takes it when either flag
        // reads exactly "true". A missing entry gives String.valueOf(null), the text "null", which
        // counts as off.
        boolean trustLayer = Errors.OK.getCode().equals(raw.getErrCode())
                && ("true".equals(String.valueOf(taskCache.get("MsgSplit.Enable" + taskId)))
                || "true".equals(String.valueOf(taskCache.get(TASK_READY_KEY))));
        if (trustLayer) {
            HandlerFactory.callback(LLMSplitMessage.of(raw));
        } else {
            HandlerFactory.callback(raw);
        }
        // Reached only when the callback returned normally; an exception thrown by the handler
        // propagates to the gateway instead.
        return ok();
    }

    /**
     * The vectors of a document chunk batch (EmbeddingHandler.callback).
     */
    public Map<String, Object> embeddingNotify(Object notice) {
        // Unlike the LLM path, there is no wait for the task cache and no numeric check of the id,
        // which is passed on as text.
        Result2User result = toResult2User(toJson(notice));
        log.info("embedding notice for task {} code {}", result.getTaskId(), result.getCode());
        EmbeddingHandler.callback(result);
        return ok();
    }

    /**
     * The vectors of a structured knowledge batch (StructuredEmbeddingHandler.callback).
     */
    public Map<String, Object> embeddingStructuredNotify(Object notice) {
        // The conversion is the same as in embeddingNotify; only the receiving handler differs.
        Result2User result = toResult2User(toJson(notice));
        log.info("structured embedding notice for task {} code {}", result.getTaskId(), result.getCode());
        StructuredEmbeddingHandler.callback(result);
        return ok();
    }

    /**
     * The gateway may answer before the starting handler has cached the task (it calls back on
     * its own thread). Waits, as CallbackContext does, 100 ms doubling up to 500 ms, at most about
     * 3.2 s, for the last key that handler writes; afterwards the notice goes on as it is.
     */
    private static void waitForTask(String taskId, LocalMemoryCache taskCache) {
        long interval = 100L;
        // The key is checked before each sleep, so a task that is already cached costs no delay at
        // all.
        for (int round = 0; round < MAX_WAIT_ROUNDS && taskCache.get(TASK_READY_KEY) == null; round++) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting at once, so the notice goes on
                // even though the cache may still be empty.
                Thread.currentThread().interrupt();
                return;
            }
            // Gives the sequence 100, 200, 400 ms, then 500 ms for every later round.
            interval = Math.min(interval * 2, 500L);
        }
        // Checked again because the loop ends after its last sleep without looking at the key;
        // only a key that is still missing is logged.
        if (taskCache.get(TASK_READY_KEY) == null) {
            log.warn("task {} is not cached on this node", taskId);
        }
    }

    private static Map<String, Object> ok() {
        Map<String, Object> answer = new HashMap<>(2);
        // Only errorCode is set, always to the OK code, so no task data goes back to the gateway.
        answer.put("errorCode", Errors.OK.getCode());
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject toJson(Object notice) {
        if (notice == null) {
            throw new IllegalArgumentException("empty notice");
        }
        if (notice instanceof JSONObject) {
            return (JSONObject) notice;
        }
        // A plain map is copied into a new HashMap before wrapping, so top-level changes to the
        // JSONObject do not reach the caller's map.
        if (notice instanceof Map) {
            return new JSONObject(new HashMap<>((Map<String, Object>) notice));
        }
        if (notice instanceof CharSequence) {
            return JSON.parseObject(notice.toString());
        }
        // Any other object goes through fastjson's bean conversion; a value that does not become a
        // JSON object, such as a list, fails the cast with ClassCastException.
        return (JSONObject) JSON.toJSON(notice);
    }

    /**
     * Returns the first alias whose value is non-null, as text, and skips an alias that is present
     * with a null value. For {"taskId": 7, "id": null} the result is "7"; with none of the aliases
     * present it is null.
     */
    private static String first(JSONObject data, String... keys) {
        for (String key : keys) {
            Object value = data.get(key);
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    private static LLMRawMessage toRawMessage(JSONObject data) {
        LLMRawMessage raw = new LLMRawMessage();
        String id = first(data, "id", "taskId", "taskid");
        // isNumeric accepts only digits, so "-1", "1.5" and blank text are rejected. A digit
        // string beyond the long range still makes parseLong throw NumberFormatException.
        if (StringUtils.isBlank(id) || !StringUtils.isNumeric(id.trim())) {
            throw new IllegalArgumentException("LLM notice without a numeric task id: " + data);
        }
        raw.setId(Long.parseLong(id.trim()));
        String code = first(data, "errorCode", "errCode", "code");
        // A notice without any code counts as success.
        raw.setErrCode(StringUtils.isEmpty(code) ? Errors.OK.getCode() : code);
        raw.setErrMsg(first(data, "message", "errMsg", "errorMsg"));
        // Only "true", in any letter case, marks a stream, and a missing key gives false. This
        // must run before toLines, which reads isStream.
        raw.setStream(Boolean.parseBoolean(first(data, "stream")));
        String seq = first(data, "streamSeqNO", "streamSeqNo", "seqNo", "index");
        // A missing or non-numeric sequence number falls back to 0, the number of the first piece.
        raw.setStreamSeqNO(StringUtils.isNumeric(seq) ? Integer.parseInt(seq) : 0);
        raw.setStatus(first(data, "status"));
        raw.setResult(toLines(data.get("result"), raw.isStream()));
        // The gateway's own parse is used only when parsedResult reads "true"; otherwise the
        // parsed fields stay unset.
        if (Boolean.parseBoolean(first(data, "parsedResult"))) {
            raw.setParsedResult(true);
            raw.setLlmValue(data.getString("llmValue"));
            raw.setLlmThinkValue(data.getString("llmThinkValue"));
            Object searchInfos = data.get("searchInfoList");
            if (searchInfos != null) {
                // Round-trips the value through JSON text to turn fastjson's generic list into
                // LLMSearchInfo objects.
                raw.setSearchInfoList(JSON.parseArray(JSON.toJSONString(searchInfos), LLMSearchInfo.class));
            }
        }
        return raw;
    }

    /**
     * A list is taken line by line; a text of a stream is cut into its non-empty rows, any other
     * text is one line.
     */
    private static List<String> toLines(Object result, boolean stream) {
        if (result == null) {
            // The returned list is immutable, so callers must not add to it.
            return Collections.emptyList();
        }
        List<String> lines = new ArrayList<>();
        // JSONArray is itself a List. Each element that is not a string is kept as its JSON text,
        // so the list of the string a and the object {"k":1} gives the lines a and {"k":1}.
        if (result instanceof JSONArray || result instanceof List) {
            for (Object line : (List<?>) result) {
                lines.add(line instanceof String ? (String) line : JSON.toJSONString(line));
            }
            return lines;
        }
        String text = result instanceof String ? (String) result : JSON.toJSONString(result);
        // A non-stream reply stays one line even when it contains line breaks.
        if (!stream) {
            lines.add(text);
            return lines;
        }
        // Splits on LF or CRLF and drops blank rows, so the text a, CRLF, CRLF, b, LF gives
        // exactly the two lines a and b.
        for (String row : text.split("\\r?\\n")) {
            if (StringUtils.isNotBlank(row)) {
                lines.add(row);
            }
        }
        return lines;
    }

    private static Result2User toResult2User(JSONObject data) {
        String code = first(data, "errorCode", "errCode", "code");
        Object result = data.get("result");
        String content;
        // A missing result gives null content. A list holding a single string is unwrapped, so
        // ["x"] gives x, while ["a","b"] or an object is passed on as its JSON text.
        if (result == null || result instanceof String) {
            content = (String) result;
        } else if (result instanceof List && ((List<?>) result).size() == 1 && ((List<?>) result).get(0) instanceof String) {
            content = (String) ((List<?>) result).get(0);
        } else {
            content = JSON.toJSONString(result);
        }
        // Uses the same code default as toRawMessage. The arguments are code, message, task id and
        // content, and the id is kept as text without a numeric check.
        return new Result2User(StringUtils.isEmpty(code) ? Errors.OK.getCode() : code,
                first(data, "message", "errMsg", "errorMsg"), first(data, "id", "taskId", "taskid"), content);
    }
}
