/*
 * A serializable holder for one web-search reference returned with a model answer: the link, the
 * site icon link, the source site, a summary, a title and a publish time. All are plain strings
 * filled through setters.
 */
package kd.ai.gai.core.domain.llm;

import java.io.Serializable;

/**
 * 大模型联网搜索返回的一条参考信息：链接、站点图标、来源站点、摘要、标题、发布时间。
 */
public class LLMSearchInfo implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances readable as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private String logoUrl;
    private String source;
    private String summary;
    private String title;
    /**
     * This is kept as the raw string received; no date parsing or format check happens here.
     */
    private String publishTime;

    public LLMSearchInfo() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }
}
