/*
 * Carries one file of a knowledge base as an interface returns it: id, name, path and status. All
 * four are reference types and stay null until set.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * 知识库中的文件（接口返回）：文件 id、名称、路径与状态。
 */
public class GaiRepoFileData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String path;
    private String status;

    public GaiRepoFileData() {
    }

    /**
     * Stores each argument as given; the status string is not checked against any fixed set.
     */
    public GaiRepoFileData(Long id, String name, String path, String status) {
        this.id = id;
        this.name = name;
        this.path = path;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
