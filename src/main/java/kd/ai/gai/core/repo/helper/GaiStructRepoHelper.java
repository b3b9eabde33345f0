/*
 * Turns structured knowledge base records into beans and loads their data rows by id. The two repo
 * queries load the repo form and map it through toStructRepo. queryRepoData and queryLevelData
 * resolve the data form, keep only the schema keys that exist on it via fieldKeys, fetch rows with
 * load, and read values with rowValues. queryLevelData also links the rows into parent-child trees
 * and builds nodes recursively with toNode. All methods are static and keep no state between
 * calls.
 */
package kd.ai.gai.core.repo.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.index.param.structured.StructuredNodeData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Reads structured knowledge bases (gai_struct_repo) and their data: table repos keep rows in
 * gai_table_repo, level repos keep tree nodes (with a parent) in gai_repo_treedata. Data rows
 * refer to their repo through "structrepo"; a schema field key is the name of the data field that
 * holds the value, and its "_tag" twin holds the full text.
 */
public class GaiStructRepoHelper {

    private static final Log logger = LogFactory.getLog(GaiStructRepoHelper.class);

    /**
     * The entry collection on the repo form that holds one row per field definition.
     */
    private static final String FIELD_ENTRY = "fieldentry";
    /**
     * Appended to a field key to find its full-text twin, for example "a" and "a_tag".
     */
    private static final String TAG_SUFFIX = "_tag";

    private GaiStructRepoHelper() {
    }

    /**
     * Throws when no structured knowledge base has this id.
     */
    public static StructRepo queryStructRepo(long structRepoId) {
        // Loads the whole repo record, field entries included; a null result becomes a business
        // exception with a localized message.
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(structRepoId, RepoConstant.STRUCT_REPO_FORM_ID);
        if (repo == null) {
            throw new KDBizException(ResManager.loadKDString("结构化知识库不存在。", "GaiStructRepoHelper_0", "ai-gai-core"));
        }
        return toStructRepo(repo);
    }

    /**
     * Null when no structured knowledge base has this number.
     */
    public static StructRepo queryStructRepoByRepoNumber(String repoNumber) {
        // An empty or null number returns null without running a query.
        if (StringUtils.isEmpty(repoNumber)) {
            return null;
        }
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(RepoConstant.STRUCT_REPO_FORM_ID,
                new QFilter[]{new QFilter("number", "=", repoNumber)});
        return repo == null ? null : toStructRepo(repo);
    }

    private static StructRepo toStructRepo(DynamicObject repo) {
        StructRepo structRepo = new StructRepo();
        structRepo.setId(repo.getLong("id"));
        structRepo.setNumber(repo.getString("number"));
        structRepo.setName(repo.getString("name"));
        structRepo.setRepoType(repo.getString("repotype"));
        structRepo.setSourceBizObjectNumber(repo.getString("bizobjectnumber"));
        structRepo.setSourceBizObjectName(repo.getLocaleString("bizobjectname"));
        List<StructRepoField> fields = new ArrayList<>();
        // A repo without field entries gets an empty field list, not null.
        DynamicObjectCollection entries = repo.getDynamicObjectCollection(FIELD_ENTRY);
        if (entries != null) {
            for (DynamicObject entry : entries) {
                StructRepoField field = new StructRepoField();
                field.setId(entry.getLong("id"));
                field.setFieldName(entry.getString("fieldname"));
                field.setFieldCaption(entry.getString("fieldcaption"));
                field.setSourceFieldKey(entry.getString("sourcefieldkey"));
                field.setVectorIndex(entry.getBoolean("vectorindex"));
                field.setFullIndex(entry.getBoolean("fullindex"));
                fields.add(field);
            }
        }
        structRepo.setFields(fields);
        return structRepo;
    }

    /**
     * The data rows of the repo with these ids, in the order of the ids, each keyed by "id" and
     * the schema's field keys. Ids without a row are left out.
     */
    public static List<Map<String, Object>> queryRepoData(RepoSchemaDTO repoSchema, List<Long> dataIds) {
        // This list is also returned for null or empty ids, so callers always get a list.
        List<Map<String, Object>> rows = new ArrayList<>();
        if (dataIds == null || dataIds.isEmpty()) {
            return rows;
        }
        // Picks the table form or the level form from the repo type; an unknown or null type
        // throws before any query runs.
        String formId = dataFormId(repoSchema.getRepoType());
        List<String> keys = fieldKeys(repoSchema, formId);
        // A single query fetches only the requested ids, and only within this repo, so an id that
        // belongs to another repo's row is not returned.
        Map<Long, DynamicObject> byId = load(formId, repoSchema.getRepoId(), keys, new QFilter("id", "in", dataIds), false);
        // The loop runs over the ids rather than the query result, which gives the caller's order;
        // an id listed twice yields the same row twice.
        for (Long dataId : dataIds) {
            DynamicObject row = byId.get(dataId);
            if (row != null) {
                rows.add(rowValues(row, keys, formId));
            }
        }
        return rows;
    }

    /**
     * The nodes of a level repo with these ids, in the order of the ids, each with its field
     * values (keyed by field names) and all its descendants.
     */
    public static List<StructuredNodeData> queryLevelData(RepoSchemaDTO repoSchema, List<Long> dataIds) {
        List<StructuredNodeData> nodes = new ArrayList<>();
        if (dataIds == null || dataIds.isEmpty()) {
            return nodes;
        }
        // Level data always comes from the tree form; the schema's repo type is not consulted
        // here.
        String formId = RepoConstant.LEVEL_REPO_TREE_DATA_FORM_ID;
        List<String> keys = fieldKeys(repoSchema, formId);
        // Maps each field key to its field name for the node data; a later field with the same key
        // overwrites an earlier one.
        Map<String, String> keyNames = new HashMap<>();
        if (repoSchema.getFields() != null) {
            for (RepoSchemaDTO.SchemaField field : repoSchema.getFields()) {
                keyNames.put(field.getFieldKey(), field.getFieldName());
            }
        }
        // Loads every row of the repo, not just the requested ids, because a node's descendants
        // can only be found by walking the parent links.
        Map<Long, DynamicObject> all = load(formId, repoSchema.getRepoId(), keys, null, true);
        // For example, rows 1 (parent 0), 2 (parent 1) and 3 (parent 1) give {0:[1], 1:[2,3]};
        // children keep the query's ascending id order.
        Map<Long, List<Long>> children = new LinkedHashMap<>();
        for (DynamicObject row : all.values()) {
            long parent = row.getLong("parent");
            children.computeIfAbsent(parent, k -> new ArrayList<>()).add(row.getLong("id"));
        }
        // A requested id may sit at any depth and becomes the root of its own returned subtree; an
        // id that is also a descendant of another requested id appears in both subtrees.
        for (Long dataId : dataIds) {
            if (all.containsKey(dataId)) {
                // Each requested id gets a fresh path set, so the cycle check looks only at the
                // current chain of ancestors.
                nodes.add(toNode(dataId, all, children, keys, keyNames, formId, new LinkedHashSet<>()));
            }
        }
        return nodes;
    }

    private static StructuredNodeData toNode(Long id, Map<Long, DynamicObject> all, Map<Long, List<Long>> children,
                                             List<String> keys, Map<String, String> keyNames, String formId, Set<Long> path) {
        DynamicObject row = all.get(id);
        StructuredNodeData node = new StructuredNodeData();
        node.setId(id);
        long parent = row.getLong("parent");
        // A parent of 0 marks a top node and is reported as null.
        node.setParentId(parent == 0L ? null : parent);
        node.setName(row.getString("name"));
        Map<String, Object> data = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : rowValues(row, keys, formId).entrySet()) {
            // The id is left out of data because the node already carries it.
            if (!"id".equals(value.getKey())) {
                String name = keyNames.get(value.getKey());
                // Data is keyed by field name; when the schema gives no name for a key, the raw
                // key is used.
                data.put(StringUtils.isEmpty(name) ? value.getKey() : name, value.getValue());
            }
        }
        node.setData(data);
        // The id is added before the children are built and removed after them, so the set holds
        // exactly the ancestors of the node being built.
        path.add(id);
        for (Long child : children.getOrDefault(id, new ArrayList<>(0))) {
            // A cycle in the parent links would recurse forever; a node already on the path is skipped.
            if (!path.contains(child)) {
                node.getChildren().add(toNode(child, all, children, keys, keyNames, formId, path));
            }
        }
        path.remove(id);
        return node;
    }

    private static String dataFormId(String repoType) {
        // Matched case-insensitively; equalsIgnoreCase returns false for null, so a null type
        // falls through to the exception.
        if (RepoConstant.RepoType.LEVEL.getType().equalsIgnoreCase(repoType)) {
            return RepoConstant.LEVEL_REPO_TREE_DATA_FORM_ID;
        }
        if (RepoConstant.RepoType.TABLE.getType().equalsIgnoreCase(repoType)) {
            return RepoConstant.TABLE_REPO_FORM_ID;
        }
        throw new KDBizException(ResManager.loadKDString("知识库类型错误。", "GaiStructRepoHelper_1", "ai-gai-core"));
    }

    /**
     * The schema's field keys that are fields of the data form; other keys are logged and left
     * out.
     */
    private static List<String> fieldKeys(RepoSchemaDTO repoSchema, String formId) {
        // The data form's metadata decides which keys are real fields.
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        List<String> keys = new ArrayList<>();
        if (repoSchema.getFields() != null) {
            for (RepoSchemaDTO.SchemaField field : repoSchema.getFields()) {
                String key = field.getFieldKey();
                // "id" is selected by load anyway, and a repeated key would otherwise be selected
                // twice.
                if (StringUtils.isEmpty(key) || "id".equals(key) || keys.contains(key)) {
                    continue;
                }
                // Unknown keys are dropped, so the select list holds only fields of the form.
                if (type.getProperty(key) == null) {
                    logger.warn("【RAG】structured repo field " + key + " is not a field of " + formId);
                    continue;
                }
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * tree adds parent and name to the select list; filter, when given, is combined with the repo
     * filter.
     */
    private static Map<Long, DynamicObject> load(String formId, Long repoId, List<String> keys, QFilter filter, boolean tree) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        StringBuilder select = new StringBuilder("id");
        if (tree) {
            select.append(",parent,name");
        }
        for (String key : keys) {
            select.append(',').append(key);
            // For example, keys [a, b] where only a has a twin select "id,a,a_tag,b"; with tree
            // set this becomes "id,parent,name,a,a_tag,b".
            if (type.getProperty(key + TAG_SUFFIX) != null) {
                select.append(',').append(key).append(TAG_SUFFIX);
            }
        }
        // Every query is limited to rows that refer to this repo, whatever the extra filter is.
        QFilter repoFilter = new QFilter(RepoConstant.REPO_DATA_REF_FIELD, "=", repoId);
        QFilter[] filters = filter == null ? new QFilter[]{repoFilter} : new QFilter[]{repoFilter, filter};
        DynamicObjectCollection rows = QueryServiceHelper.query(formId, select.toString(), filters, "id");
        // The linked map keeps the query's ascending-id order; a duplicate id would keep only the
        // last row.
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            byId.put(row.getLong("id"), row);
        }
        return byId;
    }

    /**
     * "id" and each key's value; the full text of the "_tag" twin wins when it is set.
     */
    private static Map<String, Object> rowValues(DynamicObject row, List<String> keys, String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", row.getLong("id"));
        for (String key : keys) {
            Object value = row.get(key);
            // The twin is read only when the form declares it, which matches the columns that load
            // selected.
            if (type.getProperty(key + TAG_SUFFIX) != null) {
                Object full = row.get(key + TAG_SUFFIX);
                // An empty twin leaves the plain value in place; otherwise the twin's full text
                // replaces the main column's value.
                if (full != null && !full.toString().isEmpty()) {
                    value = full;
                }
            }
            values.put(key, value);
        }
        return values;
    }
}
