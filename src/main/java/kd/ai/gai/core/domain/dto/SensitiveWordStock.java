/*
 * Holds one sensitive-word library: its id, number and name, the word array, and two reply texts,
 * one for a hit in the input and one for a hit in the output. Nothing is checked or derived; every
 * field is a plain get and set.
 */
package kd.ai.gai.core.domain.dto;

import java.io.Serializable;

/**
 * 敏感词库：一组敏感词，以及输入或输出命中时回复给用户的话术。
 */
public class SensitiveWordStock implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * The setter stores the caller's array itself and the getter hands that same array back, so a
     * change made to the array through either reference is seen by the other holder.
     */
    private String[] words;
    // 输入命中时的回复
    private String inputanswer;
    // 输出命中时的回复
    private String outputanswer;

    public SensitiveWordStock() {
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

    public String[] getWords() {
        return words;
    }

    public void setWords(String[] words) {
        this.words = words;
    }

    public String getInputanswer() {
        return inputanswer;
    }

    public void setInputanswer(String inputanswer) {
        this.inputanswer = inputanswer;
    }

    public String getOutputanswer() {
        return outputanswer;
    }

    public void setOutputanswer(String outputanswer) {
        this.outputanswer = outputanswer;
    }
}
