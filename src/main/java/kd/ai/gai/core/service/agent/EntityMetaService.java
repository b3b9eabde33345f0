/*
 * Produces the entity metadata JSON that a prompt uses to build query filters from natural
 * language. entityMetaQueryFilter loads each entity's main type and hands it to appendFields.
 * appendFields walks the properties, recursing into entries, applies the optional field whitelist
 * and emits property/type pairs built by field and typeOf.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 为自然语言生成查询条件提供实体元数据：供提示词中的 {{entity}} 使用。
 */
public class EntityMetaService {

    private static final Log log = LogFactory.getLog(EntityMetaService.class);

    private EntityMetaService() {
    }

    /**
     * 描述各实体可用于过滤的字段，返回 JSON 数组文本：
     * [{"entity": 实体标识, "name": 实体名称, "fields": [{"property": 过滤用的属性路径, "type": 字段类型}]}]。
     * 基础资料字段的属性路径是"字段.name"（按名称匹配）与"字段.number"，分录字段为"分录.字段"。
     * fieldIds 不为空时只列出其中的字段（按字段标识匹配，也接受"分录.字段"形式）。无法读取的实体只列出标识。
     */
    public static String entityMetaQueryFilter(List<String> entityList, List<String> fieldIds) {
        JSONArray entities = new JSONArray();
        // A null list yields "[]"; blank entity ids are skipped below.
        if (entityList == null) {
            return entities.toJSONString();
        }
        for (String entityId : entityList) {
            if (StringUtils.isBlank(entityId)) {
                continue;
            }
            // JSONObject(true) keeps insertion order, so each entity prints as entity, name,
            // fields.
            JSONObject entityJo = new JSONObject(true);
            entityJo.put("entity", entityId);
            JSONArray fields = new JSONArray();
            try {
                MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
                if (type != null) {
                    if (type.getDisplayName() != null) {
                        entityJo.put("name", type.getDisplayName().getLocaleValue());
                    }
                    appendFields(type, "", fieldIds, fields);
                }
            } catch (Exception e) {
                log.error("读取实体{}的元数据失败：{}", entityId, e.getMessage());
            }
            entityJo.put("fields", fields);
            entities.add(entityJo);
        }
        return entities.toJSONString();
    }

    private static void appendFields(DynamicObjectType type, String prefix, List<String> fieldIds, JSONArray fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                // Entries are not listed themselves; their item fields are added with the entry
                // name as prefix, e.g. entry "items" with field "qty" gives "items.qty", and
                // nested entries extend the prefix further.
                appendFields(((EntryProp) property).getItemType(), prefix + name + ".", fieldIds, fields);
                continue;
            }
            String path = prefix + name;
            // The whitelist accepts both the bare name and the prefixed path, so "qty" matches
            // "items.qty" in every entry that has such a field.
            if (fieldIds != null && !fieldIds.isEmpty() && !fieldIds.contains(name) && !fieldIds.contains(path)) {
                continue;
            }
            if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                // A base data field yields two entries, e.g. "customer.name" and
                // "customer.number", so the model can filter by either.
                fields.add(field(path + ".name", "basedata.name"));
                fields.add(field(path + ".number", "basedata.number"));
            } else {
                fields.add(field(path, typeOf(property)));
            }
        }
    }

    private static JSONObject field(String property, String type) {
        JSONObject field = new JSONObject(true);
        field.put("property", property);
        field.put("type", type);
        return field;
    }

    private static String typeOf(IDataEntityProperty property) {
        if (property instanceof DateTimeProp) {
            return "date";
        }
        if (property instanceof IntegerProp || property instanceof LongProp) {
            return "integer";
        }
        if (property instanceof DecimalProp) {
            return "decimal";
        }
        if (property instanceof BooleanProp) {
            return "boolean";
        }
        // Any property type not matched above is reported as text.
        return "text";
    }
}
