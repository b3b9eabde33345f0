/*
 * Turns the JSON reply of an embedding call into vectors plus token usage, and runs text searches
 * by embedding the query first. resultParse requires a usage object and reads token counts from
 * it. It converts each data item's embedding into a float list of exactly the configured
 * dimension, records the counts on the task when a task id is present, and returns the vectors
 * with the total token count. Both search overloads embed the query through the inherited
 * embedding call, stop on a non-OK result code, and pass the single vector to the inherited vector
 * search.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class KingdeeEmbeddingNewService extends EmbeddingService {
    private static final Log logger = LogFactory.getLog(KingdeeEmbeddingNewService.class);

    public KingdeeEmbeddingNewService(LLM llm, int dimension, VectorMetricType metricType) {
        super(llm, dimension, metricType);
    }


    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        JSONObject contentJson = JSON.parseObject(content);
        // A reply without a usage key is treated as an error reply, and its raw content is put
        // into the message.
        if (!contentJson.containsKey("usage")) {
            throw new KDBizException(ResManager.loadKDString("embedding调用错误：%1$s", "KingdeeEmbeddingNewService_0", "ai-gai-core", new Object[]{content}));
        }
        // Each of the three counts is null when usage is null or lacks that field. For example,
        // usage {"prompt_tokens":12,"total_tokens":12} gives total 12, prompt 12 and completion
        // null.
        Long usedToken = contentJson.containsKey("usage") && null != contentJson.get("usage") ? contentJson.getJSONObject("usage").getLong("total_tokens") : null;
        Long promptTokens = contentJson.containsKey("usage") && null != contentJson.get("usage") ? contentJson.getJSONObject("usage").getLong("prompt_tokens") : null;
        Long completionTokens = contentJson.containsKey("usage") && null != contentJson.get("usage") ? contentJson.getJSONObject("usage").getLong("completion_tokens") : null;
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<List<Float>> vectorList = new ArrayList<>(getDimension());
        for (int i = 0; i < jsonArray.size(); i++) {
            // The embedding array is read back as JSON text and reparsed into a List<Float>, and
            // vectors are added in the order of the data array.
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectors = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });
            // A length mismatch rejects the whole reply. For example, a model registered at 1024
            // that returns 1536 floats throws with both numbers in the message.
            if (vectors.size() != getDimension()) {
                throw new KDBizException(String.format(ResManager.loadKDString("embedding解析维度不一致，结果返回维度：%1$d，配置维度：%2$d", "KingdeeEmbeddingNewService_1", "ai-gai-core", new Object[0]), vectors.size(), getDimension()));
            }
            vectorList.add(vectors);
        }
        //更新task表的token数
        if (StringUtils.isNotEmpty(result2User.getTaskId())) {
            // The task id must be numeric text here, since Long.parseLong throws
            // NumberFormatException otherwise.
            updateLlmTaskToken(Long.parseLong(result2User.getTaskId()), promptTokens, completionTokens, usedToken);
        }
        return new Result4Embedding(result2User, vectorList, usedToken);
    }


    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        // The code check comes before the vector is read, so a failed call raises an exception
        // carrying its own code and message instead of being searched with.
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        return search(repoIdList, result4Embedding.getVectorList().get(0));
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text, int topK) {
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }
}
