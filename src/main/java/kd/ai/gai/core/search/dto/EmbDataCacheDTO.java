/*
 * Tracks the embedding progress of one repo as plain sets and maps so that it can be serialized
 * into the cache. buildByRepoIdWithDataIdSet starts a record from the row ids and the schema's
 * vector-enabled fields. No method here moves entries between states: callers record progress by
 * mutating the live collections the getters hand out.
 */
package kd.ai.gai.core.search.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Progress of the embedding run of one structured knowledge base, kept in the app cache while its
 * tasks are open. Every map is keyed by data id and holds field keys:
 * <ul>
 * <li>embeddingDataFieldMap: fields sent to the model and not answered yet;</li>
 * <li>toVectorDataFieldMap: fields embedded and waiting to be written to the vector store;</li>
 * <li>failedDataFieldMap: fields that failed;</li>
 * <li>embeddingTaskDataMap: task id to the data ids the task covers.</li>
 * </ul>
 */
public class EmbDataCacheDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(EmbDataCacheDTO.class);

    private String repoId;
    /**
     * Every collection starts empty and each setter turns null into a new empty one, so the
     * getters never return null and callers may add to their results directly.
     */
    private Set<String> allDataIdSet = new HashSet<>();
    private Set<String> successDataIdSet = new HashSet<>();
    /**
     * Keys of the schema fields whose vectorIndexEnable is TRUE, filled once when the record is
     * built.
     */
    private Set<String> vectorFieldKeys = new HashSet<>();
    private Map<String, Set<String>> embeddingDataFieldMap = new HashMap<>();
    private Map<String, Set<String>> toVectorDataFieldMap = new HashMap<>();
    private Map<String, Set<String>> failedDataFieldMap = new HashMap<>();
    /**
     * Keyed by task id rather than data id, unlike the three field maps above.
     */
    private Map<String, Set<String>> embeddingTaskDataMap = new HashMap<>();

    public EmbDataCacheDTO() {
    }

    /**
     * A fresh progress record of the repo holding these data ids. The vector field keys are read
     * from the repo's schema; without a schema they stay empty.
     */
    public static EmbDataCacheDTO buildByRepoIdWithDataIdSet(String repoIdStr, Set<String> dataIdSet) {
        EmbDataCacheDTO dto = new EmbDataCacheDTO();
        dto.setRepoId(repoIdStr);
        if (dataIdSet != null) {
            // The ids are copied into the record's own set, so later changes to the caller's set
            // do not reach it; a null set leaves it empty.
            dto.getAllDataIdSet().addAll(dataIdSet);
        }
        try {
            // Long.valueOf fails on a null or non-numeric repo id, and a null schema fails on
            // getFields; both end up in the catch below.
            RepoSchemaDTO schema = KnowledgeRepoServiceHelper.getRepoService().getSchemaByRepoId(Long.valueOf(repoIdStr));
            List<RepoSchemaDTO.SchemaField> fields = schema.getFields();
            if (fields != null) {
                for (RepoSchemaDTO.SchemaField field : fields) {
                    // Boolean.TRUE.equals treats a null flag as off: fields a=TRUE, b=null and
                    // c=FALSE give vectorFieldKeys {a}.
                    if (Boolean.TRUE.equals(field.getVectorIndexEnable())) {
                        dto.getVectorFieldKeys().add(field.getFieldKey());
                    }
                }
            }
        } catch (Exception e) {
            // The failure is logged and swallowed, so the record is still returned, with its ids
            // set and no vector fields.
            logger.warn("knowledge schema of repo " + repoIdStr + " not readable, vector fields unknown: " + e.getMessage());
        }
        return dto;
    }

    public String getRepoId() {
        return repoId;
    }

    public void setRepoId(String repoId) {
        this.repoId = repoId;
    }

    public Set<String> getAllDataIdSet() {
        return allDataIdSet;
    }

    public void setAllDataIdSet(Set<String> allDataIdSet) {
        this.allDataIdSet = allDataIdSet == null ? new HashSet<>() : allDataIdSet;
    }

    public Set<String> getSuccessDataIdSet() {
        return successDataIdSet;
    }

    public void setSuccessDataIdSet(Set<String> successDataIdSet) {
        this.successDataIdSet = successDataIdSet == null ? new HashSet<>() : successDataIdSet;
    }

    public Set<String> getVectorFieldKeys() {
        return vectorFieldKeys;
    }

    public void setVectorFieldKeys(Set<String> vectorFieldKeys) {
        this.vectorFieldKeys = vectorFieldKeys == null ? new HashSet<>() : vectorFieldKeys;
    }

    public Map<String, Set<String>> getEmbeddingDataFieldMap() {
        return embeddingDataFieldMap;
    }

    public void setEmbeddingDataFieldMap(Map<String, Set<String>> embeddingDataFieldMap) {
        this.embeddingDataFieldMap = embeddingDataFieldMap == null ? new HashMap<>() : embeddingDataFieldMap;
    }

    public Map<String, Set<String>> getToVectorDataFieldMap() {
        return toVectorDataFieldMap;
    }

    public void setToVectorDataFieldMap(Map<String, Set<String>> toVectorDataFieldMap) {
        this.toVectorDataFieldMap = toVectorDataFieldMap == null ? new HashMap<>() : toVectorDataFieldMap;
    }

    public Map<String, Set<String>> getFailedDataFieldMap() {
        return failedDataFieldMap;
    }

    public void setFailedDataFieldMap(Map<String, Set<String>> failedDataFieldMap) {
        this.failedDataFieldMap = failedDataFieldMap == null ? new HashMap<>() : failedDataFieldMap;
    }

    public Map<String, Set<String>> getEmbeddingTaskDataMap() {
        return embeddingTaskDataMap;
    }

    public void setEmbeddingTaskDataMap(Map<String, Set<String>> embeddingTaskDataMap) {
        this.embeddingTaskDataMap = embeddingTaskDataMap == null ? new HashMap<>() : embeddingTaskDataMap;
    }

    /**
     * Prints only the sizes of the two id sets and the keys of the task map, but the three field
     * maps in full.
     */
    @Override
    public String toString() {
        return "EmbDataCacheDTO{repoId='" + repoId + "', allDataSize=" + allDataIdSet.size()
                + ", successDataSize=" + successDataIdSet.size() + ", vectorFieldKeys=" + vectorFieldKeys
                + ", embedding=" + embeddingDataFieldMap + ", toVector=" + toVectorDataFieldMap
                + ", failed=" + failedDataFieldMap + ", tasks=" + embeddingTaskDataMap.keySet() + '}';
    }
}
