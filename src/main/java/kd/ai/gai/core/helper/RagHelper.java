/*
 * Creates, queries, extends and deletes knowledge repositories held in the gai_repo_info entity
 * and its doc_manage entries, together with the text chunks and the full-text and vector data
 * built from them. Every public method runs its work inside GaiMService.execute, passing a
 * localized label and the request. Methods that change an existing repository first call
 * checkExistAndRunning, then write rows through the ORM or raw SQL on the "aidb" route, then start
 * or refresh processing through RepoDispatchService or RepoService. File repositories (createRepo,
 * addRepoFiles, deleteRepoFiles) keep one entry per document. Database repositories
 * (createRepoByDatabase and the group and chunk methods) keep one entry per named group of
 * business-data chunks. The entry-level and chunk-level deletes remove full-text data, then
 * vectors, then chunk rows, and only then update the entry count or the status.
 */
package kd.ai.gai.core.helper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.aop.GaiMService;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.repo.GaiEmbeddingData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoFileData;
import kd.ai.gai.core.domain.dto.repo.GaiRepoGroupData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.mservice.GaiDBRepoAddGroupChunkDataParams;
import kd.ai.gai.core.domain.mservice.GaiDBRepoDelChunkParams;
import kd.ai.gai.core.domain.mservice.GaiRepoAddFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoAddGroupDataParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateDBParams;
import kd.ai.gai.core.domain.mservice.GaiRepoCreateParams;
import kd.ai.gai.core.domain.mservice.GaiRepoDelFileParams;
import kd.ai.gai.core.domain.mservice.GaiRepoDelGroupParams;
import kd.ai.gai.core.domain.vo.AddRepoGroupDatasVO;
import kd.ai.gai.core.domain.vo.RepoDataInfo;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoChunkDataPreRule;
import kd.ai.gai.core.enuz.repo.RepoChunkEmbeddingRule;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.enuz.repo.RepoPreIdentifierRule;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoDispatchService;
import kd.ai.gai.core.rag.service.RepoFulltextServiceHelper;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds no per-request state: only the logger and constant field lists are static, and every
 * method takes everything it needs as arguments.
 */
public class RagHelper {
    private static final Log logger = LogFactory.getLog(RagHelper.class);
    /**
     * 文件100M
     */
    private static final long max_file_size = 100 * 1024 * 1024L;
    /**
     * A dotted name selects a column of the doc_manage entry collection under the repository
     * header, so a query on gai_repo_info with these fields returns one row per entry, and the
     * list methods read the rows that way.
     */
    private static final String repos_file_id = "doc_manage.id";
    private static final String repos_file_name = "doc_manage.file_name";
    private static final String repos_file_status = "doc_manage.file_status";
    private static final String repos_file_path = "doc_manage.file_path";
    /**
     * The entry columns shared by queryRepoFilesInfo and queryRepoGroupDatasInfo.
     * queryRepoGroupDatasInfo does not read the file_path column.
     */
    private static final String repo_file_select_field = String.join(",",repos_file_id,repos_file_name,repos_file_status,repos_file_path);
    /**
     * The header columns read before any update or delete. status feeds checkExistAndRunning, and
     * isfulltext, metric_type, index_method and repo_source decide which stores the deletes touch.
     * file_total is not in this list, so the add methods query it again separately.
     */
    private static final String repo_select_field = String.join(",", "id", "isfulltext","metric_type","number", "name", "useorg",
            "repo_source", "desc", "status", "index_method","type", "modifytime");

    /**
     * 预定义文档识别规则
     */
    private static final String preset="preset";
    /**
     * 自定义文档识别规则
     */
    private static final String custom="custom";

    /**
     * Builds the header and one doc_manage entry per file, saves them in one call, registers the
     * repository in AICC and dispatches the processing task. The result is the new id, number and
     * name. If the dispatch is refused, the saved repository is kept with status "D" and an
     * exception is raised.
     */
    public static RepoDataInfo createRepo(RepoServiceCallType callType, GaiRepoCreateParams params) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-创建问答知识库", "RagHelper_0", "ai-gai-core"),
                callType), params, key -> {
            // The current user is stored as the repository creator.
            RequestContext rc = RequestContext.get();
            long currUserId = rc.getCurrUserId();
            String repoName = params.getName();
            String repoType = params.getType();
            long useOrg = params.getUseOrg();
            String indexMethod = params.getIndexMethod();
            String desc = params.getDesc();
            String chunkStrategy = params.getChunkStrategy();
            String metricType = params.getMetricType();
            List<GaiRepoCreateParams.RepoFileParam> fileInfos = params.getFileInfos();

            // An empty strategy falls back to fixed-length chunking before validation runs, so
            // checkMustParams never reports an empty chunkStrategy coming from this path.
            if (StringUtils.isEmpty(chunkStrategy)) {
                //默认基于固定长度对文档进行切片
                chunkStrategy = RepoChunkStrategy.BASE_FIXED_LENGTH.getType();
            }

            // Without identifier settings the values stay 0, "" and null. With the IDENTIFIER
            // strategy, checkIdentifierParams then sees an identifierType of "", which is neither
            // custom nor preset, so "identifierType," is reported.
            GaiRepoCreateParams.IdentifierStrategyContent identifierStrategyContent=params.getIdentifierStrategyContent();
            int chunkMaxLenth=0;
            String identifierType="";
            String identifierContent="";
            String[] preDataRule=null;
            if(identifierStrategyContent!=null) {
                chunkMaxLenth=identifierStrategyContent.getChunkMaxLenth();
                identifierType=identifierStrategyContent.getIdentifierType();
                identifierContent=identifierStrategyContent.getIdentifierContent();
                preDataRule=identifierStrategyContent.getPreDataRule();
            }
            // The index method is resolved before validation. An empty or unknown model name
            // becomes the first usable embedding model. If there is no usable model, an error is
            // raised before anything is written.
            indexMethod=indexMethodModify(indexMethod);
            // The full-text index is initialised before the parameters are checked, so this call
            // also happens for requests that later fail validation.
            if (params.isEnableFT()){
                RepoFulltextServiceHelper.getInstance().initRepoIndex();
            }
            // Adds every invalid parameter name to one message. Only the final call to
            // checkMustFilesParams throws, so a single error can report several problems at once.
            checkMustParams(repoName, repoType, useOrg, fileInfos, chunkStrategy,indexMethod,chunkMaxLenth,identifierType,identifierContent);
            //创建一个问答知识库
            DynamicObject repoInfo = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
            // The number comes from the code rule of the entity type and is requested while the
            // object still has no id or fields set.
            String repoNumber = CodeRuleServiceHelper.getNumber(repoInfo.getDataEntityType().getName(), repoInfo, null);
            long repoId = ORM.create().genLongId("gai_repo_info");
            repoInfo.set("id", repoId);
            repoInfo.set("name", repoName);
            repoInfo.set("number", repoNumber);
            repoInfo.set("useorg", useOrg);
            repoInfo.set("type", repoType);
            repoInfo.set("chunk_strategy", chunkStrategy);
            // An empty metric type is stored as "l2". VectorMetricType.parse later reads this
            // value back to choose the vector store when deleting.
            repoInfo.set("metric_type", StringUtils.isEmpty(metricType) ? "l2" : metricType);
            repoInfo.set("creator", currUserId);
            repoInfo.set("desc", desc);
            // The header starts at status "A". It changes to "B" or "D" by raw SQL once the
            // dispatch result is known.
            repoInfo.set("enable", "1");
            repoInfo.set("isfulltext", params.isEnableFT());
            repoInfo.set("index_method", indexMethod);
            repoInfo.set("status", "A");
            // The source "ms" matters on delete: only repositories whose source is "dev" have
            // their stored files removed by deleteRepoFiles or get true as the flag in
            // deleteRepoById.
            repoInfo.set("repo_source", "ms");
            // file_total starts at the number of files given. addRepoFiles and deleteRepoFiles
            // maintain it afterwards.
            repoInfo.set("file_total",fileInfos!=null?fileInfos.size():0);

            // The identifier fields are stored only for the IDENTIFIER strategy. identifiertype is
            // 2 for a custom identifier and 1 for a preset one, and the other strategies leave all
            // of these fields unset.
            if(chunkStrategy.equals(RepoChunkStrategy.IDENTIFIER.getType())){
                repoInfo.set("chunk_maxlength",chunkMaxLenth);
                if(identifierType.equals(custom)){
                    repoInfo.set("text_customidentifier",identifierContent);
                    repoInfo.set("identifiertype",2);
                }
                else if(identifierType.equals(preset)){
                    // Preset content has already been matched against RepoPreIdentifierRule.VALUES
                    // in checkIdentifierParams, so this lookup converts a known identifier into
                    // the stored combo value.
                    String identifierVal=RepoPreIdentifierRule.forIdentifier(identifierContent);
                    repoInfo.set("combo_presetidentifier",identifierVal);
                    repoInfo.set("identifiertype",1);
                }
                // Pre-processing rules apply only together with the IDENTIFIER strategy. A null
                // array leaves both checkbox fields at whatever the new object defaults to.
                if(preDataRule!=null){
                    matchPreRules(preDataRule,repoInfo);
                }
            }

            // fileInfos is known to be non-empty here, because checkMustFilesParams rejects a null
            // or empty list before this point.
            DynamicObjectCollection docs = repoInfo.getDynamicObjectCollection("doc_manage");
            logger.info("【GPT-微服务服务】创建问答知识库-入库开始，repoId:{}", repoId);
            for (GaiRepoCreateParams.RepoFileParam f : fileInfos) {
                DynamicObject doc = docs.addNew();
                doc.set("file_name", f.getFileName());
                doc.set("file_type", f.getFileType());
                doc.set("file_path", f.getFilePath());
                doc.set("file_size", f.getFileSize());
                doc.set("file_status", "A");
                // For example, a "qa" repository with file type "json" gets source "html", a
                // "kd_code_gen" repository gets "code", and any other combination gets "doc".
                String currenFileSource = getFileSource(repoType, f.getFileType());
                doc.set("file_source", currenFileSource);
            }
            // The header and all entries are saved in one call, and this happens before dispatch
            // so that the task can find the rows by repoId.
            SaveServiceHelper.save(new DynamicObject[]{repoInfo});
            logger.info("【GPT-微服务服务】创建问答知识库-入库完成，repoId:{}", repoId);
            //向AICC表中插入数据
            LlmService.addAiccSourceColumn(SourceCodeEnum.OLDREPODOC,repoId,repoNumber);
            // A true result means the task was accepted. The status is then written with direct
            // SQL on the "aidb" table, not through the entity just saved.
            boolean start = RepoDispatchService.dispatchTask(repoId);
            if (start) {
                //状态改为执行中
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"B", repoId});
                logger.info("【GPT-微服务服务】问答知识库，repoId:{}-任务启动成功", repoId);
            } else {
                //状态改为知识库创建异常
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
                // The repository row stays in the database with status "D". The exception goes
                // back through GaiMService.execute to the caller.
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_TASK_ERR));
            }
            return new RepoDataInfo(repoId, repoNumber, repoName);
        });
    }

    /**
     * 校验索引方式，不可用时取第一个可用的向量模型
     */
    private static String indexMethodModify(String indexMethod){
       // Uses the same filter as queryIndexMethod: models that are active, of the embedding type,
       // and present in the AICC instance list. An empty result raises an error, and the lines
       // below rely on that call not returning.
       List<GaiEmbeddingData> useableEmbeddings=getGaiUseableEmbedding();
       if(useableEmbeddings.isEmpty()){
           GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_EMBEDDING_LLM_ERR);
       }
       // For example, with usable models [a, b], a request for "b" keeps "b", while a request for
       // "x", or an empty one, resolves to "a". The enum order of LLM therefore sets the default.
       if(!StringUtils.isEmpty(indexMethod)){
           boolean isvalid=false;
           for(GaiEmbeddingData modelData:useableEmbeddings){
               if(modelData.getNumber().equals(indexMethod)){
                   isvalid=true;
                   break;
               }
           }
           if(!isvalid){
               indexMethod=useableEmbeddings.get(0).getNumber();
           }
       }
       else{
           indexMethod=useableEmbeddings.get(0).getNumber();
       }
       return indexMethod;
    }

    /**
     * 匹配预处理规则，预处理规则可多选：替换连续符号、移除URL
     */
    private static void matchPreRules(String[] preRules,DynamicObject repoInfo){
        //默认全关闭
        repoInfo.set("checkbox_replacesymbol",false);
        // Both options are reset first. The loop below then switches on only the options named in
        // the array, so an omitted option ends up false and not unset.
        repoInfo.set("checkbox_deleteurl",false);

        // Values that match no known rule are ignored, and a value repeated in the array sets the
        // same flag again with no other effect.
        for(String preRule:preRules){
            if(RepoChunkDataPreRule.REPLACE_CONTINUOUS.getVal().equals(preRule)){
                repoInfo.set("checkbox_replacesymbol",true);
            }
            if(RepoChunkDataPreRule.DELETEURL.getVal().equals(preRule)){
                repoInfo.set("checkbox_deleteurl",true);
            }
        }
    }

    /**
     * Reads the header and the task progress through GaiMService.execute. The finally block runs
     * even when that call throws, so a possible stalled task is checked on every request,
     * including failed ones.
     */
    public static GaiRepoData queryRepoInfo(RepoServiceCallType callType, long repoId) {
        // These defaults are kept if the lookup throws. With status "B" and a modify time of 0,
        // the finally condition is true, so checkRepoTaskTime(repoId, 0, 0) runs for a repository
        // that is missing or cannot be read.
        String repoStatus = "B";
        float repoProcess = 0F;
        long repoModiftTime = 0L;
        try {
            GaiRepoData repoData = GaiMService.execute(String.format(ResManager.loadKDString("%s-查询知识库信息", "RagHelper_1", "ai-gai-core"),
                    callType), repoId, key -> {
                DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[]{
                        new QFilter("id", "=", key)
                });
                // There is no return after this check, so reading repoObj below depends on
                // throwGaiException not returning.
                if (repoObj == null) {
                    GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_EXEIT_ERR);
                }
                long id = repoObj.getLong("id");
                String status = repoObj.getString("status");
                String number = repoObj.getString("number");
                String name = repoObj.getString("name");
                Long useorg = repoObj.getLong("useorg");
                String desc = repoObj.getString("desc");
                String indexMethod = repoObj.getString("index_method");
                boolean enableFT = repoObj.getBoolean("isfulltext");
                String type = repoObj.getString("type");
                // The value is kept in epoch milliseconds so that it can be compared directly with
                // System.currentTimeMillis in the finally block.
                long modifytime = repoObj.getDate("modifytime").getTime();
                // Progress comes from RepoService, and the finally block treats values below 1 as
                // not finished.
                float process = RepoService.algoRepoTaskProcess(key);

                return new GaiRepoData(id, number, name, useorg, indexMethod, enableFT, type, desc,status,process,modifytime);
            });
            // These values are copied out of the result so that the finally block can read them
            // after the return value has been computed.
            repoStatus = repoData.getStatus();
            repoProcess = repoData.getProcess();
            repoModiftTime = repoData.getLastModifytime();
            return repoData;
        } finally {
            //任务未完成且超过两小时未更新时，检查任务执行时间
            long currentTime=System.currentTimeMillis();
            // 2 * 60 * 60 * 1000 is 7,200,000 ms. For example, status "A" with progress 0.5 last
            // modified three hours ago passes the check, and so does status "B" at progress 1
            // under the same age. A repository modified one hour ago is never checked.
            if (("B".equals(repoStatus) || repoProcess < 1) && (currentTime - repoModiftTime) >= 2 * 60 * 60 * 1000) {
                RepoService.checkRepoTaskTime(repoId, repoProcess, repoModiftTime);
            }
        }
    }

    /**
     * Returns the id, name, path and status of each doc_manage entry of one repository. When the
     * query gives null or no rows, the result is an empty immutable list.
     */
    public static List<GaiRepoFileData> queryRepoFilesInfo(RepoServiceCallType callType, long repoId) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-查询知识库文件列表信息", "RagHelper_2", "ai-gai-core"),
                callType), repoId, key -> {
            DynamicObjectCollection repoObjs = QueryServiceHelper.query("gai_repo_info", repo_file_select_field, new QFilter[]{
                    new QFilter("id", "=", key)
            });
            List<GaiRepoFileData> files;
            // Each row is one entry joined to its header, so the list has as many items as there
            // are rows returned.
            if (repoObjs != null && repoObjs.size() > 0) {
                files = new ArrayList<>(repoObjs.size());
                for (DynamicObject repoObj : repoObjs){
                    //doc_manage.id
                    Long fileId = repoObj.getLong("doc_manage.id");
                    //doc_manage.file_name
                    String name = repoObj.getString("doc_manage.file_name");
                    //doc_manage.file_path
                    String path = repoObj.getString("doc_manage.file_path");
                    //doc_manage.file_status
                    String status = repoObj.getString("doc_manage.file_status");
                    GaiRepoFileData repoFileDTO = new GaiRepoFileData(fileId, name, path, status);
                    files.add(repoFileDTO);
                }
            }
            else {
                files = Collections.emptyList();
            }
            return files;
        });
    }

    /**
     * Lists the embedding models a caller may pass as the index method, in LLM enum order. It
     * applies the same filter as getGaiUseableEmbedding and passes no key to GaiMService.
     */
    public static List<GaiEmbeddingData> queryIndexMethod(RepoServiceCallType callType) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-查询知识库索可用引方式", "RagHelper_3", "ai-gai-core"),
                callType), null, key -> {
            LLM[] llms = LLM.values();
            List<String> instanceList = AiccService.getAiccInstanceList();
            List<GaiEmbeddingData> list = new ArrayList<>(llms.length);
            for (LLM llm :llms) {
                // A model is listed only if it is active, is of the embedding type, and has its
                // number in the AICC instance list.
                if (llm.isActive() && llm.getModelType() == LLM.ModelType.EMBEDDING && instanceList.contains(llm.getNumber())) {
                    list.add(new GaiEmbeddingData(llm.getNumber(), llm.getName()));
                }
            }
            return list;
        });
    }

    /**
     * Adds file entries to an existing repository with raw SQL inserts, starts the processing
     * task, and raises file_total by the number of files added. The repository must exist and must
     * not be in status "B".
     */
    public static boolean addRepoFiles(RepoServiceCallType callType, GaiRepoAddFileParams params) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-新增知识库文件", "RagHelper_4", "ai-gai-core"),
                callType), params, key -> {
            long repoId = params.getRepoId();
            List<GaiRepoCreateParams.RepoFileParam> fileInfos = params.getFileInfos();
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[]{
                    new QFilter("id", "=", repoId)
            });
            // A missing repository or one in status "B" raises an error before any file is
            // inserted.
            checkExistAndRunning(repoObj);
            StringBuilder msg = new StringBuilder();
            String repoType = repoObj.getString("type");
            // The builder starts empty, so any message in the error comes only from the file
            // checks. The repository type decides which file types are allowed.
            checkMustFilesParams(msg, repoType, fileInfos);
            // fileInfos is non-empty at this point, because checkMustFilesParams raised an error
            // on a null or empty list.
            int size = fileInfos.size();
            // The entry ids are taken from the gai_repo_info id sequence, one per file, and ids[i]
            // belongs to fileInfos.get(i).
            long[] ids = ORM.create().genLongIds("gai_repo_info", size);
            // FID is the parent repository id and FENTRYID is the new entry id. insertOneFile
            // binds its values in exactly this column order.
            String sql = "INSERT INTO T_GAI_REPO_DOC_MANAGE (FID,FENTRYID,FFILENAME,FFILESTATUS,FFILEPATH,FFILESIZE,FFILETYPE,FCREATEDATE,FFILESOURCE) VALUES (?,?,?,?,?,?,?,?,?)";
            for (int i = 0; i < fileInfos.size(); i++) {
                GaiRepoCreateParams.RepoFileParam fileParam = fileInfos.get(i);
                insertOneFile(repoId, repoType, ids[i], sql, fileParam);
            }

            // The task is dispatched only after all the rows exist, and file_total is read again
            // afterwards because repo_select_field does not include it.
            boolean start = RepoDispatchService.dispatchTask(repoId);
            DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "file_total", new QFilter[]{
                    new QFilter("id", "=", repoId)
            });
            int repoFileTotal = repo.getInt("file_total");
            // Both branches write the same total. For example, with file_total 3 and 2 new files,
            // ffiletotal becomes 5, and only the status differs: "B" when the task started, "D"
            // when it did not.
            if (start) {
                //状态改为执行中
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,ffiletotal=? where fid = ?", new Object[]{"B", repoFileTotal + size, repoId});
            } else {
                //状态改为知识库创建异常
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,ffiletotal=? where fid = ?", new Object[]{"D", repoFileTotal + size, repoId});
                // By this point the status and the new total are already written, so a failed
                // dispatch leaves the inserted entries counted.
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_TASK_ERR);
            }
            return Boolean.TRUE;
        });
    }

    /**
     * Removes a repository: first its chunks and vectors through RepoService, then the header
     * through the entity metadata delete. The repository must exist and must not be in status "B".
     */
    public static boolean deleteRepoById(RepoServiceCallType callType, long repoId) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-删除知识库", "RagHelper_5", "ai-gai-core"),
                callType), repoId, key -> {
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[]{
                    new QFilter("id", "=", key)
            });
            checkExistAndRunning(repoObj);
            // The flag is true only when repo_source equals "dev", ignoring case. Repositories
            // created by this class use "ms" or "ms_db", so they pass false.
            boolean del = "dev".equalsIgnoreCase(repoObj.getString("repo_source")) ? true : false;
            RepoService.delRepoChunkAndVectorByIds(new Object[]{key},del);

            // The delete goes through the entity type with the id as key, so the entries stored
            // under gai_repo_info are handled by the metadata delete and not by the SQL used
            // elsewhere in this class.
            IDataEntityType repoEntityType = EntityMetadataCache.getDataEntityType("gai_repo_info");
            DeleteServiceHelper.delete(repoEntityType, new Object[]{key});
            return Boolean.TRUE;
        });
    }

    /**
     * The order is fixed: full-text entries and vectors (looked up through chunk ids), then chunks,
     * then entry paths (dev source only), entry rows, the recount, physical files, and finally the
     * status refresh.
     * Chunk ids and paths must be read before their rows are deleted.
     */
    public static boolean deleteRepoFiles(RepoServiceCallType callType, GaiRepoDelFileParams delFileParams) {
        // Requires a positive repoId and at least one file id. The repository must exist and must
        // not be in status "B".
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-删除知识库中文件", "RagHelper_6", "ai-gai-core"),
                callType), delFileParams, params -> {
            long repoId = params.getRepoId();
            long[] fileIds = params.getFileIds();
            if (repoId <= 0 || fileIds == null || fileIds.length <= 0) {
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_PARAMS_ERR);
            }
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[]{
                    new QFilter("id", "=", repoId)
            });
            checkExistAndRunning(repoObj);
            String indexMethod = repoObj.getString("index_method");
            // The index model and metric type read from the header select the vector store that
            // holds this repository's vectors.
            LLM llm = LLM.parse(indexMethod);
            // 删除向量数据
            String metricType = repoObj.getString("metric_type");
            VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
            //先查文本块，再根据文本块删除向量数据
            DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{
                    new QFilter("repoid", "=", repoId).and("fileid", "in", fileIds)
            });
            // Only chunk ids that exist for these files reach the stores. If no chunk rows are
            // found, the full-text and vector deletes are both skipped, but the entry rows are
            // still deleted.
            if (dids != null) {
                List<Long> ids = dids.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
                logger.info("【GPT-RAG-微服务服务】删除知识库中文件,块IDS:{}", ids);
                if (!ids.isEmpty()) {
                    if (repoObj.getBoolean("isfulltext")) {
                        // Full-text data is deleted by repository id and file ids, not by chunk
                        // ids. The primitive long[] is boxed because the parameter takes Long[].
                        RepoFulltextDeleteParam deleteParam = new RepoFulltextDeleteParam(repoId, Arrays.stream(fileIds).boxed().toArray(Long[]::new));
                        long fulltextDel = RepoFulltextServiceHelper.getInstance().deleteByQuery(deleteParam);
                        logger.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},fileIds:{}", fulltextDel, repoId, Arrays.toString(fileIds));
                    }
                    // The flag from MilvusService decides between the VDBServiceManager store and
                    // the MilvusService executor. Both receive the same chunk id list.
                    if (MilvusService.enableVDB()) {
                        VDBServiceManager.getStore(llm, vectorMetricType).delByIdList(ids);
                    } else {
                        MilvusService.getExecutor(llm, vectorMetricType).delByIdList(ids);
                    }
                }
            }
            // 删除文件块
            DeleteServiceHelper.delete("gai_text_chunk",
                    new QFilter[]{new QFilter("repoid", "=", repoId).and("fileid", "in", fileIds)});

            String repoSource = repoObj.getString("repo_source");
            // 文件分录删除前先取出原文件路径
            DynamicObjectCollection repoObjPaths = null;
            // Paths are read before the entry rows are deleted, and only for "dev" repositories.
            // For other sources repoObjPaths stays null.
            if ("dev".equalsIgnoreCase(repoSource)) {
                repoObjPaths = QueryServiceHelper.query("gai_repo_info", "doc_manage.file_path", new QFilter[]{
                        new QFilter("id", "=", repoId).and("doc_manage.id", "in", fileIds)
                });
            }

            // 删除文件分录
            StringBuilder sql = new StringBuilder();
            // For example, fileIds [7, 9] produce "delete t_gai_repo_doc_manage where fid = ? and
            // fentryid in (?,?)", with the parameters [repoId, 7, 9] filled in below.
            sql.append("delete t_gai_repo_doc_manage ");
            sql.append("where fid = ? ");
            sql.append("and fentryid in (");
            sql.append(String.join(",", Collections.nCopies(fileIds.length, "?")));
            sql.append(')');
            Object[] sqlParams = new Object[fileIds.length + 1];
            sqlParams[0] = repoId;
            for (int i = 0; i < fileIds.length; i++) {
                sqlParams[i + 1] = fileIds[i];
            }
            DB.execute(DBRoute.of("aidb"), sql.toString(), sqlParams);
            // The remaining entries are counted instead of subtracting fileIds.length, so ids that
            // did not belong to this repository do not reduce file_total.
            String docCountSql = "select count(1)  from t_gai_repo_doc_manage  where fid=? ";
            int totalCount = DB.query(DBRoute.of("aidb"), docCountSql, new Object[]{repoId},
                    resultSet -> {
                        // A count query always returns exactly one row, so calling next once
                        // positions the cursor on the result.
                        resultSet.next();
                        return resultSet.getInt(1);
                    });
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set ffiletotal=? where fid = ?", new Object[]{totalCount, repoId});

            // The stored files are removed only for "dev" repositories, after their entries are
            // gone, using the paths read earlier.
            if ("dev".equalsIgnoreCase(repoSource)) {
                //删除文件
                if (repoObjPaths != null) {
                    for (DynamicObject repoObjPath : repoObjPaths) {
                        String path = repoObjPath.getString("doc_manage.file_path");
                        FileServiceFactory.getAttachmentFileService().delete(path);
                    }
                }
            } else {
                logger.info("【GPT-RAG-微服务服务】删除知识库中文件，非开发平台创建来源，不处理原文件");
            }
            //处理任务完成后状态更新
            RepoService.updateRepoStatus(llm, repoId);

            return Boolean.TRUE;
        });
    }

    /**
     * Creates a "qa" repository with the customize strategy. Each group becomes a doc_manage
     * entry, and each of its data items becomes a chunk row. Without groups the repository is only
     * saved. With groups an embedding task is started and the status becomes "B" or "D".
     */
    public static RepoDataInfo createRepoByDatabase(RepoServiceCallType callType, GaiRepoCreateDBParams params) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-创建问答知识库-DB型", "RagHelper_7", "ai-gai-core"),
                callType), params, key -> {
            RequestContext rc = RequestContext.get();
            long currUserId = rc.getCurrUserId();
            String repoName = params.getName();
            long useOrg = params.getUseOrg();
            String indexMethod = params.getIndexMethod();
            String desc = params.getDesc();
            String metricType = params.getMetricType();
            // The type and strategy are fixed here, so the caller cannot supply them, and no
            // identifier or pre-processing settings are stored.
            String repoType = "qa";
            //只用定制化
            String chunkStrategy = RepoChunkStrategy.CUSTOMIZE.getType();
            List<GaiRepoCreateDBParams.RepoGroupDataInfoParam> groupInfos = params.getGroupInfos();
            // Unlike createRepo, a non-empty index method is kept without checking it against the
            // usable models. Only an empty one is replaced by the first usable model.
            List<GaiEmbeddingData> useableEmbeddings = getGaiUseableEmbedding();
            if (useableEmbeddings == null || useableEmbeddings.isEmpty()) {
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_EMBEDDING_LLM_ERR);
            }
            if (StringUtils.isEmpty(indexMethod)) {
                indexMethod = useableEmbeddings.get(0).getNumber();
            }
            if (params.isEnableFT()) {
                RepoFulltextServiceHelper.getInstance().initRepoIndex();
            }
            //创建一个问答知识库
            DynamicObject repoInfo = BusinessDataServiceHelper.newDynamicObject("gai_repo_info");
            String repoNumber = CodeRuleServiceHelper.getNumber(repoInfo.getDataEntityType().getName(), repoInfo, null);
            long repoId = ORM.create().genLongId("gai_repo_info");
            repoInfo.set("id", repoId);
            repoInfo.set("name", repoName);
            repoInfo.set("number", repoNumber);
            repoInfo.set("useorg", useOrg);
            repoInfo.set("type", repoType);
            repoInfo.set("chunk_strategy", chunkStrategy);
            repoInfo.set("creator", currUserId);
            repoInfo.set("desc", desc);
            repoInfo.set("metric_type", StringUtils.isEmpty(metricType) ? "l2" : metricType);

            repoInfo.set("enable", "1");
            repoInfo.set("index_method", indexMethod);
            repoInfo.set("isfulltext", params.isEnableFT());
            repoInfo.set("status", "A");
            // The source "ms_db" is not "dev", so later deletes never remove stored files for this
            // repository.
            repoInfo.set("repo_source", "ms_db");
            // file_total counts groups, and each group takes one doc_manage entry.
            repoInfo.set("file_total",groupInfos!=null?groupInfos.size():0);

            //分组数据
            RepoDataInfo repoDataInfo = new RepoDataInfo(repoId, repoNumber, repoName);
            DynamicObjectCollection docs = repoInfo.getDynamicObjectCollection("doc_manage");
            logger.info("【GPT-微服务服务】创建问答知识库-业务数据型-入库开始，repoId:{}", repoId);
            if (groupInfos != null && groupInfos.size() > 0) {
                List<GaiRepoGroupData> resultGroupDatas = new ArrayList<>(groupInfos.size());
                for (GaiRepoCreateDBParams.RepoGroupDataInfoParam f : groupInfos) {
                    DynamicObject doc = docs.addNew();
                    // The group id is drawn from the gai_text_chunk sequence and set as the entry
                    // id. The chunks below store it as fileId, which the group delete methods
                    // later filter on.
                    long groupId = DB.genLongId("gai_text_chunk");
                    doc.set("id", groupId);
                    doc.set("file_name", f.getGroupName());
                    doc.set("file_status", "A");
                    doc.set("file_source", "db");
                    doc.set("file_type", "db");
                    //插入块数据
                    List<Chunk> chunks = new ArrayList<>(10);
                    List<GaiRepoCreateDBParams.RepoDatabase> groupDatas = f.getGroupDatas();
                    // The result reports each group with status "A", matching the file_status set
                    // on its entry.
                    resultGroupDatas.add(new GaiRepoGroupData(groupId, f.getGroupName(), "A"));
                    for (int i = 0; i < groupDatas.size(); i++) {
                        GaiRepoCreateDBParams.RepoDatabase repoDatabase = groupDatas.get(i);
                        Chunk chunk = new Chunk();
                        chunk.setRepositoryId(repoId);
                        chunk.setFileId(groupId);
                        chunk.setBusinessId(repoDatabase.getBusinessId());
                        chunk.setSource("db");
                        chunk.setChunk(repoDatabase.getChunk());
                        chunks.add(chunk);
                        ChunkService.batchConditionInsert(chunks);
                    }
                    ChunkService.batchInsert(chunks);
                }
                // The header and its group entries are saved after their chunk rows are written,
                // and before the embedding task is requested.
                SaveServiceHelper.save(new DynamicObject[]{repoInfo});
                logger.info("【GPT-微服务服务】创建问答知识库-业务数据型-入库完成，repoId:{}", repoId);
                repoDataInfo.setGroupDatas(resultGroupDatas);

                // The embedding task is started for the model named by indexMethod. A false result
                // leaves the saved repository with status "D" and raises an error.
                LLM llm = LLM.parse(indexMethod);
                boolean start = RepoDispatchService.addEmbeddingTaskByDB(repoId, llm);
                if (!start) {
                    //状态改为知识库创建异常
                    DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
                    throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_TASK_ERR));
                } else {
                    //状态改为执行中
                    DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"B", repoId});
                    logger.info("【GPT-微服务服务】问答知识库-业务数据型，repoId:{}-任务启动成功", repoId);
                }
            } else {
                /**
                 * 无分组数据时知识库只创建不需要向量化，状态为A
                 */
                SaveServiceHelper.save(new DynamicObject[]{repoInfo});
                logger.info("【GPT-微服务服务】创建问答知识库-业务数据型-入库完成，repoId:{}", repoId);
            }

            // The returned object holds the id, number and name. Group data is attached only when
            // groups were given.
            return repoDataInfo;
        });
    }

    /**
     * Adds new groups to an existing database repository. Each group gets one entry row and its
     * chunk rows. The method then starts an embedding task and raises file_total by the number of
     * groups. It returns the new group ids with status "A".
     */
    public static AddRepoGroupDatasVO addRepoGroupDatas(RepoServiceCallType callType, GaiRepoAddGroupDataParams params) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-新增知识库-DB型分组数据", "RagHelper_8", "ai-gai-core"),
                callType), params, key -> {
            long repoId = params.getRepoId();
            List<GaiRepoCreateDBParams.RepoGroupDataInfoParam> groupInfos = params.getGroupInfos();
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[]{
                    new QFilter("id", "=", repoId)
            });
            checkExistAndRunning(repoObj);
            StringBuilder msg = new StringBuilder();
            // The group checks raise one error that lists every failed rule, before any id is
            // generated or any row is written.
            checkMustGroupInfosParams(msg, groupInfos);
            AddRepoGroupDatasVO addRepoGroupDatasVO = new AddRepoGroupDatasVO();
            addRepoGroupDatasVO.setRepoId(repoId);
            int size = groupInfos.size();
            List<GaiRepoGroupData> groupDatas = new ArrayList<>(size);
            // Here the group ids come from the gai_repo_info sequence, while createRepoByDatabase
            // draws them from gai_text_chunk. In both cases the same id becomes the entry's
            // FENTRYID and the chunks' fileId.
            long[] ids = ORM.create().genLongIds("gai_repo_info", size);
            for (int i = 0; i < groupInfos.size(); i++) {
                GaiRepoCreateDBParams.RepoGroupDataInfoParam groupDataInfoParam = groupInfos.get(i);
                insertOneGroupData(repoId, ids[i], groupDataInfoParam);// insert the group table and group chunk table
                groupDatas.add(new GaiRepoGroupData(ids[i], groupDataInfoParam.getGroupName(), "A"));
            }
            addRepoGroupDatasVO.setGroupDatas(groupDatas);
            String indexMethod = repoObj.getString("index_method");
            LLM llm = LLM.parse(indexMethod);
            // The task uses the model stored on the repository, not one given in the request.
            boolean start = RepoDispatchService.addEmbeddingTaskByDB(repoId, llm);
            //update repo total status
            DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "file_total", new QFilter[]{
                    new QFilter("id", "=", repoId)
            });
            // For example, 4 existing groups plus 3 added gives ffiletotal 7, whether or not the
            // task started.
            int repoFileTotal = repo.getInt("file_total");
            if (start) {
                //状态改为执行中
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,ffiletotal=? where fid = ?", new Object[]{"B", repoFileTotal + size, repoId});
            } else {
                //状态改为知识库创建异常
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,ffiletotal=? where fid = ?", new Object[]{"D", repoFileTotal + size, repoId});
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_TASK_ERR);
            }

            return addRepoGroupDatasVO;
        });
    }

    /**
     * Appends chunks to one existing group. repoId, groupId and a non-empty chunk list are
     * required, and each missing value raises its own error. The group is marked "B", the chunks
     * are inserted, and an embedding task is started for the repository.
     */
    public static boolean addRepoGroupChunkDatas(RepoServiceCallType callType, GaiDBRepoAddGroupChunkDataParams params) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-新增知识库-DB型分块数据", "RagHelper_9", "ai-gai-core"),
                callType), params, key -> {
            Long repoId = params.getRepoId();
            Long groupId = params.getGroupId();
            List<GaiRepoCreateDBParams.RepoDatabase> groupChunks = params.getGroupChunks();
            if (repoId == null) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("知识库不为空", "RagHelper_10", "ai-gai-core")));
            }
            if (groupId == null) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("知识库分组ID不为空", "RagHelper_11", "ai-gai-core")));
            }
            if (groupChunks == null || groupChunks.size() <= 0) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("知识库块数据不为空", "RagHelper_12", "ai-gai-core")));
            }
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[]{
                    new QFilter("id", "=", repoId)
            });
            checkExistAndRunning(repoObj);
            // Only FENTRYID is used to set the group's entry status, and this happens before its
            // chunks are inserted.
            DB.update(DBRoute.of("aidb"), "update t_gai_repo_doc_manage set ffilestatus=?  where fentryid=?", new Object[]{"B", groupId});
            addDBGroupChunk(repoId, groupId, groupChunks);//insert the group chunk table

            String indexMethod = repoObj.getString("index_method");
            LLM llm = LLM.parse(indexMethod);
            // The repository status becomes "B" if the task started and "D" if not. In the "D"
            // case the group entry keeps the "B" set above.
            boolean start = RepoDispatchService.addEmbeddingTaskByDB(repoId, llm);
            if (start) {
                //状态改为执行中
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"B", repoId});
            } else {
                //状态改为知识库创建异常
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=? where fid = ?", new Object[]{"D", repoId});
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_TASK_ERR);
            }
            return Boolean.TRUE;
        });
    }

    /**
     * Lists the groups of a database repository as id, name and status. When exactly one row comes
     * back, it is kept only if it carries an id, name or status. When several rows come back, all
     * of them are kept.
     */
    public static List<GaiRepoGroupData> queryRepoGroupDatasInfo(RepoServiceCallType callType, long repoId) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-查询知识库-DB型列表信息", "RagHelper_13", "ai-gai-core"),
                callType), repoId, key -> {
            DynamicObjectCollection repoObjs = QueryServiceHelper.query("gai_repo_info", repo_file_select_field, new QFilter[]{
                    new QFilter("id", "=", key)
            });
            List<GaiRepoGroupData> files;
            if (repoObjs != null && repoObjs.size() == 1) {
                files = new ArrayList<>(repoObjs.size());
                for (DynamicObject repoObj : repoObjs){
                    //doc_manage.id
                    Long fileId = repoObj.getLong("doc_manage.id");
                    //doc_manage.file_name
                    String name = repoObj.getString("doc_manage.file_name");
                    //doc_manage.file_status
                    String status = repoObj.getString("doc_manage.file_status");
                    // For example, a single row with id 0, an empty name and an empty status is
                    // dropped, and the result is an empty list. A row with id 0 but a name is
                    // kept.
                    if (fileId != 0L || !StringUtils.isEmpty(name) || !StringUtils.isEmpty(status)) {
                        GaiRepoGroupData repoFileDTO = new GaiRepoGroupData(fileId, name, status);
                        files.add(repoFileDTO);
                    }
                }
            } else if (repoObjs != null && repoObjs.size() > 1) {
                files = new ArrayList<>(repoObjs.size());
                for (DynamicObject repoObj : repoObjs){
                    //doc_manage.id
                    Long fileId = repoObj.getLong("doc_manage.id");
                    //doc_manage.file_name
                    String name = repoObj.getString("doc_manage.file_name");
                    //doc_manage.file_status
                    String status = repoObj.getString("doc_manage.file_status");
                    GaiRepoGroupData repoFileDTO = new GaiRepoGroupData(fileId, name, status);
                    files.add(repoFileDTO);
                }
            } else {
                files = Collections.emptyList();
            }
            return files;
        });
    }

    /**
     * Deletes whole groups: full-text data and vectors for their chunks, then the chunk rows, then
     * the entry rows. It then recounts file_total and refreshes the status. On any exception, the
     * groups are marked "H", the repository is marked "D", and the exception is thrown again.
     */
    public static boolean deleteRepoGroupDatas(RepoServiceCallType callType, GaiRepoDelGroupParams delGroupParams) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-删除知识库-DB型中分组数据", "RagHelper_14", "ai-gai-core"),
                callType), delGroupParams, params -> {
            Long repoId = params.getRepoId();
            Long[] groupIds = params.getGroupIds();
            if (repoId <= 0 || groupIds == null || groupIds.length <= 0) {
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_PARAMS_ERR);
            }
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[]{
                    new QFilter("id", "=", repoId)
            });
            checkExistAndRunning(repoObj);
            String indexMethod = repoObj.getString("index_method");
            boolean isfulltext=repoObj.getBoolean("isfulltext");
            LLM llm = LLM.parse(indexMethod);
            // 删除向量数据
            String metricType = repoObj.getString("metric_type");
            VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
            //先查文本块，再根据文本块查出 向量数据 并 删除
            DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{
                    new QFilter("repoid", "=", repoId).and("fileid", "in", groupIds)
            });
            // The chunk ids are collected before anything is deleted, because the vector stores
            // delete by chunk id.
            List<Long> ids = dids.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            logger.info("【RAG】向量数据待删除，IDS:{}", ids);
            // Everything from the store deletes to the status refresh runs inside this try, so a
            // failure in any step gets the same "H"/"D" marking.
            try {
                if (ids != null && ids.size() > 0) {
                    // 启用全文检索时先删除ES数据
                    if (isfulltext){
                        // Here the full-text delete takes the boxed group ids directly, since they
                        // are already Long[].
                        RepoFulltextDeleteParam deleteParam=new RepoFulltextDeleteParam(repoId,groupIds);
                        long fulltextDel=RepoFulltextServiceHelper.getInstance().deleteByQuery(deleteParam);
                        logger.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},groupIds:{}",fulltextDel,repoId,groupIds);
                    }
                    logger.info("【知识库】删除-向量数据 repoId:{},groupIds:{},ids:{}", repoId, groupIds, JsonUtil.toJson(ids));
                    boolean milvusDel;
                    if (MilvusService.enableVDB()) {
                        logger.info("delete Repo Group Datas data bos-vdb");
                        milvusDel = VDBServiceManager.getStore(llm, vectorMetricType).delByIdList(ids);
                    } else {
                        logger.info("delete Repo Group Datas data gai-vdb");
                        milvusDel = MilvusService.getExecutor(llm, vectorMetricType).delByIdList(ids);
                    }
                    // A false result from the vector store is turned into a KDException. The catch
                    // below handles it, so the chunk and entry rows are kept when the vector
                    // delete fails.
                    if (!milvusDel) {
                        throw new KDException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_DEL_ERR, ResManager.loadKDString("文件-向量值删除失败，检查向量库服务", "RagHelper_15", "ai-gai-core")));
                    }
                    logger.info("【知识库】删除-文件 repoId:{},groupIds:{}", repoId, groupIds);
                    // 删除文件块
                    DeleteServiceHelper.delete("gai_text_chunk",
                            new QFilter[]{new QFilter("fileid", "in", groupIds)});
                } else {
                    // When no chunks are found, the store and chunk deletes are skipped, but the
                    // group entries are still deleted and counted below.
                    logger.info("知识库[{}]文本块数为0", repoId);
                }
                // 删除分组分录
                StringBuilder sql = new StringBuilder();
                sql.append("delete t_gai_repo_doc_manage ");
                sql.append("where fid = ? ");
                sql.append("and fentryid in (");
                sql.append(String.join(",", Collections.nCopies(groupIds.length, "?")));
                sql.append(')');
                Object[] sqlParams = new Object[groupIds.length + 1];
                sqlParams[0] = repoId;
                for (int i = 0; i < groupIds.length; i++) {
                    sqlParams[i + 1] = groupIds[i];
                }
                DB.execute(DBRoute.of("aidb"), sql.toString(), sqlParams);
                String docCountSql = "select count(1)  from t_gai_repo_doc_manage  where fid=? ";
                int totalCount = DB.query(DBRoute.of("aidb"), docCountSql, new Object[]{repoId},
                        resultSet -> {
                            resultSet.next();
                            return resultSet.getInt(1);
                        });
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set ffiletotal=? where fid = ?", new Object[]{totalCount, repoId});

                //处理任务完成后状态更新
                RepoService.updateRepoStatus(llm, repoId);
            } catch (Exception e) {
                // The message loaded from resources carries the original exception text in its %s
                // placeholder, and it is stored on the affected group entries.
                String errmsg = String.format(ResManager.loadKDString("数据删除异常,请检查相关服务,%s", "RagHelper_16", "ai-gai-core"), e.getMessage());
                logger.error(errmsg, e);
                RepoService.updateRepoDocSqlStatus(repoId, groupIds, "H", errmsg);
                DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?", new Object[]{"D",
                        new Timestamp(System.currentTimeMillis()), repoId});
                // The exception is thrown again after marking, so GaiMService.execute and the
                // caller still see the failure.
                throw e;
            }

            return Boolean.TRUE;
        });
    }

    /**
     * Deletes chosen chunks within one group. repoId, groupId and at least one chunk id are
     * required. After checking the repository, it deletes full-text data, vectors and chunk rows,
     * then refreshes the status.
     */
    public static boolean deleteDBRepoChunkDatas(RepoServiceCallType callType, GaiDBRepoDelChunkParams delChunkParams) {
        return GaiMService.execute(String.format(ResManager.loadKDString("%s-删除知识库-DB型中块数据", "RagHelper_17", "ai-gai-core"),
                callType), delChunkParams, params -> {
            Long repoId = params.getRepoId();
            Long groupId = params.getGroupId();
            Long[] chunkIds = params.getChunkIds();
            if (repoId == null) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("知识库不为空", "RagHelper_10", "ai-gai-core")));
            }
            if (groupId == null) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("知识库分组ID不为空", "RagHelper_11", "ai-gai-core")));
            }
            if (chunkIds == null || chunkIds.length <= 0) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("知识库块ID不为空", "RagHelper_18", "ai-gai-core")));
            }
            DynamicObject repoObj = QueryServiceHelper.queryOne("gai_repo_info", repo_select_field, new QFilter[]{
                    new QFilter("id", "=", repoId)
            });
            checkExistAndRunning(repoObj);
            boolean isfulltext=repoObj.getBoolean("isfulltext");
            String indexMethod = repoObj.getString("index_method");
            String metricType = repoObj.getString("metric_type");
            VectorMetricType vectorMetricType = VectorMetricType.parse(metricType);
            LLM llm = LLM.parse(indexMethod);
            //先查文本块，再根据文本块查出 向量数据 并 删除
            DynamicObjectCollection dids = QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{
                    new QFilter("repoid", "=", repoId).and("fileid", "=", groupId).and("id", "in", chunkIds)
            });
            List<Long> ids = dids.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            logger.info("【RAG】知识库向量数据待删除，IDS:{}", ids);
            // When no chunk ids match, nothing is deleted, but the status refresh below still
            // runs.
            if (!ids.isEmpty()) {
                if (isfulltext){
                    // The full-text delete is narrowed by repository, the single group and the
                    // requested chunk ids.
                    RepoFulltextDeleteParam deleteParam=new RepoFulltextDeleteParam(repoId,new Long[]{groupId},chunkIds);
                    long fulltextDel=RepoFulltextServiceHelper.getInstance().deleteByQuery(deleteParam);
                    logger.info("【知识库】删除-ES数据,执行数：{} ,repoId:{},groupId:{},chunkIds:{}",fulltextDel,repoId,new Long[]{groupId},chunkIds);
                }
                boolean milvusDel = false;
                if (MilvusService.enableVDB()) {
                    milvusDel = VDBServiceManager.getStore(llm, vectorMetricType).delByIdList(ids);
                } else {
                    milvusDel = MilvusService.getExecutor(llm, vectorMetricType).delByIdList(ids);
                }
                // When the vector delete fails, the group is marked "H" and the repository "D"
                // with the current time, and an error is raised. The chunk rows stay in place.
                if (!milvusDel) {
                    String errMsg = ResManager.loadKDString("分组中块数据-向量值删除失败，请检查向量库服务", "RagHelper_19", "ai-gai-core") + "";
                    RepoService.updateRepoDocSqlStatus(repoId, new Long[]{groupId}, "H", errMsg);
                    DB.update(DBRoute.of("aidb"), "update t_gai_repo_info set fstatus=?,fmodifytime=? where fid = ?",
                            new Object[]{"D", new Timestamp(System.currentTimeMillis()),
                                    repoId});
                    throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_DEL_ERR, errMsg));
                }
                logger.info("【RAG】知识库删除-块数据 repoId:{},groupId:{},chunkIds:{}", repoId, groupId, JsonUtil.toJson(ids));
                // 删除文件块
                DeleteServiceHelper.delete("gai_text_chunk",
                        new QFilter[]{new QFilter("repoid", "=", repoId).and("fileid", "=", groupId).and("id", "in",
                                chunkIds)});
            }
            // The status refresh runs whether or not any chunk matched, and uses the model stored
            // on the repository.
            RepoService.updateRepoStatus(llm, repoId);
            return Boolean.TRUE;
        });
    }

    /**
     * Collects the names of invalid create parameters in one builder. The name, type, org and
     * identifier problems are raised only through the closing checkMustFilesParams call. For
     * example, an empty name with valid files raises the message "repoName," followed by the
     * localized "参数不合规" suffix.
     */
    private static void checkMustParams(String repoName, String repoType, long useOrg, List<GaiRepoCreateParams.RepoFileParam> fileInfos, String chunkStrategy,String indexMethod,int chunkMaxLength,String identifierType,String identifierContent) {
        StringBuilder msg = new StringBuilder();
        if (StringUtils.isEmpty(repoName)) {
            msg.append("repoName,");
        }
        if (StringUtils.isEmpty(repoType)) {
            msg.append("type,");
        }
        // An empty strategy is not reported here. A non-empty one must be fixed-length, customize
        // or identifier.
        if (!StringUtils.isEmpty(chunkStrategy)) {
            if (!(RepoChunkStrategy.BASE_FIXED_LENGTH.getType().equals(chunkStrategy) || RepoChunkStrategy.CUSTOMIZE.getType().equals(chunkStrategy) || RepoChunkStrategy.IDENTIFIER.getType().equals(chunkStrategy))) {
                msg.append("chunkStrategy,");
            }
        }
        List<String> propList=new ArrayList<>();
        propList.add("number");
        // The org is treated as valid only if a lookup of its "number" property returns a
        // non-empty map. For example, a useOrg of 0 that resolves to nothing adds "useOrg,".
        Map<String,Object> orgInfo = OrgUnitServiceHelper.getOrgProperty(useOrg, propList);
        if (orgInfo==null || orgInfo.isEmpty()) {
            msg.append("useOrg,");
        }
        //若课件分段方式为分段标识符，校验标识符参数及长度规则
        if(RepoChunkStrategy.IDENTIFIER.getType().equals(chunkStrategy)){
            checkIdentifierParams(msg,indexMethod,chunkMaxLength,identifierType,identifierContent);
        }
        checkMustFilesParams(msg, repoType, fileInfos);
    }

    /**
     * Appends to the caller's builder and never throws by itself. The caller raises the error
     * later through checkMustFilesParams.
     */
    private static void checkIdentifierParams(StringBuilder msg,String indexMethod,int chunkMaxLength,String identifierType,String identifierContent){

        if(identifierType.equals(custom) || identifierType.equals(preset)){

            // Only the first rule for the IDENTIFIER strategy whose model number equals
            // indexMethod is used. If no rule matches, chunkMaxLength is not range-checked. For
            // example, if a rule allowed 100 to 1000, a length of 50 or 1200 is reported, while
            // 100 and 1000 pass.
            RepoChunkEmbeddingRule[] rules = RepoChunkEmbeddingRule.VALUE;
            for(RepoChunkEmbeddingRule rule:rules){
                if(rule.getChunkStrategy()==RepoChunkStrategy.IDENTIFIER && indexMethod.equals(rule.getLlm().getNumber())){
                    if(chunkMaxLength>rule.getMaxSize() || chunkMaxLength<rule.getMinSize()){
                        msg.append(String.format(ResManager.loadKDString("[不支持的chunkMaxLength，对于 %1$s ，chunkMaxLength取值范围需在 %2$d 和 %3$d 之间]," , "RagHelper_20", "ai-gai-core"), indexMethod, rule.getMinSize(), rule.getMaxSize()));
                    }
                    break;
                }
            }
            // Preset content must equal the identifier of one of the RepoPreIdentifierRule.VALUES.
            // createRepo later maps that same content with forIdentifier.
            if(identifierType.equals(preset)){
                boolean isvaild=false;
                for(RepoPreIdentifierRule rule:RepoPreIdentifierRule.VALUES){
                    if(rule.getIdentifier().equals(identifierContent)){
                        isvaild=true;
                        break;
                    }
                }
                if(!isvaild){
                    msg.append(ResManager.loadKDString("[没有对应的预置标识符与identifierContent匹配]," , "RagHelper_21", "ai-gai-core"));
                }
            }
            else{
                // Custom content of 21 characters or more is reported, and content of exactly 20
                // passes.
                if(identifierContent.length()>20){
                    msg.append(ResManager.loadKDString("[自定义标识符identifierContent长度需小于20]," , "RagHelper_22", "ai-gai-core"));
                }
            }
        }
        else{
            msg.append("identifierType,");
        }
    }

    private static void checkMustGroupInfosParams(StringBuilder msg, List<GaiRepoCreateDBParams.RepoGroupDataInfoParam> groupInfos) {
        if (groupInfos == null || groupInfos.isEmpty()) {
            msg.append(ResManager.loadKDString("groupInfos不为空,", "RagHelper_23", "ai-gai-core"));
        } else {
            // allMatch means this is reported only when every group name is empty; a mix of named
            // and unnamed groups passes. The data check below works the same way, except that any
            // group with null data is always reported.
            boolean groupNameFail = groupInfos.stream().allMatch(f -> StringUtils.isEmpty(f.getGroupName()));
            if (groupNameFail) {
                msg.append(ResManager.loadKDString("数据分组名不为空,", "RagHelper_24", "ai-gai-core"));
            }
            boolean groupDatasFail = groupInfos.stream().allMatch(f -> f.getGroupDatas() == null || f.getGroupDatas().size() <= 0)
                    || groupInfos.stream().anyMatch(f -> f.getGroupDatas() == null);
            if (groupDatasFail) {
                msg.append(ResManager.loadKDString("分组数据不为空,", "RagHelper_25", "ai-gai-core"));
            }
        }
        // Errors are raised only when something was appended. The localized suffix is added to the
        // message before it is thrown.
        if (StringUtils.isNotEmpty(msg.toString())) {
            msg.append(ResManager.loadKDString("参数不合规", "RagHelper_26", "ai-gai-core"));
            GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_PARAMS_ERR, msg.toString());
        }
    }

    /**
     * Validates the file list and appends problems to the shared builder. It then raises one error
     * if the builder holds anything, including problems appended earlier by checkMustParams.
     */
    private static void checkMustFilesParams(StringBuilder msg, String repoType, List<GaiRepoCreateParams.RepoFileParam> fileInfos) {
        if (fileInfos == null || fileInfos.isEmpty()) {
            msg.append("fileInfos,");
        } else {
            // A size is valid in the range 1 to 104,857,600 bytes (100 × 1024 × 1024). For
            // example, 104,857,600 passes, while 104,857,601 and 0 are reported.
            boolean outOfRange = fileInfos.stream().anyMatch(f -> f.getFileSize() > max_file_size || f.getFileSize() <= 0);
            if (outOfRange) {
                msg.append(ResManager.loadKDString("文件大小不满足：大于0MB或小于等于100MB 要求,", "RagHelper_27", "ai-gai-core"));
            }
            // For "kd_code_gen" every file type must contain "json". For other repository types
            // every type must appear in Constant.RepoInfo.handle_file_type. One failing file is
            // enough to add the message.
            if ("kd_code_gen".equals(repoType)) {
                boolean typefail = fileInfos.stream().allMatch(f -> f.getFileType().contains("json"));
                if (!typefail) {
                    msg.append(ResManager.loadKDString("代码生成知识库，文件类型必须都为json,", "RagHelper_28", "ai-gai-core"));
                }
            } else {
                boolean typefail = fileInfos.stream().allMatch(f -> Arrays.asList(Constant.RepoInfo.handle_file_type).contains(f.getFileType()));
                if (!typefail) {
                    msg.append(ResManager.loadKDString("问答知识库，文件类型必须为：text,pdf,json,", "RagHelper_29", "ai-gai-core"));
                }
            }

        }
        if (StringUtils.isNotEmpty(msg.toString())) {
            msg.append(ResManager.loadKDString("参数不合规", "RagHelper_26", "ai-gai-core"));
            GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_PARAMS_ERR, msg.toString());
        }
    }

    /**
     * Writes one group as an entry row (status "A", type "db", source "db", created now) under
     * repoId, then builds one "db" chunk per data item with fileId set to the group id and inserts
     * them.
     */
    private static void insertOneGroupData(long repoId, long id, GaiRepoCreateDBParams.RepoGroupDataInfoParam groupDataInfoParam) {

        String sql = "INSERT INTO T_GAI_REPO_DOC_MANAGE (FID,FENTRYID,FFILENAME,FFILESTATUS,FFILETYPE,FCREATEDATE,FFILESOURCE) VALUES (?,?,?,?,?,?,?)";
        DB.update(DBRoute.of("aidb"), sql, new Object[]{repoId, id,
                groupDataInfoParam.getGroupName(),
                "A",
                "db",
                new Timestamp(System.currentTimeMillis()),
                "db"
        });
        List<GaiRepoCreateDBParams.RepoDatabase> groupDatas = groupDataInfoParam.getGroupDatas();
        List<Chunk> chunks = new ArrayList<>(10);
        for (int i = 0; i < groupDatas.size(); i++) {
            GaiRepoCreateDBParams.RepoDatabase repoDatabase = groupDatas.get(i);
            Chunk chunk = new Chunk();
            chunk.setRepositoryId(repoId);
            chunk.setFileId(id);
            chunk.setBusinessId(repoDatabase.getBusinessId());
            chunk.setSource("db");
            chunk.setChunk(repoDatabase.getChunk());
            chunks.add(chunk);
            ChunkService.batchConditionInsert(chunks);
        }
        ChunkService.batchInsert(chunks);
    }

    /**
     * Binds the values in the column order of the SQL built in addRepoFiles: repository id, entry
     * id, name, status "A", path, size, type, creation time and the derived source.
     */
    private static void insertOneFile(long repoId, String repoType, long id, String sql, GaiRepoCreateParams.RepoFileParam fileParam) {
        String currenFileSource = getFileSource(repoType, fileParam.getFileType());
        DB.update(DBRoute.of("aidb"), sql, new Object[]{repoId, id,
                fileParam.getFileName(),
                "A",
                fileParam.getFilePath(),
                fileParam.getFileSize(),
                fileParam.getFileType(),
                new Timestamp(System.currentTimeMillis()),
                currenFileSource
        });
    }

    /**
     * Builds one "db" chunk per data item for an existing group, using the groupId as fileId, so
     * the group delete methods can find these chunks by fileid.
     */
    private static void addDBGroupChunk(long repoId, long groupId, List<GaiRepoCreateDBParams.RepoDatabase> groupDatas) {
        List<Chunk> chunks = new ArrayList<>(10);
        for (int i = 0; i < groupDatas.size(); i++) {
            GaiRepoCreateDBParams.RepoDatabase repoDatabase = groupDatas.get(i);
            Chunk chunk = new Chunk();
            chunk.setRepositoryId(repoId);
            chunk.setFileId(groupId);
            chunk.setBusinessId(repoDatabase.getBusinessId());
            chunk.setSource("db");
            chunk.setChunk(repoDatabase.getChunk());
            chunks.add(chunk);
            ChunkService.batchConditionInsert(chunks);
        }
        ChunkService.batchInsert(chunks);
    }

    /**
     * Rejects a missing repository and one in status "B". Any other status, including "A" and "D",
     * lets the operation go ahead.
     */
    private static void checkExistAndRunning(DynamicObject repoObj) {
        if (repoObj != null) {
            String status = repoObj.getString("status");
            if ("B".equals(status)) {
                logger.info("【知识库】任务运行中，请完成后再操作。");
                GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_RUNNING_ERR);
            }
        } else {
            GaiExceptionUtil.throwGaiException(GaiErrorCode.RAG_REPO_EXEIT_ERR);
        }
    }

    /**
     * Lists usable embedding models in LLM enum order. createRepo and createRepoByDatabase take
     * the first entry as their default index method, so reordering the enum changes that default.
     */
    private static List<GaiEmbeddingData> getGaiUseableEmbedding() {
        LLM[] llms = LLM.values();
        List<String> instanceList = AiccService.getAiccInstanceList();
        List<GaiEmbeddingData> list = new ArrayList<>(llms.length);
        for (LLM llm :llms) {
            if (llm.isActive() && llm.getModelType() == LLM.ModelType.EMBEDDING && instanceList.contains(llm.getNumber())) {
                list.add(new GaiEmbeddingData(llm.getNumber(), llm.getName()));
            }
        }
        return list;
    }

    /**
     * Decides the file_source stored for an entry. For example, "kd_code_gen" with any file type
     * gives "code", "qa" with "application/json" gives "html", and "qa" with "pdf" gives "doc".
     */
    private static String getFileSource(String repoType, String fileType) {
        String currenFileSource;
        if ("kd_code_gen".equals(repoType)) {
            currenFileSource = "code";
        } else {
            if ("qa".equals(repoType) && fileType.contains("json")) {
                currenFileSource = "html";
            } else {
                currenFileSource = "doc";
            }
        }
        return currenFileSource;
    }

}
