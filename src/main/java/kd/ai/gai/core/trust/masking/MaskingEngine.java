/*
 * Replaces recognised card and phone numbers in a text by random look-alikes and puts the
 * originals back into a later answer. masking walks the non-overlapping hits in position order,
 * reuses or creates a MaskingInfo for each original and records new ones in the caller's set.
 * deMasking takes that same set and turns replacements back into originals. The set is the only
 * state carried between the two calls, and the caller owns it.
 */
package kd.ai.gai.core.trust.masking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import kd.ai.gai.core.trust.analyzer.NumberRecognizer;
import kd.ai.gai.core.trust.analyzer.RecognizerEngine;
import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.MaskingInfo;
import kd.ai.gai.core.trust.model.MaskingResult;
import kd.ai.gai.core.trust.model.RecognizerResult;

/**
 * 脱敏引擎。识别出的个人信息被替换为同格式的代替值（数字随机替换，前几位与分隔符保留，代替值仍能被同一识别器识别），
 * 映射记入脱敏上下文；大模型返回的内容中出现的代替值再按映射还原为原文。同一原文在一次调用中总用同一代替值。
 */
public class MaskingEngine {

    /**
     * Leading characters kept as they are, so the replacement keeps the number's kind (mobile
     * prefix, area code, card issuer).
     */
    private static final int KEEP_PREFIX_LENGTH = 4;

    /**
     * Number of draws createReplacement makes before it stops checking and returns its last draw.
     */
    private static final int MAX_ATTEMPTS = 64;

    private static final Random RANDOM = new SecureRandom();

    private final RecognizerEngine recognizerEngine;

    public MaskingEngine() {
        this(new RecognizerEngine());
    }

    public MaskingEngine(RecognizerEngine recognizerEngine) {
        this.recognizerEngine = recognizerEngine;
    }

    /**
     * Replaces every result span of text by its replacement. Existing mappings in maskingInfos are
     * reused; new ones are added to it. results must not overlap (see removeConflicts).
     */
    public MaskingResult masking(String text, List<RecognizerResult> results, Set<MaskingInfo> maskingInfos) {
        if (text == null || results == null || results.isEmpty()) {
            return new MaskingResult(text, new ArrayList<>());
        }
        // The list is sorted as a copy; the caller's list keeps its order.
        List<RecognizerResult> ordered = new ArrayList<>(results);
        ordered.sort((a, b) -> Integer.compare(a.getStart(), b.getStart()));
        StringBuilder sb = new StringBuilder(text.length());
        List<MaskingInfo> used = new ArrayList<>();
        int pos = 0;
        for (RecognizerResult result : ordered) {
            // A hit that starts before pos overlaps one already replaced and is skipped, as is one
            // that runs past the end. With hits [2,13) and [10,20), only the first is replaced.
            if (result.getStart() < pos || result.getEnd() > text.length()) {
                continue;
            }
            String original = text.substring(result.getStart(), result.getEnd());
            // The lookup is by type and text, so a number seen again, in this text or in an
            // earlier call with the same set, gets the same replacement.
            MaskingInfo info = findByOriginal(maskingInfos, result.getEntityType(), original);
            if (info == null) {
                String replacement = createReplacement(text, result.getEntityType(), original, maskingInfos);
                info = new MaskingInfo(result.getEntityType(), original, replacement);
                // With a null set the mapping is still used here but is not kept for deMasking.
                if (maskingInfos != null) {
                    maskingInfos.add(info);
                }
            }
            // One entry per replaced span, so a number that appears twice adds the same info
            // twice.
            used.add(info);
            sb.append(text, pos, result.getStart()).append(info.getMaskingText());
            pos = result.getEnd();
        }
        sb.append(text.substring(pos));
        return new MaskingResult(sb.toString(), used);
    }

    /**
     * Puts the original text back for every result span that is a known replacement. A known
     * replacement that the recognisers did not pick out (for example next to other digits in the
     * answer) is put back as well, since replacements are unique random numbers.
     */
    public String deMasking(String text, List<RecognizerResult> results, Set<MaskingInfo> maskingInfos) {
        if (text == null || maskingInfos == null || maskingInfos.isEmpty()) {
            return text;
        }
        String restored = text;
        // First pass: hits found in the answer are matched against the replacements in the set. A
        // hit with no entity type matches a replacement of any type.
        if (results != null && !results.isEmpty()) {
            List<RecognizerResult> ordered = new ArrayList<>(results);
            ordered.sort((a, b) -> Integer.compare(a.getStart(), b.getStart()));
            StringBuilder sb = new StringBuilder(text.length());
            int pos = 0;
            for (RecognizerResult result : ordered) {
                if (result.getStart() < pos || result.getEnd() > text.length()) {
                    continue;
                }
                String found = text.substring(result.getStart(), result.getEnd());
                MaskingInfo info = findByMasking(maskingInfos, result.getEntityType(), found);
                if (info == null) {
                    continue;
                }
                sb.append(text, pos, result.getStart()).append(info.getOriginalText());
                pos = result.getEnd();
            }
            sb.append(text.substring(pos));
            restored = sb.toString();
        }
        // Works on the output of the first pass. An info whose replacement is empty or null, or
        // whose original is null, is skipped.
        for (MaskingInfo info : maskingInfos) {
            if (info.getMaskingText() != null && !info.getMaskingText().isEmpty()
                    && info.getOriginalText() != null && restored.contains(info.getMaskingText())) {
                restored = restored.replace(info.getMaskingText(), info.getOriginalText());
            }
        }
        return restored;
    }

    private static MaskingInfo findByOriginal(Set<MaskingInfo> infos, EntityType type, String original) {
        if (infos == null) {
            return null;
        }
        for (MaskingInfo info : infos) {
            if (info.getEntityType() == type && original.equals(info.getOriginalText())) {
                return info;
            }
        }
        return null;
    }

    /**
     * Unlike findByOriginal, this needs a non-null set; deMasking returns early when the set is
     * null.
     */
    private static MaskingInfo findByMasking(Set<MaskingInfo> infos, EntityType type, String masked) {
        for (MaskingInfo info : infos) {
            if ((type == null || info.getEntityType() == type) && masked.equals(info.getMaskingText())) {
                return info;
            }
        }
        return null;
    }

    /**
     * A replacement of the same shape: the first characters and every non-digit are kept, the
     * other digits are drawn at random (a digit right after a separator is never 0). It must be
     * recognised again as the same type, differ from the original, from the text and from the
     * other replacements.
     */
    private String createReplacement(String text, EntityType type, String original, Set<MaskingInfo> infos) {
        // Null when no recogniser handles the type; then any candidate that passes the other
        // checks is accepted.
        NumberRecognizer recognizer = recognizerEngine.getRecognizer(type);
        String last = null;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            String candidate = randomize(original);
            last = candidate;
            // The text check keeps a replacement from equalling a number already in the text. The
            // set check keeps it from equalling another mapping's replacement or original.
            // Together they make each replacement map back to a single original.
            if (candidate.equals(original) || text.contains(candidate) || usedAsReplacement(infos, candidate)) {
                continue;
            }
            if (recognizer == null || recognizer.matchesWhole(candidate)) {
                return candidate;
            }
        }
        // Reached only when all MAX_ATTEMPTS draws failed; the last draw is returned without
        // further checks.
        return last;
    }

    private static boolean usedAsReplacement(Set<MaskingInfo> infos, String candidate) {
        if (infos == null) {
            return false;
        }
        for (MaskingInfo info : infos) {
            if (candidate.equals(info.getMaskingText()) || candidate.equals(info.getOriginalText())) {
                return true;
            }
        }
        return false;
    }

    private static String randomize(String original) {
        // Example: 138-1234-5678 keeps 138-. The digit after each - is drawn from 1 to 9 and the
        // other digits from 0 to 9, giving for instance 138-7042-9316. Only ASCII digits are
        // replaced.
        char[] chars = original.toCharArray();
        boolean afterSeparator = false;
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            boolean digit = ch >= '0' && ch <= '9';
            if (i >= KEEP_PREFIX_LENGTH && digit) {
                chars[i] = (char) ('0' + (afterSeparator ? 1 + RANDOM.nextInt(9) : RANDOM.nextInt(10)));
            }
            // Taken from the original character, so it tells whether the previous original
            // character, including one in the kept prefix, was a non-digit.
            afterSeparator = !digit;
        }
        return new String(chars);
    }
}
