/*
 * Holds one history turn. The two-argument constructor leaves think null, and the three-argument
 * one sets it.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 一条对话历史记录。role 0 为用户，1 为助手；think 为助手的思考内容，可为空。
 */
public class ChatItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A plain int, so any value is accepted, and an item built with the no-argument constructor
     * reads as 0, the user role.
     */
    private int role;
    private String content;
    private String think;

    public ChatItem() {
    }

    public ChatItem(int role, String content) {
        this.role = role;
        this.content = content;
    }

    public ChatItem(int role, String content, String think) {
        this.role = role;
        this.content = content;
        this.think = think;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getThink() {
        return think;
    }

    public void setThink(String think) {
        this.think = think;
    }
}
