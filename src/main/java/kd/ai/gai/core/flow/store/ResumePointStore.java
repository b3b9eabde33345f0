/*
 * Saves and restores the points where a flow can resume, with the user parameters attached to each
 * one, through FlowPersistStore. push writes two entries per resume point, one holding the point's
 * JSON and one holding the parameters serialized with class names. poll reads both with
 * getAndRemove, so a stored point can be polled successfully only once. Both keys combine the
 * session id, flow id and resume point id with a suffix, and the same chat session id also scopes
 * the store rows. The parameters are parsed with the flow runtime parser config, which lets the
 * class names written at push time rebuild their types.
 */
package kd.ai.gai.core.flow.store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;
import kd.bos.dataentity.utils.StringUtils;

public class ResumePointStore {

    public static void push(String chatSessionId, long flowId, ResumePoint resumePoint, Object userParams) {
        String resumePointKey = buildResumePointKey(chatSessionId, flowId, resumePoint.getId());
        // A second push with the same ids overwrites both entries, because put updates the
        // existing rows.
        FlowPersistStore.put(chatSessionId, resumePointKey, JSON.toJSONString(resumePoint));

        String resumePointParamsKey = buildResumePointParamsKey(chatSessionId, flowId, resumePoint.getId());
        // WriteClassName stores type names in the JSON, which getResumeParams relies on to rebuild
        // typed objects instead of plain maps.
        FlowPersistStore.put(chatSessionId, resumePointParamsKey,
            JSON.toJSONString(userParams, SerializerFeature.WriteClassName));
    }

    public static ResumeData poll(String chatSessionId, long flowId, String resumePointId) {
        ResumePoint resumePoint = getResumePoint(chatSessionId, flowId, resumePointId);
        // When the point is missing, the parameters entry is not read or removed.
        if (resumePoint == null) {
            return null;
        }

        // The resume point entry is already deleted by now, so a later poll with the same ids
        // returns null.
        Object resumeParams = getResumeParams(chatSessionId, flowId, resumePointId);
    
        return new ResumeData(chatSessionId, flowId, resumePoint, resumeParams);
    }

    private static String buildResumePointKey(String chatSessionId, long flowId, String resumePointId) {
        // For session "s1", flow 42 and point "rp1" the key is "s1#42#rp1#ResumePoint".
        return chatSessionId + "#" + flowId + "#" + resumePointId + "#ResumePoint";
    }

    private static String buildResumePointParamsKey(String chatSessionId, long flowId, String resumePointId) {
        // It differs from the point key only in its suffix, so the two entries never collide.
        return chatSessionId + "#" + flowId + "#" + resumePointId + "#ResumePointParams";
    }

    private static ResumePoint getResumePoint(String chatSessionId, long flowId, String resumePointId) {
        String key = buildResumePointKey(chatSessionId, flowId, resumePointId);
        // Reading removes the row, which is why poll is one-shot.
        String resumePointData = FlowPersistStore.getAndRemove(chatSessionId, key);
        if (StringUtils.isEmpty(resumePointData)) {
            return null;
        }
        return JSON.parseObject(resumePointData, ResumePoint.class);
    }

    private static Object getResumeParams(String chatSessionId, long flowId, String resumePointId) {
        String key = buildResumePointParamsKey(chatSessionId, flowId, resumePointId);
        String resumeUserParamsData = FlowPersistStore.getAndRemove(chatSessionId, key);
        if (StringUtils.isEmpty(resumeUserParamsData)) {
            return null;
        }
        // An empty or missing entry gives null parameters while the resume point is still
        // returned.
        return JSON.parseObject(resumeUserParamsData, Object.class, FlowCacheData.FLOW_RUNTIME_PARSER_CONFIG);
    }

    /**
     * Immutable result of poll that carries the ids it was looked up by, the resume point and the
     * decoded parameters, which may be null.
     */
    public static class ResumeData {
        private final String chatSessionId;
        private final long flowId;
        private final ResumePoint resumePoint;
        private final Object params;

        public ResumeData(String chatSessionId, long flowId, ResumePoint resumePoint, Object params) {
            this.chatSessionId = chatSessionId;
            this.flowId = flowId;
            this.resumePoint = resumePoint;
            this.params = params;
        }

        public String getChatSessionId() {
            return chatSessionId;
        }

        public long getFlowId() {
            return flowId;
        }

        public ResumePoint getResumePoint() {
            return resumePoint;
        }

        public Object getParams() {
            return params;
        }
    }

}
