/*
 * Gives the transform services their shared steps, which each subclass calls in one order: parse
 * the answer text into a JSON object, check its result code, pick one template's data out of a
 * templateOutput map, then add business-field names from the relation's config. templateData and
 * applyConfig build new maps and only read the parsed answer. Failures surface as KDBizException:
 * parse throws for a blank or non-object answer, and checkCode throws for a nonzero code.
 */
package kd.ai.gai.core.flow.vision;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared steps of the transform services: parsing the answer, reading the data of one template
 * from a "templateOutput" map ({number: {"data": {key: value}}}), and applying the relation's
 * config. The config may name, per template field, the business field it fills
 * ({templateKey: bizField}, or such a map under "fieldMapping"); each such value is then also
 * given under the business field's name.
 */
abstract class AbstractTransformService implements TransformService {

    /**
     * Only a JSON object is accepted. An array or a bare value such as a number is rejected, and
     * the message holds at most 200 characters of the text.
     */
    protected JSONObject parse(String ocrJson) {
        if (StringUtils.isBlank(ocrJson)) {
            throw new KDBizException("empty vision result");
        }
        Object parsed = JSON.parse(ocrJson);
        if (!(parsed instanceof JSONObject)) {
            throw new KDBizException("unexpected vision result: " + StringUtils.abbreviate(ocrJson, 200));
        }
        return (JSONObject) parsed;
    }

    /** Throws with the answer's message when its code (code or errorCode) is not 0. */
    protected void checkCode(JSONObject answer) {
        // code is used whenever its key is present, even with a null value, and then errorCode is
        // not looked at. A null code means success; e.g. {"errorCode": 5} with no code gives 5 and
        // throws.
        Integer code = answer.containsKey("code") ? answer.getInteger("code") : answer.getInteger("errorCode");
        if (code != null && code != 0) {
            String message = answer.getString("description");
            if (StringUtils.isBlank(message)) {
                message = answer.getString("message");
            }
            // description wins over message. When both are blank the text holds the code, e.g.
            // "vision service error 5".
            throw new KDBizException(StringUtils.isBlank(message) ? "vision service error " + code : message);
        }
    }

    /** The data of the template in a templateOutput map (the only one when the number is not there). */
    protected Map<String, Object> templateData(JSONObject templateOutput, String templateNumber) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (templateOutput == null || templateOutput.isEmpty()) {
            return result;
        }
        JSONObject template = templateNumber == null ? null : templateOutput.getJSONObject(templateNumber);
        // Fallback for a missing or unknown number: a map with exactly one entry yields that entry
        // whatever its key. With two or more entries and no match, the result stays empty.
        if (template == null && templateOutput.size() == 1) {
            template = templateOutput.getJSONObject(templateOutput.keySet().iterator().next());
        }
        if (template != null) {
            JSONObject data = template.getJSONObject("data");
            if (data != null) {
                // Copied into a new map, so additions made later in applyConfig never touch the
                // parsed answer.
                result.putAll(data);
            }
        }
        return result;
    }

    protected Map<String, Object> applyConfig(Map<String, Object> values, JSONObject bizConfig) {
        if (bizConfig == null || bizConfig.isEmpty()) {
            // With no config the input map itself is returned, not a copy.
            return values;
        }
        // A config without a fieldMapping object is itself read as the mapping, so {"a": "bizA"}
        // and {"fieldMapping": {"a": "bizA"}} act the same.
        JSONObject mapping = bizConfig.getJSONObject("fieldMapping");
        if (mapping == null) {
            mapping = bizConfig;
        }
        Map<String, Object> result = new LinkedHashMap<>(values);
        for (Map.Entry<String, Object> entry : mapping.entrySet()) {
            // A business name is added only for a string target, a key present in the recognised
            // values, and a name not yet in the result, so template keys and earlier mappings are
            // never overwritten. E.g. values {a: 1} and mapping {a: "b", c: "d", e: 3} give {a: 1,
            // b: 1}.
            if (entry.getValue() instanceof String && values.containsKey(entry.getKey())
                    && !result.containsKey(entry.getValue())) {
                result.put((String) entry.getValue(), values.get(entry.getKey()));
            }
        }
        return result;
    }
}
