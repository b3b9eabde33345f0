/*
 * Finds number-like personal data in text using a list of regular expressions, each paired with a
 * base score. analyze first checks the text's language with detectLanguage, then hands off to
 * match. match runs every pattern from an offset, asks the subclass hook invalidateResult whether
 * to drop each hit, and raises the score by a flat amount when a context word occurs near the hit.
 * Spans found more than once are merged. Patterns and scores are filled by addPattern, normally in
 * a subclass constructor before any matching, and results come back ordered by start.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.RecognizerResult;

/**
 * 基于正则的数字类个人信息识别器。每个模式带一个基础得分；命中位置附近出现上下文关键词时得分提高。
 * 子类通过 invalidateResult 排除嵌在更长数字串或标识符中的命中。
 */
public abstract class NumberRecognizer {

    /**
     * Added to a match's score when one of the context words is found near it.
     */
    protected static final float CONTEXT_SIMILARITY_FACTOR = 0.35f;

    /**
     * How far before the match the context words are looked for, in characters.
     */
    protected static final int CONTEXT_PREFIX_COUNT = 30;

    /**
     * How far after the match the context words are looked for, in characters.
     */
    protected static final int CONTEXT_SUFFIX_COUNT = 10;

    private final String name;
    private final EntityType entityType;
    private final List<String> supportedLanguages;
    private final List<String> contextWords;
    /**
     * Parallel to scores: the pattern at index i uses the score at index i, and addPattern is the
     * only place either list grows, so they stay the same length.
     */
    private final List<Pattern> patterns = new ArrayList<>();
    private final List<Float> scores = new ArrayList<>();

    protected NumberRecognizer(String name, EntityType entityType, List<String> supportedLanguages, List<String> contextWords) {
        this.name = name;
        this.entityType = entityType;
        // The list is copied, so later changes to the caller's list have no effect here; an empty
        // list makes supports accept any text.
        this.supportedLanguages = supportedLanguages == null ? Collections.emptyList() : new ArrayList<>(supportedLanguages);
        List<String> words = new ArrayList<>();
        if (contextWords != null) {
            for (String word : contextWords) {
                // Blank entries are dropped. The rest are trimmed and lowercased with the root
                // locale so they can be compared against the lowercased window in contextBoost.
                if (word != null && !word.trim().isEmpty()) {
                    words.add(word.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        this.contextWords = words;
    }

    /**
     * Adds a pattern. The whole match (group 0) is the recognised text.
     */
    protected void addPattern(String regex, float score) {
        patterns.add(Pattern.compile(regex));
        scores.add(score);
    }

    public String getName() {
        return name;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public List<String> getSupportedLanguages() {
        return Collections.unmodifiableList(supportedLanguages);
    }

    /**
     * "zh" when the text holds a CJK character, otherwise "en".
     */
    public static String detectLanguage(String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                // Returns at the first Han character, so a single one anywhere makes the text
                // "zh", while "ID 110101" stays "en".
                Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(i));
                if (script == Character.UnicodeScript.HAN) {
                    return "zh";
                }
            }
        }
        return "en";
    }

    /**
     * True when the recogniser declares the language of the text.
     */
    public boolean supports(String text) {
        return supportedLanguages.isEmpty() || supportedLanguages.contains(detectLanguage(text));
    }

    /**
     * Recognises the entities in text from offset start on, when the recogniser supports the
     * language of the text; otherwise nothing.
     */
    public List<RecognizerResult> analyze(String text, int start) {
        if (text == null || text.isEmpty() || !supports(text)) {
            return new ArrayList<>(0);
        }
        return match(text, start);
    }

    /**
     * The matches of every pattern from offset start on, without the language check. Matches
     * rejected by invalidateResult are left out; the same span found by several patterns is kept
     * once, with the highest score.
     */
    public List<RecognizerResult> match(String text, int start) {
        List<RecognizerResult> results = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return results;
        }
        // Clamps the offset to the range 0 to length: a negative start searches from 0, and a
        // start past the end finds nothing.
        int from = Math.max(0, Math.min(start, text.length()));
        for (int i = 0; i < patterns.size(); i++) {
            Matcher matcher = patterns.get(i).matcher(text);
            int searchFrom = from;
            // find(int) resets the matcher and searches from that index. Restarting at s + 1
            // rather than at e lets overlapping hits be found: an 11-digit pattern over a 12-digit
            // run matches at 0 and again at 1, and invalidateResult can then reject both.
            while (searchFrom < text.length() && matcher.find(searchFrom)) {
                int s = matcher.start();
                int e = matcher.end();
                // An empty match is skipped, and the search moves on one character so the loop
                // cannot repeat at the same index.
                if (e <= s) {
                    searchFrom = s + 1;
                    continue;
                }
                String matched = text.substring(s, e);
                if (!invalidateResult(text, matched, s, e)) {
                    // The sum is capped at 1.0, so a base of 0.7 plus the 0.35 boost gives 1.0,
                    // not 1.05.
                    float score = Math.min(1.0f, scores.get(i) + contextBoost(text, s, e));
                    addOrReplace(results, new RecognizerResult(entityType, s, e, score, matched, name));
                }
                searchFrom = s + 1;
            }
        }
        // Orders by start ascending; hits sharing a start put the larger end first.
        results.sort((a, b) -> a.getStart() != b.getStart() ? Integer.compare(a.getStart(), b.getStart())
                : Integer.compare(b.getEnd(), a.getEnd()));
        return results;
    }

    /**
     * True when text is matched as a whole by one of the patterns and accepted.
     */
    public boolean matchesWhole(String text) {
        for (RecognizerResult result : match(text, 0)) {
            // For null or empty text, match returns an empty list, so this returns false without
            // touching text.length().
            if (result.getStart() == 0 && result.getEnd() == text.length()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan over the results so far. A later hit with an equal or lower score for the same
     * span leaves the earlier one in place.
     */
    private static void addOrReplace(List<RecognizerResult> results, RecognizerResult result) {
        for (int i = 0; i < results.size(); i++) {
            RecognizerResult existing = results.get(i);
            if (existing.getStart() == result.getStart() && existing.getEnd() == result.getEnd()) {
                if (result.getScore() > existing.getScore()) {
                    results.set(i, result);
                }
                return;
            }
        }
        results.add(result);
    }

    private float contextBoost(String text, int start, int end) {
        if (contextWords.isEmpty()) {
            return 0f;
        }
        int from = Math.max(0, start - CONTEXT_PREFIX_COUNT);
        int to = Math.min(text.length(), end + CONTEXT_SUFFIX_COUNT);
        // The window spans up to 30 characters before the match and 10 after, leaving out the
        // match itself. For a match at 5 to 16, it joins 0 to 5 and 16 to 26 with a space, so no
        // word can be read across the gap. Any number of found words gives the same single boost.
        String around = (text.substring(from, start) + " " + text.substring(end, to)).toLowerCase(Locale.ROOT);
        for (String word : contextWords) {
            if (around.contains(word)) {
                return CONTEXT_SIMILARITY_FACTOR;
            }
        }
        return 0f;
    }

    /**
     * Whether a match must be dropped, for example because it is part of a longer number. The
     * default keeps every match.
     */
    protected boolean invalidateResult(String text, String match, int start, int end) {
        return false;
    }

    /**
     * Characters that, right before or after a number, show that it is part of a longer token
     * (an identifier, a decimal, a path or a formula) rather than a number of its own.
     */
    protected boolean isInvalidPunctuationSymbol(char ch) {
        // Only ASCII letters count here; digits are left to subclasses, which check them with
        // isNumber.
        if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
            return true;
        }
        switch (ch) {
            case '-':
            case '_':
            case '.':
            case '/':
            case '\\':
            case '+':
            case '=':
            case '#':
            case '@':
            case '&':
            case '%':
            case '*':
            case '$':
            case '^':
            case '~':
                return true;
            default:
                return false;
        }
    }

    protected boolean isNumber(char ch) {
        return ch >= '0' && ch <= '9';
    }
}
