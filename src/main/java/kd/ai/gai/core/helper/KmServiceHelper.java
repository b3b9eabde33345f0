/*
 * Calls knowledge-base retrieval services of the "ai" cloud's "aikm" app through
 * DispatchServiceHelper.invokeBizService, passing arguments positionally in an Object array.
 * AIKMService handles general retrieval and AINMService handles NM retrieval. The methods
 * returning JSONArray first fetch a VectorResult list and then hand it to convertResult.
 * convertResult makes a second call to AIKMService's convertToKMSearchResults, takes its "results"
 * entry and re-parses it as a fastjson JSONArray. The filter and NM group variants return the raw
 * VectorResult list unconverted. compareResults orders results by relevance when their scores run
 * in different directions.
 */
package kd.ai.gai.core.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 知识库检索辅助类
 */
public class KmServiceHelper {
    private static final Log log = LogFactory.getLog(KmServiceHelper.class);


    public static final String AI_CLOUD_ID = "ai";
    public static final String KM_APP_ID = "aikm";


    /**
     * 通用知识库接口名
     */
    public static final String KM_SERVICE_NAME = "AIKMService";
    /**
     * nm接口名
     */
    public static final String NM_SERVICE_NAME = "AINMService";



    /**
     * These method names must match the remote services' method names exactly, since dispatch is
     * by string.
     */
    public static final String KM_RETRIEVAL_METHOD_NAME = "retrieval";
    public static final String KM_RETRIEVAL_WITH_FILTER_METHOD_NAME = "retrievalWithFilter";

    public static final String KM_CONVERT_METHOD_NAME = "convertToKMSearchResults";

    public static final String KM_RETRIEVAL_GROUP_METHOD_NAME = "retrievalWithGroups";

    /**
     * Same name as the KM group method, but it is invoked on the NM service.
     */
    public static final String NM_RETRIEVAL_GROUP_METHOD_NAME = "retrievalWithGroups";

    public static final String Q = "Q_ONLY";
    public static final String QA = "QA_ONLY";
    public static final String TEXT_QA = "TEXT_QA";
    public static final String Q_CONTENT = "Q_CONTENT_ONLY";

    public static JSONArray retrieval(String query, List<Long> repoIdList, String searchMode, int topK, float similarity, boolean rerank, String rerankNumber) {
        // Element order must match the remote method's parameters; topK and similarity are boxed
        // to Integer and Float here.
        Object[] params = {query, repoIdList, searchMode, topK, similarity, rerank, rerankNumber};
        // convertResult logs vectorResults.toString(), so this call is expected to return a list,
        // not null.
        List<VectorResult> vectorResults = (List<VectorResult>)DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, KM_SERVICE_NAME, KM_RETRIEVAL_METHOD_NAME, params);
        return convertResult(query, repoIdList, searchMode, topK, similarity, rerank, rerankNumber, vectorResults);
    }

    public static List<VectorResult> retrievalWithFilter(String query, List<Long> repoIdList, String searchMode, int topK, float similarity, boolean rerank, String rerankNumber, List<QFilter> filters) {
        Object[] params = {query, repoIdList, searchMode, topK, similarity, rerank, rerankNumber, filters};
        // No conversion step follows, so callers receive the raw VectorResult list.
        return (List<VectorResult>)DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, KM_SERVICE_NAME, KM_RETRIEVAL_WITH_FILTER_METHOD_NAME, params);
    }

    public static JSONArray retrievalWithGroup(String query, List<Map<String, Object>> repoList, String searchMode, int topK, float similarity, boolean rerank, String rerankNumber) {
        // Each repo entry is a map rather than a bare id, so grouping details travel with the
        // repository.
        Object[] params = {query, repoList, searchMode, topK, similarity, rerank, rerankNumber};
        List<VectorResult> vectorResults = (List<VectorResult>)DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, KM_SERVICE_NAME, KM_RETRIEVAL_GROUP_METHOD_NAME, params);
        return convertResult(query, repoList, searchMode, topK, similarity, rerank, rerankNumber, vectorResults);
    }

    /**
     * NM，有一些老的逻辑，会调用NM的知识库检索。故这里和KM的知识库检索区分
     * @param query
     * @param knowledgeIds
     * @param searchMode
     * @param topK
     * @param threshold
     * @param rerank
     * @param rerankNumber
     * @return
     */
    public static JSONArray retrievalNM(String query, List<Long> knowledgeIds, String searchMode, Integer topK, Float threshold, Boolean rerank, String rerankNumber) {
        Object[] params = {query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber};
        // Only the service name differs from KM retrieval; the conversion afterwards still goes to
        // the KM service.
        List<VectorResult> vectorResults = (List<VectorResult>)DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, NM_SERVICE_NAME, KM_RETRIEVAL_METHOD_NAME, params);
        // topK, threshold and rerank are unboxed into convertResult's int, float and boolean
        // parameters, so a null in any of them throws NullPointerException here.
        return convertResult(query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber, vectorResults);
    }

    public static List<VectorResult> retrievalNMWithGroup(String query, List<Map<String, Object>> repoList, String searchMode, Integer topK, Float threshold, Boolean rerank, String rerankNumber) {
        Object[] params = {query, repoList, searchMode, topK, threshold, rerank, rerankNumber};
        return (List<VectorResult>)DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, NM_SERVICE_NAME, NM_RETRIEVAL_GROUP_METHOD_NAME, params);
    }

    /**
     * 将检索结果交由KM服务转换为检索结果数组
     */
    public static JSONArray convertResult(String query, Object repoList, String searchMode, int topK, float similarity, boolean rerank, String rerankNumber, List<VectorResult> vectorResults) {
        // Logs the whole result list at info level on every call.
        log.info("<通用知识库>知识库检索调用微服务,vectorResults:[{}]", vectorResults.toString());
        // Only vectorResults and searchMode are sent for conversion; the other arguments serve
        // just the error log below.
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService(AI_CLOUD_ID, KM_APP_ID, KM_SERVICE_NAME, KM_CONVERT_METHOD_NAME, new Object[]{vectorResults, searchMode});
        // A null map and a missing "results" entry give the same message key, KmServiceHelper_0.
        if (result == null) {
            throw new KDBizException(ResManager.loadKDString("KM服务返回结果异常","KmServiceHelper_0", "ai-gai-core", new Object[0]));
        } else {
            Object resultsObj = result.get("results");
            if (resultsObj == null) {
                throw new KDBizException(ResManager.loadKDString("KM服务返回结果异常","KmServiceHelper_0", "ai-gai-core", new Object[0]));
            } else {
                try {
                    // Round-tripping through a JSON string turns whatever object type the service
                    // returned into a JSONArray; a value that is not a JSON array fails here and
                    // goes to the catch block.
                    String resultsJsonStr = JSON.toJSONString(resultsObj);
                    return JSON.parseArray(resultsJsonStr);
                } catch (Exception e) {
                    // 记录详细的错误日志
                    log.error("<通用知识库>知识库检索调用微服务,KM服务返回结果处理异常,query:[{}],repoList:[{}],searchMode:[{}],topK:[{}],similarity:[{}],rerank:[{}],rerankNumber:[{}],vectorResults:[{}]", query, repoList, searchMode, topK, similarity, rerank, rerankNumber, vectorResults.toString(), e);
                    // The cause is only logged, not attached to the thrown KDBizException.
                    throw new KDBizException(ResManager.loadKDString("KM服务返回结果处理异常","KmServiceHelper_1", "ai-gai-core", new Object[0]));
                }
            }
        }
    }


    /**
     * 比较两个VectorResult，解决分数方向不一致的问题
     */
    public static int compareResults(VectorResult first, VectorResult second, boolean isRerank) {
        // 获取各自的分数方向
        boolean aIsHigherBetter = isRerank || "COSINE".equals(first.getSimilarityType());
        // Rerank scores and COSINE scores count as higher-is-better, and any other type counts as
        // lower-is-better. The result is negative when first should rank before second, which
        // suits a Comparator for best-first order.
        boolean bIsHigherBetter = isRerank || "COSINE".equals(second.getSimilarityType());

        // 方向一致时直接按分数比较
        if (aIsHigherBetter && bIsHigherBetter) {
            // For example, COSINE scores 0.9 and 0.7 give Double.compare(0.7, 0.9) = -1, so the
            // 0.9 result ranks first.
            return Double.compare(second.getScore(), first.getScore());
        } else if (!aIsHigherBetter && !bIsHigherBetter) {
            // For example, distances 0.2 and 0.5 give Double.compare(0.2, 0.5) = -1, so the closer
            // result ranks first.
            return Double.compare(first.getScore(), second.getScore());
        } else {
            // 如果方向不一致，统一转换为相似度比较
            double normalizedScoreA = aIsHigherBetter ? first.getScore() : 1.0F - first.getScore();
            // This branch runs only without rerank. For example, first COSINE 0.8 and second
            // distance 0.3 normalize to 0.8 and 0.7, and Double.compare(0.7, 0.8) = -1 ranks first
            // ahead.
            double normalizedScoreB = bIsHigherBetter ? second.getScore() : 1.0F - second.getScore();
            return Double.compare(normalizedScoreB, normalizedScoreA);
        }
    }
}
