/*
 * Maps each supported LLM value to a single shared RerankService instance and throws
 * KDBizException for any other value.
 */
package kd.ai.gai.core.service.rerank;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class RerankServiceFactory {

    public static RerankService getExecutor(LLM llm) {
        RerankService rerankService = Holder.map.get(llm);
        if (rerankService != null) {
            return rerankService;
        }
        throw new KDBizException(ResManager.loadKDString("不支持的Rerank模型", "RerankServiceFactory_0", "ai-gai-core"));
    }

    /**
     * The map is built when Holder is first used, on the first getExecutor call. Callers then
     * share these three instances.
     */
    private static class Holder {
        private final static Map<LLM, RerankService> map = new EnumMap<>(LLM.class);
        static {
            map.put(LLM.BAIDU_RERANK, new BaiduRerankerService());
            map.put(LLM.SHENGTENG_RERANK, new TEIRerankerService());
            map.put(LLM.DOUBAO_RERANK, new DouBaoRerankService());
        }
    }
}
