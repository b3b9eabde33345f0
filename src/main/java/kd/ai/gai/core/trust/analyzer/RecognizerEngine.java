/*
 * Runs the card and phone recognisers over a text and settles their overlapping hits. analyze
 * collects the raw hits of the wanted types and orders them by position; removeConflicts then
 * picks a non-overlapping subset, which is what MaskingEngine.masking requires. getRecognizer lets
 * callers reach one recogniser by type, as MaskingEngine does to test a replacement. The
 * recogniser list is fixed at construction and handed out only as an unmodifiable view.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.RecognizerResult;

/**
 * 个人信息识别引擎：用各类型的识别器分析文本，并把互相重叠的命中归一为不重叠的结果。
 */
public class RecognizerEngine {

    /**
     * A fixed-size list from Arrays.asList. Its order decides which recogniser getRecognizer
     * returns first for a type. Through the stable sort in analyze, it also decides which of two
     * hits with the same span comes first.
     */
    private final List<NumberRecognizer> recognizers;

    public RecognizerEngine() {
        this.recognizers = Arrays.asList(
                new CreditCardRecognizer(CreditCardRecognizer.class.getSimpleName()),
                new PhoneRecognizer(PhoneRecognizer.class.getSimpleName()));
    }

    public List<NumberRecognizer> getRecognizers() {
        return Collections.unmodifiableList(recognizers);
    }

    /**
     * The recogniser of the given type; null when none handles it.
     */
    public NumberRecognizer getRecognizer(EntityType entityType) {
        for (NumberRecognizer recognizer : recognizers) {
            if (recognizer.getEntityType() == entityType) {
                return recognizer;
            }
        }
        return null;
    }

    /**
     * Every match of the wanted types in text from offset start on, ordered by position. Null
     * entity types means all types; an empty list means none.
     */
    public List<RecognizerResult> analyze(String text, int start, List<EntityType> entityTypes) {
        List<RecognizerResult> results = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return results;
        }
        for (NumberRecognizer recognizer : recognizers) {
            // A non-null empty list contains no type, so every recogniser is skipped and the
            // result is empty.
            if (entityTypes != null && !entityTypes.contains(recognizer.getEntityType())) {
                continue;
            }
            results.addAll(recognizer.analyze(text, start));
        }
        // Start ascending, then end descending: hits at [5,16) and [5,12) come out in that order,
        // the longer first.
        results.sort((a, b) -> a.getStart() != b.getStart() ? Integer.compare(a.getStart(), b.getStart())
                : Integer.compare(b.getEnd(), a.getEnd()));
        return results;
    }

    /**
     * Keeps non-overlapping results: of overlapping ones the higher score wins, then the longer
     * span, then the earlier one. The result is ordered by position.
     */
    public List<RecognizerResult> removeConflicts(List<RecognizerResult> results) {
        List<RecognizerResult> kept = new ArrayList<>();
        if (results == null || results.isEmpty()) {
            return kept;
        }
        List<RecognizerResult> candidates = new ArrayList<>(results);
        // Greedy order: a card hit [0,19) scoring 0.9 is tried before an overlapping phone hit
        // [4,15) scoring 0.6, and the card hit wins. At equal scores [0,16) beats [3,14) by
        // length.
        candidates.sort((a, b) -> {
            if (a.getScore() != b.getScore()) {
                return Float.compare(b.getScore(), a.getScore());
            }
            if (a.length() != b.length()) {
                return Integer.compare(b.length(), a.length());
            }
            return Integer.compare(a.getStart(), b.getStart());
        });
        for (RecognizerResult candidate : candidates) {
            boolean conflict = false;
            // Each candidate is checked against every kept result, so the work grows with the
            // square of the hit count.
            for (RecognizerResult k : kept) {
                if (k.overlaps(candidate)) {
                    conflict = true;
                    break;
                }
            }
            if (!conflict) {
                kept.add(candidate);
            }
        }
        kept.sort((a, b) -> Integer.compare(a.getStart(), b.getStart()));
        return kept;
    }
}
