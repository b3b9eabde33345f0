// Stand-in for the vision app's micro-service ai/cvp AgentFlowService: the structure of a
// recognition template (entity cvp_template) and how its fields map onto a business object.
package kd.ai.cvp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * getTemplateAndMappingFields(templateId, templateType, bizFormId, mapId) answers JSON text
 * {"code" (0 when found), "message", "data": {"templateId", "templateNumber", "templateName",
 * "templateType", "bizFormId", "mapId", "fields": [{"key", "name", "type", "columns", "value":
 * null}], "mappingFields": [{"templateField", "bizField"}]}}: the template's fields, to be filled
 * with recognised values, and those of them that are fields of the business object (same key).
 */
public class AgentFlowServiceImpl {

    public String getTemplateAndMappingFields(String templateId, String templateType, String bizFormId, String mapId) {
        JSONObject o = new JSONObject(true);
        CvpTemplates.Template t = CvpTemplates.byId(templateId);
        if (t == null) {
            o.put("code", OcrServiceImpl.NO_TEMPLATE);
            o.put("message", "no recognition template " + templateId);
            return o.toJSONString();
        }
        MainEntityType biz = null;
        if (bizFormId != null && !bizFormId.isEmpty()) {
            try {
                biz = EntityMetadataCache.getDataEntityType(bizFormId);
            } catch (RuntimeException e) {
                o.put("code", OcrServiceImpl.NO_TEMPLATE);
                o.put("message", "no business object " + bizFormId);
                return o.toJSONString();
            }
        }
        JSONArray fields = new JSONArray();
        JSONArray mapping = new JSONArray();
        for (int i = 0; i < t.fields.size(); i++) {
            JSONObject f = t.fields.getJSONObject(i);
            JSONObject field = new JSONObject(true);
            field.put("key", f.getString("key"));
            field.put("name", f.getString("name"));
            field.put("type", f.getString("type") == null ? "text" : f.getString("type"));
            if (f.containsKey("columns")) {
                field.put("columns", f.getJSONArray("columns"));
            }
            field.put("value", null);
            fields.add(field);
            if (biz != null && biz.getProperties().containsKey(f.getString("key"))) {
                JSONObject m = new JSONObject(true);
                m.put("templateField", f.getString("key"));
                m.put("bizField", f.getString("key"));
                mapping.add(m);
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("templateId", String.valueOf(t.id));
        data.put("templateNumber", t.number);
        data.put("templateName", t.name);
        data.put("templateType", templateType == null ? t.type : templateType);
        data.put("bizFormId", bizFormId);
        data.put("mapId", mapId);
        data.put("fields", fields);
        data.put("mappingFields", mapping);
        o.put("code", 0);
        o.put("message", "success");
        o.put("data", data);
        return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue);
    }
}
