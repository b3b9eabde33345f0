/*
 * Lists the model choices as enum constants, each carrying a category from the nested ModelType, a
 * string number, a multi-language display name and an active flag. parse maps a stored number back
 * to its constant by scanning the constants, and getName resolves the display text through the
 * bridge on each call. The setters write into the enum constants themselves, which exist once per
 * class loader. A change is therefore visible to every caller and alters what parse matches
 * afterwards.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum LLM {
    /**
     * 大语言模型
     */
    KINGDEE_FINANCE_GPT(ModelType.LLM, "KINGDEE_FINANCE_GPT", new MultiLangEnumBridge("金蝶财务大模型", "LLM_0", "ai-gai-core"),true),
    OPENAI_PROTOCOL_GPT(ModelType.LLM, "OPENAI_PROTOCOL_GPT", new MultiLangEnumBridge("OPENAI协议大模型", "LLM_1", "ai-gai-core"), true),
    TENCENT_HUNYUAN_PRO(ModelType.LLM, "TENCENT_HUNYUAN_PRO", new MultiLangEnumBridge("腾讯混元Pro", "LLM_2", "ai-gai-core"), true),
    /**
     * Constructed with active false, so isActive reports false until setActive changes it.
     */
    BAIDU_ERNIE_BOT(ModelType.LLM, "BAIDU_ERNIE_BOT", new MultiLangEnumBridge("百度文心一言", "LLM_3", "ai-gai-core"), false),
    BAIDU_ERNIE_TURBO(ModelType.LLM, "BAIDU_ERNIE_TURBO", new MultiLangEnumBridge("百度文心一言 turbo", "LLM_4", "ai-gai-core"), true),
    BAIDU_ERNIE_BOT_WITH_SYSTEM(ModelType.LLM, "BAIDU_ERNIE_BOT_WITH_SYSTEM", new MultiLangEnumBridge("百度文心一言(带system角色的高级版)", "LLM_5", "ai-gai-core"), false),
    BAIDU_ERNIE_BOT_PRO(ModelType.LLM, "BAIDU_ERNIE_BOT_PRO", new MultiLangEnumBridge("百度文心一言 4.0", "LLM_6", "ai-gai-core"), true),
    AZURE_GPT_35(ModelType.LLM, "AZURE_GPT_35", new MultiLangEnumBridge("Azure OpenAI Service gpt-3.5-turbo", "LLM_7", "ai-gai-core"), true),
    AZURE_GPT_35_16(ModelType.LLM, "AZURE_GPT_35_16", new MultiLangEnumBridge("Azure OpenAI Service gpt-3.5-16k", "LLM_8", "ai-gai-core"), false),
    AZURE_GPT_40(ModelType.LLM, "AZURE_GPT_40", new MultiLangEnumBridge("Azure OpenAI Service gpt-4.0", "LLM_9", "ai-gai-core"), true),
    AZURE_GPT_40_32(ModelType.LLM, "AZURE_GPT_40_32", new MultiLangEnumBridge("Azure OpenAI Service gpt-4.0-32k", "LLM_10", "ai-gai-core"), false),
    MOONSHOT_V1_8K(ModelType.LLM, "MOONSHOT_V1_8K", new MultiLangEnumBridge("MoonShot kimi 8k模型", "LLM_11", "ai-gai-core"), true),
    MOONSHOT_V1_32K(ModelType.LLM, "MOONSHOT_V1_32K", new MultiLangEnumBridge("MoonShot kimi 32k模型", "LLM_12", "ai-gai-core"),true),
    MOONSHOT_V1_128K(ModelType.LLM,  "MOONSHOT_V1_128K", new MultiLangEnumBridge("MoonShot kimi 128k模型", "LLM_13", "ai-gai-core"),true),
    XUNFEI_SPARK_V3(ModelType.LLM, "XUNFEI_SPARK_V3", new MultiLangEnumBridge("讯飞星火v3.0", "LLM_14", "ai-gai-core"),true),
    KINGDEE_CODE_GPT(ModelType.LLM, "KINGDEE_CODE_GPT", new MultiLangEnumBridge("苍穹代码大模型", "LLM_15", "ai-gai-core"), true),
    /**
     * The number uses a hyphen where the constant name has an underscore, so Enum.valueOf with
     * this number would throw IllegalArgumentException; parse finds it by number instead.
     */
    DEEPSEEK_R1(ModelType.LLM, "DEEPSEEK-R1", new MultiLangEnumBridge("DeepSeek R1 64k大模型", "LLM_16", "ai-gai-core"), true),
    DEEPSEEK_V3(ModelType.LLM, "DEEPSEEK-V3", new MultiLangEnumBridge("DeepSeek V3 64k大模型", "LLM_17", "ai-gai-core"), true),
    ALI_GPT_QWEN(ModelType.LLM, "ALI_GPT_QWEN", new MultiLangEnumBridge("阿里：通义千问", "LLM_18", "ai-gai-core"),true),
    ALI_GPT_QWEN_LONG(ModelType.LLM, "ALI_GPT_QWEN_LONG", new MultiLangEnumBridge("阿里：通义千问 Qwen-Long", "LLM_19", "ai-gai-core"), true),
    ALI_GPT_QWEN_MAX(ModelType.LLM, "ALI_GPT_QWEN_MAX", new MultiLangEnumBridge("阿里：通义千问 Qwen-Max", "LLM_20", "ai-gai-core"), true),
    ALI_GPT_QWEN_PLUS(ModelType.LLM, "ALI_GPT_QWEN_PLUS", new MultiLangEnumBridge("阿里：通义千问 Qwen-Plus", "LLM_21", "ai-gai-core"), true),
    ALI_GPT_QWEN_TURBO(ModelType.LLM, "ALI_GPT_QWEN_TURBO", new MultiLangEnumBridge("阿里：通义千问 Qwen-Turbo", "LLM_22", "ai-gai-core"), true),
    /**
     * The number contains a dot, which no Java identifier may hold, so constant name and number
     * differ here and lookups from stored values must go through parse.
     */
    ALI_GPT_QWEN_25(ModelType.LLM, "ALI_GPT_QWEN_2.5", new MultiLangEnumBridge("阿里：通义千问 Qwen-2.5", "LLM_23", "ai-gai-core"), true),
    AWS_CLAUDE2_NO_STREAM(ModelType.LLM, "AWS_CLAUDE2_NO_STREAM", new MultiLangEnumBridge("亚马逊Claude2(v4sign)-noStream", "LLM_24", "ai-gai-core"), false),
    AWS_CLAUDE2_STREAM(ModelType.LLM, "AWS_CLAUDE2_STREAM", new MultiLangEnumBridge("亚马逊Claude2(v4sign)-stream", "LLM_25", "ai-gai-core"), false),
    AWS_ANTHROPIC_CLAUDE_MESSAGES(ModelType.LLM, "AWS_ANTHROPIC_CLAUDE_MESSAGES", new MultiLangEnumBridge("亚马逊 Anthropic Claude Messages", "LLM_26", "ai-gai-core"), true),
    XMINDAI_GPT_40(ModelType.LLM, "XMINDAI_GPT_40",new MultiLangEnumBridge("XmindAI OpenAI Service gpt-4.0", "LLM_27", "ai-gai-core"), true),
    DOUBAO_PRO_4K(ModelType.LLM, "DOUBAO_PRO_4K", new MultiLangEnumBridge("Doubao-pro-4k", "LLM_28", "ai-gai-core"),true),
    DOUBAO_PRO_32K(ModelType.LLM, "DOUBAO_PRO_32K",new MultiLangEnumBridge("Doubao-pro-32k", "LLM_29", "ai-gai-core"),true),
    DOUBAO_PRO_128K(ModelType.LLM, "DOUBAO_PRO_128K", new MultiLangEnumBridge("Doubao-pro-128k", "LLM_30", "ai-gai-core"),true),
    VOLCANO_AGENT_LLM(ModelType.LLM, "VOLCANO_AGENT_LLM", new MultiLangEnumBridge("volcano-agent-llm", "LLM_31", "ai-gai-core"),true),

    /**
     * Embedding constants begin here, but the order is not grouped by category: language-model and
     * rerank constants follow further down, so select by getModelType, not by position.
     */
    AZURE_EMBEDDING_ADA_002(ModelType.EMBEDDING, "AZURE_EMBEDDING_ADA_002", new MultiLangEnumBridge("Azure text-embedding-ada-002(单次调用)", "LLM_32", "ai-gai-core"), true),
    AZURE_EMBEDDING_ADA_002_BATCH(ModelType.EMBEDDING, "AZURE_EMBEDDING_ADA_002_BATCH", new MultiLangEnumBridge("Azure text-embedding-ada-002 new", "LLM_33", "ai-gai-core"), true),
    KINGDEE_EMBEDDING(ModelType.EMBEDDING, "KINGDEE_EMBEDDING", new MultiLangEnumBridge("Kingdee simcse embedding", "LLM_34", "ai-gai-core"), true),
    BAIDU_EMBEDDING_V1(ModelType.EMBEDDING, "BAIDU_EMBEDDING_V1", new MultiLangEnumBridge("百度 embedding v1（支持批量调用)", "LLM_35", "ai-gai-core"), true),
    BAIDU_EMBEDDING_BGE_LARGE_ZH(ModelType.EMBEDDING, "BAIDU_EMBEDDING_BGE_LARGE_ZH", new MultiLangEnumBridge("百度 智源研究院中文 embedding bge-large-zh", "LLM_36", "ai-gai-core"), true),
    BAIDU_EMBEDDING_TAO_8K(ModelType.EMBEDDING, "BAIDU_EMBEDDING_TAO_8K", new MultiLangEnumBridge("百度 Huggingface amu tao-8k(单次调用)", "LLM_37", "ai-gai-core"), true),
    /**
     * Declared among embeddings yet typed as a language model; ModelType, not placement, decides
     * its category.
     */
    TENCENT_HUNYUAN_TURBO(ModelType.LLM, "TENCENT_HUNYUAN_TURBO", new MultiLangEnumBridge("腾讯混元Turbo", "LLM_38", "ai-gai-core"), true),
    TENCENT_HUNYUAN_TURBO_LATEST(ModelType.LLM, "TENCENT_HUNYUAN_TURBO_LATEST", new MultiLangEnumBridge("腾讯混元TurboLatest", "LLM_39", "ai-gai-core"), true),
    BAIDU_RERANK(ModelType.RERANK, "BAIDU_RERANK",new MultiLangEnumBridge("BAIDU_RERANKER_BASE_V1", "LLM_40", "ai-gai-core"), true),
    KINGDEE_EMBEDDING_NEW(ModelType.EMBEDDING, "KINGDEE_EMBEDDING_NEW", new MultiLangEnumBridge("BAAI/BGE-M3-Embedding", "LLM_41", "ai-gai-core"), true),
    DOUBAO_EMBEDDING(ModelType.EMBEDDING, "DOUBAO_EMBEDDING", new MultiLangEnumBridge("DOUBAO_EMBEDDING", "LLM_42", "ai-gai-core"), true),
    DOUBAO_EMBEDDING_LARGE(ModelType.EMBEDDING, "DOUBAO_EMBEDDING_LARGE", new MultiLangEnumBridge("DOUBAO_EMBEDDING_LARGE", "LLM_43", "ai-gai-core"), true),
    DOUBAO_RERANK(ModelType.RERANK, "DOUBAO_RERANK", new MultiLangEnumBridge("DOUBAO_RERANK", "LLM_44", "ai-gai-core"), true),
    SHENGTENG_RERANK(ModelType.RERANK, "SHENGTENG_RERANK", new MultiLangEnumBridge("昇腾部署的bge-reranker-v2-m3", "LLM_45", "ai-gai-core"), true),
    SHENGTENG_EMBEDDING(ModelType.EMBEDDING, "SHENGTENG_EMBEDDING", new MultiLangEnumBridge("昇腾部署的bge-m3", "LLM_46", "ai-gai-core"), true),
    TEXT_EMBEDDING_V3_1024(ModelType.EMBEDDING, "TEXT_EMBEDDING_V3_1024",new MultiLangEnumBridge("text-embedding-v3-1024", "LLM_47", "ai-gai-core"), true),
    TEXT_EMBEDDING_V4_1024(ModelType.EMBEDDING, "TEXT_EMBEDDING_V4_1024",new MultiLangEnumBridge("text-embedding-v4-1024", "LLM_48", "ai-gai-core"), true),
    TEXT_EMBEDDING_V4_1536(ModelType.EMBEDDING, "TEXT_EMBEDDING_V4_1536",new MultiLangEnumBridge("text-embedding-v4-1536", "LLM_49", "ai-gai-core"), true),
    TEXT_EMBEDDING_V4_2048(ModelType.EMBEDDING, "TEXT_EMBEDDING_V4_2048",new MultiLangEnumBridge("text-embedding-v4-2048", "LLM_50", "ai-gai-core"), true),
    EMBEDDING_OPENAI(ModelType.EMBEDDING, "EMBEDDING_OPENAI",new MultiLangEnumBridge("embedding_openai", "LLM_51", "ai-gai-core"), false),
    EMBEDDING_HUAWEI_TEI(ModelType.EMBEDDING,"EMBEDDING_HUAWEI_TEI",new MultiLangEnumBridge("embedding_huawei_tei", "LLM_52", "ai-gai-core"), false),;

    /**
     * Only the category is final; number, name and active can be replaced through setters at
     * runtime.
     */
    final ModelType modelType;
    String number;
    MultiLangEnumBridge name;  // 按语言取值的名称
    boolean active; // 是否激活

    LLM(ModelType modelType, String number, MultiLangEnumBridge name, boolean active) {
        this.modelType = modelType;
        this.number = number;
        this.name = name;
        this.active = active;
    }

    public ModelType getModelType() {
        return modelType;
    }

    /**
     * Resolves the text from the bridge on every call rather than storing a string, so replacing
     * the bridge with setName changes what later calls return.
     */
    public String getName() {
        return name.loadKDString();
    }

    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Changing the number changes what parse will match: after setNumber("X") on a constant, parse
     * of its old number no longer finds it and parse("X") does.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Flips the flag on the shared constant, so every later isActive call anywhere sees the new
     * value.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Linear scan in declaration order comparing number with equals; returns the first match, or
     * null when nothing matches. A null value also gives null, because equals(null) is false for
     * every number. Passing a constant name whose number differs, such as one holding a hyphen,
     * likewise returns null.
     */
    public static LLM parse(String value){
        for(LLM llm: LLM.values()){
            if(llm.getNumber().equals(value)){
                return llm;
            }
        }
        return null;
    }

    /**
     * Category of each constant; the constructor requires one, and it stays fixed because
     * modelType is final.
     */
    public enum ModelType{
        LLM,
        EMBEDDING,
        RERANK;
    }
}
