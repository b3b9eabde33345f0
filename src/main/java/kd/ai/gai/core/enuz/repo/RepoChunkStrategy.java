/*
 * Names the three chunking strategies, each with a short type code and a localized display name;
 * parse turns a code back into its constant.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 切分策略
 */
public enum RepoChunkStrategy {

    /**
     * 按长度分块
     */
    BASE_FIXED_LENGTH("base", new MultiLangEnumBridge("基础分块", "RepoChunkStrategy_0", "ai-gai-core")),

    /**
     * 自定义分块
     */
    CUSTOMIZE("customize", new MultiLangEnumBridge("自定义分块", "RepoChunkStrategy_1", "ai-gai-core")),

    /**
     * 标识符分块
     */
    IDENTIFIER("identifier", new MultiLangEnumBridge("标识符分块", "RepoChunkStrategy_2", "ai-gai-core"))

    ;


    /**
     * 策略类型
     */
    private String type;

    /**
     * 策略类型名称
     */
    private MultiLangEnumBridge name;

    RepoChunkStrategy(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.name = bridge;
    }

    public String getType() {
        return type;
    }

    /**
     * Loads the localized text on each call.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches the code exactly and case-sensitively, e.g. "identifier" gives IDENTIFIER; an
     * unknown or null code gives null.
     */
    public static RepoChunkStrategy parse(String strategy) {
        for (RepoChunkStrategy cs : RepoChunkStrategy.values()) {
            if (cs.type.equals(strategy)) {
                return cs;
            }
        }
        return null;
    }
}
