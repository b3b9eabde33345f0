/*
 * Describes a single recogniser hit as a half-open span with its score and source.
 * RecognizerEngine sorts and filters these by start, end, length and score. MaskingEngine uses
 * start and end to cut the span out of the text.
 */
package kd.ai.gai.core.trust.model;

import java.io.Serializable;

/**
 * 一次识别命中：实体类型、在原文中的位置 [start, end)、命中的文本、得分以及识别器名称。
 */
public class RecognizerResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private EntityType entityType;
    private int start;
    private int end;
    private float score;
    private String text;
    private String recognizerName;

    public RecognizerResult() {
    }

    public RecognizerResult(EntityType entityType, int start, int end, float score, String text, String recognizerName) {
        this.entityType = entityType;
        this.start = start;
        this.end = end;
        this.score = score;
        this.text = text;
        this.recognizerName = recognizerName;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getRecognizerName() {
        return recognizerName;
    }

    public void setRecognizerName(String recognizerName) {
        this.recognizerName = recognizerName;
    }

    public int length() {
        // Number of characters in the span: [3,14) has length 11.
        return end - start;
    }

    /**
     * True when the two spans share at least one character.
     */
    public boolean overlaps(RecognizerResult other) {
        // Spans are half-open: [0,5) and [5,9) do not overlap, while [0,5) and [4,9) do. Null
        // never overlaps.
        return other != null && start < other.end && other.start < end;
    }

    @Override
    public String toString() {
        // Example output: PHONE_NUMBER[3,14)0.85; the recogniser name and the text are left out.
        return entityType + "[" + start + "," + end + ")" + score;
    }
}
