/*
 * Turns each LLMSplitMessage into one or two LLMRawMessage pieces and passes them to
 * HandlerFactory.callback. callback drops everything once the task's blocked flag is set, passes
 * error pieces on as copies, and otherwise runs split, whose failures become one error piece.
 * split parses raw lines with the model's LlmService, restores masked values and, when output
 * checking is on, checks the answer so far; a refusal sets the blocked flag and stops the stream.
 * All state between pieces of one task lives in that task's local cache: held-back digits, the
 * checked answer and the blocked flag.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.domain.llm.LLMSearchInfo;
import kd.ai.gai.core.domain.llm.base.ModelResult;
import kd.ai.gai.core.domain.llm.base.ModelResultParam;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.message.llmcallback.LLMRawMessage;
import kd.ai.gai.core.engine.message.llmcallback.LLMSplitMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.trusty.TrustLayerService;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * The trust layer for asynchronous model answers. When LLMHandler (or OpenAIChatHandler) masked
 * the request or output moderation is on, it leaves in the task's local cache: "MsgSplit.LLM" +
 * taskId (the model number, or the model service number for OpenAI chat), "MsgSplit.Enable" +
 * taskId with "TrustLayer.MaskingContext" + taskId (the masking context) and
 * "TrustLayer.SensitiveCheck.Enable". Each answer piece then comes here first: its raw lines are
 * parsed with the model's LlmService, placeholders are turned back into the real values, and the
 * answer so far is checked. The piece goes on to LLMHandler as a parsed LLMRawMessage; token
 * counts are left in the "LLM_TASK_TOKEN_KEY" cache where the callback side reads them for parsed
 * answers. A piece with text and the end of the stream is split into a text piece and an end
 * piece. Once the check refuses the answer the task is stopped and one piece with the code
 * MESSAGE_REPLACE_OK and the refusal text goes on instead; later pieces are dropped. Pieces
 * carrying tool calls or a finish reason go on unparsed (the OpenAI path reads those itself).
 */
public class MessageSplitHandler implements IActionCallBack<LLMSplitMessage> {

    private static final Log log = LogFactory.getLog(MessageSplitHandler.class);

    /**
     * Shared local cache for token counts, one entry per count kind and task id.
     */
    private static final String TOKEN_CACHE = "LLM_TASK_TOKEN_KEY";

    @Override
    public void callback(LLMSplitMessage message) {
        String taskId = String.valueOf(message.getId());
        LocalMemoryCache taskCache = EngineCache.getLocalCache(taskId);
        // The blocked check comes before the error check, so after a refusal even error pieces are
        // dropped.
        if ("true".equals(taskCache.get(blockedKey(taskId)))) {
            log.info("task {} was refused by the trust layer, piece {} dropped", taskId, message.getStreamSeqNO());
            return;
        }
        // A non-OK piece skips parsing, de-masking and checking and goes on as a copy.
        if (!Errors.OK.getCode().equals(message.getErrCode())) {
            handOn(copyRaw(message));
            return;
        }
        List<LLMRawMessage> pieces;
        try {
            pieces = split(message, taskId, taskCache);
        } catch (Exception e) {
            log.error("trust layer failed on task {} piece {}", taskId, message.getStreamSeqNO(), e);
            LLMRawMessage failed = message.copyHeaderTo(new LLMRawMessage());
            ErrorCode errorCode = Errors.builErrorCode(Errors.getTRUSTY_SPLIT_ERROR(), e.getMessage());
            failed.setErrCode(errorCode.getCode());
            failed.setErrMsg(errorCode.getMessage());
            pieces = new ArrayList<>(1);
            pieces.add(failed);
        }
        for (LLMRawMessage piece : pieces) {
            handOn(piece);
        }
    }

    private static void handOn(LLMRawMessage piece) {
        HandlerFactory.callback(piece);
    }

    private List<LLMRawMessage> split(LLMSplitMessage message, String taskId, LocalMemoryCache taskCache) {
        List<LLMRawMessage> pieces = new ArrayList<>(2);
        String text;
        String think;
        List<LLMSearchInfo> searchInfos;
        boolean endSeen;
        // An already parsed piece is taken as it is; it counts as the end when both text and think
        // are null.
        if (message.isParsedResult()) {
            text = message.getLlmValue();
            think = message.getLlmThinkValue();
            searchInfos = message.getSearchInfoList();
            endSeen = text == null && think == null;
        } else {
            LlmService helper = helperOf(taskId, taskCache, message.isStream());
            List<String> lines = message.getResult();
            // Without a parser or any lines the piece cannot be read, so it goes on unchanged.
            if (helper == null || lines == null || lines.isEmpty()) {
                pieces.add(copyRaw(message));
                return pieces;
            }
            StringBuilder textBuilder = new StringBuilder();
            StringBuilder thinkBuilder = new StringBuilder();
            boolean anyText = false;
            boolean anyThink = false;
            endSeen = false;
            searchInfos = null;
            // A stream piece may hold several lines, each a chunk; a whole answer is read from its
            // first line only.
            for (String line : message.isStream() ? lines : lines.subList(0, 1)) {
                ModelResult modelResult = helper.getResult(new ModelResultParam(message.isStream(), line));
                if (modelResult == null) {
                    continue;
                }
                // One line with tool calls or a finish reason sends the whole piece on raw,
                // dropping what earlier lines built.
                if ((modelResult.getFunctionCallResponseList() != null && !modelResult.getFunctionCallResponseList().isEmpty())
                        || modelResult.getFinish_reason() != null) {
                    // Tool calls and finish reasons are read from the raw lines downstream.
                    pieces.add(copyRaw(message));
                    return pieces;
                }
                // Token counts are kept from every line that gets here; a later line overwrites
                // earlier values of the same task.
                keepTokens(taskId, modelResult);
                if (modelResult.getContent() != null) {
                    textBuilder.append(modelResult.getContent());
                    anyText = true;
                } else if (modelResult.getThink() != null) {
                    thinkBuilder.append(modelResult.getThink());
                    anyThink = true;
                } else {
                    // A line with neither content nor think marks the end of the stream.
                    endSeen = true;
                }
                // Only the first non-null search info list is kept.
                if (searchInfos == null) {
                    searchInfos = modelResult.getSearchInfoList();
                }
            }
            // A whole answer is never an end piece, and its text and think are always strings,
            // possibly empty.
            if (!message.isStream()) {
                endSeen = false;
                anyText = true;
                anyThink = true;
            }
            // Text is null only for a stream piece that saw the end and no content; e.g. lines
            // "Hi" then an empty chunk give text "Hi", think null and endSeen true, which below
            // become a text piece and an end piece.
            text = anyText || !endSeen ? textBuilder.toString() : null;
            think = anyThink || !endSeen ? thinkBuilder.toString() : null;
        }

        TrustLayerContext maskingContext = maskingContextOf(taskId, taskCache);
        if (maskingContext != null) {
            // Digits are held back before de-masking, so a placeholder cut across two pieces is
            // restored whole.
            if (message.isStream()) {
                text = holdBackNumber(taskId, taskCache, text, endSeen);
            }
            text = TrustLayerService.deMasking(text, maskingContext);
            think = TrustLayerService.deMasking(think, maskingContext);
        }
        if ("true".equals(String.valueOf(taskCache.get("TrustLayer.SensitiveCheck.Enable")))) {
            TrustLayerResult refused = check(taskId, taskCache, text, think);
            if (refused != null) {
                taskCache.put(blockedKey(taskId), "true");
                // Only a stream with a numeric task id is stopped; a failed stop is logged and the
                // refusal piece still goes on.
                if (message.isStream() && StringUtils.isNumeric(taskId)) {
                    try {
                        LlmService.stopGpt(Long.parseLong(taskId));
                    } catch (Exception e) {
                        log.warn("task {} could not be stopped after the refusal", taskId, e);
                    }
                }
                // The replacement carries no text, only the refusal message as errMsg.
                LLMRawMessage replaced = message.copyHeaderTo(new LLMRawMessage());
                replaced.setParsedResult(true);
                replaced.setErrCode(Errors.MESSAGE_REPLACE_OK.getCode());
                replaced.setErrMsg(refused.getErrorMsg());
                pieces.add(replaced);
                return pieces;
            }
        }

        boolean hasContent = StringUtils.isNotEmpty(text) || StringUtils.isNotEmpty(think);
        if (message.isStream() && endSeen && hasContent) {
            // Text and the end of the stream in one piece: the text first, then the end.
            pieces.add(parsed(message, text, think, searchInfos));
            pieces.add(parsed(message, null, null, null));
        } else if (message.isStream() && endSeen) {
            pieces.add(parsed(message, null, null, searchInfos));
        } else {
            pieces.add(parsed(message, text, think, searchInfos));
        }
        return pieces;
    }

    /**
     * A masked value may come over several pieces, so the digits at the end of a piece wait in
     * MsgSplit.streamBuffer for the next one and go out whole; the end of the stream sends what
     * waits. Answers the text to send now.
     */
    private static String holdBackNumber(String taskId, LocalMemoryCache taskCache, String text, boolean endSeen) {
        // Per-task buffer of the characters held back from the previous piece.
        String key = Constant.MsgSplit.STREAM_BUFFER + taskId;
        Object held = taskCache.get(key);
        // Nothing new and nothing held: null passes through, so an end-only piece stays without
        // text.
        if (text == null && held == null) {
            return null;
        }
        String all = (held == null ? "" : held.toString()) + StringUtils.defaultString(text);
        int cut = all.length();
        if (!endSeen) {
            // Walks back over digits, signs, spaces and ASCII or full-width brackets at the end;
            // e.g. "call 138" gives cut 4 and holds " 138".
            while (cut > 0 && "0123456789-+ ()（）".indexOf(all.charAt(cut - 1)) >= 0) {
                cut--;
            }
            // A tail without any digit, such as " (", is not held; e.g. the next piece "0000 ok"
            // joins the held " 138" into " 1380000 ok", which ends in a letter and goes out whole.
            if (!all.substring(cut).matches(".*\\d.*")) {
                cut = all.length();
            }
        }
        // At the end of the stream cut stays at full length, so the buffer is emptied and all held
        // text goes out.
        taskCache.put(key, all.substring(cut));
        return all.substring(0, cut);
    }

    /**
     * Checks the answer so far (each piece is added to what was checked before, so a word split
     * over two pieces is found too). Returns the refusal, or null when the answer may be shown.
     */
    private static TrustLayerResult check(String taskId, LocalMemoryCache taskCache, String text, String think) {
        // Empty pieces are not checked and add nothing to the stored answer.
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(think)) {
            return null;
        }
        String key = "MsgSplit.Checked" + taskId;
        Object before = taskCache.get(key);
        // Think comes before text in each added part, so the stored answer interleaves them piece
        // by piece.
        String answer = (before == null ? "" : before.toString()) + StringUtils.defaultString(think) + StringUtils.defaultString(text);
        taskCache.put(key, answer);
        TrustLayerResult result = TrustLayerService.checkOutput(answer);
        // Only a result with an error code counts as a refusal.
        return result != null && result.getErrorCode() != null ? result : null;
    }

    private static LLMRawMessage parsed(LLMRawMessage message, String text, String think, List<LLMSearchInfo> searchInfos) {
        LLMRawMessage piece = message.copyHeaderTo(new LLMRawMessage());
        piece.setParsedResult(true);
        piece.setLlmValue(text);
        piece.setLlmThinkValue(think);
        piece.setSearchInfoList(searchInfos);
        return piece;
    }

    /**
     * Copies header, parsed values and raw lines, so an unparsed piece still carries its lines
     * downstream.
     */
    private static LLMRawMessage copyRaw(LLMRawMessage message) {
        LLMRawMessage raw = message.copyHeaderTo(new LLMRawMessage());
        raw.setParsedResult(message.isParsedResult());
        raw.setLlmValue(message.getLlmValue());
        raw.setLlmThinkValue(message.getLlmThinkValue());
        raw.setSearchInfoList(message.getSearchInfoList());
        raw.setResult(message.getResult());
        return raw;
    }

    private static void keepTokens(String taskId, ModelResult modelResult) {
        LocalMemoryCache tokenCache = EngineCache.getLocalCache(TOKEN_CACHE);
        // Each count is written only when present, so a line without usage leaves the earlier
        // value in place.
        if (modelResult.getPromptTokens() != null) {
            tokenCache.put("AICC_TASK_PROMPT_TOKENS" + taskId, modelResult.getPromptTokens());
        }
        if (modelResult.getCompletionTokens() != null) {
            tokenCache.put("AICC_TASK_COMPLETION_TOKENS" + taskId, modelResult.getCompletionTokens());
        }
        if (modelResult.getTotalTokens() != null) {
            tokenCache.put("AICC_TASK_TOTAL_TOKENS" + taskId, modelResult.getTotalTokens());
        }
    }

    /**
     * The model's parser. "MsgSplit.LLM" holds a model number for prompt calls and a model service
     * number for OpenAI chat; both are understood. Null when nothing usable is cached.
     */
    private static LlmService helperOf(String taskId, LocalMemoryCache taskCache, boolean stream) {
        Object number = taskCache.get("MsgSplit.LLM" + taskId);
        if (number == null || StringUtils.isBlank(number.toString())) {
            log.warn("task {} has no model number cached; its pieces go on unparsed", taskId);
            return null;
        }
        // The cached number is first read as an LLM value and otherwise looked up with
        // AiccService.getLLMByNumber.
        LLM llm = LLM.parse(number.toString());
        if (llm == null) {
            llm = AiccService.getLLMByNumber(number.toString());
        }
        return LlmServiceFactory.getExecutor(llm, stream);
    }

    private static TrustLayerContext maskingContextOf(String taskId, LocalMemoryCache taskCache) {
        // Masking applies only when the task's enable flag reads "true" and a masking context JSON
        // is cached; otherwise the parsed text is left as it is.
        if (!"true".equals(String.valueOf(taskCache.get("MsgSplit.Enable" + taskId)))) {
            return null;
        }
        Object json = taskCache.get("TrustLayer.MaskingContext" + taskId);
        if (json == null || StringUtils.isBlank(json.toString())) {
            return null;
        }
        return JSON.parseObject(json.toString(), TrustLayerContext.class);
    }

    private static String blockedKey(String taskId) {
        return "MsgSplit.Blocked" + taskId;
    }
}
