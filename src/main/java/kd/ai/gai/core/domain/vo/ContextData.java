/*
 * Builds the reference card shown under a chat reply: ids that tie it to a session, task and flow,
 * a title, and a list of items, each a file, bill, code or link with optional cited chunks. The
 * outer file list and each item's superscript list start as empty ArrayLists, and the
 * five-argument constructor swaps a null list for an empty one, so cards built either way can take
 * items at once. The setters do no such swap, so setFileList(null) or setSuperscript(null) makes
 * the matching getter return null.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.AttType;

/**
 * 对话底部的参考资料卡片（chatBottom 动作的 data）：id 为会话的 chatSessionId，taskId、flowId
 * 为产生它的任务与流程，title 为卡片标题，fileList 为引用的文件或链接；messageId 为保存下来的消息 id。
 * Read back from JSON (fastjson and Jackson), so every class here has a no-arg constructor and
 * plain bean properties.
 */
public class ContextData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String taskId;
    private String flowId;
    private String title;
    private List<Item> fileList = new ArrayList<>();
    /**
     * Neither constructor sets this field; only setMessageId fills it.
     */
    private String messageId;
    private String chatTraceId;
    private boolean enableReportEdit;

    public ContextData() {
    }

    public ContextData(String id, String taskId, String flowId, String title, List<Item> fileList) {
        this.id = id;
        this.taskId = taskId;
        this.flowId = flowId;
        this.title = title;
        // Replacing null with a new list keeps getFileList non-null on cards built this way; for
        // example, passing null gives an empty list whose size is 0.
        this.fileList = fileList == null ? new ArrayList<>() : fileList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Item> getFileList() {
        return fileList;
    }

    public void setFileList(List<Item> fileList) {
        this.fileList = fileList;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getChatTraceId() {
        return chatTraceId;
    }

    public void setChatTraceId(String chatTraceId) {
        this.chatTraceId = chatTraceId;
    }

    public boolean isEnableReportEdit() {
        return enableReportEdit;
    }

    public void setEnableReportEdit(boolean enableReportEdit) {
        this.enableReportEdit = enableReportEdit;
    }

    /**
     * 卡片中的一项：类型（文档、单据、代码、知识链接）、名称、内容（预览地址或链接）、序号，
     * 文件 id，被引用片段的上标，以及预览方式。previewByCosmic is true unless the item opens an
     * outside link; viewType "byUpload" previews the uploaded attachment instead of the repo file.
     */
    public static class Item implements Serializable {

        private static final long serialVersionUID = 1L;

        private AttType type;
        private String name;
        private String content;
        /**
         * The order is primitive, so an unset order reads as 0.
         */
        private int order;
        private String fileId;
        /**
         * The view type is free text and null by default; no value is checked here.
         */
        private String viewType;
        /**
         * This flag starts true for both constructors and stays true until
         * setPreviewByCosmic(false) is called, for example for an outside link.
         */
        private boolean previewByCosmic = true;
        /**
         * The list starts empty, so chunks can be added straight after construction.
         */
        private List<ChunkData> superscript = new ArrayList<>();

        public Item() {
        }

        /**
         * This constructor leaves fileId and viewType null, previewByCosmic true and the
         * superscript list empty; set those afterwards if they are needed.
         */
        public Item(AttType type, String name, String content, int order) {
            this.type = type;
            this.name = name;
            this.content = content;
            this.order = order;
        }

        public AttType getType() {
            return type;
        }

        public void setType(AttType type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getViewType() {
            return viewType;
        }

        public void setViewType(String viewType) {
            this.viewType = viewType;
        }

        public boolean isPreviewByCosmic() {
            return previewByCosmic;
        }

        public void setPreviewByCosmic(boolean previewByCosmic) {
            this.previewByCosmic = previewByCosmic;
        }

        public List<ChunkData> getSuperscript() {
            return superscript;
        }

        public void setSuperscript(List<ChunkData> superscript) {
            this.superscript = superscript;
        }
    }
}
