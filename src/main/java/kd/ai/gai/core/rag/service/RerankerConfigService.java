/*
 * Decides from the app parameters whether search results are reranked and by which service. It
 * returns a RerankerConfig that is either off, or on with a service number.
 */
package kd.ai.gai.core.rag.service;

import java.util.Map;

import kd.ai.gai.core.domain.dto.repo.RerankerConfig;
import kd.ai.gai.core.util.AgentAppParamsUtils;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 知识库配置-重排模型
 * The reranker setting of the knowledge-base configuration, held in the app parameters of this
 * app: "enablereranker" (whether search results may be reranked) and "rerankservice" (the rerank
 * service number). When the configured service is missing or inactive, the first active rerank
 * service of the model gateway is used; with none active, reranking counts as off.
 */
public class RerankerConfigService {

    private static final Log logger = LogFactory.getLog(RerankerConfigService.class);

    public static final String PARAM_ENABLE = "enablereranker";

    public static final String PARAM_SERVICE = "rerankservice";

    private RerankerConfigService() {
    }

    public static RerankerConfig loadCurrentReranker() {
        Map<String, Object> appParam = AgentAppParamsUtils.getAppParam();
        Object enable = appParam == null ? null : appParam.get(PARAM_ENABLE);
        // Only a value whose trimmed text reads "true", in any letter case, turns reranking on.
        // "1", "yes" or a missing parameter leave it off.
        boolean used = enable != null && Boolean.parseBoolean(enable.toString().trim());
        if (!used) {
            return new RerankerConfig(false, null);
        }
        Object configured = appParam.get(PARAM_SERVICE);
        // The configured number, or null when it is unset, goes to getDefaultRerankService. A null
        // result switches reranking off even though the parameter enables it.
        String serviceNumber = GaiFieldTypeInitUtils.getDefaultRerankService(configured == null ? null : configured.toString());
        if (serviceNumber == null) {
            logger.warn("【RAG】reranker enabled but no active rerank service, configured:" + configured);
            return new RerankerConfig(false, null);
        }
        return new RerankerConfig(true, serviceNumber);
    }
}
