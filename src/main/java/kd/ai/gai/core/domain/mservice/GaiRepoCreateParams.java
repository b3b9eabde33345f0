/*
 * Describes a new document-style repository: its name, type, owning organization, embedding model
 * code, split strategy, vector metric, full-text flag, the files to load and, when splitting goes
 * by identifier, the split rule. Two nested public classes give the file entry and the rule, and
 * the file entry is reused when files are added later. The string choices are all free text, so
 * nothing here checks that chunkStrategy and identifierStrategyContent agree; a request may carry
 * a rule that the strategy does not use, or leave the rule null.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;
import java.util.List;

/**
 * 新建文档型知识库的请求：名称、类型、使用组织、向量模型、描述、切分策略、向量度量方式、是否启用
 * 全文检索、文件列表，以及按标识符切分时的规则。
 */
public class GaiRepoCreateParams extends AbsRagParams {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The type is free text; this class does not list its allowed values.
     */
    private String type;
    private long useOrg;
    // 向量模型编码
    private String indexMethod;
    private String desc;
    /**
     * The strategy is free text, and nothing here ties a given value to whether
     * identifierStrategyContent is present.
     */
    private String chunkStrategy;
    private String metricType;
    private boolean enableFT;
    private List<RepoFileParam> fileInfos;
    /**
     * Left null by the no-arg constructor and may stay null when the split does not go by
     * identifier.
     */
    private IdentifierStrategyContent identifierStrategyContent;

    public GaiRepoCreateParams() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getUseOrg() {
        return useOrg;
    }

    public void setUseOrg(long useOrg) {
        this.useOrg = useOrg;
    }

    public String getIndexMethod() {
        return indexMethod;
    }

    public void setIndexMethod(String indexMethod) {
        this.indexMethod = indexMethod;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getChunkStrategy() {
        return chunkStrategy;
    }

    public void setChunkStrategy(String chunkStrategy) {
        this.chunkStrategy = chunkStrategy;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public boolean isEnableFT() {
        return enableFT;
    }

    public void setEnableFT(boolean enableFT) {
        this.enableFT = enableFT;
    }

    public List<RepoFileParam> getFileInfos() {
        return fileInfos;
    }

    public void setFileInfos(List<RepoFileParam> fileInfos) {
        this.fileInfos = fileInfos;
    }

    public IdentifierStrategyContent getIdentifierStrategyContent() {
        return identifierStrategyContent;
    }

    public void setIdentifierStrategyContent(IdentifierStrategyContent identifierStrategyContent) {
        this.identifierStrategyContent = identifierStrategyContent;
    }

    /**
     * 要加入知识库的一个文件：文件名、类型、存储路径与大小（字节）。
     */
    public static class RepoFileParam implements Serializable {

        private static final long serialVersionUID = 1L;

        private String fileName;
        private String fileType;
        /**
         * The path is stored as given; nothing here checks that it exists.
         */
        private String filePath;
        /**
         * The size is in bytes and held as a primitive long, so an unknown size reads as 0.
         */
        private long fileSize;

        public RepoFileParam() {
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public long getFileSize() {
            return fileSize;
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }
    }

    /**
     * 按标识符切分的规则：片段最大长度、标识符类型、标识符内容及预处理规则。
     */
    public static class IdentifierStrategyContent implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The field name is kept as spelled, so the bean accessors are getChunkMaxLenth and
         * setChunkMaxLenth, and correcting the spelling renames the property. It is primitive, so
         * an unset length reads as 0.
         */
        private int chunkMaxLenth;
        /**
         * The identifier type is free text and is not checked against any set of values here.
         */
        private String identifierType;
        private String identifierContent;
        /**
         * An array of rule names with no fixed set checked here; null means that no rules were
         * given.
         */
        private String[] preDataRule;

        public IdentifierStrategyContent() {
        }

        public int getChunkMaxLenth() {
            return chunkMaxLenth;
        }

        public void setChunkMaxLenth(int chunkMaxLenth) {
            this.chunkMaxLenth = chunkMaxLenth;
        }

        public String getIdentifierType() {
            return identifierType;
        }

        public void setIdentifierType(String identifierType) {
            this.identifierType = identifierType;
        }

        public String getIdentifierContent() {
            return identifierContent;
        }

        public void setIdentifierContent(String identifierContent) {
            this.identifierContent = identifierContent;
        }

        public String[] getPreDataRule() {
            return preDataRule;
        }

        public void setPreDataRule(String[] preDataRule) {
            this.preDataRule = preDataRule;
        }
    }
}
