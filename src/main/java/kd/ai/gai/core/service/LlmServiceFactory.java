/*
 * Hands out one shared LlmService instance per LLM constant from a registry built once. The
 * registry sits in a nested holder class, and the JVM initializes it on the first lookup and runs
 * that initializer only once, even under concurrent access. Its static block creates one service
 * per model, each with an integer first argument. It then indexes every service by the model it
 * reports through getLlm(). After that, lookups only read the map.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.llm.AliQWLongService;
import kd.ai.gai.core.service.llm.AliQWService;
import kd.ai.gai.core.service.llm.AwsAnthropicClaudeMessagesService;
import kd.ai.gai.core.service.llm.Azure35Service;
import kd.ai.gai.core.service.llm.Azure40Service;
import kd.ai.gai.core.service.llm.BaiduErnieService;
import kd.ai.gai.core.service.llm.BaiduErnieWithSystemService;
import kd.ai.gai.core.service.llm.DeepSeekService;
import kd.ai.gai.core.service.llm.DeepSeekV3Service;
import kd.ai.gai.core.service.llm.DouBaoService;
import kd.ai.gai.core.service.llm.KimiService;
import kd.ai.gai.core.service.llm.KingdeeModelService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.service.llm.OpenAIProtocolService;
import kd.ai.gai.core.service.llm.TencentService;
import kd.ai.gai.core.service.llm.TencentTurboService;
import kd.ai.gai.core.service.llm.VolcanoAgentService;
import kd.ai.gai.core.service.llm.XmindAiGpt40Service;
import kd.ai.gai.core.service.llm.XunFeiService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LlmServiceFactory {
    private static final Log logger = LogFactory.getLog(LlmServiceFactory.class);

    /**
     * Every caller asking for the same model gets the same instance. A model with no registered
     * service throws KDBizException with a localized message, and so does a null model, because
     * EnumMap.get(null) returns null.
     */
    public static LlmService getExecutor(LLM llm, boolean stream) {
        LlmService llmService = Holder.map.get(llm);
        if (llmService != null) {
            return llmService;
        }
        throw new KDBizException(ResManager.loadKDString("尚未注册的模型", "LlmServiceFactory_0", "ai-gai-core", new Object[0]));
    }

    /**
     * Holder is only touched from getExecutor, so the service objects are not built until the
     * first model is requested.
     */
    private static class Holder {
        /**
         * EnumMap keyed by LLM holds at most one service per model, so two services reporting the
         * same model cannot coexist.
         */
        private static Map<LLM, LlmService> map = new EnumMap<>(LLM.class);
        private static List<LlmService> list = new ArrayList<>();

        static {
            // Several models share one service class with different first arguments. For example,
            // the Kimi 8k, 32k and 128k models get 7000, 30000 and 127000. Five Qwen variants all
            // use AliQWLongService with 127000.
            list.add(new AwsAnthropicClaudeMessagesService(99000, LLM.AWS_ANTHROPIC_CLAUDE_MESSAGES));
            list.add(new XmindAiGpt40Service(127000, LLM.XMINDAI_GPT_40));
            list.add(new Azure35Service(115000, LLM.AZURE_GPT_35));
            list.add(new Azure40Service(127000, LLM.AZURE_GPT_40));
            list.add(new BaiduErnieService(3000, LLM.BAIDU_ERNIE_BOT));
            list.add(new BaiduErnieService(7000, LLM.BAIDU_ERNIE_TURBO));
            list.add(new BaiduErnieService(7000, LLM.BAIDU_ERNIE_BOT_PRO));
            list.add(new BaiduErnieWithSystemService(8000, LLM.BAIDU_ERNIE_BOT_WITH_SYSTEM));
            list.add(new AliQWService(3000, LLM.ALI_GPT_QWEN));
            list.add(new AliQWLongService(127000 , LLM.ALI_GPT_QWEN_LONG));
            list.add(new AliQWLongService(127000 , LLM.ALI_GPT_QWEN_MAX));
            list.add(new AliQWLongService(127000 , LLM.ALI_GPT_QWEN_PLUS));
            list.add(new AliQWLongService(127000 , LLM.ALI_GPT_QWEN_TURBO));
            list.add(new AliQWLongService(127000 , LLM.ALI_GPT_QWEN_25));
            list.add(new KingdeeModelService(3000, LLM.KINGDEE_CODE_GPT));
            list.add(new KingdeeModelService(3000, LLM.KINGDEE_FINANCE_GPT));
            list.add(new OpenAIProtocolService(32000, LLM.OPENAI_PROTOCOL_GPT));
            list.add(new TencentService(15000, LLM.TENCENT_HUNYUAN_PRO));
            list.add(new XunFeiService(70007, LLM.XUNFEI_SPARK_V3));
            list.add(new DeepSeekService(63000, LLM.DEEPSEEK_R1));
            list.add(new DeepSeekV3Service(32000, LLM.DEEPSEEK_V3));
            list.add(new KimiService(7000, LLM.MOONSHOT_V1_8K));
            list.add(new KimiService(30000, LLM.MOONSHOT_V1_32K));
            list.add(new KimiService(127000, LLM.MOONSHOT_V1_128K));
            list.add(new DouBaoService(3000, LLM.DOUBAO_PRO_4K));
            list.add(new DouBaoService(30000, LLM.DOUBAO_PRO_32K));
            list.add(new DouBaoService(127000, LLM.DOUBAO_PRO_128K));
            list.add(new VolcanoAgentService(127000, LLM.VOLCANO_AGENT_LLM));
            list.add(new TencentTurboService(15000, LLM.TENCENT_HUNYUAN_TURBO));
            list.add(new TencentTurboService(15000, LLM.TENCENT_HUNYUAN_TURBO_LATEST));

            // The key is what each service returns from getLlm(), not the constructor argument
            // itself. If two entries reported the same model, the later one in this list would
            // replace the earlier.
            for (LlmService l : list) {
                map.put(l.getLlm(), l);
            }
            // 清理无用列表
            list = null;
        }

    }

}
