/*
 * Serializable bean for one suggested question: its id, text and file ids, set through a
 * three-argument constructor or setters.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;

/**
 * 推荐问题：id、问题文本及关联的文件 id（逗号分隔，可为空）。
 */
public class SuggestedAskData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String question;
    /**
     * All file ids share one string, so readers split it themselves and must handle null or empty.
     */
    private String fileIds;

    public SuggestedAskData() {
    }

    /**
     * Arguments follow field order.
     */
    public SuggestedAskData(String id, String question, String fileIds) {
        this.id = id;
        this.question = question;
        this.fileIds = fileIds;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }
}
