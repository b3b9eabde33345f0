// Stand-in for the host platform class kd.bos.gptas.api.VectorService: knowledge search over entity
// rows. Texts of rows are indexed with index(entity, pk, text) (by a scenario, test or indexing
// code); a search scores each text of the named entities against the query by cosine similarity
// of word counts (CJK characters count as words), keeps rows matching the filters in the store,
// and answers the topK best with a score above 0. The embedding model number is kept for the hits.
package kd.bos.gptas.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VectorService {
    private static final Pattern WORD = Pattern.compile("[\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}]|[\\p{L}\\p{N}]+");
    /** entity → (pk as text → indexed row) */
    private static final Map<String, Map<String, Object[]>> INDEX = new ConcurrentHashMap<>();

    private final String embeddingModel;

    public VectorService(String embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public static VectorService create(String embeddingModel) {
        return new VectorService(embeddingModel);
    }

    /** Indexes (or re-indexes) the text of one entity row. */
    public static void index(String entityNumber, Object pkId, String text) {
        INDEX.computeIfAbsent(entityNumber, k -> new ConcurrentHashMap<>()).put(String.valueOf(pkId), new Object[]{pkId, text});
    }

    public static void remove(String entityNumber, Object pkId) {
        Map<String, Object[]> rows = INDEX.get(entityNumber);
        if (rows != null) {
            rows.remove(String.valueOf(pkId));
        }
    }

    public List<VectorResult> search(List<String> entityNumbers, List<QFilter> filters, String query, int topK) {
        Map<String, Integer> q = words(query);
        List<VectorResult> hits = new ArrayList<>();
        for (String entity : entityNumbers) {
            Map<String, Object[]> rows = INDEX.get(entity);
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            Set<String> allowed = filters == null || filters.isEmpty() ? null : matching(entity, filters);
            for (Map.Entry<String, Object[]> e : rows.entrySet()) {
                if (allowed != null && !allowed.contains(e.getKey())) {
                    continue;
                }
                String text = (String) e.getValue()[1];
                float score = cosine(q, words(text));
                if (score > 0) {
                    VectorResult r = new VectorResult();
                    r.setId(entity + "#" + e.getKey());
                    r.setEntityNumber(entity);
                    r.setPkId(e.getValue()[0]);
                    r.setContent(text);
                    r.setScore(score);
                    r.setSimilarityType("COSINE");
                    r.getMetadata().put("embeddingModel", embeddingModel);
                    hits.add(r);
                }
            }
        }
        hits.sort(Comparator.comparingDouble(VectorResult::getScore).reversed());
        return new ArrayList<>(hits.subList(0, Math.min(Math.max(topK, 0), hits.size())));
    }

    private static Set<String> matching(String entity, List<QFilter> filters) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(String.valueOf(row.get("id")));
        }
        return ids;
    }

    private static Map<String, Integer> words(String text) {
        Map<String, Integer> counts = new HashMap<>();
        if (text != null) {
            Matcher m = WORD.matcher(text.toLowerCase());
            while (m.find()) {
                counts.merge(m.group(), 1, Integer::sum);
            }
        }
        return counts;
    }

    private static float cosine(Map<String, Integer> a, Map<String, Integer> b) {
        if (a.isEmpty() || b.isEmpty()) {
            return 0f;
        }
        double dot = 0;
        for (Map.Entry<String, Integer> e : a.entrySet()) {
            Integer other = b.get(e.getKey());
            if (other != null) {
                dot += e.getValue() * other;
            }
        }
        return (float) (dot / (norm(a) * norm(b)));
    }

    private static double norm(Map<String, Integer> v) {
        double s = 0;
        for (int x : v.values()) {
            s += (double) x * x;
        }
        return Math.sqrt(s);
    }
}
