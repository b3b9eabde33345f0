/*
 * Turns the JSON reply of a synchronous embedding call into vectors and token counts, and turns a
 * question text into a vector for repository search. resultParse reads the "usage" and "data"
 * parts of the reply, checks each vector's length against the configured dimension, and records
 * token use on the call's task when there is one. Both text search overloads embed the question
 * through the inherited embedding method, which calls resultParse. They then pass the single
 * resulting vector to the inherited vector search.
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

public class DouBaoEmbeddingService extends EmbeddingService {
    private static final Log logger = LogFactory.getLog(DouBaoEmbeddingService.class);

    public DouBaoEmbeddingService(LLM llm, int dim, VectorMetricType vectorMetricType) {
        super(llm, dim, vectorMetricType);
    }

    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        JSONObject contentJson = JSON.parseObject(content);
        // A reply with no "usage" key counts as a failed call, and its raw content goes into the
        // exception message. A "usage" key whose value is null passes this check, and the three
        // token counts below then stay null.
        if (!contentJson.containsKey("usage")) {
            throw new KDBizException(
                    ResManager.loadKDString("embedding调用错误：%1$s", "DouBaoEmbeddingService_0", "ai-gai-core", content));
        }
        Long usedToken = contentJson.containsKey("usage") && null != contentJson.get("usage")
                ? contentJson.getJSONObject("usage").getLong("total_tokens")
                : null;
        Long promptTokens = contentJson.containsKey("usage") && null != contentJson.get("usage")
                ? contentJson.getJSONObject("usage").getLong("prompt_tokens")
                : null;
        Long completionTokens = contentJson.containsKey("usage") && null != contentJson.get("usage")
                ? contentJson.getJSONObject("usage").getLong("completion_tokens")
                : null;
        JSONArray jsonArray = contentJson.getJSONArray("data");
        List<List<Float>> vectorList = new ArrayList<>(getDimension());
        for (int i = 0; i < jsonArray.size(); i++) {
            // Each element's "embedding" is read as a string and parsed again into floats. For
            // example, with a configured dimension of 1024, a returned array of 768 values raises
            // the mismatch error below, so one bad element fails the whole batch.
            String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
            List<Float> vectors = JSON.parseObject(embeddingString, new TypeReference<List<Float>>() {
            });
            if (vectors.size() != getDimension()) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                                "embedding解析维度不一致，结果返回维度：%1$d,配置维度：%2$d", "DouBaoEmbeddingService_1", "ai-gai-core"),
                        vectors.size(), getDimension()));
            }
            // Vectors keep the order of the "data" array, and callers index them by position.
            vectorList.add(vectors);
        }
        // Token use is written only when the call carried a task id. The id must parse as a long,
        // or a NumberFormatException is thrown after the vectors are already built.
        if (StringUtils.isNotEmpty(result2User.getTaskId())) {
            updateLlmTaskToken(Long.parseLong(result2User.getTaskId()), promptTokens, completionTokens, usedToken);
        }
        return new Result4Embedding(result2User, vectorList, usedToken);
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String ask) {
        // The question is sent as a one-element batch, so get(0) is its vector. Any code other
        // than OK becomes a KDBizException carrying that code and message.
        Result4Embedding result4Embedding = embedding(Collections.singletonList(ask));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(
                    new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg()
            );
        }
        return search(repoIdList, result4Embedding.getVectorList().get(0));
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String ask, int topK) {
        // Same path as the overload above, but the caller's topK replaces the base class default
        // of 5.
        Result4Embedding result4Embedding = embedding(Collections.singletonList(ask));
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            throw new KDBizException(
                    new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg()
            );
        }
        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }
}
