// Part of the stand-in for the model gateway app (ai/aicc): the plain embedding and rerank models
// (hashed bag of words, word overlap) and the token counts the gateway reports.
package kd.ai.aicc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Words of a text are its runs of letters and digits (lower-cased) and, for Han, kana and Hangul
 * script, each character and each pair of neighbouring characters. A text's vector has one
 * dimension per hashed word (the sign taken from a second hash), counts added up and the result
 * scaled to length 1, so texts sharing words lie near each other under cosine, L2 or inner
 * product. An empty text gets the first unit vector.
 */
public final class TextVectors {

    private TextVectors() {
    }

    public static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        String s = text.toLowerCase(Locale.ROOT);
        StringBuilder word = new StringBuilder();
        int prevCjk = -1;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (isCjk(cp)) {
                flush(word, out);
                String ch = new String(Character.toChars(cp));
                out.add(ch);
                if (prevCjk >= 0) {
                    out.add(new String(Character.toChars(prevCjk)) + ch);
                }
                prevCjk = cp;
            } else if (Character.isLetterOrDigit(cp)) {
                word.appendCodePoint(cp);
                prevCjk = -1;
            } else {
                flush(word, out);
                prevCjk = -1;
            }
        }
        flush(word, out);
        return out;
    }

    /** The normalised hashed bag-of-words vector of the text. */
    public static float[] embed(String text, int dimension) {
        int dim = Math.max(1, dimension);
        double[] v = new double[dim];
        for (String w : words(text)) {
            int slot = (int) (crc(w) % dim);
            double sign = ((w.hashCode() >>> 7) & 1) == 0 ? 1.0 : -1.0;
            // single characters weigh less than longer words, so shared words count most
            v[slot] += sign * (w.codePointCount(0, w.length()) == 1 ? 0.5 : 1.0);
        }
        double norm = 0;
        for (double x : v) {
            norm += x * x;
        }
        float[] out = new float[dim];
        if (norm == 0) {
            out[0] = 1f;
            return out;
        }
        norm = Math.sqrt(norm);
        for (int i = 0; i < dim; i++) {
            out[i] = (float) (v[i] / norm);
        }
        return out;
    }

    public static double[] embedDoubles(String text, int dimension) {
        float[] f = embed(text, dimension);
        double[] d = new double[f.length];
        for (int i = 0; i < f.length; i++) {
            d[i] = f[i];
        }
        return d;
    }

    public static List<Float> embedList(String text, int dimension) {
        float[] f = embed(text, dimension);
        List<Float> out = new ArrayList<>(f.length);
        for (float x : f) {
            out.add(x);
        }
        return out;
    }

    /**
     * Word overlap of a document with a query: the share of the query's distinct words found in
     * the document, in [0, 1].
     */
    public static double overlap(String query, String document) {
        Set<String> q = new HashSet<>(words(query));
        if (q.isEmpty()) {
            return 0;
        }
        Set<String> d = new HashSet<>(words(document));
        int hit = 0;
        for (String w : q) {
            if (d.contains(w)) {
                hit++;
            }
        }
        return (double) hit / q.size();
    }

    /** Cosine similarity of the two texts' vectors (dimension 512). */
    public static double similarity(String a, String b) {
        float[] x = embed(a, 512);
        float[] y = embed(b, 512);
        double dot = 0;
        for (int i = 0; i < x.length; i++) {
            dot += x[i] * y[i];
        }
        return dot;
    }

    /** The token count the gateway reports for a text: its words, ignoring the character pairs. */
    public static long tokens(String text) {
        long n = 0;
        if (text == null) {
            return 0;
        }
        for (String w : words(text)) {
            if (w.codePointCount(0, w.length()) != 2 || !isCjk(w.codePointAt(0))) {
                n++;
            }
        }
        return n;
    }

    public static long tokens(Collection<String> texts) {
        long n = 0;
        for (String t : texts) {
            n += tokens(t);
        }
        return n;
    }

    private static void flush(StringBuilder word, List<String> out) {
        if (word.length() > 0) {
            out.add(word.toString());
            word.setLength(0);
        }
    }

    private static boolean isCjk(int cp) {
        Character.UnicodeScript sc = Character.UnicodeScript.of(cp);
        return sc == Character.UnicodeScript.HAN || sc == Character.UnicodeScript.HIRAGANA
                || sc == Character.UnicodeScript.KATAKANA || sc == Character.UnicodeScript.HANGUL;
    }

    private static long crc(String w) {
        CRC32 crc = new CRC32();
        crc.update(w.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }
}
