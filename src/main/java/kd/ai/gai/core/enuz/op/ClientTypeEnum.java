/*
 * Identifies client types by a fixed long id and a display name, and resolves either one back to a
 * constant. A name comes from a plain string or, when none is set, from a MultiLangEnumBridge.
 * Both lookups fall back to OTHER instead of returning null.
 */
package kd.ai.gai.core.enuz.op;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public enum ClientTypeEnum {
    MAIN(2169644878856748032L, new MultiLangEnumBridge("侧边栏","ClientTypeEnum_0","ai-gai-core")) ,
    CUSTOM(2169645030489225216L, new MultiLangEnumBridge("自定义","ClientTypeEnum_1","ai-gai-core")),
    H5(2169645089318534144L, "H5"),
    OTHER(2171241704277956608L, new MultiLangEnumBridge("其他","ClientTypeEnum_2","ai-gai-core"));

    private final long id;
    private String name;
    private MultiLangEnumBridge bridge;

    ClientTypeEnum(long id, String name) {
        this.id = id;
        this.name = name;
    }

    ClientTypeEnum(long id, MultiLangEnumBridge bridge) {
        this.id = id;
        this.bridge = bridge;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Only H5 has a plain name. The other three constants read their text from the bridge on each
     * call.
     */
    public String getName() {
        if (StringUtils.isEmpty(name)){
            return bridge.loadKDString();
        }
        return name;
    }

    /**
     * Compares against getName(), so a bridge-backed constant matches only the text that
     * loadKDString returns right now. No match, including a null argument, yields OTHER.
     */
    public static ClientTypeEnum fromName(String name) {
        ClientTypeEnum[] clientTypeEnums = values();
        for (ClientTypeEnum clientTypeEnum : clientTypeEnums) {
            if (clientTypeEnum.getName().equals(name)) {
                return clientTypeEnum;
            }
        }
        return OTHER;
    }

    /**
     * An id that no constant holds, such as 0, returns OTHER.
     */
    public static ClientTypeEnum fromId(long id){
        ClientTypeEnum[] clientTypeEnums = values();
        for (ClientTypeEnum clientTypeEnum : clientTypeEnums) {
            if (clientTypeEnum.getId()==id) {
                return clientTypeEnum;
            }
        }
        return OTHER;
    }
}
