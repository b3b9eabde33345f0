/*
 * Carries one group of a database-type knowledge base as an interface returns it: id, name and
 * status. All three stay null until set.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * 数据库型知识库中的分组（接口返回）：分组 id、名称与状态。
 */
public class GaiRepoGroupData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String status;

    public GaiRepoGroupData() {
    }

    /**
     * Stores the arguments directly, with no null or format checks.
     */
    public GaiRepoGroupData(Long id, String name, String status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
