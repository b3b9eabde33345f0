/*
 * Holds the values of one knowledge-reference tag after it has been split on its separators; this
 * class does not parse the tag itself. fileId is boxed and may be null. chunkId is a primitive and
 * reads 0 when never set, so 0 cannot be told apart from "absent". The session, task and form ids
 * stay as strings, exactly as they appear in the tag.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import java.io.Serializable;

/**
 * 消息中记录的知识引用：[gairepodoc]fileId##chunkId##chunkOrder##page##chatSessionId##taskId##formId[/gairepodoc]。
 * chunkInfo holds {chunkOrder, page}.
 */
public class ReferenceFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long fileId;
    private long chunkId;
    /**
     * Nothing here enforces the array length or non-null elements, so check both before indexing.
     * The setter stores the caller's array itself, so later changes to it show through here.
     */
    private Integer[] chunkInfo;
    private String chatSessionId;
    private String taskId;
    private String formId;

    public ReferenceFile() {
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public long getChunkId() {
        return chunkId;
    }

    public void setChunkId(long chunkId) {
        this.chunkId = chunkId;
    }

    public Integer[] getChunkInfo() {
        return chunkInfo;
    }

    public void setChunkInfo(Integer[] chunkInfo) {
        this.chunkInfo = chunkInfo;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
