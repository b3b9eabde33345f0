/*
 * Parses a doubao-embedding-large response that must carry a usage object. Every item in the data
 * array becomes a Float vector whose length must equal the configured dimension. Token counts are
 * charged to the task when one is given. The search methods embed one query text, raise a non-OK
 * result as an exception, and search with the resulting vector.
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

public class DouBaoEmbeddingLargeService extends EmbeddingService {
    private static final Log logger = LogFactory.getLog(DouBaoEmbeddingLargeService.class);

    public DouBaoEmbeddingLargeService(LLM llm, int dimension, VectorMetricType metricType) {
        super(llm, dimension, metricType);
    }


    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        // 字节doubao-embedding-large
        JSONObject contentJson = JSON.parseObject(content);
        // A missing usage key marks an error response; the raw content goes into the exception
        // text.
        if (!contentJson.containsKey("usage")) {
            throw new KDBizException(ResManager.loadKDString("embedding调用错误：%1$s", "DouBaoEmbeddingLargeService_0", "ai-gai-core", new Object[]{content}));
        }
        // usage may exist but be JSON null, in which case the token counts remain null.
        Long usedToken = (contentJson.containsKey("usage") && null != contentJson.get("usage")) ? contentJson.getJSONObject("usage").getLong("total_tokens") : null;
        Long promptTokens = (contentJson.containsKey("usage") && null != contentJson.get("usage")) ? contentJson.getJSONObject("usage").getLong("prompt_tokens") : null;
        Long completionTokens = (contentJson.containsKey("usage") && null != contentJson.get("usage")) ? contentJson.getJSONObject("usage").getLong("completion_tokens") : null;
        JSONArray jsonArray = contentJson.getJSONArray("data");
        // getDimension() here only sizes the initial capacity; the list gets one entry per data
        // item.
        List<List<Float>> vectorList = new ArrayList<>(getDimension());
        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            // The embedding is read as a string and re-parsed so every element is a Float.
            List<Float> vectors = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });
            // A mismatch on any item throws with both sizes, e.g. 2048 returned versus 1024
            // configured.
            if (vectors.size() != getDimension()) {
                throw new KDBizException(String.format(ResManager.loadKDString("embedding解析维度不一致，结果返回维度：%1$d,配置维度：%2$d", "DouBaoEmbeddingLargeService_1", "ai-gai-core", new Object[0]), vectors.size(), getDimension()));
            }
            vectorList.add(vectors);
        }
        if (StringUtils.isNotEmpty(result2User.getTaskId())) {
            // Only a non-empty, numeric task id receives the token update.
            updateLlmTaskToken(Long.parseLong(result2User.getTaskId()), promptTokens, completionTokens, usedToken);
        }
        // The vector list follows the data array order, so it matches the input texts by index.
        return new Result4Embedding(result2User, vectorList, usedToken);
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {
        // 先embedding，再从向量数据库检索
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            // A non-OK code is rethrown with the same code and message instead of returning an
            // empty result.
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        // Only one text was embedded, so the first vector is the query.
        return search(repoIdList, result4Embedding.getVectorList().get(0));
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text, int topK) {
        // 先embedding，再从向量数据库检索
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        // Same flow as the two-argument search, with topK limiting the chunks returned.
        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }

}
