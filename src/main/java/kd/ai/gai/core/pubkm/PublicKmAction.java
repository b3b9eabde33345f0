/*
 * Exposes knowledge search to the GPT action framework. doKMSearch parses the string arguments,
 * picks the local or remote service by KMType and returns the search output under vectorResults.
 */
package kd.ai.gai.core.pubkm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.gpt.IGPTAction;

/**
 * PublicKmAction
 *
 * @description 知识检索工具函数调用
 */
public class PublicKmAction implements IGPTAction {
    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> args) {
        // Any other action name returns an immutable empty map.
        if ("doKMSearch".equals(actionName)) {
            try {
                Map<String, String> hashMap = new HashMap<>();
                String kmType = args.get("KMType");
                String query = args.get("query");
                String knowledgeIds = args.get("knowledgeIds");
                // knowledgeIds is a comma list such as "12,34", which gives [12, 34]. A missing
                // value, a non-numeric part or a space after a comma throws, and the error is
                // rethrown unchecked.
                List<Long> idList = Arrays.stream(knowledgeIds.split(",")).map(Long::valueOf).collect(Collectors.toList());
                String searchMode = args.get("searchMode");
                String topK = args.get("topK");
                String threshold = args.get("threshold");
                String rerank = args.get("rerank");
                String rerankNumber = args.get("rerankNumber");
                String serviceUrl = args.get("serviceUrl");

                // topK and threshold must parse as numbers, while rerank becomes true only for
                // "true" in any letter case; rerankNumber and serviceUrl pass through as text.
                String vectorResults = KMToolSearchService.create(kmType).doKMSearch(query,idList,searchMode,Integer.valueOf(topK),Float.valueOf(threshold),Boolean.valueOf(rerank),rerankNumber,serviceUrl);
                hashMap.put("vectorResults", vectorResults);
                return hashMap;
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        }
        return Collections.emptyMap();
    }
}
