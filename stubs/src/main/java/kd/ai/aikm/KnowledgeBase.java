// Part of the stand-in for the knowledge app (ai/aikm): the knowledge items of each knowledge base,
// kept in kd.ai.vdb collections with their hashed bag-of-words vectors, and their search.
package kd.ai.aikm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.TextVectors;
import kd.ai.vdb.Filter;
import kd.ai.vdb.VDBClient;
import kd.ai.vdb.VDBManager;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Items of a knowledge base (its id) are texts (title, content), question-answer pairs (question,
 * answer) or nouns (noun, synonym, extendContent: a JSON array of meanings), each optionally in a
 * group and bound to an entity row (entityNumber, pkId) that label filters are checked on. Tests
 * and scenarios add them here, or give them in the setting {@value #SETTING}: a JSON object from
 * knowledge base id to a list of items, e.g.
 * {@code {"101": [{"title": "Leave", "content": "Annual leave is 10 days."},
 * {"question": "How many days of leave?", "answer": "10 days."}]}}.
 * <p>
 * Search modes pick the items and the text compared with the query: Q_ONLY and Q_CONTENT_ONLY the
 * question of Q&amp;A items, QA_ONLY their question and answer, TEXT_QA (and any other mode) texts
 * and Q&amp;A items, SYN the synonym of nouns, SUB the noun itself. Scores are the cosine of the
 * vectors; with rerank they are the word overlap with the query instead. An item sharing no word
 * with the query is no hit when there is no threshold or under rerank.
 */
public final class KnowledgeBase {
    public static final String SETTING = "aikm.items";
    private static final String PREFIX = "aikm_kb_";
    private static final int DIM = 256;
    private static final String[] OUT = {"kind", "title", "chunk", "question", "answer", "noun", "synonym",
            "extendcontent", "grp", "entitynumber", "pkid"};
    private static String loadedSetting;

    private KnowledgeBase() {
    }

    public static String addText(long knowledgeId, String title, String content) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("title", title);
        item.put("content", content);
        return add(knowledgeId, item);
    }

    public static String addQa(long knowledgeId, String question, String answer) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("question", question);
        item.put("answer", answer);
        return add(knowledgeId, item);
    }

    public static String addNoun(long knowledgeId, String noun, String synonym, String extendContent) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("noun", noun);
        item.put("synonym", synonym);
        item.put("extendContent", extendContent);
        return add(knowledgeId, item);
    }

    /**
     * Adds an item (keys: id, title, content, question, answer, noun, synonym, extendContent,
     * group, entityNumber, pkId) and answers its id.
     */
    public static synchronized String add(long knowledgeId, Map<String, Object> item) {
        String kind = item.get("noun") != null ? "noun" : item.get("question") != null ? "qa" : "text";
        String id = item.get("id") == null ? String.valueOf(ID.genLongId()) : String.valueOf(item.get("id"));
        String question = str(item.get("question"));
        String answer = str(item.get("answer"));
        String content = str(item.get("content"));
        String noun = str(item.get("noun"));
        String synonym = str(item.get("synonym"));
        Object ext = item.get("extendContent");
        String extText = ext == null ? null : ext instanceof String ? (String) ext : JSON.toJSONString(ext);
        String qText;
        String tText;
        String chunk;
        switch (kind) {
            case "qa":
                qText = question;
                tText = question + "\n" + nz(answer);
                JSONObject qa = new JSONObject(true);
                qa.put("Q", question);
                qa.put("A", answer);
                chunk = qa.toJSONString();
                break;
            case "noun":
                qText = noun;
                tText = synonym == null ? noun : synonym;
                JSONObject ns = new JSONObject(true);
                ns.put("n", noun);
                ns.put("s", synonym);
                chunk = ns.toJSONString();
                break;
            default:
                qText = content;
                tText = (item.get("title") == null ? "" : item.get("title") + "\n") + nz(content);
                chunk = content;
                break;
        }
        VDBClient client = VDBManager.getDefaultClient();
        String name = ensure(client, knowledgeId);
        CollectionData data = new CollectionData(meta(name), 1);
        data.append(id, kind, str(item.get("title")), chunk, question, answer, noun, synonym, extText,
                str(item.get("group")), str(item.get("entityNumber")), str(item.get("pkId")),
                TextVectors.embedDoubles(qText, DIM), TextVectors.embedDoubles(tText, DIM));
        client.upsert(data);
        return id;
    }

    /** Removes every item of the knowledge base. */
    public static synchronized void clear(long knowledgeId) {
        VDBClient client = VDBManager.getDefaultClient();
        client.dropCollection(PREFIX + knowledgeId);
    }

    /**
     * The best items of the knowledge bases for the query, best first, at most topK, with a score
     * of at least the threshold (not checked under rerank), in the groups given (none: all) and,
     * with label filters, bound to entity rows that pass them.
     */
    static List<VectorResult> search(String query, Collection<Long> knowledgeIds, Map<Long, Set<String>> groups,
            String mode, Integer topK, Float threshold, Boolean rerank, List<QFilter> filters) {
        loadSetting();
        VDBClient client = VDBManager.getDefaultClient();
        String m = mode == null ? "TEXT_QA" : mode;
        List<String> kinds;
        String field;
        switch (m) {
            case "Q_ONLY":
            case "Q_CONTENT_ONLY":
                kinds = Arrays.asList("qa");
                field = "qvec";
                break;
            case "QA_ONLY":
                kinds = Arrays.asList("qa");
                field = "tvec";
                break;
            case "SYN":
                kinds = Arrays.asList("noun");
                field = "tvec";
                break;
            case "SUB":
                kinds = Arrays.asList("noun");
                field = "qvec";
                break;
            default:
                kinds = Arrays.asList("text", "qa");
                field = "tvec";
                break;
        }
        boolean reranked = rerank != null && rerank;
        float min = threshold == null ? 0f : threshold;
        double[] vector = TextVectors.embedDoubles(query, DIM);
        List<VectorResult> hits = new ArrayList<>();
        for (Long kid : knowledgeIds) {
            if (kid == null || !client.existsCollection(PREFIX + kid)) {
                continue;
            }
            String name = PREFIX + kid;
            Filter filter = Filter.in1("kind", kinds.toArray());
            Set<String> g = groups == null ? null : groups.get(kid);
            if (g != null && !g.isEmpty()) {
                filter = Filter.and1(filter, Filter.in1("grp", g.toArray()));
            }
            CollectionData found = client.search(name, field, vector, (int) Math.max(1, client.count(name)), OUT, filter);
            for (int i = 0; i < found.size(); i++) {
                VectorResult r = toResult(found, i, kid);
                if (filters != null && !filters.isEmpty() && !passes(r, filters)) {
                    continue;
                }
                double overlap = TextVectors.overlap(query, matchText(found, i, m));
                if (reranked) {
                    if (overlap <= 0) {
                        continue;
                    }
                    r.setScore((float) overlap);
                    r.setSimilarityType("RERANK");
                } else if (r.getScore() < min || min <= 0 && overlap <= 0) {
                    // with no threshold, an item sharing no word with the query is no match
                    continue;
                }
                hits.add(r);
            }
        }
        hits.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
        int n = topK == null || topK <= 0 ? hits.size() : Math.min(topK, hits.size());
        return new ArrayList<>(hits.subList(0, n));
    }

    private static VectorResult toResult(CollectionData d, int i, long knowledgeId) {
        VectorResult r = new VectorResult();
        String id = String.valueOf(d.getId(i));
        r.setId(id);
        r.setEntityNumber((String) d.getValue(i, "entitynumber"));
        r.setPkId(d.getValue(i, "pkid"));
        String kind = (String) d.getValue(i, "kind");
        String content = "qa".equals(kind) ? (String) d.getValue(i, "answer") : (String) d.getValue(i, "chunk");
        r.setContent(content);
        r.setScore(((Number) d.getValue(i, "_score")).floatValue());
        r.setSimilarityType("COSINE");
        Map<String, Object> meta = r.getMetadata();
        meta.put("knowledgeId", knowledgeId);
        meta.put("chunkId", id);
        meta.put("kind", kind);
        meta.put("chunk", d.getValue(i, "chunk"));
        put(meta, "title", d.getValue(i, "title"));
        put(meta, "question", d.getValue(i, "question"));
        put(meta, "answer", d.getValue(i, "answer"));
        put(meta, "noun", d.getValue(i, "noun"));
        put(meta, "synonym", d.getValue(i, "synonym"));
        put(meta, "extendContent", d.getValue(i, "extendcontent"));
        put(meta, "group", d.getValue(i, "grp"));
        return r;
    }

    private static String matchText(CollectionData d, int i, String mode) {
        String kind = (String) d.getValue(i, "kind");
        if ("qa".equals(kind)) {
            return mode.startsWith("Q_") ? (String) d.getValue(i, "question")
                    : d.getValue(i, "question") + "\n" + nz((String) d.getValue(i, "answer"));
        }
        if ("noun".equals(kind)) {
            return "SUB".equals(mode) ? (String) d.getValue(i, "noun") : (String) d.getValue(i, "synonym");
        }
        return nz((String) d.getValue(i, "title")) + "\n" + nz((String) d.getValue(i, "chunk"));
    }

    private static boolean passes(VectorResult r, List<QFilter> filters) {
        if (r.getEntityNumber() == null || r.getPkId() == null) {
            return false;
        }
        List<QFilter> all = new ArrayList<>(filters);
        Object pk = r.getPkId();
        try {
            pk = Long.valueOf(pk.toString());
        } catch (NumberFormatException e) {
            // a text key
        }
        all.add(new QFilter("id", "=", pk));
        for (DynamicObject row : QueryServiceHelper.query(r.getEntityNumber(), "id", all.toArray(new QFilter[0]))) {
            if (row != null) {
                return true;
            }
        }
        return false;
    }

    private static synchronized void loadSetting() {
        String s = System.getProperty(SETTING);
        if (s == null || s.trim().isEmpty() || s.equals(loadedSetting)) {
            return;
        }
        loadedSetting = s;
        JSONObject all = JSON.parseObject(s);
        for (String key : all.keySet()) {
            long kid = Long.parseLong(key.trim());
            JSONArray items = all.getJSONArray(key);
            for (int i = 0; i < items.size(); i++) {
                add(kid, items.getJSONObject(i));
            }
        }
    }

    private static String ensure(VDBClient client, long knowledgeId) {
        String name = PREFIX + knowledgeId;
        if (!client.existsCollection(name)) {
            client.createCollection(meta(name));
        }
        return name;
    }

    private static CollectionMeta meta(String name) {
        CollectionMeta meta = new CollectionMeta();
        meta.setName(name);
        meta.addField(new IdFieldMeta());
        for (String f : OUT) {
            meta.addField(FieldMeta.of(f, DataType.STRING));
        }
        meta.addField(new VectorFieldMeta("qvec", DataType.DOUBLE, DIM, VectorSimilarity.COSINE));
        meta.addField(new VectorFieldMeta("tvec", DataType.DOUBLE, DIM, VectorSimilarity.COSINE));
        return meta;
    }

    static Map<Long, Set<String>> groupsOf(List<Map<String, Object>> repoList, List<Long> ids) {
        Map<Long, Set<String>> out = new LinkedHashMap<>();
        if (repoList == null) {
            return out;
        }
        for (Map<String, Object> repo : repoList) {
            Object k = repo.get("k");
            if (k == null) {
                continue;
            }
            long id = Long.parseLong(k.toString());
            ids.add(id);
            Object g = repo.get("g");
            Set<String> set = new HashSet<>();
            if (g instanceof Object[]) {
                for (Object o : (Object[]) g) {
                    set.add(String.valueOf(o));
                }
            } else if (g instanceof Collection) {
                for (Object o : (Collection<?>) g) {
                    set.add(String.valueOf(o));
                }
            } else if (g != null) {
                set.add(g.toString());
            }
            out.put(id, set);
        }
        return out;
    }

    private static void put(Map<String, Object> m, String k, Object v) {
        if (v != null) {
            m.put(k, v);
        }
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
