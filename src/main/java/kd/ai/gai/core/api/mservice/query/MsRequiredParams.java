/*
 * Keeps an open set of caller-defined parameters in one ordered map that fastjson fills on reading
 * and flattens on writing. When JSON text is parsed, each property reaches processExtra.
 * Conversion from a map goes through the custom Deserializer. The unwrapped getter writes the
 * entries back as top-level fields.
 */
package kd.ai.gai.core.api.mservice.query;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ExtraProcessable;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 微服务对话的必需参数（消息配置中的 requiredParams）：调用方传入的键值，回调时原样交回。
 * The keys are the caller's own, so every property read from JSON (text or JSONObject) is kept in
 * a map and written back at the top level when the object is serialised.
 */
@JSONType(deserializer = MsRequiredParams.Deserializer.class)
public class MsRequiredParams implements ExtraProcessable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps the order in which entries arrived; a repeated key replaces the value
     * but keeps its first position.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    public MsRequiredParams() {
    }

    /**
     * The parameters as read, in their order.
     */
    @JSONField(unwrapped = true)
    public Map<String, Object> getParams() {
        // The live map is returned, so changes made through it change what is serialised.
        return params;
    }

    public Object get(String key) {
        return params.get(key);
    }

    public void put(String key, Object value) {
        params.put(key, value);
    }

    /**
     * Called by fastjson for each property read from JSON text; all of them are kept.
     */
    @Override
    public void processExtra(String key, Object value) {
        params.put(key, value);
    }

    /**
     * fastjson reader that also keeps every entry when the object is made from a map
     * (JSONObject.toJavaObject), which the plain bean reader would drop.
     */
    public static class Deserializer extends JavaBeanDeserializer {

        public Deserializer() {
            super(ParserConfig.getGlobalInstance(), MsRequiredParams.class);
        }

        @Override
        public Object createInstance(Map<String, Object> map, ParserConfig config) {
            MsRequiredParams result = new MsRequiredParams();
            if (map != null) {
                // Every entry of the source map is copied, including those with null values; a
                // null map yields an empty instance.
                result.params.putAll(map);
            }
            return result;
        }
    }
}
