/*
 * Lists the ways a service can be called, each with a type code. getValueOf resolves a code to its
 * constant, or null if none matches, and toString gives the display text.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public enum RepoServiceCallType {
    MSERVICE("mservice", new MultiLangEnumBridge("微服务", "RepoServiceCallType_0", "ai-gai-core")),
    OPENAPI("openapi", "OpenAPI"),
    COMPONENT("component", new MultiLangEnumBridge("组件", "RepoServiceCallType_1", "ai-gai-core"));

    private MultiLangEnumBridge bridge;

    private final String type;

    /**
     * Only OPENAPI uses this constructor; its label is a fixed string and not localized, and
     * bridge stays null for it.
     */
    RepoServiceCallType(String type, String des) {
        this.type = type;
        this.des = des;
    }

    private String des;

    RepoServiceCallType(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    /**
     * MSERVICE and COMPONENT leave des null, so they fall through to the localized bridge text.
     */
    @Override
    public String toString() {
        if (StringUtils.isEmpty(des)) {
            return bridge.loadKDString();
        }
        return des;
    }

    public static RepoServiceCallType getValueOf(String type) {
        RepoServiceCallType[] types = RepoServiceCallType.values();
        for (RepoServiceCallType callType : types) {
            if (callType.type.equals(type)) {
                return callType;
            }
        }
        return null;
    }
}
