/*
 * Searches a structured knowledge repository and returns matching data rows or per-cell hits. Each
 * public search entry point first checks the query, topK and similarity, then looks up the
 * repository schema. It then runs a vector search, a keyword search or both against indexes named
 * by the repository id. Candidates are optionally reranked by the configured rerank service, their
 * full rows are loaded, and field keys are renamed to field display names. Hit inner ids are
 * parsed as "<dataId>_<propertyKey>". queryNodeData instead returns level data, either locally or
 * through a remote service callback described in the schema.
 */
package kd.ai.gai.core.search.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.dto.repo.RerankerConfig;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.SearchType;
import kd.ai.gai.core.rag.service.RerankerConfigService;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.index.dto.RerankerSearchDTD;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataSearchParam;
import kd.ai.gai.core.search.index.param.structured.QureyStructuredNodeDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchStructuredDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchTargetDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchTargetDataResult;
import kd.ai.gai.core.search.index.param.structured.StructuredNodeData;
import kd.ai.gai.core.search.index.param.structured.StructuredRowData;
import kd.ai.gai.core.search.index.param.structured.StructuredSearchResultData;
import kd.ai.gai.core.search.index.param.vector.VectorDataSearchParam;
import kd.ai.gai.core.search.index.schema.KeywordIndexSchema;
import kd.ai.gai.core.search.index.schema.VectorCollectionSchema;
import kd.ai.gai.core.search.index.service.KeywordService;
import kd.ai.gai.core.search.index.service.KeywordServiceHelper;
import kd.ai.gai.core.search.index.service.VectorService;
import kd.ai.gai.core.search.index.service.VectorServiceHelper;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.rerank.RerankService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 结构化知识库检索服务
 */
public class StructuredRepoServiceHelper {
    /**
     * Shared by all static methods. Messages carry a bracketed tag that names the calling path.
     */
    private static final Log logger = LogFactory.getLog(StructuredRepoServiceHelper.class);


    /**
     * 基于repoSchemaId检索相关数据
     */
    public static StructuredRowData search(SearchStructuredDataParam searchParams) {
        logger.info("【RAG-接口服务】结构化知识库-行级数据检索-入参：{}", searchParams);
        Long repoSchemaId = searchParams.getRepoSchemaId();
        String query = searchParams.getQuery();
        int topK = searchParams.getTopK();
        float similarity = searchParams.getSimilarity();
        // All parameter checks run before any schema lookup or service call, so bad input fails
        // fast with RAG_REPO_MS_PARAMS_ERR.
        if (StringUtils.isEmpty(query)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("待检索文本内容不为空", "StructuredRepoServiceHelper_0", "ai-gai-core")));
        }
        // topK must lie in the inclusive range 1..100. For example, 0 and 101 both throw, while 1
        // and 100 pass.
        if (!(topK >= 1 && topK <= 100)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("TopK值为[1,100]", "StructuredRepoServiceHelper_1", "ai-gai-core")));
        }
        // similarity is an inclusive [0,1] threshold. It is compared against vector scores, or
        // against rerank relevance scores when reranking is on.
        if (similarity < 0.0f || similarity > 1.0f) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("similarity值为[0,1]", "StructuredRepoServiceHelper_2", "ai-gai-core")));
        }
        // 复用重排序模型
        String rerankerLLmNumber = "";
        // The reranker is resolved before searching, so a reranker that is switched off in
        // configuration makes getReranker throw before any index is queried.
        if (searchParams.isEnableReranker()) {
            rerankerLLmNumber = getReranker();
        }
        // gai_struct_repo --> gai_repo_schema
        RepoSchemaDTO repoSchema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaId(repoSchemaId);
        // The schema supplies the repository id, embedding model, search type, repo type and
        // metric type used for the rest of the request.
        Long repoId = repoSchema.getRepoId();
        String vectorModel = repoSchema.getVectorModel();
        LLM embeddingModel = LLM.parse(vectorModel);
        String searchType = repoSchema.getSearchType();
        String repoType = repoSchema.getRepoType();
        String vectorMetricTypeStr = repoSchema.getVectorMetricType();
        VectorMetricType vectorMetricType;
        // An empty metric type in the schema falls back to COSINE.
        if (StringUtils.isEmpty(vectorMetricTypeStr)) {
            vectorMetricType = VectorMetricType.COSINE;
        } else {
            vectorMetricType = VectorMetricType.parse(vectorMetricTypeStr);
        }
        // 记录来源编码，目前为老结构化知识库
        RequestContext requestContext = RequestContext.get();
        String traceId = requestContext.getTraceId();
        // The source-code cache is scoped to the current request trace id. It is written only when
        // still empty, so a value stored earlier for the same trace is kept.
        IAppCache sourceCache = EngineCache.getAppCache(EngineCache.getSourceCoceKey(traceId));
        if (StringUtils.isEmpty(sourceCache.get("sourceCode", String.class))) {
            sourceCache.put("sourceCode", "OLDREPOSTRUCTURED_" + repoId);
        }
        // Logged whether or not the cache entry above was written.
        logger.debug("来源编码->旧结构型知识库:{}", "OLDREPOSTRUCTURED_" + repoId);

        logger.info("【RAG-接口服务】结构化知识库-行级数据检索-库ID:{},类型:{},检索模型:{}", repoId, repoType, searchType);


        // Starts empty. If the schema's search type matches none of the three branches below, no
        // index is searched and searchDatas stays empty.
        List<StructuredSearchResultData> searchDatas = new ArrayList<>();
        // {'基席甲烷':{},'bb':{},'id':123}
        List<Map<String, Object>> usrSearchDatas;
        // Search types are matched against the enum names without regard to case.
        if (SearchType.VECTOR.toString().equalsIgnoreCase(searchType)) {
            // 向量检索
            searchDatas = vectorSearchBuild(repoId, vectorMetricType, query, topK, similarity, embeddingModel);
        } else if (SearchType.KEYWORD.toString().equalsIgnoreCase(searchType)) {
            // 全文检索
            searchDatas = keywordSearchBulid(repoId, query, topK);

        } else if (SearchType.HYBRID.toString().equalsIgnoreCase(searchType)) {
            // 混合检索
            List<StructuredSearchResultData> vectorSearchDatas = vectorSearchBuild(repoId, vectorMetricType, query, topK, 0.0F, embeddingModel);
            List<StructuredSearchResultData> keywordSearchDatas = keywordSearchBulid(repoId, query, topK);
            // The vector call above passes a 0 threshold, so all of its hits are kept. Vector hits
            // go first, then keyword hits. A row found by both stays twice here and is collapsed
            // later by distinct dataId or by the reranker.
            searchDatas.addAll(vectorSearchDatas);
            searchDatas.addAll(keywordSearchDatas);
        }
        // With reranking, a null result means there were no candidates and yields an empty list.
        // Otherwise the rows are those with at least one chunk scoring at or above similarity.
        if (searchParams.isEnableReranker()) {
            RerankerSearchDTD rerankerDTD = rerankerSearchDatas(repoSchema, rerankerLLmNumber, query, searchDatas, topK, similarity);
            // 无检索数据时不执行重排，结果为空
            usrSearchDatas = rerankerDTD != null ? rerankerDTD.getMetaDatas() : new ArrayList<>();
        } else {
            // Without reranking, hit scores are dropped. Only the distinct row ids are kept, and
            // the rows are loaded in one query.
            List<Long> dataIds = searchDatas.stream().map(o -> o.getDataId()).distinct().collect(Collectors.toList());
            usrSearchDatas = KnowledgeRepoServiceHelper.getDataService().queryRepoData(repoSchema, dataIds);

        }
        // schema 键值对，字段Key作为键，字段Name作为值
        List<RepoSchemaDTO.SchemaField> fields = repoSchema.getFields();
        // Maps field key to field name. Collectors.toMap throws IllegalStateException if two
        // fields share a key.
        Map<String, String> fieldPropertyMap = fields.stream().collect(Collectors.toMap(RepoSchemaDTO.SchemaField::getFieldKey, RepoSchemaDTO.SchemaField::getFieldName));
        // {'基席甲烷':{},'bb':{},'id':123}
        List<Map<String, Object>> covertDataList = covertData(fieldPropertyMap, usrSearchDatas);
        // Pairs the schema's repo type with the rows, whose keys have already been renamed to
        // field names.
        StructuredRowData structuredData = new StructuredRowData(repoType, covertDataList);
        logger.info("【RAG-接口服务】结构化知识库-行级数据检索-行数据结果：{}", structuredData);
        return structuredData;
    }


    /**
     * 基于向量，检索结构化知识库中指定对象类型目标数据源，并获取检索结果
     */
    public static List<SearchTargetDataResult> vectorSearch(SearchTargetDataParam param) {
        logger.info("【RAG-接口服务】结构化知识库-目标数据向量检索-入参：{}", param);
        // Unlike search, the schema is looked up by number rather than id.
        String repoSchemaNumber = param.getRepoSchemaNumber();
        String query = param.getQuery();
        int topK = param.getTopK();
        float similarity = param.getSimilarity();
        if (StringUtils.isEmpty(query)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("待检索文本内容不为空", "StructuredRepoServiceHelper_0", "ai-gai-core")));
        }
        if (!(topK >= 1 && topK <= 100)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("TopK值为[1,100]", "StructuredRepoServiceHelper_1", "ai-gai-core")));
        }
        if (similarity < 0.0f || similarity > 1.0f) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("similarity值为[0,1]", "StructuredRepoServiceHelper_2", "ai-gai-core")));
        }
        // gai_struct_repo --> gai_repo_schema
        RepoSchemaDTO repoSchema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(repoSchemaNumber);
        // The schema's search type decides which index kinds exist for this repository.
        String searchType = repoSchema.getSearchType();
        // Only keyword-only schemas are rejected. Vector, hybrid and any other value go on to the
        // vector search.
        if (SearchType.KEYWORD.toString().equalsIgnoreCase(searchType)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("知识库向量检索，需要知识库内字段设置构建向量索引", "StructuredRepoServiceHelper_3", "ai-gai-core")));
        }
        String embeddingModelNum = repoSchema.getVectorModel();
        Long repoId = repoSchema.getRepoId();
        LLM embeddingModel = LLM.parse(embeddingModelNum);
        // An empty metric type falls back to COSINE, as in search.
        String vectorMetricTypeStr = repoSchema.getVectorMetricType();
        VectorMetricType vectorMetricType;
        if (StringUtils.isEmpty(vectorMetricTypeStr)) {
            vectorMetricType = VectorMetricType.COSINE;
        } else {
            vectorMetricType = VectorMetricType.parse(vectorMetricTypeStr);
        }
        // The caller's similarity is passed through, so hits scoring below it are dropped inside
        // vectorSearchBuild.
        List<StructuredSearchResultData> vectorResults = vectorSearchBuild(repoId, vectorMetricType, query, topK, similarity, embeddingModel);
        // The request's search type is used only in log and error messages during the conversion.
        List<SearchTargetDataResult> searchTargetDataResultList = covert2SearchTargetDatas(param.getSearchType(), repoSchema, vectorResults);

        logger.info("【RAG-接口服务】结构化知识库-目标数据向量检索-结果：{}", searchTargetDataResultList);
        return searchTargetDataResultList;
    }

    /**
     * 基于全文，检索结构化知识库中指定对象类型目标数据源，并获取检索结果
     */
    public static List<SearchTargetDataResult> keywordSearch(SearchTargetDataParam param) {
        logger.info("【RAG-接口服务】结构化知识库-目标数据全文检索-入参：{}", param);
        String query = param.getQuery();
        int topK = param.getTopK();
        // No similarity check here, because keyword search applies no score threshold.
        if (StringUtils.isEmpty(query)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("待检索文本内容不为空", "StructuredRepoServiceHelper_0", "ai-gai-core")));
        }
        if (!(topK >= 1 && topK <= 100)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("TopK值为[1,100]", "StructuredRepoServiceHelper_1", "ai-gai-core")));
        }
        String repoSchemaNumber = param.getRepoSchemaNumber();
        RepoSchemaDTO repoSchema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(repoSchemaNumber);
        // A missing schema is reported with the requested number filled into the message.
        if (repoSchema == null) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, String.format(ResManager.loadKDString("repo schema number 值为: %s 数据不存在", "StructuredRepoServiceHelper_4", "ai-gai-core"), repoSchemaNumber)));
        }
        String searchType = repoSchema.getSearchType();
        // Only pure vector schemas are rejected. Keyword and hybrid schemas both have a keyword
        // index to search.
        if (SearchType.VECTOR.toString().equalsIgnoreCase(searchType)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("知识库全文检索，需要知识库内字段设置构建全文索引", "StructuredRepoServiceHelper_5", "ai-gai-core")));
        }
        // Keyword hits keep the scores returned by the keyword service and are not filtered by any
        // threshold.
        List<StructuredSearchResultData> keywordResults = keywordSearchBulid(repoSchema.getRepoId(), query, topK);
        List<SearchTargetDataResult> searchTargetDataResults = covert2SearchTargetDatas(param.getSearchType(), repoSchema, keywordResults);
        logger.info("【RAG-接口服务】结构化知识库检索-全文检索结果：{}", searchTargetDataResults);
        return searchTargetDataResults;
    }

    /**
     * 混合检索，检索结构化知识库中指定对象类型目标数据源，并获取检索结果
     */
    public static List<SearchTargetDataResult> hybridSearch(SearchTargetDataParam param) {
        logger.info("【RAG-接口服务】结构化知识库-目标数据混合检索-入参：{}", param);
        String repoSchemaNumber = param.getRepoSchemaNumber();
        String query = param.getQuery();
        int topK = param.getTopK();
        float similarity = param.getSimilarity();
        if (StringUtils.isEmpty(query)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("待检索文本内容不为空", "StructuredRepoServiceHelper_0", "ai-gai-core")));
        }
        // Hybrid search allows a narrower topK range of 1..32, and each index may return up to
        // topK hits.
        if (!(topK >= 1 && topK <= 32)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("TopK值为[1,32]", "StructuredRepoServiceHelper_6", "ai-gai-core")));
        }
        if (similarity < 0.0f || similarity > 1.0f) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("similarity值为[0,1]", "StructuredRepoServiceHelper_2", "ai-gai-core")));
        }
        RepoSchemaDTO repoSchema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaNumber(repoSchemaNumber);
        if (repoSchema == null) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, String.format(ResManager.loadKDString("repo schema number 值为: %s 数据不存在", "StructuredRepoServiceHelper_4", "ai-gai-core"), repoSchemaNumber)));
        }
        String searchType = repoSchema.getSearchType();
        // Only schemas whose search type is HYBRID are accepted, since both index kinds are
        // queried.
        if (!SearchType.HYBRID.toString().equalsIgnoreCase(searchType)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("知识库混合检索，需要同时具备向量、全文索引", "StructuredRepoServiceHelper_7", "ai-gai-core")));
        }

        // 复用重排序模型
        String rerankerLLmNumber = getReranker();
        // Reranking is always used on this path. The reranker number was fetched just above, and
        // getReranker throws if the reranker is switched off.
        String embeddingModelNum = repoSchema.getVectorModel();
        Long repoId = repoSchema.getRepoId();
        LLM embeddingModel = LLM.parse(embeddingModelNum);
        List<StructuredSearchResultData> searchDatas = new ArrayList<>();
        String vectorMetricTypeStr = repoSchema.getVectorMetricType();
        VectorMetricType vectorMetricType;
        // An empty metric type falls back to COSINE.
        if (StringUtils.isEmpty(vectorMetricTypeStr)) {
            vectorMetricType = VectorMetricType.COSINE;
        } else {
            vectorMetricType = VectorMetricType.parse(vectorMetricTypeStr);
        }

        // 添加知识库来源编码，目前为老结构化知识库
        LlmService.addAiccSourceColumn(SourceCodeEnum.OLDREPOSTRUCTURED, repoId, repoSchema.getRepoNumber());

        // 混排模型需要全量检索关键字与向量候选项，并参与重排序
        List<StructuredSearchResultData> keywordResults = keywordSearchBulid(repoSchema.getRepoId(), query, topK);
        // The vector threshold is 0, so similarity is applied only once, to the rerank relevance
        // scores.
        List<StructuredSearchResultData> vectorResults = vectorSearchBuild(repoId, vectorMetricType, query, topK, 0.0F, embeddingModel);
        // Keyword hits are added before vector hits. This order sets the order of chunks sent to
        // the reranker.
        searchDatas.addAll(keywordResults);
        searchDatas.addAll(vectorResults);
        logger.info("【RAG-接口服务】结构化知识库检索-混合检索-结果：{}", searchDatas);
        // The caller's similarity filters rerank scores, and topK may be lowered to the number of
        // chunks actually built.
        RerankerSearchDTD rerankerDTD = rerankerSearchDatas(repoSchema, rerankerLLmNumber, query, searchDatas, topK, similarity);

        // Null is returned only when both searches produced no hits.
        if (rerankerDTD == null) {
            logger.info("【RAG-接口服务】结构化知识库-目标数据混合检索-未检索到结果");
            return Collections.EMPTY_LIST;
        }
        List<Map<String, Object>> usrSearchDatas = rerankerDTD.getMetaDatas();
        // Maps chunk inner id to rerank score. It holds only scores at or above similarity, in
        // reranker order, keeping the first score for a repeated id.
        Map<String, Float> dataScore = rerankerDTD.getDataScore();
        List<RepoSchemaDTO.SchemaField> fields = repoSchema.getFields();
        Map<String, String> fieldPropertyMap = fields.stream().collect(Collectors.toMap(RepoSchemaDTO.SchemaField::getFieldKey, RepoSchemaDTO.SchemaField::getFieldName));
        // {'基席甲烷':{},'bb':{},'id':123}
        List<Map<String, Object>> covertDataList = covertData(fieldPropertyMap, usrSearchDatas);

        // Builds one result per scored cell. For example, the key "1024_unit_price" splits with
        // limit 2 into dataId 1024 and property "unit_price", so underscores inside the property
        // name survive. The field name is taken from the schema map and is null for a property key
        // not in the schema.
        List<SearchTargetDataResult> searchTargetDataResults = dataScore.entrySet().stream().map(v -> {
            String innerId = v.getKey();
            String[] innerInfo = innerId.split("_", 2);
            long dataId = Long.parseLong(innerInfo[0]);
            String property = innerInfo[1];
            Float score = v.getValue();
            // Row ids are compared after String.valueOf and Long.parseLong, so numeric and string
            // ids both match. get() throws NoSuchElementException when no converted row has that
            // id.
            Map<String, Object> rowData = covertDataList.stream().filter(r -> Long.parseLong(String.valueOf(r.get("id"))) == dataId).findFirst().get();
            return new SearchTargetDataResult(fieldPropertyMap.get(property), score, rowData);
        }).collect(Collectors.toList());
        logger.info("【RAG-接口服务】结构化知识库-目标数据混合检索-结果：{}", JsonUtil.toJson(searchTargetDataResults));
        return searchTargetDataResults;
    }


    /**
     * 查询元数据节点结果
     */
    public static List<StructuredNodeData> queryNodeData(QureyStructuredNodeDataParam queryParams) {
        logger.info("【RAG-接口服务】结构化知识库-节点回溯数据-入参：{}", JsonUtil.toJson(queryParams));
        Long repoSchemaId = queryParams.getRepoSchemaId();
        RepoSchemaDTO repoSchema = KnowledgeRepoServiceHelper.getRepoService().getSchemaBySchemaId(repoSchemaId);
        List<Long> dataIds = queryParams.getDataIds();
        Boolean external = repoSchema.getExternal();
        // Only an explicit true routes to the remote callback. Null or false uses the local
        // level-data query.
        if (null != external && external) {
            return queryThird(repoSchema, dataIds);
        }
        List<StructuredNodeData> nodeDatas = GaiStructRepoHelper.queryLevelData(repoSchema, dataIds);
        logger.info("【RAG-接口服务】结构化知识库检索-节点回溯检索结果：{}", JsonUtil.toJson(nodeDatas));
        return nodeDatas;
    }

    public static List<StructuredNodeData> queryThird(RepoSchemaDTO repoSchema, List<Long> dataIds) {
        String callBack = repoSchema.getMserviceCallBack();
        long repoId = repoSchema.getRepoId();
        // The schema must carry a callback definition for external repositories.
        if (StringUtils.isEmpty(callBack)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("回调内容为空", "StructuredRepoServiceHelper_8", "ai-gai-core")));
        }
        // The callback is read as a JSON object with a "searchCallBack" object holding cloudId,
        // appId, serviceName and methodName.
        JSONObject jsonObject = JSON.parseObject(callBack);
        JSONObject json = jsonObject.getJSONObject("searchCallBack");
        String cloudId = json.getString("cloudId");
        String appId = json.getString("appId");
        String serviceName = json.getString("serviceName");
        String methodName = json.getString("methodName");
        // The request tells the remote service which operation to run ("queryLevelData") and on
        // which repository and row ids.
        JSONObject params = new JSONObject();
        params.put("type", "queryLevelData");
        params.put("repoId", repoId);
        params.put("repoType", repoSchema.getRepoType());
        params.put("dataIds", dataIds);
        // The payload goes as a single JSON string argument, and the remote result is cast to
        // String.
        String rs = (String) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{params.toJSONString()});
        logger.info("searchCallBack回调返回结果:{}", rs);
        // The remote reply must be a JSON array whose elements map onto StructuredNodeData.
        return JSON.parseArray(rs, StructuredNodeData.class);
    }


    /**
     * Returns the structured vector service from VectorServiceHelper on each call.
     */
    public static VectorService getVectorService() {
        return VectorServiceHelper.getStructuredService();
    }

    /**
     * Returns the structured keyword service from KeywordServiceHelper on each call.
     */
    public static KeywordService getKeywordService() {
        return KeywordServiceHelper.getStructuredService();
    }

    private static List<StructuredSearchResultData> keywordSearchBulid(Long repoId, String query, int topK) {
        // The keyword index is named from the repository id, limited to topK hits, with no score
        // threshold.
        KeywordDataSearchParam keywordDataSearchParam = KeywordDataSearchParam.newBuilder().withIndexName(new KeywordIndexSchema(repoId)).withQuery(query).withTopK(topK).build();
        List<StructuredSearchResultData> keywordResult = getKeywordService().search(keywordDataSearchParam);
        logger.info("【RAG-接口服务】结构化知识库检索-全文检索结果：{}", JsonUtil.toJson(keywordResult));
        return keywordResult;
    }

    private static List<StructuredSearchResultData> vectorSearchBuild(Long repoId, VectorMetricType vectorMetricType, String query, int topK, float similarity, LLM embeddingModel) {
        // 构建检索参数
        VectorDataSearchParam searchParam =
                VectorDataSearchParam.newBuilder()
                        .withCollectionName(new VectorCollectionSchema(repoId))
                        .withEmbeddingModel(embeddingModel)
                        .withVectorMetricType(vectorMetricType)
                        .withQuery(query)
                        .withTopK(topK)
                        .withSimilarity(similarity)
                        .build();
        // 添加知识库来源编码，目前为老结构化知识库
        DynamicObject structRepoDynamicObject = BusinessDataServiceHelper.loadSingle("gai_struct_repo", new QFilter[]{new QFilter("id", "=", repoId)});
        // Stays empty when no gai_struct_repo record has this id. The source column is still
        // added, with an empty number.
        String repoNumber = "";
        if (structRepoDynamicObject != null) {
            repoNumber = structRepoDynamicObject.getString("number");
        }
        // Records the knowledge source for this request before the vector service is called.
        LlmService.addAiccSourceColumn(SourceCodeEnum.OLDREPOSTRUCTURED, repoId, repoNumber);

        List<StructuredSearchResultData> vectorResult = getVectorService().search(searchParam);
        logger.info("【RAG-接口服务】结构化知识库检索-向量检索结果：{}", vectorResult);
        // The threshold is applied again to the returned hits. For example, with similarity 0.6,
        // scores 0.72, 0.60 and 0.55 keep only the first two, because the comparison is inclusive.
        List<StructuredSearchResultData> filterStrucrDatas = vectorResult.stream().filter(v -> {
            Float score = v.getScore();
            return score >= similarity;
        }).collect(Collectors.toList());
        logger.info("【RAG-接口服务】结构化知识库检索-向量检索-相似度处理结果：{}", JsonUtil.toJson(filterStrucrDatas));
        return filterStrucrDatas;
    }

    /**
     * 重排序结果
     */
    private static RerankerSearchDTD rerankerSearchDatas(RepoSchemaDTO repoSchema, String serviceNumber, String query, List<StructuredSearchResultData> searchDatas, int topK, float similarity) {
        logger.info("【RAG-Reranker】结构化知识库-重排模型处理待请求数据：{}", JsonUtil.toJson(searchDatas));
        // Null or empty input returns null without calling the reranker. Callers treat null as "no
        // results".
        if (searchDatas == null || searchDatas.size() <= 0) {
            logger.info("【RAG-Reranker】结构化知识库-检索数据为空，不执行重排");
            return null;
        }
        // Duplicate hits, such as the same cell returned by both indexes, are removed using
        // StructuredSearchResultData.equals.
        List<StructuredSearchResultData> distinctSearchDataList = searchDatas.stream().distinct().collect(Collectors.toList());
        logger.info("【RAG-Reranker】结构化知识库-重排模型处理待请求数据-去重-结果：{}", JsonUtil.toJson(distinctSearchDataList));

        // 获取待重排序的文本数据
        List<Long> searchRowDataIds = distinctSearchDataList.stream().map(o -> o.getDataId()).distinct().collect(Collectors.toList());
        // All candidate rows are loaded in one query over the distinct row ids, and their cell
        // values become the rerank texts.
        List<Map<String, Object>> useRenkerRepoRowDataList = KnowledgeRepoServiceHelper.getDataService().queryRepoData(repoSchema, searchRowDataIds);
        logger.info("【RAG-Reranker】结构化知识库-查询库数据-结果：{}", JsonUtil.toJson(useRenkerRepoRowDataList));

        // Builds one chunk per hit whose row was found. The chunk id is the hit's inner id, and
        // the text is String.valueOf of the row's value at the hit's property key, which becomes
        // "null" when the key is absent.
        List<RerankChunk> rerankCellValList = new ArrayList<>(useRenkerRepoRowDataList.size());
        // Nested scan over hits and rows. Hits whose row id was not returned produce no chunk.
        for (StructuredSearchResultData searchData : distinctSearchDataList) {
            Long repoDataId = searchData.getDataId();
            String searchDataInnerId = searchData.getInnerId();
            String propertyKey = searchData.getPropertyKey();
            for (Map<String, Object> row : useRenkerRepoRowDataList) {
                Long useRerankerRowDataId = Long.parseLong(String.valueOf(row.get("id")));
                if (repoDataId.longValue() == useRerankerRowDataId.longValue()) {
                    String cellVal = String.valueOf(row.get(propertyKey));
                    RerankChunk rerankChunk = new RerankChunk(searchDataInnerId, cellVal);
                    rerankCellValList.add(rerankChunk);
                }
            }
        }
        // topK is lowered to the chunk count so the reranker is never asked for more results than
        // it receives. For example, topK 10 with 6 chunks becomes 6.
        if (rerankCellValList.size() < topK) {
            topK = rerankCellValList.size();
            logger.info("【RAG-Reranker】结构化知识库-重排模型处理待请求数据，文档数据少于topK,数据变更为：{}", topK);
        }
        RerankMessage rerankMessage = new RerankMessage(serviceNumber, rerankCellValList, query, topK);
        logger.info("【RAG-Reranker】结构化知识库-重排模型-数据预处理去重后请求消息体：{}", JsonUtil.toJson(rerankMessage));
        // The rerank service instance is chosen by the configured service number, and the call
        // blocks until it replies.
        ResultRerank resultRerank = RerankService.getRerankServiceInstance(serviceNumber).syncRerank(rerankMessage);
        String errorCode = resultRerank.getErrorCode();
        // Any error code other than OK stops the search. The whole serialized rerank result goes
        // into the thrown REPO_SEARCH_ERR.
        if (Errors.OK.getCode().equals(errorCode)) {
            logger.info("【RAG-Reranker】结构化知识库-重排模型处理返回结果：{}", JsonUtil.toJson(resultRerank));
            // The chunk list is used in the order the reranker returned it, both for the score map
            // and for the row list built below.
            List<RerankChunk> rerankContenList = resultRerank.getData();
            // 根据相似度阈值过滤结果，并记录内部ID及得分
            Map<String, Float> rerankScoreMap = rerankContenList.stream()
                    .filter(r -> r.getRelevanceScore() >= similarity)
                    .collect(Collectors.toList())
                    .stream()
                    .collect(
                            Collectors.toMap(
                                    RerankChunk::getChunkId,  // Key: 内部ID
                                    RerankChunk::getRelevanceScore,    // Value: 重排分数
                                    (oldValue, newValue) -> oldValue,  // 合并策略（如果Key冲突时保留旧值）
                                    LinkedHashMap::new  // 使用LinkedHashMap保持插入顺序
                            )
                    );
            // 根据得分筛选最终结果
            List<Map<String, Object>> processedDatas = rerankContenList.stream().map(chunk -> {
                // For each chunk, finds the row whose id equals the numeric prefix of the chunk
                // id, but only when the chunk's score reaches similarity. Otherwise null is
                // returned.
                Map<String, Object> useRepoRowData = useRenkerRepoRowDataList.stream()
                        .filter(d -> {
                            String innerId = chunk.getChunkId();
                            // Only the first split part, the row id, is used, so extra underscores
                            // in the property part do not matter here.
                            String[] rowInfo = innerId.split("_");
                            Long innerRowDataId = Long.parseLong(rowInfo[0]);
                            Long sRepoRowId = Long.parseLong(String.valueOf(d.get("id")));
                            Float relevanceScore = chunk.getRelevanceScore();
                            boolean exist = relevanceScore >= similarity;
                            return innerRowDataId.longValue() == sRepoRowId.longValue() && exist;
                        })
                        .findFirst()
                        .orElse(null);
                return useRepoRowData;
            }).distinct().filter(Objects::nonNull).collect(Collectors.toList());
            logger.info("【RAG-Reranker】结构化知识库-重排模型相似度阈值:{}过滤,后处理结果：{}", similarity, JsonUtil.toJson(processedDatas));

            // Pairs the ordered, filtered rows with the per-cell score map. hybridSearch reads
            // both, while search uses only the rows.
            return new RerankerSearchDTD(processedDatas, rerankScoreMap);
        } else {
            String resultErr = JsonUtil.toJson(resultRerank);
            logger.error("【RAG-Reranker】结构化知识库-重排模型调用异常：{}", resultErr);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR, resultErr));
        }
    }

    /**
     * 目标检索数据转换
     *
     * @param searchType                     检索类型
     */
    @NotNull
    private static List<SearchTargetDataResult> covert2SearchTargetDatas(SearchType searchType, RepoSchemaDTO repoSchema, List<StructuredSearchResultData> strucResultDatas) {

        repoSchema.getRepoType();
        // schema 键值对，字段Key作为键，字段Name作为值
        List<RepoSchemaDTO.SchemaField> fields = repoSchema.getFields();
        // Maps field key to field name. Duplicate field keys make Collectors.toMap throw.
        Map<String, String> fieldPropertyMap = fields.stream().collect(Collectors.toMap(RepoSchemaDTO.SchemaField::getFieldKey, RepoSchemaDTO.SchemaField::getFieldName));
        // Several hits on the same row share one dataId, so the row is queried once.
        List<Long> dataIds = strucResultDatas.stream().map(o -> o.getDataId()).distinct().collect(Collectors.toList());
        logger.info("【RAG-接口服务】结构化知识库-目标数据【{}】检索-查数IDS：{}", searchType, dataIds != null ? dataIds.toString() : "[],为空");
        // 无数据ID时直接返回空结果
        if (dataIds == null || dataIds.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        // Loads every referenced row in one query, then renames its keys to field names.
        List<Map<String, Object>> usrSearchDatas = KnowledgeRepoServiceHelper.getDataService().queryRepoData(repoSchema, dataIds);
        logger.info("【RAG-接口服务】结构化知识库-目标数据【{}】检索-查数结果：{}", searchType, JsonUtil.toJson(usrSearchDatas));
        // {'基席甲烷':{},'bb':{},'id':123}
        List<Map<String, Object>> rowInfos = covertData(fieldPropertyMap, usrSearchDatas);
        // Builds one result per input hit, in search order, so one row can appear several times
        // with different field names and scores.
        List<SearchTargetDataResult> searchTargetDataResults = strucResultDatas.stream().map(v -> {
            Long dataId = v.getDataId();
            // Any lookup failure, such as a hit whose row was not returned or an id that does not
            // parse, is logged and rethrown as a KDBizException listing all requested dataIds.
            try {
                Map<String, Object> rowData = rowInfos.stream().filter(r -> Long.parseLong(String.valueOf(r.get("id"))) == dataId).findFirst().get();
                return new SearchTargetDataResult(fieldPropertyMap.get(v.getPropertyKey()), v.getScore(), rowData);
            } catch (Exception e) {
                logger.error("【RAG-接口服务】结构化知识库-目标数据【{}】检索-存在业务库与结构化知识库数据不一致，请检查业务库中对应IDS数据", searchType, e);
                throw new KDBizException(String.format(ResManager.loadKDString("业务库与结构化知识库数据不一致，请联系业务方检查库中对应IDS数据:%s", "StructuredRepoServiceHelper_9", "ai-gai-core"), dataIds.toString()));
            }
        }).collect(Collectors.toList());
        return searchTargetDataResults;
    }

    /**
     * 将行数据的字段Key转换为字段Name
     */
    @NotNull
    private static List<Map<String, Object>> covertData(Map<String, String> fieldPropertyMap, List<Map<String, Object>> useSearchDatas) {
        logger.info("【RAG-接口服务】结构化知识库检索-库行数据-字段shcema信息：{}，原始结果：{}", JsonUtil.toJson(fieldPropertyMap), JsonUtil.toJson(useSearchDatas));
        List<Map<String, Object>> newUseSearchDatas = new ArrayList<>(useSearchDatas.size());
        // Copies each row into a new LinkedHashMap so the key order of the source row is kept.
        for (Map<String, Object> useSearchData : useSearchDatas) {
            Map<String, Object> newUseSearchData = new LinkedHashMap<>();
            Iterator<Map.Entry<String, Object>> it = useSearchData.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> next = it.next();
                String key = next.getKey();
                Object value = next.getValue();
                // Known field keys are replaced by field names, and other keys such as "id" are
                // kept as they are. For example, {"f1":"x","id":5} with f1→"Name" becomes
                // {"Name":"x","id":5}. If two keys map to the same name, the later value wins.
                if (fieldPropertyMap.containsKey(key)) {
                    newUseSearchData.put(fieldPropertyMap.get(key), value);
                } else {
                    newUseSearchData.put(key, value);
                }
            }
            // The source row is emptied after copying, so callers must read the returned list and
            // not the list they passed in.
            useSearchData.clear();
            newUseSearchDatas.add(newUseSearchData);
        }
        logger.info("【RAG-接口服务】结构化知识库检索-库行数据-shcema转换后结果：{}", JsonUtil.toJson(newUseSearchDatas));
        return newUseSearchDatas;
    }

    private static String getReranker() {
        RerankerConfig rerankerConfig = RerankerConfigService.loadCurrentReranker();
        logger.info("【RAG】结构化知识库-行级数据检索-启用重排序，检查知识库配置，重排模型设置信息：{}", JsonUtil.toJson(rerankerConfig));
        // The reranker configuration decides whether reranking may be used at all.
        boolean used = rerankerConfig.getUsed();
        // When the reranker is switched on, its service number selects the rerank service
        // instance. Otherwise a REPO_SEARCH_ERR is thrown.
        if (used) {
            return rerankerConfig.getServiceNumber();
        } else {
            String errMsg = (ResManager.loadKDString("重排序模型在知识库配置中未开启", "StructuredRepoServiceHelper_10", "ai-gai-core") + "");
            logger.error("【RAG】结构化知识库-行级数据检索-重排序异常,{}", errMsg);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR, errMsg));
        }
    }

}
