/*
 * Holds form identifiers for structured and table repositories, plus two enums that pair a stored
 * code with a localized display name. Each enum's getName resolves its label through
 * MultiLangEnumBridge when called, so the shown text can follow the current language while the
 * code string stays fixed.
 */
package kd.ai.gai.core.repo.constant;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class RepoConstant {
    public static final String STRUCT_REPO_FORM_ID = "gai_struct_repo";
    public static final String LEVEL_REPO_TREE_DATA_FORM_ID = "gai_repo_treedata";
    public static final String TABLE_REPO_FORM_ID = "gai_table_repo";
    public static final String TABLE_REPO_DATA_FORM_ID = "gai_table_repo_data";
    public static final String REPO_DATA_REF_FIELD = "structrepo";

    /**
     * getType() returns the lowercase code, for example LEVEL gives "level". getName() returns the
     * translated label, not the code.
     */
    public enum RepoType {
        LEVEL("level", new MultiLangEnumBridge( "层级知识库","RepoConstant_0", "ai-gai-core")),
        TABLE("table", new MultiLangEnumBridge("表格知识库","RepoConstant_1", "ai-gai-core"));
        private String type;
        private MultiLangEnumBridge name;

        RepoType(String type, MultiLangEnumBridge name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return this.name.loadKDString();
        }

    }

    /**
     * getStatus() yields the persisted code, such as "processing" or "failed". The display text is
     * loaded separately on each getName() call.
     */
    public enum RepoDataStatus{
        PROCESSING("processing", new MultiLangEnumBridge("处理中","RepoConstant_2", "ai-gai-core")),
        SUCCESS("success", new MultiLangEnumBridge("可用","RepoConstant_3", "ai-gai-core")),
        NONE("none", new MultiLangEnumBridge("未处理","RepoConstant_4", "ai-gai-core")),
        FAILED("failed", new MultiLangEnumBridge("异常","RepoConstant_5", "ai-gai-core"));
        private String status;
        private MultiLangEnumBridge name;

        RepoDataStatus(String status, MultiLangEnumBridge name) {
            this.status = status;
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public String getName() {
            return this.name.loadKDString();
        }
    }

}
