// Stand-in for the host platform class kd.bos.openapi.common.util.JsonUtil: an object as JSON
// structures (beans and maps become maps, collections become lists).
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static Object toJSON(Object obj) {
        if (obj == null) {
            return null;
        }
        return JSON.parse(JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue));
    }
}
