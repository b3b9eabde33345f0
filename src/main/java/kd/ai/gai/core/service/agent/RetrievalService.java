/*
 * Searches a list of knowledge repositories for a piece of text and returns the matching text
 * chunks as JSON. A license check runs first, but only when the session's flow context requires
 * it. Each repository is searched with its own embedding model and vector metric. The results are
 * concatenated and cut to the requested count, then flattened into a "chunkList" array.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.agent.Retrieval;
import kd.ai.gai.core.domain.vo.RepoVO;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 知识库检索
 *
 */
public class RetrievalService {

	private final static Log logger = LogFactory.getLog(RetrievalService.class);

	public static BaseResult retrieval(Retrieval retrieval, String chatSessionId) {
		logger.info(String.format("知识库检索Request:%s", JSONObject.toJSONString(retrieval)));
		List<Long> repoIdList = retrieval.getRepoIdList();
		//需要时做license校验

		Context context = FlowCacheData.getContext(chatSessionId);
		// A failed license check returns the exception's error-code message as a failure before
		// any repository is searched.
		if (Context.needCheckLicense(context)) {
			try {
				GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
			} catch (KDBizException e) {
				logger.error(e.getMessage(), e);
				return BaseResult.fail(e.getErrorCode().getMessage());
			}
		}

		String text = retrieval.getText();
		int top = retrieval.getTop();
		final List<Chunk> chunks = new ArrayList<>();
		if (repoIdList != null && !repoIdList.isEmpty()) {
			// Repositories are searched one at a time because each may use a different embedding
			// model and metric; ids with no repo info are skipped without error.
			repoIdList.stream().forEach(new Consumer<Long>() {
				@Override
				public void accept(Long repoId) {
					RepoVO repoInfo = RepoService.getRepoInfo(repoId);
					if (repoInfo != null) {
						LLM embeddingModel = repoInfo.getLlm();
						VectorMetricType vectorMetricType = repoInfo.getVectorMetricType();
						List<Long> repos = Collections.singletonList(repoId);
						List<Chunk> list = EmbeddingServiceFactory.getExecutor(embeddingModel, vectorMetricType)
								.search(repos, text);
						logger.info(String.format("从知识库{%s}中共检索到{%s}个文本块", repoId, list.size()));
						chunks.addAll(list);
					}
				}
			});
		}
		List<Chunk> resChunks;
		// Truncation keeps the first top chunks in repository order, with no re-ranking across
		// repositories. For example, two repos returning 5 chunks each with top 3 yields only the
		// first repo's first 3, and top 0 yields an empty list.
		if (chunks.size() <= top) {
			resChunks = chunks;
		} else {
			resChunks = chunks.subList(0, top);
		}
		logger.info(String.format("知识库检索Response:%s", JSONObject.toJSONString(resChunks)));

		JSONObject dataJo = new JSONObject();
		dataJo.put("chunkList", handlerResult(resChunks));
		return new BaseResult(dataJo);
	}

	/**
     *  转换格式
     * @param resChunks
     * @return
     */
    private static JSONArray handlerResult(List<Chunk> resChunks) {
		// A null or empty list gives an empty array; each chunk otherwise becomes an object with
		// six fields.
		JSONArray res = new JSONArray();
		if (resChunks != null && !resChunks.isEmpty()) {
			for(Chunk chunk : resChunks) {
				JSONObject ck = new JSONObject();
				ck.put("id", chunk.getId());
				ck.put("repositoryId", chunk.getRepositoryId());
				ck.put("fileId", chunk.getFileId());
				ck.put("page", chunk.getPage());
				ck.put("order", chunk.getOrder());
				ck.put("chunk", chunk.getChunk());
				res.add(ck);
			}
		}
		return res;
    }
}
