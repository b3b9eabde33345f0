/*
 * Runs a knowledge search inside this platform by dispatching to the aikm retrieval service, then
 * converts its vector hits into KMSearchResult objects and returns them as JSON.
 */
package kd.ai.gai.core.pubkm;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.ai.km.search.model.KMSearchResult;
import kd.ai.km.search.utils.KMSearchUtils;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * LocalKMSearchServiceImpl
 *
 * @description 本地知识库检索
 */
class LocalKMSearchServiceImpl implements KMToolSearchService {

    @Override
    public String doKMSearch(String query, List<Long> knowledgeIds, String searchMode, Integer topK, Float threshold, Boolean rerank, String rerankNumber, String url) {
        // The array is positional, so the argument order must match the retrieval method's
        // parameters.
        Object[] params = new Object[]{query, knowledgeIds, searchMode, topK, threshold, rerank, rerankNumber};
        //调用aikm，获取相似度结果
        List<VectorResult> results = (List<VectorResult>) DispatchServiceHelper.invokeBizService("ai",
                "aikm", "AIKMService", "retrieval", params);
        // Only the exact mode Q_CONTENT_ONLY sets this flag; the other two conversion flags are
        // always true.
        boolean isQContentOnly = "Q_CONTENT_ONLY".equals(searchMode);
        List<KMSearchResult> result = KMSearchUtils.getKMSearchResultByVector(results, true, true, isQContentOnly);
        return JSON.toJSONString(JSON.toJSONString(result));
    }
}
