/*
 * Answers knowledge-base retrieval requests by checking the parameters, running a vector,
 * full-text (keyword) or hybrid search, and optionally re-scoring the hits with a reranker model.
 * Both public entry points lead into innerSearch, which validates the input and picks the search
 * mode. vectorSearch turns the input into a vector through vectorAlgoSimilarity and then loads
 * chunk details. keywordSearch queries the full-text index and keeps the order of its results.
 * hybridSearch concatenates both result lists and hands them to rerankerSearchDatas. Every hit
 * becomes a GaiRepoSearchData through buildRepoSearchData, which fills in the title, URL and file
 * metadata.
 */
package kd.ai.gai.core.rag.service;

import com.alibaba.fastjson.JSON;

import io.milvus.grpc.SearchResults;
import io.milvus.response.SearchResultsWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.gai.core.aop.GaiMService;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.RerankChunk;
import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.domain.dto.repo.RerankerConfig;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.domain.llm.base.ResultRerank;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.RerankMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoServiceCallType;
import kd.ai.gai.core.enuz.repo.SearchType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.rerank.RerankService;
import kd.ai.gai.core.service.vdb.VDBResult;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.ai.gai.core.service.vdb.service.VDBServiceConverter;
import kd.ai.vdb.objects.CollectionData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class RagService {

    private static final Log logger = LogFactory.getLog(LlmService.class);

    /**
     * Logs the request parameters as JSON and then runs the same search as search(), but calls
     * innerSearch directly instead of going through the GaiMService.execute wrapper.
     */
    public static List<GaiRepoSearchData> retrievalComponent(Context context, GaiRagSearchParams searchParams) {
        logger.info("【GPT-接口服务】知识库检索-组件，参数：{}", JsonUtil.toJson(searchParams));
        return innerSearch(searchParams);
    }

    /**
     * Runs innerSearch through GaiMService.execute, labelled with the call type followed by a
     * localized "knowledge base search" suffix; the call type is formatted with %s, so its
     * toString() appears in the label.
     */
    public static List<GaiRepoSearchData> search(RepoServiceCallType callType, GaiRagSearchParams searchParams) {

        return GaiMService.execute(String.format(ResManager.loadKDString("%s-知识库检索", "RagService_0", "ai-gai-core"), callType), searchParams,RagService::innerSearch);

    }

    /**
     * Validates the request and dispatches by search type. Hybrid results come back already
     * reranked. For vector and keyword searches with enableReranker set, rerankerSearchDatas runs
     * here and its result is returned in place of the raw hits. Each validation failure throws
     * KDBizException carrying RAG_REPO_MS_PARAMS_ERR or REPO_SEARCH_ERR.
     */
    private static List<GaiRepoSearchData> innerSearch(GaiRagSearchParams gaiRagSearchParams) {
        List<Long> ubids = gaiRagSearchParams.getRepoIds();
        if (ubids == null || ubids.size() <= 0) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("知识库不为空", "RagService_1", "ai-gai-core")));
        }

        // Only the first repository id is used to look up the repo number for the source column;
        // the full id list still goes to the searches.
        final Long sourceCodeRepoId = ubids.get(0);

        DynamicObject oldRepoDynamicObject = BusinessDataServiceHelper.loadSingle("gai_repo_info", new QFilter[]{new QFilter("id", "=", sourceCodeRepoId)});
        String repoNumber = oldRepoDynamicObject.getString("number");
        LlmService.addAiccSourceColumn(SourceCodeEnum.OLDREPODOC, sourceCodeRepoId, repoNumber);

        String input = gaiRagSearchParams.getInput();
        int topK = gaiRagSearchParams.getTopK();
        float similarity = gaiRagSearchParams.getSimilarity();
        boolean enableReranker = gaiRagSearchParams.isEnableReranker();

        // Stays empty unless the reranker is enabled and configured, and it is only read on the
        // rerank path.
        String rerankerLLmNumber = "";

        if (StringUtils.isEmpty(input)) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("待检索文本内容不为空", "RagService_2", "ai-gai-core")));
        }

        // Input longer than 1000 characters is rejected; for example, a 1001-character query
        // throws before any search runs.
        if (input.length() > 1000) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("待检索文本内容需要在1000字符以内", "RagService_3", "ai-gai-core")));
        }

        // topK must be in 1..100 inclusive; 0 or 101 is rejected here.
        if (topK < 1 || topK > 100) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("TopK值为[1,100]", "RagService_4", "ai-gai-core")));
        }

        // The reranker configuration is checked before any search runs, so a request that asks for
        // reranking fails fast when the configured reranker is switched off.
        if(enableReranker){
             RerankerConfig rerankerConfig = RerankerConfigService.loadCurrentReranker();
            logger.info("【GPT-接口服务】知识库检索-启用重排序，检查知识库配置，重排模型设置信息：{}", JsonUtil.toJson(rerankerConfig));
            boolean used = rerankerConfig.getUsed();
            if(!used){
                String errMsg = ResManager.loadKDString("重排序模型在知识库配置中未开启", "RagService_5", "ai-gai-core") + "";
                logger.error("【GPT-接口服务】知识库检索-重排序异常,{}", errMsg);
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR,errMsg));
            }
            rerankerLLmNumber = rerankerConfig.getServiceNumber();
        }

        // 检索类型
        String searchType = gaiRagSearchParams.getSearchType();
        // A missing or empty search type falls back to VECTOR. The comparisons below ignore case,
        // so "hybrid" and "HYBRID" both match.
        if (StringUtils.isEmpty(searchType)) {//默认向量检索
            searchType = SearchType.VECTOR.toString();
        }

        List<GaiRepoSearchData> searchData;
        if (SearchType.HYBRID.toString().equalsIgnoreCase(searchType)) {
            if (similarity < 0 || similarity > 1) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("similarity值为[0,1]", "RagService_6", "ai-gai-core")));
            }
            // Hybrid mode requires enableReranker, because the merged keyword and vector lists are
            // only ranked by the reranker.
            if (!enableReranker){
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("混合检索必须开启Reranker重排序【enableReranker:true】", "RagService_7", "ai-gai-core")));
            }
            // The request is rejected when RepoService.noEnableFT returns true for these repos,
            // because hybrid search needs the full-text index as well as vectors.
            boolean enableFT = kd.ai.gai.core.service.RepoService.noEnableFT(ubids);
            if (enableFT) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("混合检索必须同时具备向量、全文索引", "RagService_8", "ai-gai-core")));
            }
            // 混合检索内部已完成重排序
            searchData = hybridSearch(ubids, input, topK, similarity);
        }
        else {
            if (SearchType.VECTOR.toString().equalsIgnoreCase(searchType)) {
                if (similarity < 0 || similarity > 1) {
                    throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("similarity值为[0,1]", "RagService_6", "ai-gai-core")));
                }
                // When reranking follows, the vector search runs with threshold 0 so that no
                // candidate is dropped early; the caller's similarity is applied later to the
                // reranker's scores instead of the vector scores.
                if(enableReranker) {
                    searchData = vectorSearch(ubids, input, topK, 0);
                }else {
                    searchData = vectorSearch(ubids, input, topK, similarity);
                }
            }
            else if (SearchType.KEYWORD.toString().equalsIgnoreCase(searchType)) {
                // In keyword mode the threshold is compared with full-text scores, so only
                // negative values are rejected here. The bound is Float.MAX_VALUE, not 1.
                if (similarity < 0 || similarity > Float.MAX_VALUE) {
                    throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("similarity值为[0,1]", "RagService_6", "ai-gai-core")));
                }
                // Keyword search is refused when noEnableFT reports true for these repos.
                boolean enableFT = kd.ai.gai.core.service.RepoService.noEnableFT(ubids);
                if (enableFT) {
                    throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("全文检索必须具备全文索引", "RagService_9", "ai-gai-core")));
                }
                searchData = keywordSearch(ubids, input, topK, similarity);
            }else {
                String errMsg = String.format(ResManager.loadKDString("不支持的检索模式：%s", "RagService_10", "ai-gai-core"), searchType);
                logger.error("【GPT-接口服务】知识库检索-检索模式参数异常,{}", errMsg);
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR,errMsg));
            }
            // The reranker's topK and threshold are applied to the hits found above; without
            // reranking, the raw hits are returned as found.
            if (enableReranker){
                logger.info("【GPT-接口服务】知识库检索-执行重排序开始");
                return rerankerSearchDatas(rerankerLLmNumber, input, searchData, topK, similarity);
            }else {
                logger.warn("【GPT-接口服务】知识库检索-重排序模型在知识库配置中未开启,不启用重排模型增强处理");
            }
        }

    return searchData;

    }

    /**
     * Runs keyword search, then vector search, both with threshold 0 and the same topK, so up to
     * 2×topK candidates reach the reranker. Keyword hits are placed before vector hits. The
     * reranker configuration is loaded again here; if it is switched off, REPO_HYBRID_ERR is
     * thrown.
     */
    public static List<GaiRepoSearchData> hybridSearch(List<Long> ubids,
                                                       String input, int topK, float similarity) {
        RerankerConfig rerankerConfig = RerankerConfigService.loadCurrentReranker();
        logger.info("【RAG-混合检索】Reranker-知识库配置，重排模型设置信息：{}", JsonUtil.toJson(rerankerConfig));
        boolean used = rerankerConfig.getUsed();
        if(used) {
            List<GaiRepoSearchData> useRerankerDatas = new ArrayList<>();
            logger.info("【RAG-混合检索】全文检索-开始.知识库ID:{},输入:{},topK:{},similarity:{}",JsonUtil.toJson(ubids),input,topK,similarity);
            // Threshold 0 keeps every full-text hit with a non-negative score; the caller's
            // similarity is applied only after reranking.
            List<GaiRepoSearchData> keywordSearchDatas = keywordSearch(ubids, input, topK, 0);
            logger.info("【RAG-混合检索】全文检索-结束,知识库ID:{},输入:{}",JsonUtil.toJson(ubids),input);
            logger.info("【RAG-混合检索】向量检索-开始.知识库ID:{},输入:{},topK:{},similarity:{}",JsonUtil.toJson(ubids),input,topK,similarity);
            List<GaiRepoSearchData> vectorSearchDatas = vectorSearch(ubids, input, topK, 0);
            logger.info("【RAG-混合检索】向量检索-结束,知识库ID:{},输入:{}",JsonUtil.toJson(ubids),input);

            // A chunk found by both searches appears twice here. Deduplication happens inside
            // rerankerSearchDatas.
            useRerankerDatas.addAll(keywordSearchDatas);
            useRerankerDatas.addAll(vectorSearchDatas);

            logger.info("【RAG-混合检索】Reranker-开始.知识库ID:{},输入:{},topK:{},similarity:{}",JsonUtil.toJson(ubids),input,topK,similarity);
            String serviceNumber = rerankerConfig.getServiceNumber();
            List<GaiRepoSearchData> rerankerSearchDatas = rerankerSearchDatas(serviceNumber,input,useRerankerDatas,topK,similarity);
            logger.info("【RAG-混合检索】Reranker-结束,知识库ID:{},输入:{}",JsonUtil.toJson(ubids),input);
            return rerankerSearchDatas;
        }else {
            String errMsg = ResManager.loadKDString("重排序模型在【知识库配置】中未开启", "RagService_11", "ai-gai-core") + "";
            logger.error("【RAG-混合检索】混合检索异常,{}", errMsg);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_HYBRID_ERR,errMsg));
        }

    }

    /**
     * The embedding model and metric type come from the first repository's settings and are
     * applied to the search over all given repos. The result list follows the order returned by
     * ChunkService.getByList, not the score order of the id map.
     */
    public static List<GaiRepoSearchData> vectorSearch(List<Long> ubids,
                                                       String input, int topK, float similarity) {

        Long repoId  = ubids.get(0);

        RepoVO repoInfo = kd.ai.gai.core.service.RepoService.getRepoInfo(repoId);
        LLM embeddingModel = repoInfo.getLlm();
        VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();

        logger.info("【RAG-向量检索】知识库ID:{},向量模型:{},输入:{},topK:{},similarity:{}",JsonUtil.toJson(ubids),embeddingModel.getNumber(),input,topK,similarity);

        //向量相似度（cosine,algo）
        LinkedHashMap<Long, Float> useChunkInfos = vectorAlgoSimilarity(vectorMetricType,embeddingModel,ubids, input, topK, similarity);
        // Ids come out in the map's insertion order, which is the order the vector store returned
        // them in.
        ArrayList<Long> useChunkIds = new ArrayList<>(useChunkInfos.keySet());

        List<Chunk> chunkList = ChunkService.getByList(useChunkIds);
        List<GaiRepoSearchData> searchDatas = new ArrayList<>();
        if (chunkList != null && chunkList.size() > 0) {
            for (Chunk chunk : chunkList) {
                long chunkId = chunk.getId();
                // The similarity attached to each chunk is the normalized score that
                // vectorAlgoSimilarity computed for that chunk id.
                Float chunkSimilarity = useChunkInfos.get(chunkId);
                GaiRepoSearchData repoSearchData = buildRepoSearchData(chunk, chunkSimilarity);
                searchDatas.add(repoSearchData);
            }

            logger.info("【RAG-向量检索】知识库ID:{}，输入:{},检索结果:{}",JsonUtil.toJson(ubids),input,JsonUtil.toJson(searchDatas));
        } else {
            logger.warn("【RAG-向量检索】本次未检索到块详情信息数据");
        }

        return searchDatas;
    }

    /**
     * Queries the full-text index for up to topK hits. A hit is kept only if its chunk could be
     * loaded and its score is at least score, and the hits keep the order of the full-text
     * results.
     */
    public static List<GaiRepoSearchData> keywordSearch(List<Long> ubids,
                                                        String input, int topK, float score) {
        RepoQueryParam repoQueryParam = new RepoQueryParam(ubids, input, topK);
        logger.info("【RAG-全文检索】检索参数:{}",JsonUtil.toJson(repoQueryParam));
        List<RepoFulltextData> ftdatas ;
        try {
            ftdatas = RepoFulltextServiceHelper.getInstance().qurey(repoQueryParam);

        } catch (IOException e) {
            // An IOException from the full-text query is logged and rethrown as a KDBizException
            // with REPO_FT_ERR and the original message.
            logger.error("【RAG-全文检索】ES 连接异常：{}",e.getMessage(), e);
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_FT_ERR, e.getMessage()));
        }
        List<Long> useChunkIds= ftdatas.stream().map(RepoFulltextData::getChunkId).collect(Collectors.toList());
        logger.info("【RAG-全文检索】ES检索结果 chunkIds:{}",JsonUtil.toJson(useChunkIds));


        List<Chunk> chunkList = ChunkService.getByList(useChunkIds);
        List<GaiRepoSearchData> searchDatas = new ArrayList<>();
        if (chunkList != null && chunkList.size() > 0) {
            // Looping over ftdatas rather than chunkList keeps the order in which the full-text
            // engine ranked the hits.
            for(RepoFulltextData ftdata:ftdatas) {
                long chunkId=ftdata.getChunkId();
                // Linear scan per hit to find the loaded chunk; a full-text hit whose chunk no
                // longer loads is logged and skipped.
                Optional<Chunk> result = chunkList.stream().filter(c ->chunkId==c.getId()).findFirst();
                if(result.isPresent()){
                    Chunk chunk =result.get();
                    float chunkScore = ftdata.getScore();
                    // Score filter on the raw full-text score; for example, with score 0 every hit
                    // scoring 0 or more is kept, and with score 2.5 a hit scoring 2.4 is dropped.
                    if(chunkScore>=score) {
                        GaiRepoSearchData repoSearchData = buildRepoSearchData(chunk, chunkScore);
                        searchDatas.add(repoSearchData);
                    }
                } else {
                    logger.warn("【RAG-全文检索】全文检索未找到得分值,默认值:0,chunkid:{}",chunkId);
                }
            }
            logger.info("【RAG-全文检索】知识库ID:{}，输入:{},检索结果:{}",JsonUtil.toJson(ubids),input,JsonUtil.toJson(searchDatas));
        }else {
            logger.warn("【RAG-全文检索】本次未检索到块详情信息数据");
        }

        return searchDatas;
    }

    /**
     * Sends the candidates to the reranker identified by serviceNumber and returns them in the
     * order the reranker produced. Each candidate's similarity is replaced by its relevance score,
     * and candidates scoring below similarity are dropped. Empty or null input returns an empty
     * list without calling the service, and a non-OK error code throws REPO_SEARCH_ERR.
     */
    @NotNull
    public static List<GaiRepoSearchData> rerankerSearchDatas(String serviceNumber,
                                                              String input, List<GaiRepoSearchData> useRerankerDatas, int topK, float similarity) {
        logger.info("【RAG-Reranker】重排模型处理待请求数据：{}", JsonUtil.toJson(useRerankerDatas));
        if (useRerankerDatas != null && useRerankerDatas.size() > 0) {
            //去重
            List<RerankChunk> rerankChunkList = useRerankerDatas.stream()
                    .map(o -> new RerankChunk(String.valueOf(o.getChunkId()),o.getChunk()))
                    .collect(Collectors.toList())
                    .stream().distinct()
                    .collect(Collectors.toList());
            // The requested topK is capped at the number of distinct candidates; for example, 3
            // distinct chunks with topK 5 send topK 3.
            if (rerankChunkList!=null && rerankChunkList.size() < topK) {
                topK = rerankChunkList.size();
                logger.info("【RAG-Reranker】重排模型处理待请求数据，文档数据少于topK,数据变更为：{}", topK);
            }
            RerankMessage rerankMessage = new RerankMessage(serviceNumber,rerankChunkList,input,topK);

            logger.info("【RAG-Reranker】重排模型-数据预处理去重后请求消息体：{}", JsonUtil.toJson(rerankMessage));

            ResultRerank resultRerank = RerankService.getRerankServiceInstance(serviceNumber).syncRerank(rerankMessage);
            String errorCode = resultRerank.getErrorCode();
            if (Errors.OK.getCode().equals(errorCode)) {
                logger.info("【RAG-Reranker】重排模型处理返回结果：{}",JsonUtil.toJson(resultRerank));
                // 重排模型处理后的数据
                List<RerankChunk> rerankChunks = resultRerank.getData();

                // Maps chunk id to relevance score in the reranker's order; if an id repeats, the
                // first score wins.
                Map<String, Float> rerankMap = rerankChunks.stream()
                        .collect(Collectors.toMap(
                                RerankChunk::getChunkId,
                                RerankChunk::getRelevanceScore,
                                (oldValue, newValue) -> oldValue,
                                LinkedHashMap::new
                        ));
                // 按照 rerankChunks 的顺序处理数据
                List<GaiRepoSearchData> processedData = rerankChunks.stream()
                        .map(chunk -> {
                            // 在原始数据中找到对应的 GaiRepoSearchData
                            GaiRepoSearchData data = useRerankerDatas.stream()
                                    .filter(d -> d.getChunkId() == Long.parseLong(chunk.getChunkId()))
                                    .findFirst()
                                    .orElse(null);
                            // Ids returned by the reranker that match no candidate map to null and
                            // are removed by the filter below.
                            if (data != null && rerankMap.containsKey(chunk.getChunkId())) {
                                // 更新 similarity
                                data.setSimilarity(rerankMap.get(chunk.getChunkId()));
                            }
                            return data;
                        })
                        .filter(data -> data != null && data.getSimilarity() >= similarity)
                        .collect(Collectors.toList());
                logger.info("【RAG-Reranker】重排模型相似度阈值:{}过滤,后处理结果：{}", similarity, JsonUtil.toJson(processedData));
                return processedData;
            } else {
                String resultErr = JsonUtil.toJson(resultRerank);
                logger.error("【RAG-Reranker】重排模型调用异常：{}",resultErr);
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.REPO_SEARCH_ERR,resultErr));
            }
        }else {
            logger.info("【RAG-Reranker】重排模型处理待请求数据为空，不执行重排");
            return new ArrayList<>(1);
        }
    }

    /**
     * Builds a result record from a chunk and its score. The chunk's own title and url are used
     * unless both are empty; in that case they come from the chunk's file record, and a missing
     * file record throws RAG_REPO_CHUNK_EXEIT_ERR.
     */
    private static GaiRepoSearchData buildRepoSearchData(Chunk chunk, Float chunkSimilarity) {
        long repositoryId = chunk.getRepositoryId();
        long chunkId = chunk.getId();
        String title = chunk.getTitle();
        String url = chunk.getUrl();
        String chunkContent = chunk.getChunk();
        Long businessId = chunk.getBusinessId();
        int pageNum = chunk.getPage();
        int order = chunk.getOrder();
        GaiRepoSearchData gaiRepoSearchData = new GaiRepoSearchData(chunkId, repositoryId, businessId, chunkContent, pageNum, order);
        // The file record is looked up for every chunk, because its name, path and type are
        // attached below even when the chunk has its own title and URL.
        RepoFileVO repoFileVO = kd.ai.gai.core.service.RepoService.getFileByChunkId(chunkId);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(title) && kd.bos.dataentity.utils.StringUtils.isEmpty(url)) {
            if (repoFileVO == null) {
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_CHUNK_EXEIT_ERR));
            }
            String fileSource = repoFileVO.getSource();
            // For "doc" and "code" sources, the file name is used as the title and a preview URL
            // is built from the stored path. Any other source takes the title and URL stored on
            // the file record.
            if("doc".equals(fileSource)||"code".equals(fileSource)) {
                String path =repoFileVO.getPath();
                title = repoFileVO.getName();
                url = FilePreviewService.getPreviewUrl(path);
            } else {
                title = repoFileVO.getTitle();
                url = repoFileVO.getUrl();
            }
        }else {
            //支持nextcloud云文档
            boolean isNextCloud = url != null && url.startsWith("{domainContextUrl}");
            if (isNextCloud) {//nextcloud云文档
                String domainContextUrl = UrlService.getDomainContextUrl();
                url = url.replaceFirst("\\{domainContextUrl\\}", domainContextUrl);
            }
        }

        gaiRepoSearchData.setTitle(title);
        gaiRepoSearchData.setUrl(url);
        // File name, path and type are set only when a file record exists; otherwise those fields
        // keep whatever the constructor gave them.
        if (repoFileVO != null) {
            gaiRepoSearchData.setFileName(repoFileVO.getName());
            gaiRepoSearchData.setFilePath(repoFileVO.getPath());
            gaiRepoSearchData.setFileType(repoFileVO.getFileType());
        }
        gaiRepoSearchData.setSimilarity(chunkSimilarity);
        return gaiRepoSearchData;
    }

    /**
     * Embeds the input and searches the vector store for up to topk chunk ids across the given
     * repos. It returns an insertion-ordered map of chunk id to normalized score, which is empty
     * when nothing is found. The embedding model must be non-null, and embedding errors throw.
     */
    private static LinkedHashMap<Long, Float> vectorAlgoSimilarity(VectorMetricType vectorMetricType,LLM embeddingModel, List<Long> repoIdList, String userInput, int topk, float similarity) {
        if (embeddingModel == null) {
            throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.RAG_REPO_MS_PARAMS_ERR, ResManager.loadKDString("向量模型不为空", "RagService_12", "ai-gai-core")));
        }
        logger.info("【RAG】查询可用块数据,参数 llm:{},repoIds:{},input:{},topk:{},similarity:{}",embeddingModel.getNumber(), JSON.toJSON(repoIdList),userInput,topk,similarity);

        // 计算输入文本的向量
        Result4Embedding result4Embedding = EmbeddingServiceFactory.getExecutor(embeddingModel,vectorMetricType).embedding(Collections.singletonList(userInput));

        // A non-OK embedding result is turned into a KDBizException that carries the embedding
        // service's own code and message.
        if(!result4Embedding.getCode().equals(Errors.OK.getCode())){
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }

        // Only one text was sent for embedding, so the first vector in the result is the query
        // vector.
        List<Float> inputVector = result4Embedding.getVectorList().get(0);
        if (inputVector == null || inputVector.isEmpty()) {
            logger.error(Errors.getEMBEDDING_ERROR().getMessage());
            throw new KDBizException(Errors.getEMBEDDING_ERROR());
        }

        //id,score(余弦)
        LinkedHashMap<Long, Float> useChunkInfos = new LinkedHashMap<>();
        // Which store is queried depends on MilvusService.enableVDB(): when it returns true, the
        // store from VDBServiceManager is used; otherwise the Milvus executor is queried directly.
        // The scoring rules are the same on both paths.
        if(MilvusService.enableVDB()){
            logger.info("search vdb type by bos-vdb");
            CollectionData collectionData = VDBServiceManager.getStore(embeddingModel, vectorMetricType)
                .search(inputVector, repoIdList, topk);
            if(collectionData!=null){
                List<VDBResult> vdbResults = VDBServiceConverter.toSearchVDBResults(collectionData);
                if(vdbResults != null && !vdbResults.isEmpty()){
                    for (VDBResult vdbResult : vdbResults) {
                        long chunkId = vdbResult.getId();
                        // Scores only matter for the cosine metric. For any other metric each hit
                        // is given score 1 and kept, without the similarity threshold.
                        float score = 1;
                        if(VectorMetricType.COSINE == vectorMetricType){
                            float milvusScore = vdbResult.getScore();
                            // Maps a cosine value in [-1,1] onto [0,1]; for example, 0.6 becomes
                            // (1+0.6)/2 = 0.8 and passes a 0.7 threshold, while -1 becomes 0. A
                            // score of exactly 1 is kept as 1.
                            score = (milvusScore==1? 1:(1+milvusScore)/2);
                            if(score >= similarity){
                                useChunkInfos.put(chunkId,score);
                            }
                        } else {
                            useChunkInfos.put(chunkId,score);
                        }

                    }
                }
            }
        }else {
            logger.info("search vdb type by gai-vdb");
            SearchResults searchResults = MilvusService.getExecutor(embeddingModel,vectorMetricType)
                    .search(inputVector,repoIdList,topk);
            if (searchResults != null) {

                // Ids are read as integer ids from the raw search result and paired by position
                // with the scores of the first query's result set.
                List<Long> ids =searchResults.getResults().getIds().getIntId().getDataList();

                logger.info("【RAG】:检索块IDS:{}",ids);

                if(ids!=null && ids.size()>0) {
                    SearchResultsWrapper searchWrapper = new SearchResultsWrapper(searchResults.getResults());

                    // Index 0 selects the results for the single query vector that was searched.
                    List<SearchResultsWrapper.IDScore> idScores = searchWrapper.getIDScore(0);

                    int size = idScores.size();

                    for (int i = 0; i < size; i++) {
                        Long chunkId = ids.get(i);
                        SearchResultsWrapper.IDScore idScore = idScores.get(i);
                        float score = 1;
                        if(VectorMetricType.COSINE == vectorMetricType){
                            float milvusScore = idScore.getScore();
                            score = (milvusScore==1? 1:(1+milvusScore)/2);
                            if(score >= similarity){
                                useChunkInfos.put(chunkId,score);
                            }

                        } else {
                            useChunkInfos.put(chunkId,score);
                        }
                    }
                    // This branch returns early, so the final score summary log below is written
                    // only on the store path or when no ids were found.
                    return useChunkInfos;
                } else {
                    logger.warn("【RAG】本次未检索到块数据");
                }

            }
        }

        logger.info("【RAG】块向量库-当前库计算类型:{},得分情况:{},",vectorMetricType,useChunkInfos);

        return useChunkInfos;
    }

}
