/*
 * Answers which records refer to a set of data of one form. queryRefrenceDetailDatas reads the
 * matching gai_refrence_relation rows, groups the referring records by referred data id without
 * duplicates, and collects the referring ids per referring form. fillSelectFields then runs one
 * query per referring form and copies the requested fields into the record maps already built.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.constant.Constant_EntityName;
import kd.ai.gai.core.domain.dto.refrence.QueryRefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据之间的引用关系（软链接）查询。引用关系记录在 gai_refrence_relation 中：被引用单据 formid/dataid，
 * 引用方单据 refformid/refdataid。
 */
public final class RefrenceRelationService {

    private static final Log log = LogFactory.getLog(RefrenceRelationService.class);

    private static final String RELATION_FIELDS = "id,formid,dataid,refformid,refdataid";

    private RefrenceRelationService() {
    }

    /**
     * The records referring to each of the given data, keyed by data id as text. Each record map
     * holds "id" (the referring record's id), "formId" (its form) and, when selectFields are given
     * and the referring form is known, those fields of the referring record. Data with no
     * reference are absent from the map; an empty map when nothing refers to any of them.
     */
    public static Map<String, List<Map<String, Object>>> queryRefrenceDetailDatas(QueryRefrenceParam param) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        // A missing form id or an empty data id list returns an empty map without querying.
        if (param == null || StringUtils.isEmpty(param.getFormId()) || param.getDataIds() == null
                || param.getDataIds().isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("formid", "=", param.getFormId())
                .and(new QFilter("dataid", "in", param.getDataIds()));
        // An optional referring-form filter limits the result to references coming from that one
        // form.
        if (StringUtils.isNotEmpty(param.getRefrenceFormId())) {
            filter = filter.and(new QFilter("refformid", "=", param.getRefrenceFormId()));
        }
        // Ordered by relation id, so each data's list keeps the order in which its references were
        // recorded, and the map keys follow each data's first reference.
        DynamicObjectCollection relations = QueryServiceHelper.query(Constant_EntityName.GAI_REFRENCE_RELATION,
                RELATION_FIELDS, new QFilter[]{filter}, "id");
        if (relations == null || relations.isEmpty()) {
            return result;
        }
        Map<String, Set<Long>> refIdsByForm = new HashMap<>();
        for (DynamicObject relation : relations) {
            // Keys are the data id as text, e.g. 1001 becomes "1001", whatever type getDataIds
            // holds.
            String dataId = String.valueOf(relation.getLong("dataid"));
            long refDataId = relation.getLong("refdataid");
            String refFormId = relation.getString("refformid");
            List<Map<String, Object>> list = result.computeIfAbsent(dataId, k -> new ArrayList<>());
            // A referring record with the same id and form recorded twice for one data appears
            // once; the id is compared as a boxed Long, matching what item.put stores.
            boolean known = list.stream().anyMatch(m -> Long.valueOf(refDataId).equals(m.get("id"))
                    && StringUtils.equals(refFormId, (String) m.get("formId")));
            if (known) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", refDataId);
            item.put("formId", refFormId);
            list.add(item);
            // A set per form, so a record that refers to several of the data is queried only once.
            refIdsByForm.computeIfAbsent(refFormId, k -> new LinkedHashSet<>()).add(refDataId);
        }
        if (StringUtils.isNotEmpty(param.getSelectFields())) {
            fillSelectFields(result, refIdsByForm, param.getSelectFields());
        }
        return result;
    }

    private static void fillSelectFields(Map<String, List<Map<String, Object>>> result,
                                         Map<String, Set<Long>> refIdsByForm, String selectFields) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            // "id" is dropped because it is always placed first in the query and the item already
            // holds it; e.g. " title, id ,,status" yields [title, status].
            if (!f.isEmpty() && !"id".equalsIgnoreCase(f)) {
                fields.add(f);
            }
        }
        if (fields.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Set<Long>> entry : refIdsByForm.entrySet()) {
            // Records with an empty form id cannot be queried and keep only id and formId.
            if (StringUtils.isEmpty(entry.getKey())) {
                continue;
            }
            Map<Long, DynamicObject> rows = new HashMap<>();
            try {
                DynamicObjectCollection records = QueryServiceHelper.query(entry.getKey(),
                        "id," + String.join(",", fields),
                        new QFilter[]{new QFilter("id", "in", new ArrayList<>(entry.getValue()))});
                for (DynamicObject record : records) {
                    rows.put(record.getLong("id"), record);
                }
            } catch (RuntimeException e) {
                log.error("query referring records of " + entry.getKey() + " failed", e);
                continue;
            }
            for (List<Map<String, Object>> list : result.values()) {
                for (Map<String, Object> item : list) {
                    if (!StringUtils.equals(entry.getKey(), (String) item.get("formId"))) {
                        continue;
                    }
                    // Referring records that the query did not return keep only id and formId.
                    DynamicObject row = rows.get((Long) item.get("id"));
                    if (row == null) {
                        continue;
                    }
                    for (String field : fields) {
                        item.put(field, row.get(field));
                    }
                }
            }
        }
    }
}
