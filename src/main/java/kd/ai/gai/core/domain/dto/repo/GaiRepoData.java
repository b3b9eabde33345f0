/*
 * Carries one knowledge base as an interface returns it. The eleven-argument constructor fills
 * every field in one call; the setters fill them one at a time. Primitive fields (id, enableFT,
 * process, lastModifytime) default to 0 or false when never set, whereas the boxed useOrg and the
 * string fields default to null. Nothing checks the values, for example that process stays within
 * its range.
 */
package kd.ai.gai.core.domain.dto.repo;

import java.io.Serializable;

/**
 * 知识库信息（接口返回）：id、编码、名称、使用组织、向量模型、是否全文检索、类型、描述、状态、
 * 处理进度（0 到 1）与最后修改时间（毫秒）。
 */
public class GaiRepoData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so an object built with the no-argument constructor reports id 0 until set.
     */
    private long id;
    private String number;
    private String name;
    /**
     * Boxed, so a missing organisation stays null; unboxing it without a check throws.
     */
    private Long useOrg;
    private String indexMethod;
    private boolean enableFT;
    private String type;
    private String desc;
    private String status;
    /**
     * A float fraction rather than a percentage: 0.25f means a quarter of the work is done, and
     * 1.0f means all of it.
     */
    private float process;
    /**
     * Holds a count of milliseconds; this class never converts it to a date.
     */
    private long lastModifytime;

    public GaiRepoData() {
    }

    /**
     * Arguments are positional and several share a type (number, name, indexMethod, type, desc and
     * status are all strings), so swapping two of them compiles without error.
     */
    public GaiRepoData(long id, String number, String name, Long useOrg, String indexMethod, boolean enableFT, String type, String desc, String status, float process, long lastModifytime) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.useOrg = useOrg;
        this.indexMethod = indexMethod;
        this.enableFT = enableFT;
        this.type = type;
        this.desc = desc;
        this.status = status;
        this.process = process;
        this.lastModifytime = lastModifytime;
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

    public Long getUseOrg() {
        return useOrg;
    }

    public void setUseOrg(Long useOrg) {
        this.useOrg = useOrg;
    }

    public String getIndexMethod() {
        return indexMethod;
    }

    public void setIndexMethod(String indexMethod) {
        this.indexMethod = indexMethod;
    }

    public boolean isEnableFT() {
        return enableFT;
    }

    public void setEnableFT(boolean enableFT) {
        this.enableFT = enableFT;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public float getProcess() {
        return process;
    }

    public void setProcess(float process) {
        this.process = process;
    }

    public long getLastModifytime() {
        return lastModifytime;
    }

    public void setLastModifytime(long lastModifytime) {
        this.lastModifytime = lastModifytime;
    }
}
