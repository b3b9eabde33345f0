/*
 * Parses an embedding response by reading only the first data element's embedding through
 * JSONPath. The vector's length is checked against the configured dimension, and any usage token
 * counts are charged to the task. The two search methods embed one query text, stop on a non-OK
 * result code, and hand the single vector to the inherited vector search.
 */
package kd.ai.gai.core.service.embedding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.TypeReference;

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

public class AzureEmbeddingAda002Service extends EmbeddingService {
    private static final Log logger = LogFactory.getLog(AzureEmbeddingAda002Service.class);

    public AzureEmbeddingAda002Service(LLM llm, int dimension, VectorMetricType metricType) {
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
        // Only data[0] is read, so any further embeddings in the response are ignored; this parser
        // suits single-text requests.
        List<Object> list = (List<Object>) JSONPath.read(content, "$.data[0].embedding", List.class);
        // JSONPath.contains guards each usage read; when usage is absent the token counts stay
        // null.
        Long usedToken = JSONPath.contains(content, "$.usage") ? ((Long) JSONPath.read(content, "$.usage.total_tokens", Long.class)) : null;
        Long promptTokens = JSONPath.contains(content, "$.usage") ? ((Long) JSONPath.read(content, "$.usage.prompt_tokens", Long.class)) : null;
        Long completionTokens = JSONPath.contains(content, "$.usage") ? ((Long) JSONPath.read(content, "$.usage.completion_tokens", Long.class)) : null;
        // Serialising the generic list and parsing it back turns JSON numbers of mixed types into
        // Floats.
        List<Float> vectorList = JSON.parseObject(JSON.toJSONString(list), new TypeReference<List<Float>>() {
        });
        // A length mismatch throws with both sizes, e.g. 768 returned versus 1024 configured.
        if (vectorList.size() != getDimension()) {
            throw new KDBizException(String.format(ResManager.loadKDString("embedding解析维度不一致，结果返回维度：%1$d,配置维度：%2$d", "AzureEmbeddingAda002Service_0", "ai-gai-core", new Object[0]), vectorList.size(), getDimension()));
        }
        if (StringUtils.isNotEmpty(result2User.getTaskId())) {
            // Token counts are stored against the task only when a numeric task id is present.
            updateLlmTaskToken(Long.parseLong(result2User.getTaskId()), promptTokens, completionTokens, usedToken);
        }
        // The single vector is wrapped in a one-element list to match the multi-vector result
        // shape.
        return new Result4Embedding(result2User, Collections.singletonList(vectorList), usedToken);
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
        if (!result4Embedding.getCode().equals(Errors.OK.getCode())) {
            // A failed embedding is rethrown with its original code and message.
            throw new KDBizException(new ErrorCode(result4Embedding.getCode(), result4Embedding.getErrMsg()), result4Embedding.getErrMsg());
        }
        // The request carried one text, so index 0 is its vector.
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
        // Identical to the two-argument search apart from forwarding topK.
        return search(repoIdList, result4Embedding.getVectorList().get(0), topK);
    }
}
