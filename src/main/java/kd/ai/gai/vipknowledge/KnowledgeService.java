/*
 * Reads the VIP knowledge skill id afresh on every call from the settings
 * N2aParamConfig.getAppConfigInfo returns; the class is static-only and reports every failure as
 * null.
 */
package kd.ai.gai.vipknowledge;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.n2aparam.N2aParamConfig;

/**
 * VIP 知识问答。Its settings are the "vip_knowledge_config" parameter (Base64 JSON) kept by
 * N2aParamConfig.
 */
public class KnowledgeService {

    /**
     * Key of the skill id in the VIP knowledge settings.
     */
    public static final String SKILL_ID_KEY = "skillId";

    private KnowledgeService() {
    }

    /**
     * Id of the skill (agent or process) that answers VIP knowledge questions, read from the
     * settings on each call. Null when the settings are absent or hold no numeric skill id, so no
     * message matches it.
     */
    public static Long getVipKnowledgeSkillId() {
        JSONObject config = N2aParamConfig.getAppConfigInfo();
        if (config == null || !config.containsKey(SKILL_ID_KEY)) {
            return null;
        }
        try {
            return config.getLong(SKILL_ID_KEY);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
