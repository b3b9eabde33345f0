/*
 * Serializable bean describing a knowledge base: number, name, full-text flag, status, type, LLM,
 * VectorMetricType and a list of RepoFileVO. Two constructors fill different subsets and neither
 * sets files, which only the setter fills.
 */
package kd.ai.gai.core.domain.vo;

import java.io.Serializable;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;

/**
 * 知识库信息：编码、名称、是否启用全文检索、状态、类型、向量模型、向量度量方式及文件列表。
 */
public class RepoVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    // 是否启用全文检索
    private Boolean enbaleFT;
    private String status;
    private String type;
    /**
     * Both enum fields are serialized by constant name under Java serialization, so renaming a
     * constant breaks stored instances.
     */
    private LLM llm;
    private VectorMetricType vectorMetricType;
    private List<RepoFileVO> files;

    public RepoVO() {
    }

    /**
     * Sets every field but files, which stays null.
     */
    public RepoVO(String number, String name, Boolean enbaleFT, String status, String type, LLM llm, VectorMetricType vectorMetricType) {
        this.number = number;
        this.name = name;
        this.enbaleFT = enbaleFT;
        this.status = status;
        this.type = type;
        this.llm = llm;
        this.vectorMetricType = vectorMetricType;
    }

    /**
     * Fills only the full-text flag, LLM and metric type; number, name, status, type and files
     * stay null.
     */
    public RepoVO(Boolean enbaleFT, LLM llm, VectorMetricType vectorMetricType) {
        this.enbaleFT = enbaleFT;
        this.llm = llm;
        this.vectorMetricType = vectorMetricType;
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

    /**
     * Bean tools derive the property name enbaleFT from this getter and its setter, so renaming
     * them changes the key in any bean-mapped form.
     */
    public Boolean getEnbaleFT() {
        return enbaleFT;
    }

    public void setEnbaleFT(Boolean enbaleFT) {
        this.enbaleFT = enbaleFT;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    public VectorMetricType getVectorMetricType() {
        return vectorMetricType;
    }

    public void setVectorMetricType(VectorMetricType vectorMetricType) {
        this.vectorMetricType = vectorMetricType;
    }

    public List<RepoFileVO> getFiles() {
        return files;
    }

    /**
     * Keeps the given list by reference.
     */
    public void setFiles(List<RepoFileVO> files) {
        this.files = files;
    }
}
