/*
 * Reads, deletes and tracks knowledge repositories and their files, using the gai_repo_info entity
 * with its doc_manage entries, the t_gai_repo_doc_manage and t_gai_text_chunk tables on the aidb
 * route, the vector stores, the full-text service and an application cache. Lookups turn repo,
 * chunk or file ids into RepoVO or RepoFileVO objects; the cache-based variants read file lists
 * from a session cache first and fall back to SQL or attachments. Embedding progress runs in a
 * chain: updateRepoDocStatus computes a file's chunk progress, writes the entry status, then calls
 * updateRepoStatus, which finalizes the repo only when every entry is done. The only state the
 * methods share is the database rows and the cache; the class itself holds only constants and a
 * logger.
 */
package kd.ai.gai.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.milvus.grpc.FlushResponse;
import io.milvus.param.Constant;
import io.milvus.param.R;
import io.milvus.param.collection.FlushParam;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.agent.annotations.ReferenceFile;
import kd.ai.gai.core.domain.dto.repo.CustomGaiRepoSearchData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.vo.RepoBaseInfo;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoOcrAsyncVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoFulltextServiceHelper;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

public class RepoService {

    private static Log log = LogFactory.getLog(RepoService.class);

    /**
     * Route key for the raw SQL in this class; several statements below pass the same "aidb"
     * literal directly instead of this constant.
     */
    private static final String DB_KEY = "aidb";

    /**
     * Entity numbers used by the universal and metadata repo lookups: the manager entity, the
     * config entity holding the vector and es flags, and the entity-object entity that maps ids to
     * names, numbers and table names.
     */
    private static final String ENTITY_KM_MANAGER = "aikm_knl_manager";
    private static final String ENTITY_KM_CONFIG = "bos_knl_kmconfig";
    private static final String ENTITY_OBJECT = "bos_entityobject";

    /**
     * 知识库信息
     *
     * @param repoId
     * @return
     */
    public static RepoVO getRepoInfo(long repoId) {

        // Loads the whole repo object so that its doc_manage entry collection is available below,
        // not just the header fields.
        DynamicObject repoObj = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");

        //基本信息
        String name = repoObj.getString("name");
        String number = repoObj.getString("number");
        Boolean enbaleFT = repoObj.getBoolean("isfulltext");
        String status = repoObj.getString("status");

        String indexMethod = repoObj.getString("index_method");
        String metricType = repoObj.getString("metric_type");
        // Model and metric type are parsed from their stored strings; elsewhere in this class the
        // same pair selects which vector store or executor handles the repo.
        VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);

        //repo类型
        String type = repoObj.getString("type");

        LLM llm = LLM.parse(indexMethod);
        RepoVO repo = new RepoVO(number, name, enbaleFT, status, type, llm, vectorMetricType);

        // One RepoFileVO per doc_manage entry, in entry order; a repo with no entries gets an
        // empty list.
        DynamicObjectCollection files = repoObj.getDynamicObjectCollection("doc_manage");
        List<RepoFileVO> fileVOList = new ArrayList<>(files.size());

        for (DynamicObject file : files) {

            String fileName = file.getString("file_name");
            String fileStatus = file.getString("file_status");
            String filePath = file.getString("file_path");
            String fileType = file.getString("file_type");

            String fileSource = file.getString("file_source");
            String url = file.getString("url");
            String title = file.getString("title");

            RepoFileVO repoFileVO = new RepoFileVO(fileName, fileStatus, filePath, fileType, fileSource, url, title);

            fileVOList.add(repoFileVO);
        }

        repo.setFiles(fileVOList);

        return repo;
    }

    /**
     * Header-only fields for queryRepoMainInfo, so that query does not pull in the entry rows.
     */
    private static final String[] repo_main_fields = new String[]{"number", "isfulltext", "metric_type", "index_method"};

    /**
     * Entry-level property paths; when they are selected together with header fields, the query
     * returns one row per doc_manage entry, and delRepoChunkAndVectorByIds handles one file per
     * returned row.
     */
    private static final String repos_file_id = "doc_manage.id";
    private static final String repos_file_parh = "doc_manage.file_path";
    private static final String repos_file_status = "doc_manage.file_status";


    /**
     * 查询知识库主表数据
     *
     * @param repoId
     * @return
     */
    public static RepoVO queryRepoMainInfo(Long repoId) {
        String fieldSelect = String.join(",", repo_main_fields);
        DynamicObject repoInfo = QueryServiceHelper.queryOne("gai_repo_info",
                fieldSelect, new QFilter[]{new QFilter("id", "=", repoId)});
        // No matching repo raises a localized RuntimeException, so callers such as
        // updateRepoStatus stop before they flush or update anything.
        if (repoInfo == null) {
            throw new RuntimeException(ResManager.loadKDString("待导入的知识库主数据不存在，请检查",
                    "RepoService_12", "ai-gai-core", new Object[0]));
        }

        //基本信息
        Boolean enbaleFT = repoInfo.getBoolean("isfulltext");
        String indexMethod = repoInfo.getString("index_method");
        LLM llm = LLM.parse(indexMethod);

        String metricType = repoInfo.getString("metric_type");
        VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);

        // Uses the three-argument constructor; name, number, status, type and files are not
        // passed, so only the full-text flag, model and metric come from this call.
        RepoVO repo = new RepoVO(enbaleFT, llm, vectorMetricType);

        return repo;
    }

    /**
     * 获取文件来源
     *
     * @param chunkId
     * @return
     */
    public static RepoFileVO getFileByChunkId(long chunkId) {

        // The chunk's fileid is the fentryid of the doc_manage row read next, which is how a chunk
        // is traced back to its source document.
        DynamicObject gaiChunk = QueryServiceHelper.queryOne("gai_text_chunk", "fileid", new QFilter[]{new QFilter("id", "=", chunkId)});
        long fileId = gaiChunk.getLong("fileid");

        String sql = "select ffilename,ffilesource,ftitle,furl,ffilepath,ffiletype,ffilestatus from t_gai_repo_doc_manage  where fentryid=? ";

        // Only the first matching row is read; the handler returns null when no doc_manage row has
        // that entry id.
        RepoFileVO fileVO = DB.query(DBRoute.of(DB_KEY), sql, new Object[]{fileId}, (ResultSet resultSet) -> {

            if (resultSet.next()) {

                String filename = resultSet.getString("ffilename");
                String filesource = resultSet.getString("ffilesource");
                String title = resultSet.getString("ftitle");
                String url = resultSet.getString("furl");

                String filepath = resultSet.getString("ffilepath");
                String ffiletype = resultSet.getString("ffiletype");
                String filestatus = resultSet.getString("ffilestatus");

                // Argument order for this constructor is name, status, path, type, source, url,
                // title; the seven-argument form used elsewhere has a different order.
                return new RepoFileVO(filename, filestatus, filepath, ffiletype, filesource, url, title);
            }

            return null;
        });

        return fileVO;
    }

    public static List<RepoFileVO> getFilesByChunkIds(List<Long> chunkIds) {

        // Several chunks usually share one file; the set below collapses their file ids, so each
        // file appears at most once in the result.
        DynamicObjectCollection fileIds = QueryServiceHelper.query("gai_text_chunk", "fileid", new QFilter[]{new QFilter("id", "in", chunkIds)});
        if (fileIds != null && fileIds.size() > 0) {

            Set<Long> ids = new HashSet<>();
            for (DynamicObject fileId : fileIds) {
                long id = fileId.getLong("fileid");
                ids.add(id);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("select fentryid,ftitle,ffilename,ffilestatus,ffilesource,ffilepath,furl from t_gai_repo_doc_manage ");
            sql.append("where fentryid in (");
            // One placeholder per distinct file id, e.g. three ids give "in (?,?,?)";
            // ids.toArray() supplies the values from the same set.
            sql.append(String.join(",", Collections.nCopies(ids.size(), "?")));
            sql.append(')');

            List<RepoFileVO> fileVOs = DB.query(DBRoute.of(DB_KEY), sql.toString(), ids.toArray(), (ResultSet resultSet) -> {

                // Capacity is sized by the chunk count, which is at least the number of files;
                // result order follows the database rows, not the order of the chunk ids.
                List<RepoFileVO> repoFileVOS = new ArrayList<>(fileIds.size());
                while (resultSet.next()) {
                    String filename = resultSet.getString("ffilename");
                    String filesource = resultSet.getString("ffilesource");
                    String url = resultSet.getString("furl");
                    String title = resultSet.getString("ftitle");
                    String filepath = resultSet.getString("ffilepath");
                    String filestatus = resultSet.getString("ffilestatus");
                    long fileId = resultSet.getLong("fentryid");

                    // This constructor takes source before path and also carries the entry id; it
                    // has no file type, which is not selected here.
                    RepoFileVO repoFileVO = new RepoFileVO(filename, filestatus, filesource, filepath, url, title, fileId);

                    repoFileVOS.add(repoFileVO);
                }
                return repoFileVOS;
            });

            return fileVOs;

        }
        // An empty or null chunk query result gives an empty mutable list instead of running the
        // SQL.
        return new ArrayList<>(1);
    }

    public static List<RepoFileVO> getFilesWithTaskCache(List<Long> fileIds, String chatSessionId, String taskId, String cacheTag) {
        List<RepoFileVO> repoFileVOs = new ArrayList<>();
        String retrievalContent = "";
        // The cache is read only when both ids are present; the key is cacheTag followed by
        // taskId, inside the app cache of the chat session.
        if (StringUtils.isNotEmpty(chatSessionId) && StringUtils.isNotEmpty(taskId)) {
            retrievalContent = EngineCache.getAppCache(chatSessionId).get(cacheTag + taskId, String.class);
        }
        log.info("从缓存获取files：{}", retrievalContent);
        // A non-empty cached JSON array of search hits replaces the database read; if it holds
        // none of the requested ids the result is empty and the database is not consulted.
        if (StringUtils.isNotEmpty(retrievalContent)) {
            List<CustomGaiRepoSearchData> gaiRepoSearchDatas = JSON.parseArray(retrievalContent, CustomGaiRepoSearchData.class);

            Set<Long> fileSet = new HashSet<>();

            for (CustomGaiRepoSearchData gaiRepoSearchData : gaiRepoSearchDatas) {
                Long fileId = gaiRepoSearchData.getFileId();
                // Hits for files that were not requested are skipped, and the set keeps only the
                // first hit per file, so the list follows the order of the cached hits.
                boolean isTargetFile = fileIds.contains(fileId);
                if (isTargetFile) {
                    boolean addStatus = fileSet.add(fileId);
                    if (addStatus) {
                        String fileName = gaiRepoSearchData.getFileName();
                        String filePath = gaiRepoSearchData.getFilePath();
                        String source = gaiRepoSearchData.getSource();
                        String url = gaiRepoSearchData.getUrl();
                        String title = gaiRepoSearchData.getTitle();

                        // The cached search data supplies no file status, so an empty string is
                        // passed for it.
                        RepoFileVO repoFileVO = new RepoFileVO(fileName, "", source, filePath, url, title, fileId);

                        repoFileVOs.add(repoFileVO);
                    }
                }
            }
        } else {
            repoFileVOs = getFilesByFileIds(fileIds);
            log.info("从缓存获取files为空，从数据库获取files: {}", repoFileVOs);
        }
        return repoFileVOs;
    }

    public static List<RepoFileVO> getFilesByFileIds(List<Long> fileIds) {

        // Null or empty input returns an empty list before the SQL is built, so no "in ()" clause
        // is ever sent.
        if (fileIds == null || fileIds.size() == 0) {
            return new ArrayList<>(1);
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select fentryid,ftitle,ffilename,ffilestatus,ffilesource,ffilepath,furl from t_gai_repo_doc_manage ");
        sql.append("where fentryid in (");
        sql.append(String.join(",", Collections.nCopies(fileIds.size(), "?")));
        sql.append(')');

        // Duplicate ids in the input add duplicate placeholders, but each matching row is still
        // returned once.
        List<RepoFileVO> fileVOs = DB.query(DBRoute.of(DB_KEY), sql.toString(), fileIds.toArray(), (ResultSet resultSet) -> {

            List<RepoFileVO> repoFileVOS = new ArrayList<>(fileIds.size());
            while (resultSet.next()) {
                String filename = resultSet.getString("ffilename");
                String filesource = resultSet.getString("ffilesource");
                String url = resultSet.getString("furl");
                String title = resultSet.getString("ftitle");
                String filepath = resultSet.getString("ffilepath");
                String filestatus = resultSet.getString("ffilestatus");
                long fileId = resultSet.getLong("fentryid");

                RepoFileVO repoFileVO = new RepoFileVO(filename, filestatus, filesource, filepath, url, title, fileId);

                repoFileVOS.add(repoFileVO);
            }
            return repoFileVOS;
        });

        return fileVOs;

    }

    /**
     * 根据repoId及数据库id删除文件及向量值
     *
     * @param repoIds
     */
    public static void delRepoChunkAndVectorByIds(Object[] repoIds) {
        // Convenience form that also deletes the stored attachment files.
        delRepoChunkAndVectorByIds(repoIds, true);
    }

    public static void delRepoChunkAndVectorByIds(Object[] repoIds, boolean delFile) {

        // Mixing header fields with doc_manage entry paths makes each returned row one
        // repo-and-file pair.
        String selectFields = String.join(",", "id", "index_method", "isfulltext",
                "metric_type", repos_file_id, repos_file_parh, repos_file_status);

        DynamicObjectCollection repos = QueryServiceHelper.query("gai_repo_info",
                selectFields, new QFilter[]{new QFilter("id", "in", repoIds)});
        for (DynamicObject repo : repos) {
            String path = repo.getString(repos_file_parh);
            Long repoId = repo.getLong("id");
            Long repoFileId = repo.getLong(repos_file_id);
            String indexMethod = repo.getString("index_method");
            boolean isfulltext = repo.getBoolean("isfulltext");
            LLM llm = LLM.parse(indexMethod);

            String metricType = repo.getString("metric_type");
            VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
            //文件数量数据可能为0
            try {
                //删除附件文件
                if (delFile && StringUtils.isNotEmpty(path)) {
                    FileServiceFactory.getAttachmentFileService().delete(path);
                }

                //删除向量值
                DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("repoid", "=", repoId)});
                List<Long> ids = dids.stream().map((o) -> o.getLong("id")).collect(Collectors.toList());
                // With no chunks there is nothing to remove from the vector store or the full-text
                // index; the case is only logged, and the full-text delete is skipped with it.
                if (ids != null && ids.size() > 0) {

                    if (isfulltext) {
                        // The full-text delete is scoped to this repo and this single file entry.
                        RepoFulltextDeleteParam deleteParam = new RepoFulltextDeleteParam(repoId, new Long[]{repoFileId});
                        long fulltextDel = RepoFulltextServiceHelper.getInstance().deleteByQuery(deleteParam);
                        log.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},fileId:{}", fulltextDel, repoId, repoFileId);
                    }

                    log.info("【知识库】删除-向量数据 repoId:{},fileId:{},ids:{}", repoId, repoFileId, JsonUtil.toJson(ids));
                    boolean del;
                    // enableVDB picks the generic VDB store over the Milvus executor; either one
                    // is chosen by the model and metric parsed from the repo.
                    if (MilvusService.enableVDB()) {
                        del = VDBServiceManager.getStore(llm, vectorMetricType).delByIdList(ids);
                    } else {
                        del = MilvusService.getExecutor(llm, vectorMetricType).delByIdList(ids);
                    }

                    // Chunk rows are removed only after the vector delete reports success, so a
                    // failed delete leaves the chunk rows in place and the next call finds the
                    // same ids again.
                    if (del) {
                        log.info("【知识库】删除-文件 repoId:{},fileId:{}", repoId, repoFileId);
                        //删除文本段落
                        DeleteServiceHelper.delete("gai_text_chunk",
                                new QFilter[]{new QFilter("fileid", "=", repoFileId)});
                    } else {
                        // This KDException is caught by the handler below, which records the error
                        // state before rethrowing it.
                        throw new KDException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_DEL_ERR,
                                ResManager.loadKDString("文件-向量值删除失败，检查向量库服务", "RepoService_13",
                                        "ai-gai-core", new Object[0])), new Object[0]);
                    }
                } else {
                    log.info("知识库[{}]文本块数为0", repoId);
                }
            } catch (Exception e) {
                String errMsg = ResManager.loadKDString("【知识库】文档删除异常：%1$s",
                        "RepoService_14", "ai-gai-core", new Object[]{e.getMessage()});
                log.error(errMsg, e);
                // The error text is written to the file entry's log column so it can be seen per
                // file; the repo row gets status D and a fresh modify time.
                DB.update(DBRoute.of(DB_KEY), "update t_gai_repo_doc_manage set ffilestatus=?,flog=?" +
                                "  where fentryid=?",
                        new Object[]{"H", errMsg, repoFileId});
                //修改知识库状态
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                        new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
                throw e;
            }
        }
    }

    /**
     * 更新知识库的文件解析状态
     *
     * @param repoId
     * @param fileIds
     * @param fileStatus
     * @param errMsg
     */
    public static void updateRepoDocSqlStatus(Long repoId, Long[] fileIds, String fileStatus, String errMsg) {

        // Parameter layout is status, message, repo id, then one per file id; e.g. two file ids
        // give [status, msg, repoId, f1, f2] against "in (?,?)".
        StringBuilder updatesql = new StringBuilder();
        updatesql.append("update t_gai_repo_doc_manage set ffilestatus=?,flog=? ");
        // The fid condition limits the update to entries of the given repo, so file ids that
        // belong to another repo are left untouched.
        updatesql.append("where fid = ? ");
        updatesql.append("and fentryid in (");
        updatesql.append(String.join(",", Collections.nCopies(fileIds.length, "?")));
        updatesql.append(')');


        Object[] sqlParams = new Object[fileIds.length + 3];
        sqlParams[0] = fileStatus;
        sqlParams[1] = errMsg;
        sqlParams[2] = repoId;
        for (int i = 0; i < fileIds.length; i++) {
            sqlParams[i + 3] = fileIds[i];
        }

        DB.execute(DBRoute.of(DB_KEY), updatesql.toString(), sqlParams);
    }

    /**
     * 更新知识库子表文件状态
     *
     * @param embeddingModel
     * @param repoId
     * @param fileId
     */
    public static void updateRepoDocStatus(LLM embeddingModel, long repoId, long fileId) {

        String fileIdFiled = String.format("%s.%s", "doc_manage", "id");
        String fileProcessFiled = String.format("%s.%s", "doc_manage", "progress");

        // Filtering on both the repo id and the entry id returns the progress value of that one
        // entry.
        DynamicObject repoInfo = QueryServiceHelper.queryOne("gai_repo_info",
                fileProcessFiled, new QFilter[]{new QFilter("id", "=", repoId).and(fileIdFiled, "=", fileId)});

        BigDecimal fileProcess = repoInfo.getBigDecimal(fileProcessFiled);
        // Taking the larger of the stored and the computed progress keeps the value from going
        // down; e.g. stored 0.40 and computed 0.35 writes 0.40 and logs 40%.
        float process = algoRepoTaskFileProcess(fileId);
        float lastProcess = Math.max(fileProcess.floatValue(), process);

        // Below 1 the entry becomes F with "running", but rows already in G or C are left alone,
        // so a timed-out or finished file is not set back to running.
        if (lastProcess < 1) {
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,fprogress=?,flog=?" +
                    "  where fentryid=? and ffilestatus not in (?,?)", new Object[]{
                    "F", lastProcess, "running", fileId, "G", "C"});
            log.info("【知识库-Embedding】知识库:{},fileId:{}文件未完成向量化，进度：{}% ", repoId, fileId, lastProcess * 100);
        } else {
            // At 1 or above the entry is set to C with progress 1 and log "success", with no
            // status guard.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,fprogress=?,flog=?" +
                    "  where fentryid=?", new Object[]{"C", 1f, "success", fileId});
            log.info("【知识库-Embedding】知识库:{},fileId:{} 文件完成 ", repoId, fileId);
        }

        //更新知识库状态
        updateRepoStatus(embeddingModel, repoId);
    }

    /**
     * 知识库状态更新
     *
     * @param embeddingModel
     * @param repoId
     */
    public static void updateRepoStatus(LLM embeddingModel, long repoId) {

        //检查是否存在未完成的文件
        boolean noSuccess = QueryServiceHelper.exists("gai_repo_info", new QFilter[]{
                new QFilter("id", "=", repoId).and(String.format("%s.%s", "doc_manage", "file_status"),
                        "!=", "C")});
        // True when any doc_manage entry of the repo has a status other than C; the repo status is
        // then left for a later call. A repo with no entries passes this check.
        if (noSuccess) {
            log.info(String.format("【知识库-Embedding】知识库:%s,文件未全完成，待下次更新知识库状态 ", repoId));
            return;
        }

        //已全部完成，尝试刷新向量缓冲区
        RepoVO repoVO = queryRepoMainInfo(repoId);
        VectorMetricType vectorMetricType = repoVO.getVectorMetricType();

        // Only the Milvus path flushes before finalizing; a success status code sets the repo to
        // C, any other status sets it to D and logs the response.
        if (!MilvusService.enableVDB()) {

            //获取表名
            String collectionName = MilvusService.getExecutor(embeddingModel, vectorMetricType).getCollectionName();
            // The flush waits synchronously, up to the library's maximum flush wait, for buffered
            // vectors of this collection to be persisted.
            FlushParam flushParam = FlushParam.newBuilder()
                    .addCollectionName(collectionName)
                    .withSyncFlushWaitingTimeout(Constant.MAX_WAITING_FLUSHING_TIMEOUT)
                    .build();
            R<FlushResponse> flushResponseR = MilvusService.getExecutor(embeddingModel, vectorMetricType).getClient().flush(flushParam);
            if (flushResponseR.getStatus() == R.Status.Success.getCode()) {
                log.info("【知识库-Embedding】知识库:{} 向量化刷新成功", repoId);
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                        new Object[]{"C", new Timestamp(System.currentTimeMillis()), repoId});
                log.info("【知识库-Embedding】知识库:{} 完成 ", repoId);
            } else {
                log.error("【知识库-Embedding】知识库:{},向量化刷新失败，信息：{} ", repoId, JsonUtil.toJson(flushResponseR));
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                        new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
            }
        } else {
            //修改知识库状态
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                    new Object[]{"C", new Timestamp(System.currentTimeMillis()), repoId});
            log.info("【知识库-Embedding】repoId:{},任务完成，更新知识库状态为可用", repoId);
        }

    }

    /**
     * Share of the repo's doc entries in status C, rounded to two decimals; e.g. 2 of 3 gives
     * 66.67, which rounds to 67 and returns 0.67. A repo with no entries returns 0.
     */
    public static float algoRepoTaskProcess(long repoId) {

        StringBuilder sql = new StringBuilder();

        sql.append("select count(1) from t_gai_repo_doc_manage ");
        sql.append("where fid = ? ");

        String totalCountSql = sql.toString();

        int totalCount = DB.query(DBRoute.of(DB_KEY), totalCountSql, new Object[]{repoId}, resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        float process = 0f;
        if (totalCount != 0) {
            // Appends to the same builder, so the second query is the total count plus a status
            // condition, and its parameters become the repo id and C.
            sql.append("and ffilestatus = ? ;");
            String countSql = sql.toString();
            int sucessCount = DB.query(DBRoute.of(DB_KEY), countSql, new Object[]{repoId, "C"}, resultSet -> {
                resultSet.next();
                return resultSet.getInt(1);
            });
            process = (float) Math.round(sucessCount * 100.0f / totalCount) / 100;
        }

        return process;
    }

    /**
     * Share of the file's chunks whose fstatus is C, rounded to two decimals; e.g. 7 of 8 gives
     * 87.5, which rounds to 88 and returns 0.88, and 199 of 200 rounds to 1.0. A file with no
     * chunks returns 0.
     */
    public static float algoRepoTaskFileProcess(long fileId) {

        StringBuilder sql = new StringBuilder();

        sql.append("select count(1) from t_gai_text_chunk ");
        sql.append("where ffileid = ? ");

        String totalCountSql = sql.toString();

        int totalCount = DB.query(DBRoute.of(DB_KEY), totalCountSql, new Object[]{fileId}, resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        float process = 0f;
        if (totalCount != 0) {
            sql.append("and fstatus = ? ;");
            String countSql = sql.toString();
            int sucessCount = DB.query(DBRoute.of(DB_KEY), countSql, new Object[]{fileId, "C"}, resultSet -> {
                resultSet.next();
                return resultSet.getInt(1);
            });
            // Multiplying by 100.0f before dividing keeps this a float division; Math.round then
            // fixes the result to whole percent before it is scaled back.
            process = (float) Math.round(sucessCount * 100.0f / totalCount) / 100;
        }

        return process;
    }


    /**
     * 检查处理时间
     *
     * @param repoId
     * @param process
     * @param modiftTime
     */
    public static void checkRepoTaskTime(long repoId, float process, long modiftTime) {

        long currentTime = System.currentTimeMillis();
        // A process of 1 or more marks the repo C with the current time, whatever the elapsed
        // time.
        if (process >= 1) {
            //修改知识库状态
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? ,fmodifytime=?  where fid=?",
                    new Object[]{"C", new Timestamp(currentTime), repoId});
            log.info("【GPT-知识库】repoId:{},任务完成，更新知识库状态为可用", repoId);
        } else if (currentTime - modiftTime >= (2 * 60 * 60 * 1000L)) {
            //如果超过2小时约束，修改同步状态为失败
            log.info("【GPT-知识库】repoId:{},任务执行超时，更新知识库状态为失败", repoId);
            String logMsg = ResManager.loadKDString("任务执行超时，请重新执行【文档处理】执行任务",
                    "RepoService_15", "ai-gai-core", new Object[0]) + "";
            // On timeout the repo becomes D, entries still in B become D, and entries in F (the
            // running state set by updateRepoDocStatus) become G; all three updates carry the
            // localized timeout message.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                    new Object[]{"D", new Timestamp(System.currentTimeMillis()), repoId});
            //修改文件状态
            DB.update(DBRoute.of("aidb"),
                    "update t_gai_repo_doc_manage set ffilestatus=? ,flog=? where fid=? and ffilestatus=?",
                    new Object[]{"D", logMsg, repoId, "B"});
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?,flog=?" +
                            "  where fid=? and ffilestatus=?",
                    new Object[]{"G", logMsg, repoId, "F"});
        }

    }

    /**
     * 根据文件Id查询知识库详细主数据信息
     *
     * @param fileId
     * @return
     */
    public static RepoOcrAsyncVO getRepoInfoByFileId(long fileId) {

        String selectFields = String.join(",", "id", "index_method", "chunk_strategy");

        // Finds the repo header that owns the given doc_manage entry id, returning its id, model
        // and chunk strategy for the async OCR flow.
        DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info",
                selectFields, new QFilter[]{new QFilter(repos_file_id, "=", fileId)});
        String indexMethod = repo.getString("index_method");
        Long repoId = repo.getLong("id");

        LLM llm = LLM.parse(indexMethod);
        String chunkStrategy = repo.getString("chunk_strategy");
        RepoChunkStrategy strategy = RepoChunkStrategy.parse(chunkStrategy);
        return new RepoOcrAsyncVO(repoId, llm, strategy);
    }

    public static boolean noEnableFT(List<Long> repoIds) {
        // True when at least one listed repo has isfulltext other than 1; false when every
        // matching repo has full text enabled or none match.
        return QueryServiceHelper.exists("gai_repo_info",
                new QFilter[]{new QFilter("id", "in", repoIds).and("isfulltext", "!=", "1")});
    }

    public static boolean isUsingOldKnowledge() {
        // Counts gai_repo_info rows with enable = 1; a single enabled repo makes this true.
        int count = ORM.create().count("AI.GAI.REPO_INFO.count", "gai_repo_info", new QFilter("enable", "=", "1").toArray());
        return count > 0;
    }

    public static Map<Long, String> getUniversalRepoModes(List<Long> kmManagerIds) {
        if (kmManagerIds == null || kmManagerIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // 统一知识库id => 配置基础实体number
        DynamicObjectCollection kmManagers = QueryServiceHelper.query(ENTITY_KM_MANAGER, "id,kmentityid", new QFilter[]{new QFilter("id", "in", kmManagerIds)});
        if (kmManagers == null || kmManagers.isEmpty()) {
            return new HashMap<>(0);
        }
        // Collectors.toMap throws IllegalStateException if two managers share a kmentityid,
        // because the map is keyed by that id.
        Map<String, Long> kmEntityIdMap = kmManagers.stream().collect(Collectors.toMap(k -> k.getString("kmentityid"), k -> k.getLong("id")));
        // 统一知识库配置基础实体number => 知识库配置
        DynamicObjectCollection repoConfigs = QueryServiceHelper.query(ENTITY_KM_CONFIG, "kmformid.dentityid,vector,es", new QFilter[]{new QFilter("kmformid.dentityid", "in", kmEntityIdMap.keySet())});
        if (repoConfigs == null || repoConfigs.isEmpty()) {
            return new HashMap<>(0);
        }
        // 统一知识库id => 知识库类型
        Map<Long, String> result = new HashMap<>(kmManagerIds.size());
        for (DynamicObject repoConfig : repoConfigs) {
            String kmEntityId = repoConfig.getString("kmformid.dentityid");
            Long kmId = kmEntityIdMap.get(kmEntityId);
            String repoMode = getRepoModeByConfig(repoConfig);
            // Managers whose config has neither flag set produce a blank mode and are left out of
            // the result.
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(repoMode)) {
                result.put(kmId, repoMode);
            }
        }
        return result;
    }

    public static Map<String, String> getMetaRepoModes(List<String> entityIds) {
        if (entityIds == null || entityIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // 元数据知识库id => 知识库配置
        DynamicObjectCollection kmConfigs = QueryServiceHelper.query(ENTITY_KM_CONFIG, "kmformid.id,vector,es", new QFilter[]{new QFilter("kmformid.id", "in", entityIds)});
        if (kmConfigs == null || kmConfigs.isEmpty()) {
            return new HashMap<>(0);
        }
        // 元数据知识库id => 知识库类型
        Map<String, String> result = new HashMap<>(entityIds.size());
        for (DynamicObject kmConfig : kmConfigs) {
            String repoId = kmConfig.getString("kmformid.id");
            String repoMode = getRepoModeByConfig(kmConfig);
            // Unlike the universal variant, a blank mode is stored here as an empty string rather
            // than skipped.
            result.put(repoId, repoMode);
        }
        return result;
    }


    public static Map<Long, Integer> getUniversalRepoCount(List<Long> repoIds) {
        if (repoIds == null || repoIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // 统一知识库id => 知识数量
        DynamicObjectCollection kmManagers = QueryServiceHelper.query(ENTITY_KM_MANAGER, "id,knlcount", new QFilter[]{new QFilter("id", "in", repoIds)});
        if (kmManagers == null || kmManagers.isEmpty()) {
            return new HashMap<>(0);
        }
        // Maps manager id to the stored knlcount, without counting the knowledge rows themselves.
        return kmManagers.stream().collect(Collectors.toMap(k -> k.getLong("id"), k -> k.getInt("knlcount")));
    }

    public static Map<Long, RepoBaseInfo> getUniversalRepoBaseInfo(List<Long> repoIds) {
        if (repoIds == null || repoIds.isEmpty()) {
            return new HashMap<>(0);
        }
        DynamicObjectCollection kmManagers = QueryServiceHelper.query(ENTITY_KM_MANAGER, "id,name,number,picturefield", new QFilter[]{new QFilter("id", "in", repoIds)});
        if (kmManagers == null || kmManagers.isEmpty()) {
            return new HashMap<>(0);
        }
        // Keyed by manager id; the picture field value is passed through as a string.
        return kmManagers.stream().collect(Collectors.toMap(k -> k.getLong("id"), k -> new RepoBaseInfo(k.getLong("id"), k.getString("name"), k.getString("number"), k.getString("picturefield"))));
    }

    public static Map<String, RepoBaseInfo> getMetaRepoBaseInfo(List<String> entityIds) {
        if (entityIds == null || entityIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // The given ids are matched against the entity number, and the result is keyed by that
        // number.
        DynamicObjectCollection kmConfigs = QueryServiceHelper.query(ENTITY_OBJECT, "id,name,number", new QFilter[]{new QFilter("number", "in", entityIds)});
        if (kmConfigs == null || kmConfigs.isEmpty()) {
            return new HashMap<>(0);
        }
        // Metadata repos have no numeric id or picture here, so 0L and null are passed.
        return kmConfigs.stream().collect(Collectors.toMap(k -> k.getString("number"), k -> new RepoBaseInfo(0L, k.getString("name"), k.getString("number"), null)));
    }

    public static Map<String, Integer> getMetaRepoCount(List<String> repoIds) {
        if (repoIds == null || repoIds.isEmpty()) {
            return new HashMap<>(0);
        }
        DynamicObjectCollection repoEntities = QueryServiceHelper.query(ENTITY_OBJECT, "id,tablename", new QFilter[]{new QFilter("id", "in", repoIds)});
        // Entity id to physical table name, used to count rows in each entity's own table.
        Map<String, String> repoEntityTableMap = repoEntities.stream().collect(Collectors.toMap(r -> r.getString("id"), r -> r.getString("tablename")));
        Map<String, Integer> metaRepoCountMap = new HashMap<>(repoIds.size());
        for (String repoId : repoIds) {
            SqlBuilder sb = new SqlBuilder();
            sb.append("select count(1) from ", new Object[0]);
            // The table name goes straight into the SQL text because it cannot be bound as a
            // parameter; it comes from the entity-object query above.
            sb.append(repoEntityTableMap.get(repoId), new Object[0]);
            // Each entity is counted on its own database route; this metadata lookup is outside
            // the try, so a failure here ends the whole method instead of skipping the id.
            String dbRouteKey = EntityMetadataCache.getDataEntityType(repoId).getDBRouteKey();
            Integer knlCount;
            try {
                knlCount = DB.query(new DBRoute(dbRouteKey), sb.toString(), resultSet -> {
                    if (resultSet.next()) {
                        return resultSet.getInt(1);
                    }
                    return 0;
                });
            } catch (Exception e) {
                // A failing count query skips that id, so it is absent from the map rather than
                // mapped to 0.
                continue;
            }
            metaRepoCountMap.put(repoId, knlCount);
        }
        return metaRepoCountMap;
    }

    public static List<String> getUniversalRepoEntityIds() {
        String sql = "select fkmentityid,fkmqaentityid from t_aikm_knl_manager";
        return DB.query(DBRoute.of(DB_KEY), sql, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet resultSet) throws Exception {
                // The fetch size only sets the initial list capacity.
                List<String> result = new ArrayList<>(resultSet.getFetchSize());
                while (resultSet.next()) {
                    result.add(resultSet.getString(1));
                    // Each manager row adds two entries, its main entity id and its QA entity id,
                    // so the list holds twice as many items as rows and can contain nulls.
                    result.add(resultSet.getString(2));
                }
                return result;
            }
        });
    }

    private static String getRepoModeByConfig(DynamicObject kmConfig) {
        // A null config or one lacking either flag property yields "", which callers treat as no
        // mode.
        if (kmConfig == null || !kmConfig.containsProperty("vector") || !kmConfig.containsProperty("es")) {
            return "";
        }
        boolean vector = kmConfig.getBoolean("vector");
        boolean es = kmConfig.getBoolean("es");
        // Both flags give "hybrid", a single flag gives "vector" or "es", and neither gives "".
        if (vector && es) {
            return "hybrid";
        } else if (vector) {
            return "vector";
        } else if (es) {
            return "es";
        }
        return "";
    }


    public static List<RepoFileVO> getFilesWithTaskCache(List<ReferenceFile> referenceFiles) {
        List<RepoFileVO> repoFileVOs = new ArrayList<>();
        // Requires at least one reference; the session and task ids are taken from the first
        // element only, and are assumed to apply to all.
        String chatSessionId = referenceFiles.get(0).getChatSessionId();
        String taskId = referenceFiles.get(0).getTaskId();
        List<Long> fileIds = referenceFiles.stream().map(ReferenceFile::getFileId).collect(Collectors.toList());
        String retrievalContent = "";
        if (StringUtils.isNotEmpty(chatSessionId) && StringUtils.isNotEmpty(taskId)) {
            // Same cache logic as the other overload, but with the fixed key prefix
            // "needcachedKnowledge" instead of a caller-supplied tag.
            retrievalContent = EngineCache.getAppCache(chatSessionId).get("needcachedKnowledge" + taskId, String.class);
        }
        log.info("从缓存获取files：{}", retrievalContent);
        if (StringUtils.isNotEmpty(retrievalContent)) {
            List<CustomGaiRepoSearchData> gaiRepoSearchDatas = JSON.parseArray(retrievalContent, CustomGaiRepoSearchData.class);

            Set<Long> fileSet = new HashSet<>();

            for (CustomGaiRepoSearchData gaiRepoSearchData : gaiRepoSearchDatas) {
                Long fileId = gaiRepoSearchData.getFileId();
                boolean isTargetFile = fileIds.contains(fileId);
                if (isTargetFile) {
                    boolean addStatus = fileSet.add(fileId);
                    if (addStatus) {
                        String fileName = gaiRepoSearchData.getFileName();
                        String filePath = gaiRepoSearchData.getFilePath();
                        String source = gaiRepoSearchData.getSource();
                        String url = gaiRepoSearchData.getUrl();
                        String title = gaiRepoSearchData.getTitle();

                        RepoFileVO repoFileVO = new RepoFileVO(fileName, "", source, filePath, url, title, fileId);

                        repoFileVOs.add(repoFileVO);
                    }
                }
            }
        } else {
            // On a cache miss the lookup goes to attachments or to the doc_manage table, depending
            // on the first reference.
            repoFileVOs = getRepoFileVOS(referenceFiles, fileIds);
        }
        return repoFileVOs;
    }

    private static List<RepoFileVO> getRepoFileVOS(List<ReferenceFile> referenceFiles, List<Long> fileIds) {
        List<RepoFileVO> repoFileVOs;
        // Only the first reference's formId is checked; a non-empty value sends all references
        // through the attachment lookup.
        String formId = referenceFiles.get(0).getFormId();
        if (StringUtils.isNotEmpty(formId)) {
            repoFileVOs = getFilesByFormId(referenceFiles);
        } else {
            repoFileVOs = getFilesByFileIds(fileIds);
        }
        log.info("从缓存获取files为空，从数据库获取files: {}", repoFileVOs);
        return repoFileVOs;
    }

    private static List<RepoFileVO> getFilesByFormId(List<ReferenceFile> referenceFiles) {
        // Groups file ids by form so each form needs a single attachment query.
        Map<String, List<Long>> knowledge = referenceFiles.stream().collect(Collectors.groupingBy(ReferenceFile::getFormId, Collectors.mapping(ReferenceFile::getFileId, Collectors.toList())));
        List<Map<String, List<Map<String, Object>>>> attachments = new ArrayList<>(16);
        for (Map.Entry<String, List<Long>> entry : knowledge.entrySet()) {
            Long[] ids = entry.getValue().toArray(new Long[0]);
            // Reads the "attachmentpanelap" panel attachments for the grouped ids of one form;
            // each returned map entry is later read as file id to attachment list.
            Map<String, List<Map<String, Object>>> attachmentpanelap = AttachmentServiceHelper.getAttachments(entry.getKey(), ids, "attachmentpanelap", true);
            attachments.add(attachmentpanelap);
        }
        return convertFileVO(attachments);
    }

    private static List<RepoFileVO> convertFileVO(List<Map<String, List<Map<String, Object>>>> attachments) {
        List<RepoFileVO> repoFileVOs = new ArrayList<>();
        for (Map<String, List<Map<String, Object>>> attachmentMap : attachments) {
            // One RepoFileVO per map entry, so an id with no map entry produces no VO.
            for (Map.Entry<String, List<Map<String, Object>>> entry : attachmentMap.entrySet()) {
                List<Map<String, Object>> value = entry.getValue();
                repoFileVOs.add(getRepoFileVO(entry, value));
            }
        }
        return repoFileVOs;
    }

    private static RepoFileVO getRepoFileVO(Map.Entry<String, List<Map<String, Object>>> entry, List<Map<String, Object>> value) {
        // Only the first attachment of each entry is used; the list must hold at least one
        // attachment.
        Map<String, Object> attachment = value.get(0);
        // 封装RepoFileVO
        RepoFileVO repoFileVO = new RepoFileVO();
        repoFileVO.setName((String) attachment.get("name"));
        repoFileVO.setPath((String) attachment.get("relativeUrl"));
        // The map key is parsed as the file id, so a non-numeric key throws NumberFormatException.
        repoFileVO.setFileId(Long.parseLong(entry.getKey()));
        repoFileVO.setSource("doc");
        // Path and url both take the relative URL, and the source is fixed to "doc" for
        // attachment-based files.
        repoFileVO.setUrl((String) attachment.get("relativeUrl"));
        repoFileVO.setTitle((String) attachment.get("name"));

        // 放入缓存
        JSONObject object = new JSONObject();
        object.put("fileName", repoFileVO.getName());
        object.put("fileType", attachment.get("type"));
        object.put("size", attachment.get("size"));
        // Side effect: stores name, type and size in the file cache under "filePreview" plus the
        // file id, so a preview can read them without another attachment query.
        EngineCache.getAppCacheForFile().put("filePreview" + repoFileVO.getFileId(), object.toJSONString());
        return repoFileVO;
    }
}
