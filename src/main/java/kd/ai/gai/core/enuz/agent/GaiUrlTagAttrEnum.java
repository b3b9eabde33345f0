/*
 * Lists the two attribute keys, "urlname" and "urlhref", that a URL tag carries, each with a
 * localized label that getName loads through the bridge on every call.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum GaiUrlTagAttrEnum {
    URLNAME("urlname",
            new MultiLangEnumBridge("名称", "GaiUrlTagAttrEnum_0", "ai-gai-core")),
    URLHREF("urlhref",
            new MultiLangEnumBridge("URL地址", "GaiUrlTagAttrEnum_1", "ai-gai-core")),
    ;

    private final String id;
    private final MultiLangEnumBridge name;

    GaiUrlTagAttrEnum(String id, MultiLangEnumBridge name){
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }
}
