/*
 * Holds a chat user's id, name and picture as three strings, set and read with no checks.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;

/**
 * 对话用户：名称、id 与头像。
 */
public class ChatUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;
    private String userName;
    /**
     * Kept as a plain string; this class neither loads nor checks it.
     */
    private String picture;

    public ChatUser() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
