/*
 * Lists the supported tool authentication types, each with a stored type code and a localized
 * display name.
 */
package kd.ai.gai.core.agent.tool.model;

import kd.ai.gai.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum AuthType {

    NO_AUTH("noauth", new MultiLangEnumBridge("无", "AuthType_0", "ai-gai-core")),
    SERVICE("service", new MultiLangEnumBridge("Service", "AuthType_2", "ai-gai-core")),
    COSMIC_ACCESS_TOKEN("cosmic_access_token", new MultiLangEnumBridge("苍穹AccessToken", "AuthType_1", "ai-gai-core")),
    OAUTH("oauth", new MultiLangEnumBridge("Oauth", "AuthType_3", "ai-gai-core"));

    private String type;

    private MultiLangEnumBridge name;

    AuthType(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Matches codes ignoring case, so "OAUTH" gives OAUTH; an unknown code or null finds no match
     * and returns null instead of throwing.
     */
    public static AuthType parseAuthType(String type){
        for (AuthType authType: values()){
            if (authType.getType().equalsIgnoreCase(type)){
                return authType;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    /**
     * Resolves the localized name on every call instead of caching it.
     */
    public String getName() {
        return name.loadKDString();
    }
}
