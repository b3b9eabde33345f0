/*
 * Asks knowledge retrieval for up to top results for a text, searched across the listed knowledge
 * bases.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.io.Serializable;
import java.util.List;

/**
 * 知识检索请求：知识库 id、检索文本、返回条数。
 */
public class Retrieval implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> repoIdList;
    private String text;
    /**
     * Defaults to 5 when setTop is never called; any int is accepted, including 0 or negative
     * values.
     */
    private int top = 5;

    public Retrieval() {
    }

    public List<Long> getRepoIdList() {
        return repoIdList;
    }

    public void setRepoIdList(List<Long> repoIdList) {
        this.repoIdList = repoIdList;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
