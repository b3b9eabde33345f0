// Part of the stand-in for the model gateway app (ai/aicc): its services (entity aicc_service in
// the store) and the vendor models it knows by number.
package kd.ai.aicc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A service is a record of aicc_service: number, name, the model number it runs ("llm"), its
 * model type (LLM, EMBEDDING, RERANK, DOCPARSE; AUDIO and TTS are the voice services), "enable"
 * ("1" on), the tags and limits the model lists show, an optional vector dimension, and its
 * instances (entry "entryentity": modelurl, clientid, secretkey, usersecretkey, instanceenable,
 * customparam). A service is active when it has an enabled instance. A model number the gateway
 * knows (the vendor models) also names a service of its own when no record has that number.
 */
public final class ModelCatalog {
    public static final String ENTITY = "aicc_service";
    public static final String LLM = "LLM";
    public static final String EMBEDDING = "EMBEDDING";
    public static final String RERANK = "RERANK";
    public static final String DOCPARSE = "DOCPARSE";
    static final String FIELDS = "id,number,name,llm,modeltype,enable,servicetag,limit,processidstag,promptidstag,"
            + "agentidstag,dimension,createtime,entryentity,entryentity.instancenumber,entryentity.modelurl,"
            + "entryentity.instanceenable";

    private static final Set<String> CHAT_MODELS = new HashSet<>(Arrays.asList(
            "KINGDEE_FINANCE_GPT", "OPENAI_PROTOCOL_GPT", "TENCENT_HUNYUAN_PRO", "BAIDU_ERNIE_BOT", "BAIDU_ERNIE_TURBO",
            "BAIDU_ERNIE_BOT_WITH_SYSTEM", "BAIDU_ERNIE_BOT_PRO", "AZURE_GPT_35", "AZURE_GPT_35_16", "AZURE_GPT_40",
            "AZURE_GPT_40_32", "MOONSHOT_V1_8K", "MOONSHOT_V1_32K", "MOONSHOT_V1_128K", "XUNFEI_SPARK_V3",
            "KINGDEE_CODE_GPT", "DEEPSEEK-R1", "DEEPSEEK-V3", "ALI_GPT_QWEN", "ALI_GPT_QWEN_LONG", "ALI_GPT_QWEN_MAX",
            "ALI_GPT_QWEN_PLUS", "ALI_GPT_QWEN_TURBO", "ALI_GPT_QWEN_2.5", "AWS_CLAUDE2_NO_STREAM", "AWS_CLAUDE2_STREAM",
            "AWS_ANTHROPIC_CLAUDE_MESSAGES", "XMINDAI_GPT_40", "DOUBAO_PRO_4K", "DOUBAO_PRO_32K", "DOUBAO_PRO_128K",
            "VOLCANO_AGENT_LLM", "TENCENT_HUNYUAN_TURBO", "TENCENT_HUNYUAN_TURBO_LATEST"));
    private static final Set<String> RERANK_MODELS = new HashSet<>(Arrays.asList("BAIDU_RERANK", "DOUBAO_RERANK",
            "SHENGTENG_RERANK"));
    private static final Map<String, Integer> EMBEDDING_DIMENSIONS = new HashMap<>();

    static {
        EMBEDDING_DIMENSIONS.put("AZURE_EMBEDDING_ADA_002", 1536);
        EMBEDDING_DIMENSIONS.put("AZURE_EMBEDDING_ADA_002_BATCH", 1536);
        EMBEDDING_DIMENSIONS.put("KINGDEE_EMBEDDING", 768);
        EMBEDDING_DIMENSIONS.put("BAIDU_EMBEDDING_V1", 384);
        EMBEDDING_DIMENSIONS.put("BAIDU_EMBEDDING_BGE_LARGE_ZH", 1024);
        EMBEDDING_DIMENSIONS.put("BAIDU_EMBEDDING_TAO_8K", 1024);
        EMBEDDING_DIMENSIONS.put("KINGDEE_EMBEDDING_NEW", 1024);
        EMBEDDING_DIMENSIONS.put("DOUBAO_EMBEDDING", 2560);
        EMBEDDING_DIMENSIONS.put("DOUBAO_EMBEDDING_LARGE", 2048);
        EMBEDDING_DIMENSIONS.put("SHENGTENG_EMBEDDING", 1024);
        EMBEDDING_DIMENSIONS.put("TEXT_EMBEDDING_V3_1024", 1024);
        EMBEDDING_DIMENSIONS.put("TEXT_EMBEDDING_V4_1024", 1024);
        EMBEDDING_DIMENSIONS.put("TEXT_EMBEDDING_V4_1536", 1536);
        EMBEDDING_DIMENSIONS.put("TEXT_EMBEDDING_V4_2048", 2048);
        EMBEDDING_DIMENSIONS.put("EMBEDDING_OPENAI", 1024);
        EMBEDDING_DIMENSIONS.put("EMBEDDING_HUAWEI_TEI", 1024);
    }

    /** A service the gateway can call. */
    public static final class Service {
        final String number;
        final String name;
        final String llm;
        final String modelType;
        final boolean enabled;
        final boolean active;
        final int dimension;
        final DynamicObject record;

        Service(String number, String name, String llm, String modelType, boolean enabled, boolean active, int dimension,
                DynamicObject record) {
            this.number = number;
            this.name = name;
            this.llm = llm;
            this.modelType = modelType;
            this.enabled = enabled;
            this.active = active;
            this.dimension = dimension;
            this.record = record;
        }

        public String getNumber() {
            return number;
        }

        /** The model number (the record's "llm", else the service number). */
        public String getLlm() {
            return llm;
        }

        public String getModelType() {
            return modelType;
        }

        /** The vector length of an embedding service. */
        public int getDimension() {
            return dimension;
        }
    }

    private ModelCatalog() {
    }

    /** The service with this number: its record, else a known vendor model; null when neither. */
    public static Service find(String number) {
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("number", "=", number.trim())});
        if (rows.length > 0) {
            return of(rows[0]);
        }
        String type = knownType(number.trim());
        if (type == null) {
            return null;
        }
        return new Service(number.trim(), number.trim(), number.trim(), type, true, false,
                dimensionOf(number.trim(), 0), null);
    }

    /** The services of a model type, oldest first. */
    public static List<Service> list(String modelType) {
        List<Service> out = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("modeltype", "=", modelType)}, "createtime")) {
            out.add(of(row));
        }
        return out;
    }

    public static List<Service> all() {
        List<Service> out = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[0], "createtime")) {
            out.add(of(row));
        }
        return out;
    }

    /** The model type of a vendor model number the gateway knows; null for others. */
    public static String knownType(String number) {
        if (CHAT_MODELS.contains(number)) {
            return LLM;
        }
        if (EMBEDDING_DIMENSIONS.containsKey(number)) {
            return EMBEDDING;
        }
        if (RERANK_MODELS.contains(number)) {
            return RERANK;
        }
        return null;
    }

    /** The map the gateway answers for a service (getService, getLlmList). */
    static Map<String, Object> describe(Service s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("number", s.number);
        m.put("name", s.name);
        m.put("llm", s.llm);
        m.put("modeltype", s.modelType);
        m.put("enable", s.enabled);
        m.put("active", s.active);
        DynamicObject r = s.record;
        m.put("servicetag", r == null ? "" : nonNull(r.getString("servicetag")));
        m.put("limit", r != null && r.getBoolean("limit"));
        m.put("processIdsTag", r == null ? "" : nonNull(r.getString("processidstag")));
        m.put("promptIdsTag", r == null ? "" : nonNull(r.getString("promptidstag")));
        m.put("agentIdsTag", r == null ? "" : nonNull(r.getString("agentidstag")));
        if (EMBEDDING.equals(s.modelType)) {
            m.put("dimension", s.dimension);
        }
        return m;
    }

    /** One map per enabled instance of the services: "service.number" and the instance's fields. */
    static List<Map<String, Object>> instances(String serviceNumber, String modelType, String instanceNumber) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Service s : all()) {
            if (serviceNumber != null && !serviceNumber.equals(s.number)
                    || modelType != null && !modelType.equals(s.modelType)) {
                continue;
            }
            DynamicObjectCollection rows = s.record.getDynamicObjectCollection("entryentity");
            for (DynamicObject inst : rows) {
                if (!inst.getBoolean("instanceenable")) {
                    continue;
                }
                if (instanceNumber != null && !instanceNumber.equals(inst.getString("instancenumber"))) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("service.number", s.number);
                m.put("service.name", s.name);
                m.put("service.llm", s.llm);
                m.put("service.modeltype", s.modelType);
                m.put("number", inst.getString("instancenumber"));
                m.put("modelurl", inst.getString("modelurl"));
                m.put("enable", true);
                out.add(m);
            }
        }
        return out;
    }

    static int dimensionOf(String llm, int configured) {
        if (configured > 0) {
            return configured;
        }
        Integer known = EMBEDDING_DIMENSIONS.get(llm);
        if (known != null) {
            return known;
        }
        return Integer.getInteger("aicc.embedding.dimension", 1024);
    }

    private static Service of(DynamicObject row) {
        String number = row.getString("number");
        String llm = row.getString("llm");
        if (llm == null || llm.trim().isEmpty()) {
            llm = number;
        }
        String type = row.getString("modeltype");
        if (type == null || type.trim().isEmpty()) {
            type = knownType(llm);
        }
        boolean active = false;
        for (DynamicObject inst : row.getDynamicObjectCollection("entryentity")) {
            active |= inst.getBoolean("instanceenable");
        }
        String enable = row.getString("enable");
        String name = row.getString("name");
        return new Service(number, name == null || name.isEmpty() ? number : name, llm, type,
                enable == null || enable.isEmpty() || "1".equals(enable) || "true".equalsIgnoreCase(enable), active,
                dimensionOf(llm, row.getInt("dimension")), row);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
