/*
 * Maps the numeric label codes of a text check to constants, each carrying a display name resolved
 * through MultiLangEnumBridge.
 */
package kd.ai.gai.core.trust.sensitive.yidun;

import kd.ai.gai.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum SecurityLabel {
    SEXY(100,new MultiLangEnumBridge("色情","SecurityLabel_0","ai-gai-core")),
    ADVERTISEMENT(200,new MultiLangEnumBridge("广告","SecurityLabel_1","ai-gai-core")),
    ADVERTISING_LAW(260,new MultiLangEnumBridge("广告法","SecurityLabel_2","ai-gai-core")),
    VIOLENT(300,new MultiLangEnumBridge("暴恐","SecurityLabel_3","ai-gai-core")),
    PROHIBITIONS(400,new MultiLangEnumBridge("违禁","SecurityLabel_4","ai-gai-core")),
    POLITICAL(500,new MultiLangEnumBridge("涉政","SecurityLabel_5","ai-gai-core")),
    ABUSE(600,new MultiLangEnumBridge("谩骂","SecurityLabel_6","ai-gai-core")),
    MEANINGLESS(700,new MultiLangEnumBridge("灌水","SecurityLabel_7","ai-gai-core")),
    OTHER(900,new MultiLangEnumBridge("其他","SecurityLabel_8","ai-gai-core")),
    VALUES(1100,new MultiLangEnumBridge("涉价值观","SecurityLabel_9","ai-gai-core"));

    private int value;
    private MultiLangEnumBridge name;

    public int getValue() {
        return value;
    }

    /**
     * Loads the localized text on every call instead of caching it.
     */
    public String getName() {
        return name.loadKDString();
    }

    SecurityLabel(int value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }


    /**
     * Scans all constants in order. An unknown code returns null: parse(260) gives
     * ADVERTISING_LAW, while parse(250) gives null, so callers must check.
     */
    public static SecurityLabel parse(int value){
        SecurityLabel[] securityLabels = SecurityLabel.values();
        for(SecurityLabel securityLabel : securityLabels){
            if(securityLabel.getValue() == value){
                return securityLabel;
            }
        }
        return null;
    }
}
