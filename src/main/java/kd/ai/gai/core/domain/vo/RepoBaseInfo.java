/*
 * Serializable bean for a knowledge base's id, name, number and picture, filled by the
 * four-argument constructor or setters with no checks.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

/**
 * 知识库基本信息：id、名称、编码与图标。
 */
public class RepoBaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an unset id is null rather than 0.
     */
    private Long id;
    private String name;
    private String number;
    private String picture;

    public RepoBaseInfo() {
    }

    /**
     * Takes arguments in field order: id, name, number, picture.
     */
    public RepoBaseInfo(Long id, String name, String number, String picture) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.picture = picture;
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
