/*
 * Describes a new database-style repository and its first data as one tree. The request holds a
 * list of groups, each group holds a name and a list of rows, and each row holds a business id and
 * its chunk text. The two nested static classes are public and are reused by the add-group and
 * add-row requests, so changing their fields changes those requests too. Every level has a no-arg
 * constructor and setters.
 */
package kd.ai.gai.core.domain.mservice;

import java.io.Serializable;
import java.util.List;

/**
 * 新建数据库型知识库的请求：名称、使用组织、向量模型、描述、向量度量方式、是否启用全文检索，
 * 以及分组数据（每组若干条业务数据片段）。
 */
public class GaiRepoCreateDBParams extends AbsRagParams {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The organization is a primitive long, so an unset organization reads as 0.
     */
    private long useOrg;
    // 向量模型编码
    private String indexMethod;
    private String desc;
    /**
     * The metric type is free text, and no allowed values are checked here.
     */
    private String metricType;
    /**
     * Full-text search defaults to false when unset.
     */
    private boolean enableFT;
    private List<RepoGroupDataInfoParam> groupInfos;

    public GaiRepoCreateDBParams() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public List<RepoGroupDataInfoParam> getGroupInfos() {
        return groupInfos;
    }

    public void setGroupInfos(List<RepoGroupDataInfoParam> groupInfos) {
        this.groupInfos = groupInfos;
    }

    /**
     * 一个分组：分组名及其数据片段。
     */
    public static class RepoGroupDataInfoParam implements Serializable {

        private static final long serialVersionUID = 1L;

        private String groupName;
        /**
         * These are the rows of this group; the same row type is sent as a list of its own when
         * rows are added to an existing group.
         */
        private List<RepoDatabase> groupDatas;

        public RepoGroupDataInfoParam() {
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public List<RepoDatabase> getGroupDatas() {
            return groupDatas;
        }

        public void setGroupDatas(List<RepoDatabase> groupDatas) {
            this.groupDatas = groupDatas;
        }
    }

    /**
     * 一条业务数据片段：业务 id 与片段内容。
     */
    public static class RepoDatabase implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The business id is boxed, so a row may arrive without one.
         */
        private Long businessId;
        private String chunk;

        public RepoDatabase() {
        }

        /**
         * This constructor builds a row in one step, while the no-arg constructor remains for
         * filling it through setters.
         */
        public RepoDatabase(Long businessId, String chunk) {
            this.businessId = businessId;
            this.chunk = chunk;
        }

        public Long getBusinessId() {
            return businessId;
        }

        public void setBusinessId(Long businessId) {
            this.businessId = businessId;
        }

        public String getChunk() {
            return chunk;
        }

        public void setChunk(String chunk) {
            this.chunk = chunk;
        }
    }
}
