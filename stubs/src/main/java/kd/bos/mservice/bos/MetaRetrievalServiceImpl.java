// Stand-in for the platform's micro-service bos/RetrievalService: retrieval over entity metadata
// (an entity's name and fields) for a query.
package kd.bos.mservice.bos;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.TextVectors;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * retrieval(paramJson {query, entityIds, searchType, topK, threshold, rerank, rerankNumber})
 * answers {"results": [{"entityId", "chunkId", "title", "chunk", "score"}]}: for each entity, one
 * chunk naming the entity and its fields and one per field, scored against the query by cosine of
 * hashed word vectors (word overlap with rerank), those under the threshold or sharing no word
 * with the query left out, best first, at most topK.
 */
public class MetaRetrievalServiceImpl {

    public Map<String, Object> retrieval(String paramJson) {
        JSONObject p = paramJson == null || paramJson.trim().isEmpty() ? new JSONObject() : JSON.parseObject(paramJson);
        String query = p.getString("query");
        JSONArray entityIds = p.getJSONArray("entityIds");
        int topK = p.getIntValue("topK") <= 0 ? 5 : p.getIntValue("topK");
        float threshold = p.getFloatValue("threshold");
        boolean rerank = p.getBooleanValue("rerank");
        List<Map<String, Object>> hits = new ArrayList<>();
        for (int i = 0; entityIds != null && i < entityIds.size(); i++) {
            String entity = entityIds.getString(i);
            MainEntityType type;
            try {
                type = EntityMetadataCache.getDataEntityType(entity);
            } catch (RuntimeException e) {
                continue;
            }
            String title = type.getDisplayName() == null ? entity : type.getDisplayName().toString();
            List<String> fields = new ArrayList<>();
            for (IDataEntityProperty prop : type.getProperties()) {
                fields.add(prop.getName());
            }
            add(hits, query, entity, title, entity + "#", title + " " + entity + ": " + String.join(", ", fields),
                    threshold, rerank);
            for (String f : fields) {
                add(hits, query, entity, title, entity + "#" + f, title + " " + f, threshold, rerank);
            }
        }
        hits.sort((a, b) -> Float.compare((Float) b.get("score"), (Float) a.get("score")));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("results", new ArrayList<>(hits.subList(0, Math.min(topK, hits.size()))));
        return out;
    }

    private static void add(List<Map<String, Object>> hits, String query, String entity, String title, String key,
            String chunk, float threshold, boolean rerank) {
        double overlap = TextVectors.overlap(query, chunk);
        if (overlap <= 0) {
            return;
        }
        float score = (float) (rerank ? overlap : TextVectors.similarity(query, chunk));
        if (!rerank && score < threshold) {
            return;
        }
        Map<String, Object> hit = new LinkedHashMap<>();
        hit.put("entityId", entity);
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(StandardCharsets.UTF_8));
        hit.put("chunkId", crc.getValue());
        hit.put("title", title);
        hit.put("chunk", chunk);
        hit.put("score", score);
        hits.add(hit);
    }
}
