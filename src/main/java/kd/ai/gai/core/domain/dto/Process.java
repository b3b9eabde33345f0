/*
 * Plain serializable holder for one skill record; every field is set through the all-field
 * constructor or the setters and read back unchanged, with no validation or derived values. The
 * no-argument constructor leaves both ids at 0 and every string null, so a caller that fills the
 * object field by field must set each value it later reads.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 技能（流程）：编码、名称、使用组织、描述、服务描述、流程定义（Base64）及所需许可分组。
 */
public class Process implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so an id that was never assigned reads as 0 rather than null.
     */
    private long id;
    private String number;
    private String name;
    /**
     * Also a primitive long; an organisation that was never assigned reads as 0.
     */
    private long useorg;
    private String desc;
    private String serviceDesc;
    // Base64 编码的流程 JSON
    private String flow;
    // 许可分组 id，逗号分隔
    private String blgs;

    public Process() {
    }

    /**
     * Stores the arguments in the order given, with no checks; flow is kept as the encoded text
     * and is never decoded here.
     */
    public Process(long id, String number, String name, long useorg, String desc, String serviceDesc, String flow, String blgs) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.useorg = useorg;
        this.desc = desc;
        this.serviceDesc = serviceDesc;
        this.flow = flow;
        this.blgs = blgs;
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

    public long getUseorg() {
        return useorg;
    }

    public void setUseorg(long useorg) {
        this.useorg = useorg;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getServiceDesc() {
        return serviceDesc;
    }

    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public String getBlgs() {
        return blgs;
    }

    public void setBlgs(String blgs) {
        this.blgs = blgs;
    }
}
