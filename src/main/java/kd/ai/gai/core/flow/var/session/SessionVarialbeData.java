/*
 * Holds session variables keyed by name and converts them to and from a JSON object string with
 * fastjson, keeping the entry order of the JSON text when reading back.
 */
package kd.ai.gai.core.flow.var.session;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.flow.var.NodeVariablesInfo;

public class SessionVarialbeData {
    // 使用 Map<String, VariableInfo> 保留变量信息
    private Map<String, NodeVariablesInfo.VariableInfo> variableInfoMap;

    /**
     * Keeps the given map itself rather than a copy; it may be null.
     */
    SessionVarialbeData(Map<String, NodeVariablesInfo.VariableInfo> map) {
        this.variableInfoMap = map;
    }

    public String toJson() {
        if (variableInfoMap != null) {
            return JSONObject.toJSONString(variableInfoMap);
        } else {
            // A null map serializes to an empty string rather than JSON.
            return "";
        }
    }

    public static SessionVarialbeData fromJson(String json) {
        // This untyped parse only decides whether to return null; the text is then parsed a second
        // time into a typed LinkedHashMap whose entries keep their JSON order.
        Object obj = JSONObject.parse(json);
        if (obj != null) {
            // 将 JSON 字符串转为有序 Map<String, VariableInfo>
            Map<String, NodeVariablesInfo.VariableInfo> batchData = JSONObject.parseObject(
                    json,
                    new TypeReference<LinkedHashMap<String, NodeVariablesInfo.VariableInfo>>() {
                    },
                    Feature.OrderedField // 确保FastJSON保留顺序
            );

            return new SessionVarialbeData(batchData);
        } else {
            return null;
        }
    }

    public Map<String, NodeVariablesInfo.VariableInfo> getVariableInfoMap() {
        return variableInfoMap;
    }
}
