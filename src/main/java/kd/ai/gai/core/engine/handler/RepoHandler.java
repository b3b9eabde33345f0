/*
 * Runs a knowledge search for a legacy flow node, or accepts a search finished elsewhere. Both
 * paths store the same two-key output map ("outputList" and "query") in FlowCacheData under the
 * chat session, flow and node. process searches through RagService and returns that map inside an
 * OK Result. callback looks up the session's Context again, then either fails the flow on an error
 * code or stores the map and hands control to FlowNextHandler. buildOutput is shared so both paths
 * write the same shape, and toJsonItems first turns each hit into a string.
 */
package kd.ai.gai.core.engine.handler;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.IActionCallBack;
import kd.ai.gai.core.engine.IMessageHandler;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.FlowErrorMessage;
import kd.ai.gai.core.engine.message.RepoCallbackMessage;
import kd.ai.gai.core.engine.message.RepoMessage;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.rag.service.RagService;
import kd.ai.gai.core.repo.result.DocumentRepoResult;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Knowledge retrieval node of a legacy flow (the flow engine's twin is RepoNodeApplicationImpl).
 * Legacy knowledge nodes search document repositories, chosen in the node ("select") or taken
 * from another node's output ("dynamic"). The hits become the node's output "outputList" (JSON
 * list) together with the query. A retrieval answered later arrives as a RepoCallbackMessage.
 */
public class RepoHandler implements IMessageHandler<RepoMessage>, IActionCallBack<RepoCallbackMessage> {

    private static final Log log = LogFactory.getLog(RepoHandler.class);

    /**
     * Package-visible key of the hit list in the node output, shared by both paths through
     * buildOutput.
     */
    static final String OUTPUT_LIST = "outputList";

    @Override
    public Result process(Context context, RepoMessage message) {
        // Runs before the repo type is checked, and only when Context.needCheckLicense says so.
        if (Context.needCheckLicense(context)) {
            GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
        }
        String repoType = message.getRepoType();
        // Only the two source kinds pass; beyond this check the code treats them alike.
        if (!"select".equals(repoType) && !"dynamic".equals(repoType)) {
            return new Result(Errors.notSupportRepoType(repoType));
        }
        // A null id list counts as empty.
        List<Long> repoIds = message.getRepoIdList() == null ? new ArrayList<>() : message.getRepoIdList();
        List<String> items;
        // With no repos or a blank query the search is skipped, but an output is still written
        // with outputList "[]", so later nodes still find both keys.
        if (repoIds.isEmpty() || StringUtils.isBlank(message.getQuery())) {
            items = new ArrayList<>();
        } else {
            GaiRagSearchParams searchParams = new GaiRagSearchParams(repoIds, message.getTopK(), message.getSimilarity(),
                    message.getQuery(), message.getRequestType(), message.isReRank());
            List<GaiRepoSearchData> searchDataList = RagService.retrievalComponent(context, searchParams);
            DocumentRepoResult repoResult = new DocumentRepoResult();
            repoResult.setQuery(message.getQuery());
            repoResult.setSimilarity(message.getSimilarity());
            repoResult.setTopK(message.getTopK());
            // DocumentRepoResult turns the raw hits into items, which toJsonItems then flattens to
            // strings.
            repoResult.convertToItems(searchDataList);
            items = toJsonItems(repoResult.getItems());
            log.info("legacy knowledge node {} found {} chunks in {}", message.getNodeId(), items.size(), repoIds);
        }
        // The same map is cached for later nodes and returned as the Result's data.
        Map<String, String> output = buildOutput(message.getQuery(), items);
        FlowCacheData.setFlowNodeData(context.getChatSessionId(), message.getFlowId(), message.getNodeId(), output);

        Result result = new Result(Errors.OK);
        result.setData(output);
        return result;
    }

    /**
     * A retrieval made elsewhere has finished: its hits become the node's output and the flow goes
     * on; a failed retrieval fails the flow.
     */
    @Override
    public void callback(RepoCallbackMessage message) {
        String chatSessionId = message.getChatSessionId();
        // A callback carries no Context, so it is looked up in the cache by chat session.
        Context context = FlowCacheData.getContext(chatSessionId);
        if (context == null) {
            log.error("no context for chat session {}, the retrieval of node {} is dropped", chatSessionId, message.getNodeId());
            return;
        }
        String errCode = message.getErrCode();
        // An empty code counts as success, like the OK code. Any other code, for example "X" with
        // message "m", becomes ErrorCode("X", "m") for FlowErrorHandler, and no output is stored.
        if (StringUtils.isNotEmpty(errCode) && !Errors.OK.getCode().equals(errCode)) {
            FlowErrorMessage errorMessage = new FlowErrorMessage();
            errorMessage.setChatSessionId(chatSessionId);
            errorMessage.setFlowId(message.getFlowId());
            errorMessage.setNodeId(message.getNodeId());
            errorMessage.setErrorCode(new ErrorCode(errCode, message.getErrMsg()));
            new FlowErrorHandler().process(context, errorMessage);
            return;
        }
        List<String> items = message.getItems() == null ? new ArrayList<>() : message.getItems();
        // The output is written before next() so that the following node can read it.
        FlowCacheData.setFlowNodeData(chatSessionId, message.getFlowId(), message.getNodeId(),
                buildOutput(message.getQuery(), items));
        FlowNextHandler.next(context, message.getFlowId(), message.getNodeId());
    }

    private static Map<String, String> buildOutput(String query, List<String> items) {
        Map<String, String> output = new HashMap<>(4);
        output.put(OUTPUT_LIST, JSON.toJSONString(items));
        // A null query becomes "", so the "query" key always holds a string.
        output.put("query", query == null ? "" : query);
        return output;
    }

    /**
     * Strings pass through untouched and any other hit is serialized to JSON text; a null list
     * gives an empty list. For hits ["a", {k:1}] the result is ["a", "{\"k\":1}"], and buildOutput
     * then writes outputList as a JSON array of those strings.
     */
    private static List<String> toJsonItems(List<?> hits) {
        List<String> items = new ArrayList<>();
        if (hits == null) {
            return items;
        }
        for (Object hit : hits) {
            items.add(hit instanceof String ? (String) hit : JSON.toJSONString(hit));
        }
        return items;
    }
}
