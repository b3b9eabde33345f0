/*
 * Reads a preset OCR answer through the shared steps. The caller's template number wins; only when
 * it is null is data.templateNumber used, and a null there still falls back to the sole template
 * in templateOutput.
 */
package kd.ai.gai.core.flow.vision;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Preset OCR templates: the answer of distinguishOcrByUrl, {"errorCode", "description", "data":
 * {"templateNumber", "templateOutput": {number: {"data": {key: value}}}, "bizOutput", ...}}.
 */
public class PresetTransformServiceImpl extends AbstractTransformService {

    @Override
    public Map<String, Object> transform(String ocrJson, JSONObject bizConfig, String templateNumber) {
        JSONObject answer = parse(ocrJson);
        checkCode(answer);
        JSONObject data = answer.getJSONObject("data");
        if (data == null) {
            return new LinkedHashMap<>();
        }
        String number = templateNumber == null ? data.getString("templateNumber") : templateNumber;
        return applyConfig(templateData(data.getJSONObject("templateOutput"), number), bizConfig);
    }
}
