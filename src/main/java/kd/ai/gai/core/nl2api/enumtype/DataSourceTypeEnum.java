/*
 * The two kinds of data source, each with a string id, plus a lookup from that id back to the
 * constant.
 */
package kd.ai.gai.core.nl2api.enumtype;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public enum DataSourceTypeEnum {

    CSV("csv", "CSV"),  // CSV数据源类型
    BIZOBJ("bizobj",new MultiLangEnumBridge("业务对象", "DataSourceTypeEnum_0", "ai-gai-core"));  // 业务对象数据源类型


    private final String id;

    /**
     * Each constant sets exactly one of these two: CSV uses the fixed name "CSV", and BIZOBJ uses
     * the localized bridge.
     */
    private String name;
    private MultiLangEnumBridge bridge;

    private DataSourceTypeEnum(String id, String name) {
        this.id = id;
        this.name = name;
    }
    private DataSourceTypeEnum(String id, MultiLangEnumBridge bridge) {
        this.id = id;
        this.bridge = bridge;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Falls back to the bridge's localized text when the fixed name is null or empty.
     */
    public String getName() {
        return StringUtils.isEmpty(this.name)?this.bridge.loadKDString():this.name;
    }

    /**
     * Exact, case-sensitive match on id. An unknown key or a null key returns null, so callers
     * must check for it.
     */
    public static DataSourceTypeEnum fromKey(String key) {
        for (DataSourceTypeEnum f : DataSourceTypeEnum.values()) {
            if (f.getId().equals(key)) {
                return f;
            }
        }
        return null;
    }
}
