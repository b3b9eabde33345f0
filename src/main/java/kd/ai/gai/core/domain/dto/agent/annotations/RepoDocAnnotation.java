/*
 * Holds one knowledge-reference annotation: the referenced file or link, its name, type and
 * position, and the chunks it cites. Apart from the preview flag and the chunk list, every field
 * starts null and is filled through setters.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.vo.ChunkData;

/**
 * 知识引用标注（[gairepodoc]/[gaireferenceurl]）：引用的文件或链接，以及被引用片段的上标。
 */
public class RepoDocAnnotation extends BaseAnnotation {

    private String id;
    private String name;
    /**
     * Boxed, so an annotation without a position keeps null rather than 0.
     */
    private Integer order;
    // AttType 的名称
    private String type;
    // 预览地址或链接
    private String content;
    /**
     * Defaults to true, so every new annotation reports preview by Cosmic until a caller sets it
     * to false.
     */
    private boolean previewByCosmic = true;
    /**
     * Starts as an empty list, so chunks can be added without a null check. The getter hands out
     * this live list, and the setter replaces it outright and may store null.
     */
    private List<ChunkData> superscript = new ArrayList<>();

    public RepoDocAnnotation() {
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

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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
