/*
 * Parses a Baidu embedding response that must contain a usage object. Each entry of the data array
 * becomes a Float vector that must match the configured dimension. The token use is logged and,
 * when a task id exists, charged to that task. The search methods embed one query text, turn a
 * non-OK result code into an exception, and pass the first vector to the inherited vector search.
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

public class BaiduEmbeddingService extends EmbeddingService {
    private static final Log logger = LogFactory.getLog(BaiduEmbeddingService.class);

    public BaiduEmbeddingService(LLM llm, int dimension, VectorMetricType metricType) {
        super(llm, dimension, metricType);
    }


    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        JSONObject contentJson = JSON.parseObject(content);
        // A response without a usage key is treated as an error body, and the exception message
        // embeds the raw content for diagnosis.
        if (!contentJson.containsKey("usage")) {
            throw new KDBizException(ResManager.loadKDString("embedding调用错误：%1$s", "BaiduEmbeddingService_0", "ai-gai-core", new Object[]{content}));
        }
        // The null check still matters because usage can be present but JSON null, leaving the
        // token counts null.
        Long usedToken = (contentJson.containsKey("usage") && null != contentJson.get("usage")) ? contentJson.getJSONObject("usage").getLong("total_tokens") : null;
        Long promptTokens = (contentJson.containsKey("usage") && null != contentJson.get("usage")) ? contentJson.getJSONObject("usage").getLong("prompt_tokens") : null;
        Long completionTokens = (contentJson.containsKey("usage") && null != contentJson.get("usage")) ? contentJson.getJSONObject("usage").getLong("completion_tokens") : null;
        JSONArray jsonArray = contentJson.getJSONArray("data");
        // 384 is only an initial capacity; the list holds one vector per data element regardless.
        List<List<Float>> vectorList = new ArrayList<>(384);
        for (int i = 0; i < jsonArray.size(); i++) {
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            // Each embedding array is re-parsed from its string form into Floats.
            List<Float> vectors = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });
            // One wrongly sized vector rejects the whole response, e.g. 384 returned against 1024
            // configured.
            if (vectors.size() != getDimension()) {
                throw new KDBizException(String.format(ResManager.loadKDString("embedding解析维度不一致，结果返回维度：%1$d,配置维度：%2$d", "BaiduEmbeddingService_1", "ai-gai-core", new Object[0]), vectors.size(), getDimension()));
            }
            vectorList.add(vectors);
        }
        // Logged before the task update so the token usage is visible even if the update fails;
        // usedToken may print as null.
        logger.info("百度EMBEDDING调用taskId:" + result2User.getTaskId() + "消耗token：" + usedToken);
        if (StringUtils.isNotEmpty(result2User.getTaskId())) {
            // The task id must be numeric when non-empty, or parseLong throws.
            updateLlmTaskToken(Long.parseLong(result2User.getTaskId()), promptTokens, completionTokens, usedToken);
        }
        // Vectors keep the data array order, so they line up with the input texts.
        return new Result4Embedding(result2User, vectorList, usedToken);
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {
        // 先embedding，再从向量数据库检索
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        // A failed embedding surfaces as a KDBizException with the original code and message.
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        // A single text was embedded, so its vector is at index 0.
        return search(repoIdList, result4Embedding.getVectorList().get(0));
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text, int topK) {
        // 先embedding，再从向量数据库检索
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        // Same as the two-argument search, with topK forwarded to the vector search.
        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }

}
