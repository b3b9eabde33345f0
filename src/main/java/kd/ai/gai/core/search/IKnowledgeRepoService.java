/*
 * Lifecycle and lookup of structured knowledge schemas: create or replace, delete, add or drop
 * fields, look up by repo or schema key, and adjust data counters. The schema number that
 * saveSchema returns is the key later passed to schemaExist, the schema-number lookups and
 * increaseDataCount.
 */
package kd.ai.gai.core.search;

import java.util.List;

import kd.ai.gai.core.search.dto.CreateRepoResDTO;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.param.schema.AddFieldParam;
import kd.ai.gai.core.search.param.schema.DelKnoSchemaParam;
import kd.ai.gai.core.search.param.schema.SaveKnoSchemaParam;

/**
 * <p>ai知识库schema服务</p>
 * Schemas of structured knowledge bases (gai_repo_schema): one per repo, with its fields and the
 * vector collection and keyword index built for them.
 */
public interface IKnowledgeRepoService {

    /**
     * Creates a schema (no schema number given) or replaces the one with the given number.
     */
    CreateRepoResDTO saveSchema(SaveKnoSchemaParam param);

    /**
     * Deletes the schema found by schema number, repo id or repo number, with its vector
     * collection and keyword index.
     */
    void delSchema(DelKnoSchemaParam param);

    boolean schemaExist(String schemaNumber);

    /**
     * Existence check by repo id; the overload below checks by repo number.
     */
    boolean repoExist(Long repoId);

    boolean repoExist(String repoNumber);

    void addFieldToRepo(AddFieldParam param);

    /**
     * Removes fields by id from the schema found through its repo number, whereas addFieldToRepo
     * takes its target from the parameter object.
     */
    void delFieldByRepoNum(String repoNumber, List<Long> fieldIds);

    RepoSchemaDTO getSchemaByRepoId(Long repoId);

    RepoSchemaDTO getSchemaByRepoNum(String repoNumber);

    RepoSchemaDTO getSchemaBySchemaId(Long schemaId);

    RepoSchemaDTO getSchemaBySchemaNum(String schemaNumber);

    RepoSchemaDTO getSchemaBySchemaNumber(String schemaNumber);

    /**
     * Adds the deltas to the schema's data counters.
     */
    void increaseDataCount(String schemaNumber, int dataCount, int successCount, int failedCount);
}
