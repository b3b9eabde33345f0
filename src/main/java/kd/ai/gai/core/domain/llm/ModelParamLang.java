/*
 * Holds the localized labels and help texts for model tuning settings. Each is loaded through
 * ResManager.loadKDString with a resource key and systemType when an instance is created. Each
 * title field joins a localized name with the fixed English parameter name, for example the
 * temperature name followed by the word temperature.
 */
package kd.ai.gai.core.domain.llm;

import kd.bos.dataentity.resource.ResManager;

public class ModelParamLang {
    /**
     * Must stay above the other fields, because initializers run in textual order; any field
     * declared before it would pass a null systemType to loadKDString.
     */
    private String systemType = "ai-gai-core";
    public String TEMPERATURE_DESC = ResManager.loadKDString("调高温度会使得模型的输出更多样性和创新性，反之，降低温度会使输出内容更加遵循指令要求但减少多样性。建议不要与 “Top p”同时调整。取值范围为",
            "ModelParamLang_0", systemType);
    public String TEMPERATURE_NAME = ResManager.loadKDString("生成随机性", "ModelParamLang_1", systemType);
    public String TEMPERATURE_TITLE = this.TEMPERATURE_NAME + "temperature";
    public String TOP_P_DESC = ResManager.loadKDString("模型在生成输出时会从概率最高的词汇开始选择，直到这些词汇的总概率累积达到 Top p值。这样可以限制模型只选择这些高概率的词汇，从而控制输出内容的多样性。建议不要与 生成随机性temperature同时调整。取值越大，生成文本的多样性越强。取值范围为",
            "ModelParamLang_2", systemType);
    public String TOP_P_NAME = ResManager.loadKDString("累计概率", "ModelParamLang_3", systemType);
    public String TOP_P_TITLE = this.TOP_P_NAME + "Top p";
    public String TOP_K_DESC = ResManager.loadKDString("是一种用于控制生成模型输出的方法，特别是在生成文本时。它通过限制模型在生成下一个词时只从概率最高的 K 个选项中选择，从而过滤掉那些概率较低的选项。取值范围为",
            "ModelParamLang_4", systemType);
    public String TOP_K_NAME = ResManager.loadKDString("最高概率", "ModelParamLang_5", systemType);
    public String TOP_K_TITLE = this.TOP_K_NAME + "Top k";
    public String PENALTY_SCORE_DESC = ResManager.loadKDString("当该值为正时，会阻止模型频繁讨论相同的主题，从而增加输出内容的多样性。取值范围为",
            "ModelParamLang_6", systemType);
    public String PENALTY_SCORE_NAME = ResManager.loadKDString("重复主题惩罚", "ModelParamLang_7", systemType);
    public String PENALTY_SCORE_TITLE = this.PENALTY_SCORE_NAME + "penalty score";
    /**
     * Reuses the resource keys ModelParamLang_6 and ModelParamLang_7 from the penalty score
     * entries, so presence penalty shows the same description and name.
     */
    public String PRESENCE_PENALTY_DESC = ResManager.loadKDString("当该值为正时，会阻止模型频繁讨论相同的主题，从而增加输出内容的多样性。取值范围为",
            "ModelParamLang_6", systemType);
    public String PRESENCE_PENALTY_NAME = ResManager.loadKDString("重复主题惩罚", "ModelParamLang_7", systemType);
    public String PRESENCE_PENALTY_TITLE = this.PRESENCE_PENALTY_NAME + "presence penalty";
    public String FREQUENCY_PENALTY_DESC = ResManager.loadKDString("当该值为正时，会阻止模型频繁使用相同的词汇和短语，从而增加输出内容的多样性。取值范围为",
            "ModelParamLang_8", systemType);
    public String FREQUENCY_PENALTY_NAME = ResManager.loadKDString("重复语句惩罚", "ModelParamLang_9", systemType);
    public String FREQUENCY_PENALTY_TITLE = this.FREQUENCY_PENALTY_NAME + "frequency penalty";

}
