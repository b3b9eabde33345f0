/*
 * Holds one static helper that mutates a vision service response in place, writing recognised
 * values into it and adding two derived output maps; the class cannot be instantiated.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Helpers of the vision node.
 */
public class CvpFlowUtils {

    private CvpFlowUtils() {
    }

    /**
     * Fills recognised values into the template structure the vision service answered with
     * ({"code", "data": {"templateNumber", "fields": [{"key", "value", ...}], "mappingFields":
     * [{"templateField", "bizField"}]}}): each field's "value" becomes the value of its key, and the
     * data gains "templateOutput" ({templateNumber: {"data": {key: value}}}) and "bizOutput"
     * ({bizField: value} for the mapped fields), the node's output shape.
     */
    public static void fillData(JSONObject template, Map<String, Object> values) {
        if (template == null) {
            return;
        }
        JSONObject data = template.getJSONObject("data");
        // A missing data object is created and attached, so the output maps always have somewhere
        // to go.
        if (data == null) {
            data = new JSONObject(true);
            template.put("data", data);
        }
        JSONObject templateValues = new JSONObject(true);
        JSONArray fields = data.getJSONArray("fields");
        if (fields != null) {
            // Each field's value is overwritten even when the values map lacks its key, so fields
            // a and b with values {a:1} end with a=1 and b=null in both places.
            for (int i = 0; i < fields.size(); i++) {
                JSONObject field = fields.getJSONObject(i);
                String key = field.getString("key");
                Object value = values == null ? null : values.get(key);
                field.put("value", value);
                templateValues.put(key, value);
            }
        } else if (values != null) {
            // Without a fields array, every value is taken as it is, so the outputs still carry
            // them.
            templateValues.putAll(values);
        }

        JSONObject templateEntry = new JSONObject(true);
        templateEntry.put("data", templateValues);
        JSONObject templateOutput = new JSONObject(true);
        String templateNumber = data.getString("templateNumber");
        // A missing templateNumber is keyed as "", so the output still has one entry.
        templateOutput.put(templateNumber == null ? "" : templateNumber, templateEntry);
        data.put("templateOutput", templateOutput);

        JSONObject bizOutput = new JSONObject(true);
        JSONArray mappingFields = data.getJSONArray("mappingFields");
        if (mappingFields != null) {
            for (int i = 0; i < mappingFields.size(); i++) {
                JSONObject mapping = mappingFields.getJSONObject(i);
                String bizField = mapping.getString("bizField");
                // A mapping without bizField is skipped, but an unknown templateField still gives
                // an entry: {templateField:x, bizField:y} with no x yields y=null.
                if (bizField != null) {
                    bizOutput.put(bizField, templateValues.get(mapping.getString("templateField")));
                }
            }
        }
        data.put("bizOutput", bizOutput);
    }
}
