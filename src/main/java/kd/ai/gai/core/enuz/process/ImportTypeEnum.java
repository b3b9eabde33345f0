/*
 * Defines two import modes, increment and cover. Each has a string id and a display name resolved
 * from its MultiLangEnumBridge when getName() is called.
 */
package kd.ai.gai.core.enuz.process;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * @description: 导入类型
 */
public enum ImportTypeEnum {

    INCREMENT("increment", new MultiLangEnumBridge("增量导入","ImportTypeEnum_0","ai-gai-core")),
    COVER("cover", new MultiLangEnumBridge("覆盖导入","ImportTypeEnum_1","ai-gai-core"));

    private final String id;
    private final MultiLangEnumBridge name;

    ImportTypeEnum(String id,MultiLangEnumBridge bridge) {
        this.id = id;
        this.name = bridge;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }
}
