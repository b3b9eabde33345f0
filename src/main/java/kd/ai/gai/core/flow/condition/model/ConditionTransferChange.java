/*
 * Holds a list of deleted output indices and an integer-to-integer index remapping; hasChange
 * reports whether either one is non-empty.
 */
package kd.ai.gai.core.flow.condition.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConditionTransferChange {
    /**
     * Defaults are empty, so a fresh instance reports no change; hasChange calls isEmpty on both
     * fields, so neither setter should be given null.
     */
    private List<Integer> deletedOutputIndices = Collections.emptyList();
    private Map<Integer, Integer> indexRemapping = Collections.emptyMap();

    public List<Integer> getDeletedOutputIndices() {
        return deletedOutputIndices;
    }

    public void setDeletedOutputIndices(List<Integer> deletedOutputIndices) {
        this.deletedOutputIndices = deletedOutputIndices;
    }

    public Map<Integer, Integer> getIndexRemapping() {
        return indexRemapping;
    }

    public void setIndexRemapping(Map<Integer, Integer> indexRemapping) {
        this.indexRemapping = indexRemapping;
    }

    public boolean hasChange() {
        return !deletedOutputIndices.isEmpty() || !indexRemapping.isEmpty();
    }
}
