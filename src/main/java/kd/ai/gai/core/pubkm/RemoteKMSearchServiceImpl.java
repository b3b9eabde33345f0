/*
 * Runs knowledge search through the public gateway: it checks the KM license, packs the arguments
 * into a parameter map and sends them with a newly built CBBGatewayClient.
 */
package kd.ai.gai.core.pubkm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.utils.AILicenseeUtils;

/**
 * RemoteKMSearchServiceImpl
 *
 * @description 公有云知识库检索
 */
class RemoteKMSearchServiceImpl implements KMToolSearchService {


    @Override
    public String doKMSearch(String query, List<Long> knowledgeIds, String searchMode, Integer topK, Float threshold, Boolean rerank, String rerankNumber, String url) {
        try {
            boolean has = AILicenseeUtils.hasKMLicense();
            // Without a KM license the call fails before any config read or network call.
            if (!has){
                throw new KDBizException("KM NO LICENSE");
            }
            Map<String, Object> params = new HashMap<>(8);
            params.put("query", query);
            params.put("knowledgeIds", knowledgeIds);
            params.put("searchMode", searchMode);
            params.put("topK", topK);
            params.put("threshold", threshold);
            params.put("rerank", rerank);
            params.put("rerankNumber", rerankNumber);
            // A new builder is created on each call, so the credential loading in
            // CBBGatewayClient.Builder runs on every search.
            return CBBGatewayClient.builder(url).build().request(params);
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
