/*
 * Turns an embedding response whose data array holds one embedding per input into vectors, one per
 * data element. Each vector's length is checked against the configured dimension, and the usage
 * token counts are charged to the task. The two search methods embed a single query text through
 * the inherited embedding call, stop on a non-OK result code, and pass the first vector to the
 * inherited vector search.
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

public class AzureEmbeddingAda002NewService extends EmbeddingService {

    private static final Log logger = LogFactory.getLog(AzureEmbeddingAda002NewService.class);

    public AzureEmbeddingAda002NewService(LLM llm, int dimension, VectorMetricType metricType) {
        super(llm, dimension, metricType);
    }

    /**
     * 兼容 Azure openai Embedding-Ada-002
     *
     * @param result2User llm调用结果
     */
    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        JSONObject contentJson = JSON.parseObject(content);
        // The usage object may be absent or JSON null; either way all three token counts stay null
        // rather than failing.
        Long usedToken = (contentJson.containsKey("usage") && null != contentJson.get("usage")) ? contentJson.getJSONObject("usage").getLong("total_tokens") : null;
        Long promptTokens = (contentJson.containsKey("usage") && null != contentJson.get("usage")) ? contentJson.getJSONObject("usage").getLong("prompt_tokens") : null;
        Long completionTokens = (contentJson.containsKey("usage") && null != contentJson.get("usage")) ? contentJson.getJSONObject("usage").getLong("completion_tokens") : null;
        JSONArray jsonArray = contentJson.getJSONArray("data");
        // The constructor argument is only an initial capacity; the list grows to one entry per
        // data element, not to the dimension.
        List<List<Float>> vectorList = new ArrayList<>(getDimension());
        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            // The embedding array is read back as text and re-parsed so every number becomes a
            // Float.
            List<Float> vectors = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });
            // Any single vector of the wrong length aborts the whole parse. For example, 1536
            // returned against 1024 configured throws a message naming both sizes.
            if (vectors.size() != getDimension()) {
                throw new KDBizException(String.format(ResManager.loadKDString("embedding解析维度不一致，结果返回维度：%1$d,配置维度：%2$d", "AzureEmbeddingAda002NewService_0", "ai-gai-core", new Object[0]), vectors.size(), getDimension()));
            }
            vectorList.add(vectors);
        }
        // Tokens are recorded only when a task id exists, and that id must be numeric for
        // parseLong.
        if (StringUtils.isNotEmpty(result2User.getTaskId())) {
            updateLlmTaskToken(Long.parseLong(result2User.getTaskId()), promptTokens, completionTokens, usedToken);
        }
        // Vectors keep the order of the data array, so index i matches the i-th input text.
        return new Result4Embedding(result2User, vectorList, usedToken);
    }

    /**
     * 生产embedding
     *
     * @param repoIdList 知识库id
     * @param text       待搜索的应用查询内容
     */
    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {
        // 先embedding，再从向量数据库检索
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        // A non-OK code becomes a KDBizException carrying the same code and message, so callers
        // never get an empty vector list.
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        // Only one text was sent, so the first vector is the query vector.
        return search(repoIdList, result4Embedding.getVectorList().get(0));
    }

    /**
     * 生产embedding
     *
     * @param repoIdList 知识库id
     * @param text       待搜索的应用查询内容
     * @param topK       topK
     */
    @Override
    public List<Chunk> search(List<Long> repoIdList, String text, int topK) {
        // 先embedding，再从向量数据库检索
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        // Same flow as the two-argument search, with topK passed on to limit the number of chunks
        // returned.
        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }

}
