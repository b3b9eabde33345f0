/*
 * Carries a waiting node's resume point and its own data to Application.onRuntimeInterrupt. It is
 * saved with the runtime's state, so after a restore the data may come back as maps or plain
 * values, and getInterruptDataByKey converts them to the type asked for.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * Why and where a node interrupted the runtime: its resume point and any data the node wants at
 * hand in Application.onRuntimeInterrupt. It is kept in the runtime state, so the data must be
 * JSON-serializable. A plain bean.
 */
public class InterruptInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private ResumePoint resumePoint;
    /**
     * Keeps insertion order and is never null, since the setter replaces null.
     */
    private Map<String, Object> interruptData = new LinkedHashMap<>();

    public InterruptInfo() {
    }

    public InterruptInfo(ResumePoint resumePoint) {
        this.resumePoint = resumePoint;
    }

    public ResumePoint getResumePoint() {
        return resumePoint;
    }

    public void setResumePoint(ResumePoint resumePoint) {
        this.resumePoint = resumePoint;
    }

    public Map<String, Object> getInterruptData() {
        return interruptData;
    }

    public void setInterruptData(Map<String, Object> interruptData) {
        // Null is replaced by an empty map, so addInterruptData and the getters never meet null.
        this.interruptData = interruptData == null ? new LinkedHashMap<>() : interruptData;
    }

    public void addInterruptData(String key, Object value) {
        interruptData.put(key, value);
    }

    /**
     * The value under key as the given type. A value read back from JSON as a map or text is
     * converted to the type.
     */
    @SuppressWarnings("unchecked")
    public <T> T getInterruptDataByKey(String key, Class<T> type) {
        Object value = interruptData.get(key);
        // A null value, or one already of the asked type, is returned as it is.
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof Map) {
            // A map, such as one rebuilt from the saved state, is written to JSON text and parsed
            // as the type. For example, {"name":"a"} becomes a bean whose name is "a".
            return JSON.parseObject(JSON.toJSONString(value), type);
        }
        // Any other value goes through fastjson's TypeUtils conversion to the type.
        return TypeUtils.castToJavaBean(value, type);
    }
}
