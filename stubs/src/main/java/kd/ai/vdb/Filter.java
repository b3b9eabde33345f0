// Stand-in for kd.ai.vdb.Filter of the maker's vector-DB library (in-memory replacement).
package kd.ai.vdb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.vdb.objects.TokenizeType;

/**
 * A row condition of a query or delete. Besides passing or not, a row gets a score, as in a
 * search engine's boolean query: an AND sums the scores of its parts, an equal condition adds its
 * boost, an in condition adds 1 and a text match adds its boost times the BM25 relevance of the
 * row's tokens to the query tokens. Results of a query with a text match are ranked by that score.
 */
public abstract class Filter {

    /** Field value equals the value (numbers compare by value, anything else by its text). */
    public static Filter equal(String field, Object value) {
        return new Equal(field, value, 1.0f);
    }

    public static Filter equal(String field, Object value, float boost) {
        return new Equal(field, value, boost);
    }

    /** Field value equals one of the values. */
    public static Filter in(String field, Object... values) {
        return new In(field, values);
    }

    /** Same as {@link #in}, for an array of values. */
    public static Filter in1(String field, Object[] values) {
        return new In(field, values);
    }

    /** Every filter passes. */
    public static Filter and1(Filter... filters) {
        return new And(filters);
    }

    /**
     * Keyword match of a text field: the text is cut into tokens the way the field was. With
     * {@code anyToken} a row passes when it holds at least one of the query tokens, otherwise when
     * it holds all of them. A text with no token matches nothing.
     */
    public static Filter textMatch(String field, String text, TokenizeType tokenizeType, boolean anyToken, float boost) {
        return new TextMatch(field, text, tokenizeType, anyToken, boost);
    }

    abstract boolean test(RowView row);

    abstract double score(RowView row);

    /** True when the filter holds a text match, so that results are ranked. */
    abstract boolean ranks();

    /** Read access to one stored row and to the statistics of its collection. */
    interface RowView {
        Object value(String field);

        List<String> tokens(String field);

        int docFreq(String field, String token);

        int docCount();

        double avgTokens(String field);
    }

    static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    static final class Equal extends Filter {
        private final String field;
        private final Object value;
        private final float boost;

        Equal(String field, Object value, float boost) {
            this.field = field;
            this.value = value;
            this.boost = boost;
        }

        @Override
        boolean test(RowView row) {
            return valuesEqual(row.value(field), value);
        }

        @Override
        double score(RowView row) {
            return boost;
        }

        @Override
        boolean ranks() {
            return false;
        }

        @Override
        public String toString() {
            return field + " == " + value;
        }
    }

    static final class In extends Filter {
        private final String field;
        private final List<Object> values;

        In(String field, Object[] values) {
            this.field = field;
            this.values = values == null ? Collections.emptyList() : Arrays.asList(values);
        }

        @Override
        boolean test(RowView row) {
            Object v = row.value(field);
            for (Object candidate : values) {
                if (valuesEqual(v, candidate)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        double score(RowView row) {
            return 1.0;
        }

        @Override
        boolean ranks() {
            return false;
        }

        @Override
        public String toString() {
            return field + " in " + values;
        }
    }

    static final class And extends Filter {
        private final List<Filter> parts = new ArrayList<>();

        And(Filter[] filters) {
            if (filters != null) {
                for (Filter f : filters) {
                    if (f != null) {
                        parts.add(f);
                    }
                }
            }
        }

        @Override
        boolean test(RowView row) {
            for (Filter f : parts) {
                if (!f.test(row)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        double score(RowView row) {
            double s = 0;
            for (Filter f : parts) {
                s += f.score(row);
            }
            return s;
        }

        @Override
        boolean ranks() {
            for (Filter f : parts) {
                if (f.ranks()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "and" + parts;
        }
    }

    static final class TextMatch extends Filter {
        private static final double K1 = 1.2;
        private static final double B = 0.75;

        private final String field;
        private final String text;
        private final boolean anyToken;
        private final float boost;
        private final List<String> queryTokens;

        TextMatch(String field, String text, TokenizeType tokenizeType, boolean anyToken, float boost) {
            this.field = field;
            this.text = text;
            this.anyToken = anyToken;
            this.boost = boost;
            this.queryTokens = new ArrayList<>(new HashSet<>(TextTokens.tokenize(text, tokenizeType)));
        }

        @Override
        boolean test(RowView row) {
            if (queryTokens.isEmpty()) {
                return false;
            }
            List<String> tokens = row.tokens(field);
            if (tokens == null || tokens.isEmpty()) {
                return false;
            }
            Set<String> have = new HashSet<>(tokens);
            int hit = 0;
            for (String t : queryTokens) {
                if (have.contains(t)) {
                    hit++;
                }
            }
            return anyToken ? hit > 0 : hit == queryTokens.size();
        }

        @Override
        double score(RowView row) {
            List<String> tokens = row.tokens(field);
            if (tokens == null || tokens.isEmpty()) {
                return 0;
            }
            int n = row.docCount();
            double avg = Math.max(row.avgTokens(field), 1e-9);
            double s = 0;
            for (String t : queryTokens) {
                int tf = Collections.frequency(tokens, t);
                if (tf == 0) {
                    continue;
                }
                int df = row.docFreq(field, t);
                double idf = Math.log(1 + (n - df + 0.5) / (df + 0.5));
                s += idf * (tf * (K1 + 1)) / (tf + K1 * (1 - B + B * tokens.size() / avg));
            }
            return boost * s;
        }

        @Override
        boolean ranks() {
            return true;
        }

        @Override
        public String toString() {
            return field + " match '" + text + "'";
        }
    }
}
