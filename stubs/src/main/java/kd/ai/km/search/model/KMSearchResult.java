// Stand-in for kd.ai.km.search.model.KMSearchResult of the maker's knowledge-management library.
package kd.ai.km.search.model;

import java.util.Map;

/**
 * One knowledge-search hit as handed to a model or a tool caller: the text found, the question
 * and answer of a Q&A item, where it came from and how well it matched.
 */
public class KMSearchResult {

    private String id;
    private Long knowledgeId;
    private String title;
    private String question;
    private String answer;
    private String content;
    private Double score;
    private String similarityType;
    private Map<String, Object> source;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getKnowledgeId() {
        return knowledgeId;
    }

    public void setKnowledgeId(Long knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public String getSimilarityType() {
        return similarityType;
    }

    public void setSimilarityType(String similarityType) {
        this.similarityType = similarityType;
    }

    public Map<String, Object> getSource() {
        return source;
    }

    public void setSource(Map<String, Object> source) {
        this.source = source;
    }
}
