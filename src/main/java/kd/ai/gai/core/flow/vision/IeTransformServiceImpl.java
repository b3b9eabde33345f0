/*
 * Reads an information-extraction answer through the shared steps. A data.result object is used
 * directly as the values; only when it is absent is data.templateOutput read by template number. A
 * missing data object still goes through applyConfig, with an empty map.
 */
package kd.ai.gai.core.flow.vision;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Information extraction plans: the final answer of queryTieTaskResult, {"errorCode", "data":
 * {"taskId", "status", "templateNumber", "result": {key: value}}}; a "templateOutput" map in the
 * data is read as for templates.
 */
public class IeTransformServiceImpl extends AbstractTransformService {

    @Override
    public Map<String, Object> transform(String ocrJson, JSONObject bizConfig, String templateNumber) {
        JSONObject answer = parse(ocrJson);
        checkCode(answer);
        JSONObject data = answer.getJSONObject("data");
        Map<String, Object> values = new LinkedHashMap<>();
        if (data != null) {
            JSONObject result = data.getJSONObject("result");
            if (result != null) {
                values.putAll(result);
            } else {
                values.putAll(templateData(data.getJSONObject("templateOutput"), templateNumber));
            }
        }
        return applyConfig(values, bizConfig);
    }
}
