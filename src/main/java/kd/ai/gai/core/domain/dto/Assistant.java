/*
 * A mutable bean with a no-argument constructor and a getter and setter for each field, filled
 * field by field by its callers.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 助手：会话所属的智能助理（名称、头像、介绍、开场白、人设及其路由提示词）。
 * Kept in the chat Context, which is cached, so it is Serializable.
 */
public class Assistant implements Serializable {

    /**
     * Fixed version id. Changing it makes instances serialised earlier, such as those in cached
     * contexts, fail to deserialise.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    // 头像地址
    private String picture;
    // 介绍
    private String introduce;
    // 开场白
    private String openingSpeech;
    // 人设
    private String persona;
    /**
     * type and enable are free strings; no values are checked or restricted here.
     */
    private String type;
    private String enable;
    // 是否全员助手
    private boolean allStaff;
    // 路由提示词，0 表示未配置
    private long promptId;

    public Assistant() {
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

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getOpeningSpeech() {
        return openingSpeech;
    }

    public void setOpeningSpeech(String openingSpeech) {
        this.openingSpeech = openingSpeech;
    }

    public String getPersona() {
        return persona;
    }

    public void setPersona(String persona) {
        this.persona = persona;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public boolean isAllStaff() {
        return allStaff;
    }

    public void setAllStaff(boolean allStaff) {
        this.allStaff = allStaff;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }
}
