/*
 * One chat message shared by several OpenAI-style request bodies: a role, the text content, an
 * optional name and an optional image array. The two-argument constructor sets role and content
 * and leaves name and userImages null.
 */
package kd.ai.gai.core.domain.llm.base;

import java.io.Serializable;

import com.alibaba.fastjson.JSONArray;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.trust.annotation.MaskingField;

/**
 * OpenAI 风格的一条对话消息（Azure、百度、讯飞、通义等共用）：角色、内容、函数名，以及用户上传的图片。
 * When userImages is not empty, the message serializer sends the images in place of content.
 */
public class MessageItem4AzureBaiduTencentXf implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The role is an LlmRole enum value rather than a free string.
     */
    private LlmRole role;
    @MaskingField
    private String content;
    private String name;
    /**
     * The array is held by reference, not copied, so later edits to it by the caller change this
     * message.
     */
    private JSONArray userImages;

    public MessageItem4AzureBaiduTencentXf() {
    }

    public MessageItem4AzureBaiduTencentXf(LlmRole role, String content) {
        this.role = role;
        this.content = content;
    }

    public LlmRole getRole() {
        return role;
    }

    public void setRole(LlmRole role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONArray getUserImages() {
        return userImages;
    }

    public void setUserImages(JSONArray userImages) {
        this.userImages = userImages;
    }
}
