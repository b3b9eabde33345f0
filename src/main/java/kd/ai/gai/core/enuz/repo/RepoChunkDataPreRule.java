/*
 * Lists chunk text-cleaning options, each pairing a stored string value with a localized display
 * name; parse maps a stored value back to its option.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum RepoChunkDataPreRule {
    REPLACE_CONTINUOUS("replace_continuous", new MultiLangEnumBridge("替换连续空格、换行、制表符","RepoChunkDataPreRule_0","ai-gai-core")),
    DELETEURL("deleteurl", new MultiLangEnumBridge("删除URL、电子邮箱地址","RepoChunkDataPreRule_1","ai-gai-core"));
    private String val;
    private MultiLangEnumBridge name;

    RepoChunkDataPreRule(String val, MultiLangEnumBridge bridge) {
        this.val = val;
        this.name = bridge;
    }

    public String getVal() {
        return val;
    }

    /**
     * Constants are shared singletons, so a new val changes what parse matches everywhere.
     */
    public void setVal(String val) {
        this.val = val;
    }

    public String getName() {
        return this.name.loadKDString();
    }

    public static RepoChunkDataPreRule parse(String val) {
        for (RepoChunkDataPreRule cs : RepoChunkDataPreRule.values()) {
            // Exact, case-sensitive match. A null or unknown input returns null, so callers must
            // check the result.
            if (cs.val.equals(val)) {
                return cs;
            }
        }
        return null;
    }
}
