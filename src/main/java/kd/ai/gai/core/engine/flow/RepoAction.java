/*
 * Holds the settings of a knowledge-repository search node. These are the query and repository
 * type ("universal" by default), index ids, a structure id, universal repository ids with their
 * priorities and per-repository configs, meta ids, the shared retrieval config and a re-rank flag.
 * The deprecated mappers and variable lists stay alongside for bridging, and the two constants
 * hold the names of those mapper fields. Apart from toString, the class only stores and returns
 * values.
 */
package kd.ai.gai.core.engine.flow;

import java.util.List;
import java.util.Map;

public class RepoAction extends Action {
    private static final long serialVersionUID = -5450254182281865873L;
    /**
     * 搜索参数名映射
     */
    public static final String REPO_MAPPER = "repoMapper";
    /**
     * REPO_MAPPER and UNIVERSAL_REPOMAPPER equal the names of the fields repoMapper and
     * universalRepoMapper.
     */
    public static final String UNIVERSAL_REPOMAPPER = "universalRepoMapper";

    /**
     * The search query text; it has no default, so it is null until set.
     */
    private String query;

    /**
     * 知识库类型
     */
    private String  repoType = "universal";
    /**
     * 搜索的索引id列表
     */
    private List<Long> repoList;
    /**
     * 检索认知结构Id
     */
    private Long            structureId;
    /**
     * 通用语义库Id
     */
    private List<String> universalIdList;

    /**
     * 通用语义库repoId，优先级
     */
    private Map<String, String> universalRepoPriorityMap;
    /**
     * 每个通用知识库的配置信息
     */
    private List<UniversalRepoConfig> universalRepoConfigs;
    /**
     * 认知关系型MetaId
     */
    private List<String>    metaIdList;

    /**
     * 搜索参数映射，
     * @deprecated  桥接过渡使用。
     */
    @Deprecated
    private VarMapper repoMapper;

    /**
     * 通用知识库
     * @deprecated  桥接过渡使用。
     */
    @Deprecated
    private VarMapper universalRepoMapper;
    //多路检索、多库检索通用配置
    private RetrievalConfig retrievalConfig;

    /**
     * @deprecated  桥接过渡使用。
     */
    private
    @Deprecated
    List<Var> varList;
    /**
     * @deprecated  桥接过渡使用。
     */
    private
    @Deprecated
    List<Var> outputVarList;

    /**
     * 是否重排
     */
    private boolean reRank;

    /**
     * Leaves repoType at "universal", reRank false, and every list, map and id null.
     */
    public RepoAction() {
    }

    /**
     * Assigns repoType directly, so passing null replaces the "universal" default.
     * universalRepoPriorityMap and universalRepoConfigs are not parameters and stay null until
     * their setters are called.
     */
    public RepoAction(String query, String repoType, List<Long> repoList, Long structureId,
                      List<String> universalIdList,
                      List<String> metaIdList, VarMapper repoMapper, VarMapper universalRepoMapper, RetrievalConfig retrievalConfig,
                      List<Var> varList, List<Var> outputVarList
            , boolean reRank
    ) {
        this.query = query;
        this.repoType = repoType;
        this.repoList = repoList;
        this.structureId = structureId;
        this.universalIdList = universalIdList;
        this.metaIdList = metaIdList;
        this.repoMapper = repoMapper;
        this.universalRepoMapper = universalRepoMapper;
        this.retrievalConfig = retrievalConfig;
        this.varList = varList;
        this.outputVarList = outputVarList;
        this.reRank = reRank;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public List<Long> getRepoList() {
        return repoList;
    }

    public void setRepoList(List<Long> repoList) {
        this.repoList = repoList;
    }

    public Long getStructureId() {
        return structureId;
    }

    public void setStructureId(Long structureId) {
        this.structureId = structureId;
    }

    public List<String> getUniversalIdList() {
        return universalIdList;
    }

    public void setUniversalIdList(List<String> universalIdList) {
        this.universalIdList = universalIdList;
    }

    public Map<String, String> getUniversalRepoPriorityMap() {
        return universalRepoPriorityMap;
    }

    public void setUniversalRepoPriorityMap(Map<String, String> universalRepoPriorityMap) {
        this.universalRepoPriorityMap = universalRepoPriorityMap;
    }

    public List<UniversalRepoConfig> getUniversalRepoConfigs() {
        return universalRepoConfigs;
    }

    public void setUniversalRepoConfigs(List<UniversalRepoConfig> universalRepoConfigs) {
        this.universalRepoConfigs = universalRepoConfigs;
    }

    public List<String> getMetaIdList() {
        return metaIdList;
    }

    public void setMetaIdList(List<String> metaIdList) {
        this.metaIdList = metaIdList;
    }

    /**
     * @deprecated  桥接过渡使用。
     */
    public
    @Deprecated
    VarMapper getRepoMapper() {
        return repoMapper;
    }

    /**
     * @deprecated  桥接过渡使用。
     */
    public
    @Deprecated
    void setRepoMapper(VarMapper repoMapper) {
        this.repoMapper = repoMapper;
    }

    /**
     * @deprecated  桥接过渡使用。
     */
    public
    @Deprecated
    VarMapper getUniversalRepoMapper() {
        return universalRepoMapper;
    }

    /**
     * @deprecated  桥接过渡使用。
     */
    public
    @Deprecated
    void setUniversalRepoMapper(VarMapper universalRepoMapper) {
        this.universalRepoMapper = universalRepoMapper;
    }

    /**
     * Holds the settings for multi-path and multi-repository retrieval, shared across the
     * repository kinds above.
     */
    public RetrievalConfig getRetrievalConfig() {
        return retrievalConfig;
    }

    public void setRetrievalConfig(RetrievalConfig retrievalConfig) {
        this.retrievalConfig = retrievalConfig;
    }

    /**
     * @deprecated  桥接过渡使用。
     */
    public
    @Deprecated
    List<Var> getVarList() {
        return varList;
    }

    /**
     * @deprecated  桥接过渡使用。
     */
    public
    @Deprecated
    void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    /**
     * @deprecated  桥接过渡使用。
     */
    public
    @Deprecated
    List<Var> getOutputVarList() {
        return outputVarList;
    }

    public void setOutputVarList(List<Var> outputVarList) {
        this.outputVarList = outputVarList;
    }

    public boolean isReRank() {
        return reRank;
    }

    public void setReRank(boolean reRank) {
        this.reRank = reRank;
    }

    /**
     * Lists every instance field except universalIdList, and no inherited fields.
     */
    @Override
    public String toString() {
        return "RepoAction{" +
                "query='" + query + '\'' +
                ", repoType='" + repoType + '\'' +
                ", repoList=" + repoList +
                ", structureId=" + structureId +
                ", universalRepoPriorityMap=" + universalRepoPriorityMap +
                ", universalRepoConfigs=" + universalRepoConfigs +
                ", metaIdList=" + metaIdList +
                ", repoMapper=" + repoMapper +
                ", universalRepoMapper=" + universalRepoMapper +
                ", retrievalConfig=" + retrievalConfig +
                ", varList=" + varList +
                ", outputVarList=" + outputVarList +
                ", reRank=" + reRank +
                '}';
    }
}
