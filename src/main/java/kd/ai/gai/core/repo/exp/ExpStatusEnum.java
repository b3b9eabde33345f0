/*
 * Enumerates the progress steps of repository export and import. Each step pairs a snake_case
 * code, which always equals the constant name in lowercase, with a localized message. Export is
 * declared as start/finish pairs for config, files, chunk files, vector files and packaging.
 * Import is declared as pairs for zip parsing, then config, files, chunk files and vector files.
 * Callers read the code through getStatus and the text through getName.
 */
package kd.ai.gai.core.repo.exp;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum ExpStatusEnum {

    /**
     * Resource keys ExpStatusEnum_0 to ExpStatusEnum_19 follow declaration order. Start steps take
     * even numbers and finish steps odd, for example START_EXPORT_REPO_CONFIG uses _0 and
     * FINISH_EXPORT_REPO_CONFIG uses _1.
     */
    START_EXPORT_REPO_CONFIG("start_export_repo_config", new MultiLangEnumBridge("开始导出知识库配置文件","ExpStatusEnum_0", "ai-gai-core")),
    FINISH_EXPORT_REPO_CONFIG("finish_export_repo_config", new MultiLangEnumBridge("完成导出知识库配置文件","ExpStatusEnum_1", "ai-gai-core")),
    START_EXPORT_REPO_FILE("start_export_repo_file", new MultiLangEnumBridge("开始导出知识库文件","ExpStatusEnum_2", "ai-gai-core")),
    FINISH_EXPORT_REPO_FILE("finish_export_repo_file", new MultiLangEnumBridge("完成导出知识库文件","ExpStatusEnum_3", "ai-gai-core")),
    START_EXPORT_REPO_CHUNK_FILE("start_export_repo_chunk_file", new MultiLangEnumBridge("开始导出知识库文本块文件","ExpStatusEnum_4", "ai-gai-core")),
    FINISH_EXPORT_REPO_CHUNK_FILE("finish_export_repo_chunk_file", new MultiLangEnumBridge("完成导出知识库文本块文件","ExpStatusEnum_5", "ai-gai-core")),
    START_EXPORT_REPO_VECTOR_FILE("start_export_repo_vector_file", new MultiLangEnumBridge("开始导出知识库向量文件","ExpStatusEnum_6", "ai-gai-core")),
    FINISH_EXPORT_REPO_VECTOR_FILE("finish_export_repo_vector_file", new MultiLangEnumBridge("完成导出知识库向量文件","ExpStatusEnum_7", "ai-gai-core")),
    START_EXPORT_REPO_FILE_PACKAGE("start_export_repo_file_package", new MultiLangEnumBridge("开始知识库文件打包","ExpStatusEnum_8", "ai-gai-core")),
    FINISH_EXPORT_REPO_FILE_PACKAGE("finish_export_repo_file_package", new MultiLangEnumBridge("完成知识库文件打包","ExpStatusEnum_9", "ai-gai-core")),
    /**
     * Import steps begin here. The zip-parse pair has no export counterpart, and export's
     * packaging pair has no import counterpart.
     */
    START_IMPORT_REPO_ZIP_PARSER("start_import_repo_zip_parser", new MultiLangEnumBridge("开始解析知识库导入文件","ExpStatusEnum_10", "ai-gai-core")),
    FINISH_IMPORT_REPO_ZIP_PARSER("finish_import_repo_zip_parser", new MultiLangEnumBridge("完成解析知识库导入文件","ExpStatusEnum_11", "ai-gai-core")),
    START_IMPORT_REPO_CONFIG("start_import_repo_config", new MultiLangEnumBridge("开始导入知识库配置文件","ExpStatusEnum_12", "ai-gai-core")),
    FINISH_IMPORT_REPO_CONFIG("finish_import_repo_config", new MultiLangEnumBridge("完成导入知识库配置文件","ExpStatusEnum_13", "ai-gai-core")),
    START_IMPORT_REPO_FILE("start_import_repo_file", new MultiLangEnumBridge("开始导入知识库文件","ExpStatusEnum_14", "ai-gai-core")),
    FINISH_IMPORT_REPO_FILE("finish_import_repo_file", new MultiLangEnumBridge("完成导入知识库文件","ExpStatusEnum_15", "ai-gai-core")),
    START_IMPORT_REPO_CHUNK_FILE("start_import_repo_chunk_file", new MultiLangEnumBridge("开始导入知识库文本块文件","ExpStatusEnum_16", "ai-gai-core")),
    FINISH_IMPORT_REPO_CHUNK_FILE("finish_import_repo_chunk_file", new MultiLangEnumBridge("完成导入知识库文本块文件","ExpStatusEnum_17", "ai-gai-core")),
    START_IMPORT_REPO_VECTOR_FILE("start_import_repo_vector_file", new MultiLangEnumBridge("开始导入知识库向量文件","ExpStatusEnum_18", "ai-gai-core")),
    FINISH_IMPORT_REPO_VECTOR_FILE("finish_import_repo_vector_file", new MultiLangEnumBridge("完成导入知识库向量文件","ExpStatusEnum_19", "ai-gai-core"));

    /**
     * status is the stable code. name holds the bridge, which is resolved only when getName is
     * called.
     */
    private String status;
    private MultiLangEnumBridge name;
    ExpStatusEnum(String status, MultiLangEnumBridge name) {
        this.status = status;
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Loads the label on each call instead of caching it in a field.
     */
    public String getName() {
        return this.name.loadKDString();
    }
}
