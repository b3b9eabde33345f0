// Part of the stand-in for the maker's vector-DB library kd.ai.vdb: tokens for keyword search.
package kd.ai.vdb;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.ai.vdb.objects.TokenizeType;

/**
 * Cuts text into keyword tokens with jieba (search mode), lower-cased; tokens with no letter or
 * digit are dropped.
 */
final class TextTokens {

    private TextTokens() {
    }

    private static final class Holder {
        private static final JiebaSegmenter SEGMENTER = new JiebaSegmenter();
    }

    static List<String> tokenize(String text, TokenizeType type) {
        if (text == null || text.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<SegToken> segs;
        synchronized (Holder.SEGMENTER) {
            segs = Holder.SEGMENTER.process(text, JiebaSegmenter.SegMode.SEARCH);
        }
        List<String> tokens = new ArrayList<>(segs.size());
        for (SegToken seg : segs) {
            String w = seg.word == null ? "" : seg.word.trim().toLowerCase(Locale.ROOT);
            if (hasLetterOrDigit(w)) {
                tokens.add(w);
            }
        }
        return tokens;
    }

    private static boolean hasLetterOrDigit(String w) {
        for (int i = 0; i < w.length(); i++) {
            if (Character.isLetterOrDigit(w.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
