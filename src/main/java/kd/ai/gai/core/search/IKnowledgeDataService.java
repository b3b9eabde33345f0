/*
 * Write, delete, modify and read operations on the rows of a structured knowledge base, each
 * taking its own parameter object. Additions give no per-row return value; each row's outcome
 * arrives through the status service instead.
 */
package kd.ai.gai.core.search;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;

/**
 * Data of structured knowledge bases: rows are written to the keyword index and, through the
 * embedding model, to the vector collection of their schema.
 */
public interface IKnowledgeDataService {

    /**
     * Checks the rows and indexes them asynchronously; the result of each row is reported through
     * {@link IKnowledgeStatusService}.
     */
    void batchAddKnowledge(SaveKnoDataParam param);

    void batchDelKnowledge(DelKnoDataParam param);

    /**
     * Deletes the rows by id, then adds them again.
     */
    void batchModKnowledge(SaveKnoDataParam param);

    /**
     * The stored rows with these ids, keyed by field key plus "id".
     */
    List<Map<String, Object>> queryRepoData(RepoSchemaDTO repoSchema, List<Long> dataIdList);
}
