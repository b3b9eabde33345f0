/*
 * Carries the parameters of one repository retrieval request as a Message subclass: the flow and
 * node that issued it, the query text, the repositories, structure, universal entries and metadata
 * to search, and the retrieval tuning values. It is a mutable bean with no logic. State comes
 * either from the full constructor or from the no-argument constructor followed by setters.
 * Nothing is validated or copied, so the message shares the lists and maps that callers pass in.
 * toString renders every field, including universalDyRepoInfo, which only its setter can fill.
 */
package kd.ai.gai.core.engine.message;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Message;
import kd.ai.gai.core.engine.flow.UniversalRepoConfig;

public class RepoMessage extends Message {

    /**
     * Fixed serial version, so changing it makes previously serialized messages fail to
     * deserialize.
     */
    private static final long serialVersionUID = -7358838025147769752L;

    private long flowId;
    private int nodeId;
    private String repoType;
    private String query;
    private List<Long> repoIdList;
    private Long structureId;
    private List<String> universalIdList;
    private Map<String, String> universalPriorityMap;
    private List<UniversalRepoConfig> universalRepoConfigs;

    private List<String> metaIdList;

    /**
     * Defaults to 3 only for instances built with the no-argument constructor; the full
     * constructor overwrites it with whatever is passed, including 0 or a negative value,
     * unchecked.
     */
    private int topK = 3;

    /**
     * Defaults to 0.5 only for the no-argument constructor; the full constructor replaces it
     * without any range check.
     */
    private float similarity = 0.5f;

    private String requestType;

    private boolean reRank;

    private String rerankModelNumber;

    /**
     * Neither constructor assigns this, so it stays null unless setUniversalDyRepoInfo is called.
     */
    private JSONArray universalDyRepoInfo;

    public RepoMessage() {
    }

    /**
     * Assigns every field except universalDyRepoInfo by reference; for example passing topK 5 and
     * similarity 0.8f replaces the defaults 3 and 0.5.
     */
    public RepoMessage(long flowId, int nodeId, String repoType, String query, List<Long> repoIdList, Long structureId, List<String> universalIdList, Map<String, String> universalPriorityMap, List<UniversalRepoConfig> universalRepoConfigs, List<String> metaIdList, int topK, float similarity, String requestType, boolean reRank, String rerankModelNumber) {
        this.flowId = flowId;
        this.nodeId = nodeId;
        this.repoType = repoType;
        this.query = query;
        this.repoIdList = repoIdList;
        this.structureId = structureId;
        this.universalIdList = universalIdList;
        this.universalPriorityMap = universalPriorityMap;
        this.universalRepoConfigs = universalRepoConfigs;
        this.metaIdList = metaIdList;
        this.topK = topK;
        this.similarity = similarity;
        this.requestType = requestType;
        this.reRank = reRank;
        this.rerankModelNumber = rerankModelNumber;
    }

    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long flowId) {
        this.flowId = flowId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getRepoType() {
        return repoType;
    }

    public void setRepoType(String repoType) {
        this.repoType = repoType;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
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

    public Map<String, String> getUniversalPriorityMap() {
        return universalPriorityMap;
    }

    public void setUniversalPriorityMap(Map<String, String> universalPriorityMap) {
        this.universalPriorityMap = universalPriorityMap;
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

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public float getSimilarity() {
        return similarity;
    }

    public void setSimilarity(float similarity) {
        this.similarity = similarity;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public boolean isReRank() {
        return reRank;
    }

    public void setReRank(boolean reRank) {
        this.reRank = reRank;
    }

    public String getRerankModelNumber() {
        return rerankModelNumber;
    }

    public void setRerankModelNumber(String rerankModelNumber) {
        this.rerankModelNumber = rerankModelNumber;
    }

    public JSONArray getUniversalDyRepoInfo() {
        return universalDyRepoInfo;
    }

    public void setUniversalDyRepoInfo(JSONArray universalDyRepoInfo) {
        this.universalDyRepoInfo = universalDyRepoInfo;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and print as 'null' when unset, while lists,
        // maps and the JSON array use their own toString, so a long query or large collections
        // make this output long. universalDyRepoInfo is printed before topK, not in declaration
        // order.
        return "RepoMessage{" +
                "flowId=" + flowId +
                ", nodeId=" + nodeId +
                ", repoType='" + repoType + '\'' +
                ", query='" + query + '\'' +
                ", repoIdList=" + repoIdList +
                ", structureId=" + structureId +
                ", universalIdList=" + universalIdList +
                ", universalPriorityMap=" + universalPriorityMap +
                ", universalRepoConfigs=" + universalRepoConfigs +
                ", metaIdList=" + metaIdList +
                ", universalDyRepoInfo=" + universalDyRepoInfo +
                ", topK=" + topK +
                ", similarity=" + similarity +
                ", requestType='" + requestType + '\'' +
                ", reRank=" + reRank +
                ", rerankModelNumber='" + rerankModelNumber + '\'' +
                '}';
    }
}
