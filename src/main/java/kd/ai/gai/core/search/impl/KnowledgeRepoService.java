/*
 * Keeps knowledge-repository schema rows in the gai_repo_schema entity in step with one vector
 * collection and one keyword index per repo. saveSchema validates the request with checkParam and
 * maps it to a DynamicObject with transParamToDo. It then either creates a row under a generated
 * number or rebuilds an existing one, while setFieldListAndSearchType picks the search type and
 * creates any store still missing. delSchema removes a row and, on request, its stores, and the
 * lookup, exists and count methods read the same entity. Store names are derived from the repo id,
 * so every create, drop and count for one repo addresses the same collection and index.
 */
package kd.ai.gai.core.search.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.es.ESTokenizerType;
import kd.ai.gai.core.enuz.repo.SearchType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.search.IKnowledgeRepoService;
import kd.ai.gai.core.search.dto.CreateRepoResDTO;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.enums.FullSearchType;
import kd.ai.gai.core.search.enums.RepoFieldType;
import kd.ai.gai.core.search.enums.VectorDbType;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataCountParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexCreateParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexDropParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexNameParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionCreateParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionNameParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataCountParam;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.KeywordService;
import kd.ai.gai.core.search.index.service.VectorService;
import kd.ai.gai.core.search.param.schema.AddFieldParam;
import kd.ai.gai.core.search.param.schema.DelKnoSchemaParam;
import kd.ai.gai.core.search.param.schema.SaveKnoSchemaParam;
import kd.ai.gai.core.service.embedding.EmbeddingService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>ai知识库schema服务层</p>
 */
public class KnowledgeRepoService implements IKnowledgeRepoService {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeRepoService.class);

    /**
     * Returns the schema number: the one passed in on update, or a freshly generated one on
     * create. The update path refuses field edits once the repo holds data, keeps the stored id,
     * store names and counters, and saves the rebuilt row. The create path rejects a repo id or
     * repo number that already has a schema.
     */
    @Override
    public CreateRepoResDTO saveSchema(SaveKnoSchemaParam param) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Must run before transParamToDo. It writes defaults back into param (IKMAXWORD tokenizer,
        // external false), and the row built next copies those values.
        checkParam(param);
        log.info(Constant.RepoSchema.getLogPrefix() + "保存知识库Schema:[{}]", param);
        String schemaNumber = param.getSchemaNumber();
        DynamicObject dynamicObject = transParamToDo(param);
        TXHandle txHandle = null;
        // A non-blank schema number selects the update path; a blank one means create.
        if (StringUtils.isNotBlank(schemaNumber)) {
            // Loads the stored schema so its fields and fixed attributes can be compared with the
            // request.
            RepoSchemaDTO savedSchema = getSchemaBySchemaNumber(schemaNumber);
            // Field changes are checked only when the repo already holds data, and hasData is
            // evaluated first, so an empty repo may freely rename or drop fields. Additions always
            // pass, since fieldModOrDel only reports a saved field that is absent from the
            // request.
            if (hasData(savedSchema) && fieldModOrDel(savedSchema.getFields(), param.getFields())) {
                log.error(Constant.RepoSchema.getLogPrefix() + "知识库中已有数据,不允许删除或修改字段,repoId:[{}],savedFields:[{}],paramFields:[{}]",
                        param.getRepoId(),
                        savedSchema.getFields(),
                        param.getFields());
                throw new KDBizException(ResManager.loadKDString("知识库中已有数据,不允许删除或修改字段","KnowledgeRepoService_0", "ai-gai-core"));
            }
            // Runs after the field check. A request that both edits fields on a populated repo and
            // changes a fixed attribute therefore reports the field error.
            checkCanNotMod(param, savedSchema);
            // 修改
            keepOldValue(dynamicObject, savedSchema);
            // Because the stored store names are already on the row, this call creates only a
            // store that the new field set needs and the old one lacked. For example, turning on
            // full-text indexing for a vector-only repo creates the keyword index and switches
            // search_type to HYBRID.
            setFieldListAndSearchType(dynamicObject, param.getFields(), param.getTokenizerType(), param.getVectorMetricType());
            // 删除旧的schema,保留向量Collection和全文索引
            DelKnoSchemaParam delParam = new DelKnoSchemaParam.DelKnoSchemaParamBuilder()
                    .schemaNumber(schemaNumber)
                    .build();
            // Removes only the schema row, because delColAndIndex is false here. The vector
            // collection and full-text index stay, since the rebuilt record still points at them.
            // The delete and the save below share one transaction, so a failed save keeps the row.
            txHandle = TX.required();
            try {
                delSchema(delParam, false);
            } catch (RuntimeException e) {
                // On a failed delete the handle is rolled back and closed here, because this throw
                // leaves before the try whose finally closes it further down.
                txHandle.markRollback();
                txHandle.close();
                throw e;
            }
        }else{
            // Create path: a repo may own only one schema row, checked by id and then by number,
            // so a second create for the same repo is rejected before any store is made.
            if (repoExist(param.getRepoId())) {
                log.error(Constant.RepoSchema.getLogPrefix() + "知识库对应的schema已存在,repoId:[{}]", param.getRepoId());
                throw new KDBizException(ResManager.loadKDString("知识库对应的schema已存在","KnowledgeRepoService_1", "ai-gai-core"));
            }
            if (repoExist(param.getRepoNumber())) {
                log.error(Constant.RepoSchema.getLogPrefix() + "知识库对应的schema已存在,repoNum:[{}]", param.getRepoNumber());
                throw new KDBizException(ResManager.loadKDString("知识库对应的schema已存在","KnowledgeRepoService_1", "ai-gai-core"));
            }
            // Generated on the create path only, and written to the row at the shared
            // set("number") below, which both paths reach.
            schemaNumber = generateRandomNum();
            // 快速创建
            setFieldListAndSearchType(dynamicObject, param.getFields(), param.getTokenizerType(), param.getVectorMetricType());
        }
        // On update this is the number the old row carried, so callers holding it keep working
        // after the rebuild.
        dynamicObject.set("number", schemaNumber);
        try {
            // On update this saves the rebuilt row inside the transaction that removed the old
            // one. The id copied by keepOldValue lets the row keep its primary key.
            SaveServiceHelper.save(new DynamicObject[]{ dynamicObject });
        } catch (Exception e) {
            // Marks the update transaction for rollback, so the delete of the old row is undone
            // when the handle closes in finally.
            if (txHandle != null) {
                txHandle.markRollback();
            }
            log.error(Constant.RepoSchema.getLogPrefix() + "知识库schema保存异常,param:[{}]", param, e);
            Long repoId = param.getRepoId();
            // 保存异常,尝试清理
            try {
                // Cleanup is keyed by repoId alone, so it drops whatever collection and index
                // exist under the names derived from that repo. It runs only on create, since an
                // update reuses the stores the repo already has.
                if (StringUtils.isBlank(param.getSchemaNumber())) {
                    delVectorCollection(repoId);
                }
            } catch (Exception ex) {
                log.error(Constant.RepoSchema.getLogPrefix() + "保存知识库异常后,删除知识库对应的向量Collection异常,repoId:[{}]", repoId, ex);
            }
            try {
                if (StringUtils.isBlank(param.getSchemaNumber())) {
                    delFullSearchIndex(repoId);
                }
            } catch (Exception ex) {
                log.error(Constant.RepoSchema.getLogPrefix() + "保存知识库异常后,删除知识库对应的全文索引index异常,repoId:[{}]", repoId, ex);
            }
            // 根据错误消息确定异常类型
            String errMsg = e.getMessage();
            // Detects a database length overflow by its message text and maps it to a field-length
            // error. Any other failure is rethrown as a business exception carrying the original
            // message. The store cleanup above has already run on either branch.
            if (StringUtils.contains(errMsg, "value too long for type")) {
                throw new KDBizException(ResManager.loadKDString("字段长度超出限制","KnowledgeRepoService_2", "ai-gai-core"));
            }
            throw new KDBizException(e.getMessage());
        } finally {
            // Closes the transaction on both success and failure. On the create path no handle was
            // opened, so nothing is closed.
            if (txHandle != null) {
                txHandle.close();
            }
        }
        // Only the schema number is returned; the store names stay in the saved row.
        CreateRepoResDTO resDTO = new CreateRepoResDTO();
        resDTO.setSchemaNumber(schemaNumber);
        stopWatch.stop();
        log.info(Constant.RepoSchema.getLogPrefix() + "保存知识库Schema完成,耗时:[{}ms]", stopWatch.getTime());
        return resDTO;
    }

    /**
     * Copies onto the freshly built row what the request does not carry: the primary key, both
     * store names and the three data counters. Without the names, setFieldListAndSearchType would
     * create new stores. Without the counters, the rebuilt row would lose its totals.
     */
    private static void keepOldValue(DynamicObject dynamicObject, RepoSchemaDTO savedSchema) {
        dynamicObject.set("id", savedSchema.getSchemaId());
        dynamicObject.set("vector_collection_name", savedSchema.getVectorCollectionName());
        dynamicObject.set("full_search_index_name", savedSchema.getFullSearchIndex());
        dynamicObject.set("data_total_count", savedSchema.getDataTotalCount());
        dynamicObject.set("data_success_count", savedSchema.getDataSuccessCount());
        dynamicObject.set("data_failed_count", savedSchema.getDataFailedCount());
    }

    /**
     * Rejects an update that changes any of seven attributes: repo id, repo number, vector model,
     * repo type, external, tokenizer type and vector metric type. The string comparisons are
     * null-safe, so a value that is null on both sides passes. The first differing attribute, in
     * this order, decides the error message.
     */
    private static void checkCanNotMod(SaveKnoSchemaParam param, RepoSchemaDTO savedSchema) {
        if (!savedSchema.getRepoId().equals(param.getRepoId())){
            log.error(Constant.RepoSchema.getLogPrefix() + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param, savedSchema);
            throw new KDBizException(ResManager.loadKDString("不允许修改的字段[repoId]","KnowledgeRepoService_3", "ai-gai-core"));
        }
        if (!StringUtils.equals(param.getRepoNumber(),savedSchema.getRepoNumber())){
            log.error(Constant.RepoSchema.getLogPrefix() + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param, savedSchema);
            throw new KDBizException(ResManager.loadKDString("不允许修改的字段[repoNumber]","KnowledgeRepoService_4", "ai-gai-core"));
        }
        if (!StringUtils.equals(param.getVectorModel(),savedSchema.getVectorModel())){
            log.error(Constant.RepoSchema.getLogPrefix() + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param, savedSchema);
            throw new KDBizException(ResManager.loadKDString("不允许修改的字段[vectorModel]","KnowledgeRepoService_5", "ai-gai-core"));
        }
        if (!StringUtils.equals(param.getRepoType(),savedSchema.getRepoType())){
            log.error(Constant.RepoSchema.getLogPrefix() + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param, savedSchema);
            throw new KDBizException(ResManager.loadKDString("不允许修改的字段[repoType]","KnowledgeRepoService_6", "ai-gai-core"));
        }
        // checkParam has already replaced a null external with false, so omitting the flag
        // compares as false and differs from a stored true.
        if (!savedSchema.getExternal().equals(param.getExternal())){
            log.error(Constant.RepoSchema.getLogPrefix() + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param, savedSchema);
            throw new KDBizException(ResManager.loadKDString("不允许修改的字段[external]","KnowledgeRepoService_7", "ai-gai-core"));
        }
        // Compared after checkParam's default, so a request without a tokenizer compares as
        // IKMAXWORD against the stored value.
        if (!StringUtils.equals(param.getTokenizerType(),savedSchema.getTokenizerType())){
            log.error(Constant.RepoSchema.getLogPrefix() + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param, savedSchema);
            throw new KDBizException(ResManager.loadKDString("不允许修改的字段[tokenizerType]","KnowledgeRepoService_8", "ai-gai-core"));
        }
        if (!StringUtils.equals(param.getVectorMetricType(),savedSchema.getVectorMetricType())){
            log.error(Constant.RepoSchema.getLogPrefix() + "含有不允许修改的字段,param:[{}],savedSchema:[{}]", param, savedSchema);
            throw new KDBizException(ResManager.loadKDString("不允许修改的字段[vectorMetricType]","KnowledgeRepoService_9", "ai-gai-core"));
        }
    }

    /**
     * The public delete also drops the repo's vector collection and keyword index. saveSchema uses
     * the two-argument form with false to keep them.
     */
    @Override
    public void delSchema(DelKnoSchemaParam param) {
        delSchema(param, true);
    }

    /**
     * Tries the keys in the order schema number, repo id, repo number, and moves to the next only
     * while no row has been deleted. Each schema is loaded before its delete so the store cleanup
     * at the end still has the repo id and stored names. Every lookup throws KDBizException when
     * its key matches no row, which ends the method before the next key is tried.
     */
    public void delSchema(DelKnoSchemaParam param, Boolean delColAndIndex) {
        log.info(Constant.RepoSchema.getLogPrefix() + "删除知识库Schema:[{}],delColAndIndex:[{}]", param, delColAndIndex);
        int delete = 0;
        RepoSchemaDTO schema = null;

        if (StringUtils.isNotBlank(param.getSchemaNumber())) {
            schema = getSchemaBySchemaNum(param.getSchemaNumber());
            QFilter filter = new QFilter("number", QCP.equals, param.getSchemaNumber());
            delete = DeleteServiceHelper.delete("gai_repo_schema", new QFilter[]{ filter });
        }
        if (delete <= 0 && ObjectUtils.isNotEmpty(param.getRepoId())) {
            schema = getSchemaByRepoId(param.getRepoId());
            QFilter filter = new QFilter("repoid", QCP.equals, String.valueOf(param.getRepoId()));
            delete = DeleteServiceHelper.delete("gai_repo_schema", new QFilter[]{ filter });
        }
        if (delete <= 0 && StringUtils.isNotBlank(param.getRepoNumber())) {
            schema = getSchemaByRepoNum(param.getRepoNumber());
            QFilter filter = new QFilter("repo_number", QCP.equals, param.getRepoNumber());
            delete = DeleteServiceHelper.delete("gai_repo_schema", new QFilter[]{ filter });
        }
        // Reached when every key was empty, or when a found row was not deleted. Only a warning is
        // logged, and no store is touched.
        if (delete <= 0) {
            log.warn(Constant.RepoSchema.getLogPrefix() + "根据参数未能删除任何一个知识库Schema,param:[{}]", param);
        } else {
            // BooleanUtils.isTrue treats a null flag as false, so stores are dropped only when
            // true is passed. The collection is dropped first; if that throws, the index drop is
            // not attempted.
            if (BooleanUtils.isTrue(delColAndIndex)) {
                delVectorCollection(schema);
                delFullSearchIndex(schema);
            }
        }
    }

    @Override
    public boolean schemaExist(String schemaNumber) {
        // Existence by schema number; the repoExist overloads below check the repoid and
        // repo_number columns of the same entity.
        QFilter filter = new QFilter("number", QCP.equals, schemaNumber);
        return QueryServiceHelper.exists("gai_repo_schema", new QFilter[]{ filter });
    }

    @Override
    public boolean repoExist(Long repoId) {
        // Matches repoid against the id as a string, the same form that delSchema and
        // getSchemaByRepoId use.
        QFilter filter = new QFilter("repoid", QCP.equals, String.valueOf(repoId));
        return QueryServiceHelper.exists("gai_repo_schema", new QFilter[]{ filter });
    }

    @Override
    public boolean repoExist(String repoNumber) {
        QFilter filter = new QFilter("repo_number", QCP.equals, repoNumber);
        return QueryServiceHelper.exists("gai_repo_schema", new QFilter[]{ filter });
    }

    /**
     * Appends every saved field to the new-field list and resaves the whole schema through the
     * update path of saveSchema. Because the saved fields are included unchanged, fieldModOrDel
     * sees no removal, so fields can be added even to a repo that holds data. A new field that
     * reuses a saved id, key or name fails checkField as a duplicate. Example: saved title and
     * body plus new summary gives summary, title, body.
     */
    @Override
    public void addFieldToRepo(AddFieldParam param) {
        List<SaveKnoSchemaParam.SchemaFieldInfo> newFields = param.getFields();
        // Nothing to add: returns without loading or saving anything.
        if (CollectionUtils.isEmpty(newFields)) {
            return;
        }
        String schemaNumber = param.getSchemaNumber();
        RepoSchemaDTO schema = getSchemaBySchemaNum(schemaNumber);
        List<RepoSchemaDTO.SchemaField> savedFields = schema.getFields();
        for (RepoSchemaDTO.SchemaField savedField : savedFields) {
            SaveKnoSchemaParam.SchemaFieldInfo field = new SaveKnoSchemaParam.SchemaFieldInfo(
                    savedField.getFieldId(),
                    savedField.getFieldKey(),
                    savedField.getFieldName(),
                    savedField.getFieldType(),
                    savedField.getVectorIndexEnable(),
                    savedField.getFullIndexEnable());
            // Adds to the list returned by param.getFields(), so that list ends up holding the
            // saved fields as well.
            newFields.add(field);
        }
        // Every fixed attribute is copied from the stored schema, so checkCanNotMod finds no
        // change.
        SaveKnoSchemaParam saveParam = new SaveKnoSchemaParam.SaveKnoSchemaParamBuilder()
                .schemaNumber(schema.getSchemaNumber())
                .repoId(schema.getRepoId())
                .repoNumber(schema.getRepoNumber())
                .repoName(schema.getRepoName())
                .vectorModel(schema.getVectorModel())
                .repoType(schema.getRepoType())
                .vectorMetricType(schema.getVectorMetricType())
                .dataSrcNumber(schema.getDataSrcNumber())
                .external(schema.getExternal())
                .mserviceCallBack(schema.getMserviceCallBack())
                .fields(newFields)
                .build();
        // Set after build so the tokenizer also matches the stored value in checkCanNotMod.
        saveParam.setTokenizerType(schema.getTokenizerType());
        saveSchema(saveParam);
    }

    /**
     * Removes the field entries whose entry id, not their fieldid, appears in fieldIds, then
     * updates the schema in place. Unlike saveSchema, it neither checks for existing data nor
     * touches the search type or the stores.
     */
    @Override
    public void delFieldByRepoNum(String repoNumber, List<Long> fieldIds) {
        QFilter numberFilter = new QFilter("repo_number", QCP.equals, repoNumber);
        DynamicObject schemaDO = BusinessDataServiceHelper.loadSingle("gai_repo_schema", new QFilter[]{ numberFilter });
        DynamicObjectCollection doCollection = schemaDO.getDynamicObjectCollection("gai_repo_sche_field_list");
        // A set gives constant-time lookups and folds duplicate ids into one.
        Set<Long> fieldIsSet = Sets.newHashSet(fieldIds);
        // Walks backwards so removing an entry does not shift the indexes still to be visited.
        for (int i = doCollection.size() - 1; i >= 0; i--) {
            DynamicObject fieldDO = doCollection.get(i);
            Long fieldId = fieldDO.getLong("id");
            if (fieldIsSet.contains(fieldId)) {
                doCollection.remove(fieldDO);
            }
        }
        SaveServiceHelper.update(schemaDO);
    }

    /**
     * Each getSchemaBy lookup except getSchemaBySchemaNumber loads one row by its own key and
     * throws KDBizException when none matches, so its callers receive a non-null DTO.
     */
    @Override
    public RepoSchemaDTO getSchemaByRepoId(Long repoId) {
        QFilter filter = new QFilter("repoid", QCP.equals, String.valueOf(repoId));
        DynamicObject savedDynamicObject = BusinessDataServiceHelper.loadSingle(
                "gai_repo_schema",
                new QFilter[]{ filter });
        if (savedDynamicObject == null) {
            log.error(Constant.RepoSchema.getLogPrefix() + "未找到已保存的知识库schema,repoId:[{}]", repoId);
            throw new KDBizException(ResManager.loadKDString("未找到已保存的知识库schema","KnowledgeRepoService_10", "ai-gai-core"));
        }
        return transDoToDTO(savedDynamicObject);
    }

    @Override
    public RepoSchemaDTO getSchemaByRepoNum(String repoNumber) {
        // Same contract as getSchemaByRepoId but keyed on repo_number, the key that delSchema
        // tries last.
        QFilter filter = new QFilter("repo_number", QCP.equals, String.valueOf(repoNumber));
        DynamicObject savedDynamicObject = BusinessDataServiceHelper.loadSingle(
                "gai_repo_schema",
                new QFilter[]{ filter });
        if (savedDynamicObject == null) {
            log.error(Constant.RepoSchema.getLogPrefix() + "未找到已保存的知识库schema,repoNumber:[{}]", repoNumber);
            throw new KDBizException(ResManager.loadKDString("未找到已保存的知识库schema","KnowledgeRepoService_10", "ai-gai-core"));
        }
        return transDoToDTO(savedDynamicObject);
    }

    @Override
    public RepoSchemaDTO getSchemaBySchemaId(Long schemaId) {
        // Filters on the primary key with the Long as given, not converted to a string as the repo
        // id lookup does.
        QFilter filter = new QFilter("id", QCP.equals, schemaId);
        DynamicObject savedDynamicObject = BusinessDataServiceHelper.loadSingle(
                "gai_repo_schema",
                new QFilter[]{ filter });
        if (savedDynamicObject == null) {
            log.error(Constant.RepoSchema.getLogPrefix() + "未找到已保存的知识库schema,schemaId:[{}]", schemaId);
            throw new KDBizException(ResManager.loadKDString("未找到已保存的知识库schema","KnowledgeRepoService_10", "ai-gai-core"));
        }
        return transDoToDTO(savedDynamicObject);
    }

    /**
     * The throwing lookup by schema number, used by delSchema and addFieldToRepo.
     */
    @Override
    public RepoSchemaDTO getSchemaBySchemaNum(String schemaNumber) {
        QFilter filter = new QFilter("number", QCP.equals,schemaNumber);
        DynamicObject savedDynamicObject = BusinessDataServiceHelper.loadSingle(
                "gai_repo_schema",
                new QFilter[]{ filter });
        if (savedDynamicObject == null) {
            log.error(Constant.RepoSchema.getLogPrefix() + "未找到已保存的知识库schema,schemaNumber:[{}]", schemaNumber);
            throw new KDBizException(ResManager.loadKDString("未找到已保存的知识库schema","KnowledgeRepoService_10", "ai-gai-core"));
        }
        return transDoToDTO(savedDynamicObject);
    }

    /**
     * Differs from getSchemaBySchemaNum only in skipping the not-found check before mapping;
     * saveSchema uses this one on its update path.
     */
    @Override
    public RepoSchemaDTO getSchemaBySchemaNumber(String schemaNumber) {
        QFilter filter = new QFilter("number", QCP.equals,schemaNumber);
        DynamicObject savedDynamicObject = BusinessDataServiceHelper.loadSingle(
                "gai_repo_schema",
                new QFilter[]{ filter });
        return transDoToDTO(savedDynamicObject);
    }

    /**
     * Adds the deltas to the three stored counters and updates the row. For example, stored 10/8/2
     * plus (5, 4, 1) becomes 15/12/3. The int deltas widen to long before the sum, and a negative
     * value lowers a counter. hasData reads data_total_count, so a positive total here locks field
     * changes in saveSchema.
     */
    @Override
    public void increaseDataCount(String schemaNumber, int dataCount, int successCount, int failedCount) {
        QFilter filter = new QFilter("number", QCP.equals,schemaNumber);
        DynamicObject savedDynamicObject = BusinessDataServiceHelper.loadSingle(
                "gai_repo_schema",
                new QFilter[]{ filter });
        long newDataCount = savedDynamicObject.getLong("data_total_count") + dataCount;
        savedDynamicObject.set("data_total_count", newDataCount);
        long newSuccessCount = savedDynamicObject.getLong("data_success_count") + successCount;
        savedDynamicObject.set("data_success_count", newSuccessCount);
        long newFailedCount = savedDynamicObject.getLong("data_failed_count") + failedCount;
        savedDynamicObject.set("data_failed_count", newFailedCount);
        SaveServiceHelper.update(savedDynamicObject);
    }

    /**
     * Builds numbers as repoSchema_ plus a twelve-digit timestamp from two-digit year to seconds
     * plus four random letters or digits, 27 characters in all. The suffix makes two numbers
     * generated within the same second differ unless the four characters also coincide. The
     * timestamp comes from the local clock.
     */
    public String generateRandomNum() {
        LocalDateTime curDateTime = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMddHHmmss");
        String formattedStamp = formatter.format(curDateTime);
        return  "repoSchema_" + formattedStamp + RandomStringUtils.randomAlphanumeric(4);
    }

    /**
     * Rejects a null request, a null repo id, a blank repo number or one over 30 characters, a
     * blank repo name or one over 200 characters, and a blank vector model or repo type. It also
     * writes defaults back into param: IKMAXWORD for a blank tokenizer and false for a null
     * external flag.
     */
    public void checkParam(SaveKnoSchemaParam param) {
        if (param == null) {
            log.error(Constant.RepoSchema.getLogPrefix() + "创建知识库参数不能为空");
            throw new KDBizException(ResManager.loadKDString("创建知识库参数不能为空","KnowledgeRepoService_11", "ai-gai-core"));
        }
        Long repoId = param.getRepoId();
        if (repoId == null) {
            log.error(Constant.RepoSchema.getLogPrefix() + "知识库ID不能为空,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("知识库ID不能为空","KnowledgeRepoService_12", "ai-gai-core"));
        }
        String repoNumber = param.getRepoNumber();
        if (StringUtils.isBlank(repoNumber)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "知识库编码不能为空,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("知识库编码不能为空","KnowledgeRepoService_13", "ai-gai-core"));
        }
        // StringUtils.length counts chars, so a 30-character number passes and a 31-character one
        // fails.
        if(StringUtils.length(repoNumber) > 30) {
            log.error(Constant.RepoSchema.getLogPrefix() + "知识库编码长度超出限制,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("知识库编码长度超出限制","KnowledgeRepoService_14", "ai-gai-core"));
        }
        String repoName = param.getRepoName();
        if (StringUtils.isBlank(repoName)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "知识库名称不能为空,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("知识库名称不能为空","KnowledgeRepoService_15", "ai-gai-core"));
        }
        if(StringUtils.length(repoName) > 200) {
            log.error(Constant.RepoSchema.getLogPrefix() + "知识库名称长度超出限制,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("知识库名称长度超出限制","KnowledgeRepoService_16", "ai-gai-core"));
        }
        String vectorModel = param.getVectorModel();
        if(StringUtils.isBlank(vectorModel)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "向量模型不能为空,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("向量模型不能为空","KnowledgeRepoService_17", "ai-gai-core"));
        }
        String repoType = param.getRepoType();
        if(StringUtils.isBlank(repoType)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "知识库类型不能为空,param:[{}]", param);
            throw new KDBizException(ResManager.loadKDString("知识库类型不能为空","KnowledgeRepoService_18", "ai-gai-core"));
        }
        String tokenizerType = param.getTokenizerType();
        if(StringUtils.isBlank(tokenizerType)) {
            // 默认使用最细粒度分词
            param.setTokenizerType(ESTokenizerType.IKMAXWORD.toString());
        }
        // external is read before the default is applied. BooleanUtils.isTrue(null) is false, so a
        // missing flag skips callback validation just as false does.
        Boolean external = param.getExternal();
        if(external == null) {
            param.setExternal(false);
        }
        if (BooleanUtils.isTrue(external)) {
            // An external repo must supply a JSON callback holding a dataStateCallback object and
            // a searchCallBack object, each with non-blank cloudId, appId, serviceName and
            // methodName.
            String mserviceCallBack = param.getMserviceCallBack();
            if (StringUtils.isBlank(mserviceCallBack)) {
                log.error(Constant.RepoSchema.getLogPrefix() + "外部知识库需要指定微服务回调,param:[{}]", param);
                throw new KDBizException(ResManager.loadKDString("外部知识库需要指定微服务回调","KnowledgeRepoService_19", "ai-gai-core"));
            }
            try {
                // getJSONObject yields null for an absent key. A missing callback object therefore
                // surfaces as a NullPointerException on the next getString and is turned into the
                // generic callback error below.
                JSONObject serviceJsonObj = JSON.parseObject(mserviceCallBack);
                // 数据状态变更微服务回调校验
                JSONObject dataServiceJsonObj = serviceJsonObj.getJSONObject("dataStateCallback");
                String dataCloudId = dataServiceJsonObj.getString("cloudId");
                String dataAppId = dataServiceJsonObj.getString("appId");
                String dataServiceName = dataServiceJsonObj.getString("serviceName");
                String dataMethodName = dataServiceJsonObj.getString("methodName");
                if (StringUtils.isAnyBlank(dataCloudId, dataAppId, dataServiceName, dataMethodName)) {
                    log.error(Constant.RepoSchema.getLogPrefix() + "指定的数据状态变更通知微服务回调信息错误,param:[{}]", param);
                    throw new KDBizException(ResManager.loadKDString("指定的数据状态变更通知微服务回调信息错误","KnowledgeRepoService_20", "ai-gai-core"));
                }
                // 检索微服务回调校验
                JSONObject searchServiceJsonObj = serviceJsonObj.getJSONObject("searchCallBack");
                String searchCloudId = searchServiceJsonObj.getString("cloudId");
                String searchAppId = searchServiceJsonObj.getString("appId");
                String searchServiceName = searchServiceJsonObj.getString("serviceName");
                String searchMethodName = searchServiceJsonObj.getString("methodName");
                if (StringUtils.isAnyBlank(searchCloudId, searchAppId, searchServiceName, searchMethodName)) {
                    log.error(Constant.RepoSchema.getLogPrefix() + "指定的检索微服务回调信息错误,param:[{}]", param);
                    throw new KDBizException(ResManager.loadKDString("指定的检索微服务回调信息错误","KnowledgeRepoService_21", "ai-gai-core"));
                }
            } catch (NullPointerException e) {
                // Only null dereferences land here. The specific blank-value errors above are
                // KDBizException and pass through unchanged.
                log.error(Constant.RepoSchema.getLogPrefix() + "指定的服务回调信息错误,param:[{}]", param);
                throw new KDBizException(ResManager.loadKDString("指定的微服务回调信息错误","KnowledgeRepoService_22", "ai-gai-core"));
            }
        }
    }

    /**
     * 检查字段,并设置字段列表、检索类型、向量集合名称和全文索引名称
     * @param dynamicObject 动态对象
     * @param fields 字段列表
     */
    private void setFieldListAndSearchType(DynamicObject dynamicObject, List<SaveKnoSchemaParam.SchemaFieldInfo> fields,
                                       String tokenizerType, String vectorMetricType) {
        // An empty list returns at once, leaving search_type unset and creating no store. Only a
        // non-empty list reaches the check that at least one field is indexed.
        if(CollectionUtils.isEmpty(fields)) {
            return;
        }
        boolean hasVectorField = false;
        boolean hasFullField = false;
        // Adds to the entries of a row fresh from transParamToDo, so on update the entries are
        // exactly the request's fields.
        DynamicObjectCollection doCollection = dynamicObject.getDynamicObjectCollection("gai_repo_sche_field_list");
        // The three sets live for the whole list, so checkField enforces unique ids, keys and
        // names across all fields, not just neighbouring ones.
        Set<Long> fieldIdSet = Sets.newHashSetWithExpectedSize(fields.size());
        Set<String> fieldKeySet = Sets.newHashSetWithExpectedSize(fields.size());
        Set<String> fieldNameSet = Sets.newHashSetWithExpectedSize(fields.size());
        for (SaveKnoSchemaParam.SchemaFieldInfo field : fields) {
            DynamicObject fieldDO = new DynamicObject(doCollection.getDynamicObjectType());
            // 检查字段
            checkField(field, fieldIdSet, fieldKeySet, fieldNameSet);
            fieldDO.set("fieldid", field.getFieldId());
            fieldDO.set("field_key", field.getFieldKey());
            fieldDO.set("field_name", field.getFieldName());
            // Every field is stored as STRING, whatever type the request gave.
            fieldDO.set("field_type", RepoFieldType.STRING.getValue());
            fieldDO.beginResetDirtyFlag();
            fieldDO.set("vector_index_enable", field.getVectorIndexEnable());
            fieldDO.set("full_index_enable", field.getFullIndexEnable());
            fieldDO.endResetDirtyFlag();
            doCollection.add(fieldDO);
            // One field with a flag set to true is enough to require that store. For example,
            // fields title (vector) and body (full-text) give HYBRID, while two vector-only fields
            // give VECTOR.
            if (BooleanUtils.isTrue(field.getVectorIndexEnable())) {
                hasVectorField = true;
            }
            if (BooleanUtils.isTrue(field.getFullIndexEnable())) {
                hasFullField = true;
            }
        }
        // A blank name means this row has no such store yet. On update, keepOldValue has filled
        // both names from the saved schema.
        String collectionName = dynamicObject.getString("vector_collection_name");
        String indexName = dynamicObject.getString("full_search_index_name");
        String vectorModel = dynamicObject.getString("vector_model");
        long repoId = dynamicObject.getLong("repoid");
        if (hasVectorField && hasFullField) {
            // 混合检索
            dynamicObject.set("search_type", SearchType.HYBRID);
            // 记录向量Collection是否在此处新建,失败时只清理新建的
            boolean collectionCreated = false;
            // collectionCreated stays false when the name was kept from an update, so a later
            // index failure never drops a collection that existing data lives in.
            if (StringUtils.isBlank(collectionName)) {
                collectionName = createVectorCollection(vectorModel, vectorMetricType, repoId);
                dynamicObject.set("vector_collection_name", collectionName);
                collectionCreated = true;
            }
            if (StringUtils.isBlank(indexName)) {
                try {
                    // createFullSearchIndex drops its own partial index before throwing. The catch
                    // here also undoes the collection made just above, so a failed hybrid create
                    // leaves neither store behind.
                    indexName = createFullSearchIndex(repoId, tokenizerType);
                } catch (KDBizException e) {
                    // 异常后清理
                    if (collectionCreated) {
                        try {
                            delVectorCollection(repoId);
                            log.info(Constant.RepoSchema.getLogPrefix() + "混合检索创建向量Collection成功但创建创建全文索引失败后,删除创建成功的向量索引完成,repoId:[{}]", repoId);
                        } catch (KDBizException ex) {
                            log.error(Constant.RepoSchema.getLogPrefix() + "混合检索创建向量Collection成功但创建创建全文索引失败后,删除创建成功的向量索引异常,repoId:[{}]", repoId);
                        }
                    }
                    // 再次向上抛该异常，该异常表示创建全文索引失败
                    throw e;
                }
                dynamicObject.set("full_search_index_name", indexName);
            }
        } else if (hasVectorField) {
            // 向量检索
            dynamicObject.set("search_type", SearchType.VECTOR);
            // Vector-only: a full-text index name kept from an earlier save stays in the row, and
            // that index is neither used nor dropped here.
            if (StringUtils.isBlank(collectionName)) {
                collectionName = createVectorCollection(vectorModel, vectorMetricType, repoId);
                dynamicObject.set("vector_collection_name", collectionName);
            }
        } else if (hasFullField) {
            // 全文检索
            dynamicObject.set("search_type", SearchType.KEYWORD);
            // Keyword-only: likewise, a kept collection name stays in the row, and no collection
            // is created or dropped.
            if (StringUtils.isBlank(indexName)) {
                indexName = createFullSearchIndex(repoId, tokenizerType);
                dynamicObject.set("full_search_index_name", indexName);
            }
        } else {
            // 没有一个字段用到检索
            log.error(Constant.RepoSchema.getLogPrefix() + "要求至少有一个字段用到全文检索或向量检索,fields:[{}]", fields);
            // Reached only when no field enables either index. Nothing has been created at this
            // point, so there is nothing to clean up.
            throw new KDBizException(ResManager.loadKDString("要求至少有一个字段用到全文检索或向量检索","KnowledgeRepoService_23", "ai-gai-core"));
        }
    }

    /**
     * Checks the required values first, then uniqueness of id, key and name, in that order.
     * Set.add returns false for a value already present, which is what flags a duplicate. The
     * first occurrence is accepted and a later one rejected, and a field repeating both the id and
     * key of an earlier one reports the id.
     */
    private static void checkField(SaveKnoSchemaParam.SchemaFieldInfo field, Set<Long> fieldIdSet, Set<String> fieldKeySet, Set<String> fieldNameSet) {
        Long fieldId = field.getFieldId();
        String fieldKey = field.getFieldKey();
        String fieldName = field.getFieldName();
        if (fieldId == null || StringUtils.isAnyBlank(fieldKey, fieldName)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "字段ID,key,名称不能为空,fieldId:[{}],fieldKey:[{}],fieldName:[{}]",
                    fieldId, fieldKey, fieldName);
            throw new KDBizException(ResManager.loadKDString("字段ID,key,名称不能为空","KnowledgeRepoService_24", "ai-gai-core"));
        }
        // 判断是否重复
        if(!fieldIdSet.add(fieldId)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "字段ID重复,fieldId:[{}]", fieldId);
            throw new KDBizException(ResManager.loadKDString("字段ID重复","KnowledgeRepoService_25", "ai-gai-core"));
        }
        if(!fieldKeySet.add(fieldKey)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "字段Key重复,fieldKey:[{}]", fieldKey);
            throw new KDBizException(ResManager.loadKDString("字段Key重复","KnowledgeRepoService_26", "ai-gai-core"));
        }
        if(!fieldNameSet.add(fieldName)) {
            log.error(Constant.RepoSchema.getLogPrefix() + "字段名称重复,fieldName:[{}]", fieldName);
            throw new KDBizException(ResManager.loadKDString("字段名称重复","KnowledgeRepoService_27", "ai-gai-core"));
        }
    }

    /**
     * 创建向量Collection
     * @param vectorModel 向量模型
     * @param vectorMetricType 向量度量类型
     * @param repoId 知识库ID
     * @return 向量Collection名称
     */
    public String createVectorCollection(String vectorModel, String vectorMetricType, Long repoId) {
        // 先检查模型是否可用
        LLM embeddingLlm = LLM.parse(vectorModel);
        // A model qualifies only if LLM.parse finds it, it is active and its type is EMBEDDING.
        // The check sits outside the try, so an unusable model fails without the cleanup drop
        // below.
        if (embeddingLlm == null || !embeddingLlm.isActive() || LLM.ModelType.EMBEDDING != embeddingLlm.getModelType()) {
            log.error(Constant.RepoSchema.getLogPrefix() + "未找到可用的的embedding模型,repoId:[{}],vectorModel:[{}]", repoId, vectorModel);
            throw new KDBizException(ResManager.loadKDString("未找到可用的的embedding模型","KnowledgeRepoService_28", "ai-gai-core"));
        }
        StopWatch stopWatch = new StopWatch();// 计时
        stopWatch.start();
        try {
            VectorMetricType metricType;
            // An empty or unrecognised metric falls back to COSINE, while the row keeps whatever
            // raw value the request carried.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(vectorMetricType)) {
                metricType = VectorMetricType.COSINE;
            } else {
                metricType = VectorMetricType.parse(vectorMetricType);
                if (metricType == null) {
                    metricType = VectorMetricType.COSINE;
                }
            }
            // The executor supplies the vector dimension, so the collection's dim follows the
            // chosen model.
            EmbeddingService embeddingService = EmbeddingServiceFactory.getExecutor(embeddingLlm, metricType);
            // 创建向量Collection
            VectorCollectionCreateParam collectionCreateParam = VectorCollectionCreateParam.newBuilder()
                    .withEmbeddingNumer(embeddingLlm.getNumber())
                    .withVectorMetricType(metricType)
                    .withCollectionName(new VectorCollectionSchema(repoId))
                    .withDim(embeddingService.getDimension())
                    .build();
            // The collection name is derived from repoId through VectorCollectionSchema, which is
            // why delVectorCollection(repoId) can find it later without the stored name.
            VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
            vectorService.createCollection(collectionCreateParam);
            String paramJsonStr = JSON.toJSONString(collectionCreateParam);
            String collectionName = collectionCreateParam.getCollectionName();
            // The name is read back from the create param after createCollection returns, and a
            // blank name counts as a failure.
            if (StringUtils.isBlank(collectionName)){
                log.error(Constant.RepoSchema.getLogPrefix() + "创建向量Collection名称为空,param:[{}]", paramJsonStr);
                throw new KDBizException(ResManager.loadKDString("创建的向量Collection名称为空","KnowledgeRepoService_29", "ai-gai-core"));
            }
            stopWatch.stop();
            log.info(Constant.RepoSchema.getLogPrefix() + "创建向量Collection完成,耗时:[{}ms],param:[{}]", stopWatch.getTime(), paramJsonStr);
            return collectionName;
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.getLogPrefix() + "创建向量Collection异常,耗时:[{}ms],repoId:[{}],vectorModel:[{}]", stopWatch.getTime(), repoId, vectorModel, e);
            // 尝试清理
            try {
                // Every failure inside the try, including the blank-name error, drops any
                // collection under this repo's derived name and is rethrown as a generic create
                // error. A failed drop is only logged.
                delVectorCollection(repoId);
            } catch (KDBizException ex) {
                log.error(Constant.RepoSchema.getLogPrefix() + "创建向量Collection异常后尝试删除仍然异常,repoId:[{}],vectorModel:[{}]", repoId, vectorModel);
            }
            throw new KDBizException(ResManager.loadKDString("创建向量Collection异常","KnowledgeRepoService_30", "ai-gai-core"));
        }
    }

    /**
     * Drops the collection named from repoId if it exists, so calling this for a repo without a
     * collection is a logged no-op. Any failure, including one from the existence check, becomes
     * KDBizException, which the cleanup callers catch and log.
     */
    public void delVectorCollection(Long repoId) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
            VectorCollectionSchema collectionSchema = new VectorCollectionSchema(repoId);
            // 先检查集合是否存在
            VectorCollectionNameParam existParam = VectorCollectionNameParam.newBuilder()
                    .withCollectionName(collectionSchema).build();
            boolean exist = vectorService.collectionExist(existParam);
            if (!exist) {
                stopWatch.stop();
                log.info(Constant.RepoSchema.getLogPrefix() + "向量Collection不存在,耗时:[{}ms],不需要删除,repoId:[{}]",
                        stopWatch.getTime(), repoId);
                return;
            }
            VectorCollectionDropParam param = VectorCollectionDropParam.newBuilder()
                    .withCollectionName(collectionSchema)
                    .build();
            vectorService.dropCollection(param);
            stopWatch.stop();
            log.info(Constant.RepoSchema.getLogPrefix() + "删除向量Collection完成,耗时:[{}ms],repoId:[{}]", stopWatch.getTime(), repoId);
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.getLogPrefix() + "删除向量Collection异常,耗时:[{}ms],repoId:[{}]",  stopWatch.getTime(),repoId, e);
            throw new KDBizException(ResManager.loadKDString("删除向量Collection异常","KnowledgeRepoService_31", "ai-gai-core"));
        }
    }

    /**
     * Skips a schema whose stored collection name is blank, then behaves like the repo-id
     * overload. The collection dropped is named from the repo id, not from the stored name.
     */
    public void delVectorCollection(RepoSchemaDTO schema) {
        if (StringUtils.isBlank(schema.getVectorCollectionName())) {
            log.info(Constant.RepoSchema.getLogPrefix() + "未创建向量Collection,不需要删除,schema:[{}]", schema);
            return;
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        Long repoId = schema.getRepoId();
        try {
            VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
            VectorCollectionSchema collectionSchema = new VectorCollectionSchema(repoId);
            // 先检查集合是否存在
            VectorCollectionNameParam existParam = VectorCollectionNameParam.newBuilder()
                    .withCollectionName(collectionSchema).build();
            boolean exist = vectorService.collectionExist(existParam);
            if (!exist) {
                stopWatch.stop();
                log.info(Constant.RepoSchema.getLogPrefix() + "向量Collection不存在,不需要删除,耗时:[{}ms],schema:[{}]",
                        stopWatch.getTime(), schema);
                return;
            }
            VectorCollectionDropParam param = VectorCollectionDropParam.newBuilder()
                    .withCollectionName(collectionSchema)
                    .build();
            vectorService.dropCollection(param);
            stopWatch.stop();
            log.info(Constant.RepoSchema.getLogPrefix() + "删除向量Collection完成,耗时:[{}ms],schema:[{}]", stopWatch.getTime(), schema);
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.getLogPrefix() + "删除向量Collection异常,耗时:[{}ms],schema:[{}]", stopWatch.getTime(), schema, e);
            throw new KDBizException(ResManager.loadKDString("删除向量Collection异常","KnowledgeRepoService_31", "ai-gai-core"));
        }
    }

    /**
     * Creates the keyword index named from repoId with the requested tokenizer, falling back to
     * IKMAXWORD when ESTokenizerType.getValueOf finds none. Returns the index name read back from
     * the create param. On failure it drops any index under the derived name and throws a generic
     * KDBizException.
     */
    public String createFullSearchIndex(Long repoId, String tokenizerType) {
        StopWatch stopWatch = new StopWatch();// 计时
        stopWatch.start();
        try {
            ESTokenizerType esTokenizerType = ESTokenizerType.getValueOf(tokenizerType);
            esTokenizerType = esTokenizerType == null ? ESTokenizerType.IKMAXWORD : esTokenizerType;
            KeywordIndexSchema indexSchema = new KeywordIndexSchema(repoId);
            KeywordIndexCreateParam indexCreateParam = KeywordIndexCreateParam.newBuilder()
                    .withIndexName(indexSchema)
                    .withTokenizerType(esTokenizerType)
                    .build();
            KeywordService keywordService = StructuredRepoServiceHelper.getKeywordService();
            keywordService.createIndex(indexCreateParam);
            String paramJsonStr = JSON.toJSONString(indexCreateParam);
            String indexName = indexCreateParam.getIndexName();
            stopWatch.stop();
            if(StringUtils.isBlank(indexName)) {
                log.error(Constant.RepoSchema.getLogPrefix() + "创建的全文索引index名称为空,耗时:[{}ms],param:[{}]", stopWatch.getTime(), paramJsonStr);
                throw new KDBizException(ResManager.loadKDString("创建的全文索引index名称为空","KnowledgeRepoService_32", "ai-gai-core"));
            }
            log.info(Constant.RepoSchema.getLogPrefix() + "创建全文索引index完成,耗时:[{}ms],param:[{}]", stopWatch.getTime(), paramJsonStr);
            return indexName;
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.getLogPrefix() + "创建全文索引index异常,耗时:[{}ms],repoId:[{}]", stopWatch.getTime(), repoId, e);
            // 尝试清理
            try {
                delFullSearchIndex(repoId);
            } catch (Exception ex) {
                log.error(Constant.RepoSchema.getLogPrefix() + "创建全文索引index异常后尝试删除仍然异常,repoId:[{}]", repoId);
            }
            throw new KDBizException(ResManager.loadKDString("创建全文索引index异常","KnowledgeRepoService_33", "ai-gai-core"));
        }
    }

    /**
     * Checks existence before deleting, so a missing index is a logged no-op. Any other failure is
     * wrapped as KDBizException.
     */
    public void delFullSearchIndex(Long repoId) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            KeywordIndexSchema keywordIndexSchema = new KeywordIndexSchema(repoId);
            KeywordIndexDropParam param = KeywordIndexDropParam.newBuilder()
                    .withIndexName(keywordIndexSchema)
                    .build();
            KeywordService keywordService = StructuredRepoServiceHelper.getKeywordService();
            // 先检查索引是否存在
            KeywordIndexNameParam indexNameParam = KeywordIndexNameParam.newBuilder().withIndexName(keywordIndexSchema).build();
            boolean exist = keywordService.indexExist(indexNameParam);
            if(!exist){
                stopWatch.stop();
                log.info(Constant.RepoSchema.getLogPrefix() + "全文索引index不存在,不需要删除,耗时:[{}ms],repoId:[{}]", stopWatch.getTime(), repoId);
                return;
            }
            keywordService.delIndex(param);
            stopWatch.stop();
            log.info(Constant.RepoSchema.getLogPrefix() + "删除全文索引index完成,耗时:[{}ms],repoId:[{}]", stopWatch.getTime(), repoId);
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.getLogPrefix() + "删除全文索引index异常,耗时:[{}ms],repoId:[{}]",  stopWatch.getTime(), repoId, e);
            throw new KDBizException(ResManager.loadKDString("删除全文索引index异常","KnowledgeRepoService_34", "ai-gai-core"));
        }
    }

    /**
     * Used by delSchema. A blank stored index name means the repo never had full-text search, so
     * the keyword service is not queried.
     */
    public void delFullSearchIndex(RepoSchemaDTO schema) {
        if (StringUtils.isBlank(schema.getFullSearchIndex())) {
            log.info(Constant.RepoSchema.getLogPrefix() + "未创建全文索引index,不需要删除,schema:[{}]", schema);
            return;
        }
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        Long repoId = schema.getRepoId();
        try {
            KeywordIndexSchema keywordIndexSchema = new KeywordIndexSchema(repoId);
            KeywordIndexDropParam param = KeywordIndexDropParam.newBuilder()
                    .withIndexName(keywordIndexSchema)
                    .build();
            KeywordService keywordService = StructuredRepoServiceHelper.getKeywordService();
            // 先检查索引是否存在
            KeywordIndexNameParam indexNameParam = KeywordIndexNameParam.newBuilder().withIndexName(keywordIndexSchema).build();
            boolean exist = keywordService.indexExist(indexNameParam);
            if (!exist) {
                stopWatch.stop();
                log.info(Constant.RepoSchema.getLogPrefix() + "全文索引index不存在,不需要删除,耗时:[{}ms],schema:[{}]", stopWatch.getTime(), schema);
                return;
            }
            keywordService.delIndex(param);
            stopWatch.stop();
            log.info(Constant.RepoSchema.getLogPrefix() + "删除全文索引index完成,耗时:[{}ms],schema:[{}]", stopWatch.getTime(), schema);
        } catch (Exception e) {
            stopWatch.stop();
            log.error(Constant.RepoSchema.getLogPrefix() + "删除全文索引index异常,耗时:[{}ms],schema:[{}]", stopWatch.getTime(), schema, e);
            throw new KDBizException(ResManager.loadKDString("删除全文索引index异常","KnowledgeRepoService_34", "ai-gai-core"));
        }
    }

    /**
     * Checks the cheapest source first: the stored total counter, then the vector count, then the
     * index count, returning true at the first positive value. The remote counts are queried only
     * when the stored total is 0.
     */
    public boolean hasData(RepoSchemaDTO schema) {
        // 先判断数据总量
        Long dataTotalCount = schema.getDataTotalCount();
        if(dataTotalCount > 0L) {
            return true;
        }
        // 再判断向量库数据量
        Long repoId = schema.getRepoId();
        long vectorData = countVectorData(repoId);
        if (vectorData > 0L){
            return true;
        }
        // 再判断索引库数据量
        long indexData = countIndexData(repoId);
        return indexData > 0L;
    }

    /**
     * Any exception is logged and yields 0, so hasData reads an unavailable index as holding no
     * data.
     */
    public long countIndexData(Long repoId){
        try {
            KeywordService keywordService = StructuredRepoServiceHelper.getKeywordService();
            KeywordIndexSchema keywordIndexSchema = new KeywordIndexSchema(repoId);
            KeywordDataCountParam countParam = KeywordDataCountParam.newBuilder()
                    .withIndexName(keywordIndexSchema).build();
            long dataCount = keywordService.queryCountByIndexName(countParam);
            log.info(Constant.RepoSchema.getLogPrefix() + "查询知识库索引数据量完成,repoId:[{}],dataCount:[{}]", repoId, dataCount);
            return dataCount;
        } catch (Exception e) {
            log.error(Constant.RepoSchema.getLogPrefix() + "查询知识库索引数据量异常,repoId:[{}]", repoId, e);
            return 0L;
        }
    }

    /**
     * Same contract for the vector collection: any exception is logged and yields 0.
     */
    public long countVectorData(Long repoId){
        try {
            VectorService vectorService = StructuredRepoServiceHelper.getVectorService();
            VectorDataCountParam countParam = VectorDataCountParam.newBuilder()
                    .withCollectionName(new VectorCollectionSchema(repoId)).build();
            long dataCount = vectorService.queryCountByCollectionName(countParam);
            log.info(Constant.RepoSchema.getLogPrefix() + "查询知识库向量库数据量完成,repoId:[{}],dataCount:[{}]", repoId, dataCount);
            return dataCount;
        } catch (Exception e) {
            log.error(Constant.RepoSchema.getLogPrefix() + "查询知识库向量库数据量异常,repoId:[{}]", repoId, e);
            return 0L;
        }
    }

    /**
     * Returns true when some saved field has no equal in the request, meaning a field was changed
     * or removed. The JSON round trip turns saved fields into SchemaFieldInfo, so both sides
     * compare through SchemaFieldInfo equals and hashCode in a HashSet. Example: saved A, B
     * against request A, B, C gives false; request A, B-changed gives true.
     */
    public boolean fieldModOrDel(List<RepoSchemaDTO.SchemaField> savedFields, List<SaveKnoSchemaParam.SchemaFieldInfo> paramFields) {
        List<SaveKnoSchemaParam.SchemaFieldInfo> parsedFields = JSON.parseArray(JSON.toJSONString(savedFields), SaveKnoSchemaParam.SchemaFieldInfo.class);
        return !Sets.newHashSet(paramFields).containsAll(parsedFields);
    }

    /**
     * Builds an unsaved row from the request. The number, search type, store names, field entries
     * and counters are filled later by saveSchema, keepOldValue and setFieldListAndSearchType.
     */
    private DynamicObject transParamToDo(SaveKnoSchemaParam param) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("gai_repo_schema");
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.set("name", "repoSchema_" + param.getRepoName());
        dynamicObject.set("repoid", param.getRepoId());
        dynamicObject.set("repo_number", param.getRepoNumber());
        dynamicObject.set("repo_name", param.getRepoName());
        dynamicObject.set("repo_type", param.getRepoType());
        dynamicObject.set("vector_model", param.getVectorModel());
        dynamicObject.set("vector_metric_type", param.getVectorMetricType());
        // The vector database type follows the MilvusService setting at save time: VDB when
        // enabled, otherwise MILVUS. keepOldValue does not copy it, so an update records the
        // current setting.
        boolean enableVDB = MilvusService.enableVDB();
        String vectorDbType = enableVDB ? VectorDbType.VDB.getValue() : VectorDbType.MILVUS.getValue();
        dynamicObject.set("vector_db_type", vectorDbType);
        dynamicObject.set("full_search_type", FullSearchType.ES.getValue());
        dynamicObject.set("data_src_number", param.getDataSrcNumber());
        dynamicObject.set("external", param.getExternal());
        dynamicObject.set("mservice_call_back", param.getMserviceCallBack());
        dynamicObject.set("tokenizer_type", param.getTokenizerType());
        dynamicObject.set("enable", 1); // 默认启用
        dynamicObject.set("status", "C");
        return dynamicObject;
    }

    /**
     * Maps a stored row and its field entries to RepoSchemaDTO. The id and repoid are read as
     * strings and parsed with Long.valueOf. Each field keeps both its entry id, which
     * delFieldByRepoNum matches against, and its fieldid, which checkField keeps unique.
     */
    public RepoSchemaDTO transDoToDTO(DynamicObject dynamicObject) {
        RepoSchemaDTO schemaDTO = new RepoSchemaDTO();
        schemaDTO.setSchemaId(Long.valueOf(dynamicObject.getString("id")));
        schemaDTO.setSchemaNumber(dynamicObject.getString("number"));
        schemaDTO.setSchemaName(dynamicObject.getString("name"));
        schemaDTO.setRepoId(Long.valueOf(dynamicObject.getString("repoid")));
        schemaDTO.setRepoNumber(dynamicObject.getString("repo_number"));
        schemaDTO.setRepoName(dynamicObject.getString("repo_name"));
        schemaDTO.setRepoType(dynamicObject.getString("repo_type"));
        schemaDTO.setSearchType(dynamicObject.getString("search_type"));
        schemaDTO.setVectorModel(dynamicObject.getString("vector_model"));
        schemaDTO.setVectorDbType(dynamicObject.getString("vector_db_type"));
        schemaDTO.setVectorMetricType(dynamicObject.getString("vector_metric_type"));
        schemaDTO.setVectorCollectionName(dynamicObject.getString("vector_collection_name"));
        schemaDTO.setFullSearchType(dynamicObject.getString("full_search_type"));
        schemaDTO.setFullSearchIndex(dynamicObject.getString("full_search_index_name"));
        schemaDTO.setDataSrcNumber(dynamicObject.getString("data_src_number"));
        schemaDTO.setExternal(dynamicObject.getBoolean("external"));
        schemaDTO.setMserviceCallBack(dynamicObject.getString("mservice_call_back"));
        schemaDTO.setTokenizerType(dynamicObject.getString("tokenizer_type"));
        schemaDTO.setDataTotalCount(dynamicObject.getLong("data_total_count"));
        schemaDTO.setDataSuccessCount(dynamicObject.getLong("data_success_count"));
        schemaDTO.setDataFailedCount(dynamicObject.getLong("data_failed_count"));
        DynamicObjectCollection doCollection = dynamicObject.getDynamicObjectCollection("gai_repo_sche_field_list");
        List<RepoSchemaDTO.SchemaField> fields = Lists.newArrayListWithExpectedSize(doCollection.size());
        for (DynamicObject fieldDO : doCollection) {
            RepoSchemaDTO.SchemaField field = new RepoSchemaDTO.SchemaField();
            field.setId(fieldDO.getLong("id"));
            field.setFieldId(fieldDO.getLong("fieldid"));
            field.setFieldKey(fieldDO.getString("field_key"));
            field.setFieldType(fieldDO.getString("field_type"));
            field.setFieldName(fieldDO.getString("field_name"));
            field.setFullIndexEnable(fieldDO.getBoolean("full_index_enable"));
            field.setVectorIndexEnable(fieldDO.getBoolean("vector_index_enable"));
            fields.add(field);
        }
        schemaDTO.setFields(fields);
        return schemaDTO;
    }

}
