/*
 * A serialisable bean of three string properties, each null until set.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 流程中的文件：开始节点 system.files 的元素（附件 id、名称、地址）。
 */
public class FlowFile implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id is a String, not a number, so it is stored exactly as given.
     */
    private String id;
    private String name;
    private String url;

    public FlowFile() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
