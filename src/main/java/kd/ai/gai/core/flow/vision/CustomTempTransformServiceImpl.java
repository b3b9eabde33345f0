/*
 * Reads a custom template answer through the shared steps: after parse and checkCode it takes
 * data.templateOutput, selects the requested template (or the sole one), and applies the config. A
 * missing data object gives an empty map rather than an error.
 */
package kd.ai.gai.core.flow.vision;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom templates: the answer as rewritten by the vision node, {"code", "data": {"templateOutput":
 * {number: {"data": {key: text, table: [row maps]}}}}}, or the service's error answer.
 */
public class CustomTempTransformServiceImpl extends AbstractTransformService {

    @Override
    public Map<String, Object> transform(String ocrJson, JSONObject bizConfig, String templateNumber) {
        JSONObject answer = parse(ocrJson);
        checkCode(answer);
        JSONObject data = answer.getJSONObject("data");
        if (data == null) {
            return new LinkedHashMap<>();
        }
        return applyConfig(templateData(data.getJSONObject("templateOutput"), templateNumber), bizConfig);
    }
}
