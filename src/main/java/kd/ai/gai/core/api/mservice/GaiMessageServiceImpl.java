/*
 * Checks that a chat session exists and is still running, then forwards a caller-supplied JSON
 * object to PushMsgService.doPush with that session's Context. Both the context and the
 * cancellation flag are read from FlowCacheData, and nothing is written back. Failures are
 * reported as the integer codes below rather than as exceptions.
 */
package kd.ai.gai.core.api.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.service.PushMsgService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Micro-service ai/gai/GaiMessageService: lets another app (or an action of a flow) push its own
 * messages into a chat session, e.g. a stream it produces itself. The message is a result map as
 * the module pushes them ({"actionList": [{"type": "chat", "data": {...}}], "time": ...}); it goes
 * out through the session's channels like the module's own pushes.
 */
public class GaiMessageServiceImpl {

    private static final Log log = LogFactory.getLog(GaiMessageServiceImpl.class);

    /** Pushed. */
    public static final int CODE_OK = 0;
    /** The session is unknown (no chat context). */
    public static final int CODE_NO_SESSION = 1;
    /** The message is not a JSON object. */
    public static final int CODE_BAD_MESSAGE = 2;
    /** The user stopped the session's answer; the sender must stop sending. */
    public static final int CODE_STOPPED = 9;

    /**
     * Pushes one message to the chat session sessionId (the chat session id). Returns 0 when
     * pushed, 9 when the user has stopped the session (nothing is pushed), 1 for an unknown
     * session and 2 for a message that is not a JSON object.
     */
    public Integer pushMessage(String sessionId, String message) {
        // The checks run in this order: missing id, unknown context, stopped flag, then the
        // message text. A stopped session therefore answers 9 even when its message text is
        // malformed.
        if (StringUtils.isEmpty(sessionId)) {
            return CODE_NO_SESSION;
        }
        Context context = FlowCacheData.getContext(sessionId);
        if (context == null) {
            log.warn("pushMessage: no chat context for session {}", sessionId);
            return CODE_NO_SESSION;
        }
        // Only a cached value of "true", in any letter case, counts as stopped; a missing entry
        // means the session is still running.
        if (Boolean.parseBoolean(FlowCacheData.getCache(sessionId, "flowCancelled"))) {
            log.info("pushMessage: session {} is stopped", sessionId);
            return CODE_STOPPED;
        }
        Map<String, Object> resultVoMap;
        try {
            JSONObject jsonObject = JSON.parseObject(message);
            // fastjson returns null for null or blank text, and that is treated like unparsable
            // text.
            if (jsonObject == null) {
                return CODE_BAD_MESSAGE;
            }
            // JSONObject implements Map, so the parsed object is pushed as it is, with its keys
            // unchanged.
            resultVoMap = jsonObject;
        } catch (Exception e) {
            log.warn("pushMessage: message of session {} is not a JSON object", sessionId, e);
            return CODE_BAD_MESSAGE;
        }
        PushMsgService.doPush(context, resultVoMap);
        return CODE_OK;
    }
}
