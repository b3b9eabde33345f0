/*
 * Calls an embedding endpoint that takes {"inputs": [...]} and replies with a bare JSON array of
 * float arrays, one per input. buildEmbeddingParam shapes the request, and resultAnalyzer checks
 * the raw reply and turns error objects into exceptions. resultParse then converts each inner
 * array into a vector of the configured dimension. Token usage is neither read nor recorded, so
 * the result always carries 0. The search overloads embed the query text, stop on a non-OK code,
 * and hand the single vector to the inherited vector search.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.llm.base.Result4Embedding;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TEIEmbeddingService extends EmbeddingService {

    public TEIEmbeddingService(LLM llm, int dimension, VectorMetricType metricType) {
        super(llm, dimension, metricType);
    }

    @Override
    public Result4Embedding resultParse(Result2User result2User) {
        String content = result2User.getContent();
        // Throws before any vector is read if the reply is blank, is not JSON, is a JSON object,
        // or is any other non-array value.
        JSONArray jsonArray = resultAnalyzer(content);

        List<List<Float>> vectorList = new ArrayList<>(getDimension());
        try {
            // For example, "[[0.1,0.2,...],[0.3,0.4,...]]" for two inputs gives two vectors. Each
            // inner array must be exactly getDimension() long, which is 1024 as registered in
            // EmbeddingServiceFactory.
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONArray arrayItem = jsonArray.getJSONArray(i);
                List<Float> vectors = arrayItem.toJavaList(Float.class);
                if (vectors.size() != getDimension()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("embedding解析维度不一致，结果返回维度：%1$d，配置维度：%2$d", "TEIEmbeddingService_0", "ai-gai-core", new Object[0]), vectors.size(), getDimension()));
                }
                vectorList.add(vectors);
            }
        } catch (Exception e) {
            String errorMeg = ResManager.loadKDString("解析embedding服务调用返回值发生错误，返回值：%1$s", "TEIEmbeddingService_1", "ai-gai-core", new Object[]{content});
            throw new KDBizException(e, new ErrorCode(Errors.getEMBEDDING_ERROR().getCode(), errorMeg));
        }
        // No usage is read from this reply format, so the count is the constant 0 and
        // updateLlmTaskToken is never called.
        return new Result4Embedding(result2User, vectorList, 0L);
    }

    @Override
    public List<Chunk> search(List<Long> repoIdList, String text) {
        Result4Embedding result4Embedding = embedding(Collections.singletonList(text));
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

    /**
     * 构建Embedding请求参数，文本列表放在inputs字段中
     *
     * @param chunkTextList
     * @return
     */
    @Override
    protected Map<String, Object> buildEmbeddingParam(List<String> chunkTextList) {
        // The map holds only the inputs key, for example {"inputs": ["text a", "text b"]} for two
        // chunks.
        Map<String, Object> paramList = new HashMap<>();
        paramList.put("inputs", chunkTextList);
        return paramList;
    }

    /**
     * Returns the parsed reply only when it is a JSON array. The checks run in the order blank,
     * unparseable, error object, other type, and each has its own localized message.
     */
    private JSONArray resultAnalyzer(String content) {
        if (StringUtils.isBlank(content)) {
            throw new KDBizException(ResManager.loadKDString("embedding服务调用返回值为空", "TEIEmbeddingService_2", "ai-gai-core", new Object[0]));
        }

        Object json = null;
        try {
            json = JSON.parse(content);
        } catch (Exception e) {
            String errorMeg = ResManager.loadKDString("解析embedding服务调用返回值发生错误，返回值：%1$s", "TEIEmbeddingService_1", "ai-gai-core", new Object[]{content});
            throw new KDBizException(e, new ErrorCode(Errors.getEMBEDDING_ERROR().getCode(), errorMeg));
        }

        if (json instanceof JSONArray) {
            return (JSONArray) json;
        } else if (json instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) json;
            String error = jsonObject.getString("error");
            String errorType = jsonObject.getString("error_type");
            throw new KDBizException(ResManager.loadKDString("embedding服务调用发生错误，错误信息：%1$s，错误类型：%2$s", "TEIEmbeddingService_3", "ai-gai-core", new Object[]{error, errorType}));
        }
        // Reached when the reply parses to neither an array nor an object, for example a bare
        // number such as 42.
        throw new KDBizException(ResManager.loadKDString("解析embedding服务调用返回值异常，返回值：%1$s", "TEIEmbeddingService_5", "ai-gai-core", new Object[]{content}));
    }

}
