/*
 * Carries the arguments of a node lookup as a plain serialisable bean; callers fill it through the
 * two-argument constructor or through the setters, and nothing is validated here.
 */
package kd.ai.gai.core.search.index.param.structured;

import java.io.Serializable;
import java.util.List;

/**
 * Node lookup in a level (tree) knowledge base: the schema id and the ids of the hit nodes.
 */
public class QureyStructuredNodeDataParam implements Serializable {

    /**
     * Fixed so serialised instances stay readable across compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private Long repoSchemaId;
    /**
     * Stored as given, not copied; null until set when the no-argument constructor is used.
     */
    private List<Long> dataIds;

    public QureyStructuredNodeDataParam() {
    }

    public QureyStructuredNodeDataParam(Long repoSchemaId, List<Long> dataIds) {
        this.repoSchemaId = repoSchemaId;
        this.dataIds = dataIds;
    }

    public Long getRepoSchemaId() {
        return repoSchemaId;
    }

    public void setRepoSchemaId(Long repoSchemaId) {
        this.repoSchemaId = repoSchemaId;
    }

    public List<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(List<Long> dataIds) {
        this.dataIds = dataIds;
    }

    @Override
    public String toString() {
        // Prints every id in the list, so the text grows with the number of hits.
        return "QureyStructuredNodeDataParam{repoSchemaId=" + repoSchemaId + ", dataIds=" + dataIds + '}';
    }
}
