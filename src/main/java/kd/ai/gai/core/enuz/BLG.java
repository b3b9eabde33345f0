/*
 * Maps each business group to a group number, a numeric group ID and a localized display name.
 * Callers turn a raw ID into a constant through exists or parse. Both methods scan the constants
 * in declaration order. getName resolves its text through the bridge on every call.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 业务组定义
 */
public enum BLG{

    /**
     * Each constant passes a group number, a group ID and a bridge that holds a default Chinese
     * label, a resource key and the resource project. The keys run BLG_0 to BLG_16 in declaration
     * order.
     */
    GAIR("AI_GAIR", 2026183729222894592L, new MultiLangEnumBridge("AI开发平台", "BLG_0", "ai-gai-core")),
    AGENT("AI_AGENT", 2241514566800492544L, new MultiLangEnumBridge("Agent开发平台", "BLG_1", "ai-gai-core")),
    GAI("AI_GAI", 606L, new MultiLangEnumBridge("GPT开发平台", "BLG_2", "ai-gai-core")),
    QING_GPT("CP_QING_GPT", 602L, new MultiLangEnumBridge("GPT轻分析助手", "BLG_3", "ai-gai-core")),
    GPTAS("PRO_GPTAS", 617L, new MultiLangEnumBridge("GPT员工服务助手", "BLG_4", "ai-gai-core")),
    GPTFAS("PRO_GPTFAS", 618L, new MultiLangEnumBridge("GPT财务助手", "BLG_5", "ai-gai-core")),
    PRO("PRO", 401L, new MultiLangEnumBridge("专业用户,财务+供应链+制造分组", "BLG_6", "ai-gai-core")),
    MOB_MOA("MOB_MOA", 1686976512357612544L, new MultiLangEnumBridge("业务审批用户", "BLG_7", "ai-gai-core")),
    CP_DATA("CP_DATA", 12L, new MultiLangEnumBridge("轻分析", "BLG_8", "ai-gai-core")),
    PRO_ISC("PRO_ISC", 41L, new MultiLangEnumBridge("集成管理", "BLG_9", "ai-gai-core")),
    DI("DI", 1792930307951877120L, new MultiLangEnumBridge("数据智能专业用户分组", "BLG_10", "ai-gai-core")),
    MOB_MAI("MOB_MAI", 1686977567610944512L, new MultiLangEnumBridge("BOSS助理", "BLG_11", "ai-gai-core")),
    MOB_MAI_KIT("MOB_MAI_KIT", 2050120922160958464L, new MultiLangEnumBridge("BOSS助理特性", "BLG_12", "ai-gai-core")),
    AI_DFA_EA("AI_DFA_EA", 2234787411030805504L, new MultiLangEnumBridge("金钥财报企业账号", "BLG_13", "ai-gai-core")),
    ASS_KIT("ASS_KIT", 2050114556197342208L, new MultiLangEnumBridge("高级套件", "BLG_14", "ai-gai-core")),
    BSS_KIT("BSS_KIT", 2050114092768693248L, new MultiLangEnumBridge("基础套件", "BLG_15", "ai-gai-core")),
    PSS_KIT("PSS_KIT", 2050114475599596544L, new MultiLangEnumBridge("专业套件", "BLG_16", "ai-gai-core")),
    ;

    private final MultiLangEnumBridge bridge;

    /**
     * This field is not final. An enum constant is one shared instance, so setGroupNumber changes
     * the value for every caller in the JVM.
     */
    private String groupNumber;

    private long groupId;

    private String name;

    BLG(String groupNumber, long groupId, MultiLangEnumBridge bridge) {
        this.groupNumber = groupNumber;
        this.groupId = groupId;
        this.bridge = bridge;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public long getGroupId() {
        return groupId;
    }

    /**
     * The text is loaded from the bridge on each call, so it follows the current language instead
     * of being fixed when the constant is built.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * 判断指定的业务组ID是否存在
     */
    public static boolean exists(long groupId) {
        // Compares primitive longs across all seventeen constants. For example, exists(606L) is
        // true through GAI, and exists(0L) is false.
        for (BLG blg : BLG.values()) {
            if(blg.groupId == groupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据业务组ID解析得到枚举定义，如果找不到，则直接返回null
     */
    public static BLG parse(long groupId) {
        // The IDs are distinct, so at most one constant matches. parse returns null when there is
        // no match, so callers must check the result before dereferencing it.
        for (BLG blg : BLG.values()) {
            if(blg.groupId == groupId) {
                return blg;
            }
        }
        return null;
    }

}
