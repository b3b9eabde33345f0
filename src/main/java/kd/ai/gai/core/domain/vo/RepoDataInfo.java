/*
 * Serializable bean for a newly created knowledge base: id, number, name and an optional list of
 * GaiRepoGroupData, with plain accessors.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.domain.dto.repo.GaiRepoGroupData;

/**
 * 新建知识库的结果：知识库 id、编码、名称，数据库型知识库另带新增的分组。
 */
public class RepoDataInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so an unset id reads as 0.
     */
    private long id;
    private String number;
    private String name;
    /**
     * Null unless set, including after the three-argument constructor; the setter keeps the list
     * by reference.
     */
    private List<GaiRepoGroupData> groupDatas;

    public RepoDataInfo() {
    }

    /**
     * Sets id, number and name only.
     */
    public RepoDataInfo(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GaiRepoGroupData> getGroupDatas() {
        return groupDatas;
    }

    public void setGroupDatas(List<GaiRepoGroupData> groupDatas) {
        this.groupDatas = groupDatas;
    }
}
