/*
 * Runs a web search for an AI tool call: invokeAction accepts only the "aiSearch" action, loads
 * the tool's stored credentials through ToolUtils, flattens them into a map, and builds a
 * TmsClient from the secretId and secretKey. handlerRequestParams turns the string parameter map
 * into a SearchCommonRequest, and its count and time-filter values are clamped. handlerResult
 * flattens the response into a string-to-string map for the caller. Each call builds a fresh
 * client and holds no state between calls, so credentials are re-read every time.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.tms.TmsClient;
import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonRequest;
import kd.ai.gai.core.agent.tool.tms.entity.SearchCommonResponse;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 腾讯 AI 搜索
 */
public class TencentAiSearchAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(TencentAiSearchAction.class);

    /**
     * Matched case-insensitively, so "AISEARCH" or "AiSearch" also select the search branch; any
     * other action throws.
     */
    private static final String AiSearchAction = "aiSearch";

    /**
     * Both timeouts are in milliseconds and are passed to searchCommon with the connection timeout
     * first and the read timeout second.
     */
    private static final int DEFAULT_READ_TIMEOUT = 20000;
    private static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
    /**
     * Passed to ToolUtils to pick which tool configuration supplies the credentials.
     */
    private static final Long DEFAULT_TOOL_ID = 2067478602219272192L;

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        logger.info("aiSearch,当前预置操作：{},请求参数:{}", action, param);
        Map<String, String> result = new HashMap<>(0);
        if (AiSearchAction.equalsIgnoreCase(action)) {
            //获取当前认证信息
            JSONObject authInfo = new JSONObject();
            // Fills authInfo in place; the code below expects a "configParams" JSON array in it.
            ToolUtils.handlerCosmicToolAuthInfo(DEFAULT_TOOL_ID, authInfo);
            if (authInfo.get("configParams") == null || !(authInfo.get("configParams") instanceof JSONArray)) {
                throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的secretId或者secretKey为空，请检查后重试。", "TencentAiSearchAction_0",
                        "ai-gai-core", new Object[0]));
            }
            JSONArray configParams = authInfo.getJSONArray("configParams");
            // Each entry's configName becomes a top-level key holding its configValue, so secretId
            // and secretKey can be read directly; a repeated configName keeps the last value.
            configParams.forEach(x -> {
                JSONObject jsonObject = (JSONObject) x;
                authInfo.put(jsonObject.getString("configName"), jsonObject.getString("configValue"));
            });
            String secretId = authInfo.getString("secretId");
            String secretKey = authInfo.getString("secretKey");
            authInfo.remove("secretId");
            authInfo.remove("secretKey");
            authInfo.remove("configParams");
            // Both values must be non-empty, otherwise no client is built and the same message as
            // a missing configParams array is raised.
            if (StringUtils.isEmpty(secretId) || StringUtils.isEmpty(secretKey)) {
                throw new KDBizException(ResManager.loadKDString("从工具配置参数中获取的secretId或者secretKey为空，请检查后重试。", "TencentAiSearchAction_0",
                        "ai-gai-core", new Object[0]));
            }
            //初始化 client
            TmsClient client = new TmsClient(secretId, secretKey, "");
            //构造生成搜索请求参数
            SearchCommonRequest request = handlerRequestParams(param);
            logger.info("腾讯AIGC搜索请求参数:{}", JSONObject.toJSONString(request));

            //发起调用
            SearchCommonResponse response = client.searchCommon(request, DEFAULT_CONNECTION_TIMEOUT,
                    DEFAULT_READ_TIMEOUT);
            logger.info("腾讯AIGC搜索返回:{}", JSONObject.toJSONString(response));
            Map<String, String> resData = handlerResult(response);
            result.putAll(resData);
        } else {
            logger.error("操作action错误，请检查后重试。");
            throw new KDBizException(ResManager.loadKDString("操作action错误，请检查后重试。", "TencentAiSearchAction_1",
                    "ai-gai-core", new Object[0]));
        }
        return result;
    }

    /**
     * Pages is serialized to a JSON string because the result map holds only strings; Query and
     * RequestId are copied as returned.
     */
    private Map<String, String> handlerResult(SearchCommonResponse response) {
        Map<String, String> result = new HashMap<>(0);
        result.put("Pages", JSONObject.toJSONString(response.getPages()));
        result.put("Query", response.getQuery());
        result.put("RequestId", response.getRequestId());
        return result;
    }

    /**
     * Only query is required; every other field is set only when its parameter is present and
     * non-empty, so absent keys leave the request's defaults untouched.
     */
    private SearchCommonRequest handlerRequestParams(Map<String, String> param) {
        //query 为必填项
        SearchCommonRequest request = new SearchCommonRequest();
        String query = param.get("query");
        if (StringUtils.isEmpty(query)) {
            throw new KDBizException(ResManager.loadKDString("query参数不存在，请检查后重试。", "TencentAiSearchAction_2",
                    "ai-gai-core", new Object[0]));
        }
        request.setQuery(query);

        //结果数量，最大30，可不传
        String cnt = param.get("cnt");
        // StringUtils.isNumeric accepts only Unicode digits, so "-5" or "12.5" is rejected here,
        // "45" is clamped to 30 and "0" is kept. A digit string beyond int range, such as
        // "99999999999", passes this check but makes Integer.parseInt throw NumberFormatException.
        if (!StringUtils.isEmpty(cnt)) {
            if (!StringUtils.isNumeric(cnt)) {
                throw new KDBizException(ResManager.loadKDString("cnt参数不是有效的数字，请检查后重试。", "TencentAiSearchAction_3",
                        "ai-gai-core", new Object[0]));
            }
            Integer numCnt = Integer.parseInt(cnt);
            if (numCnt < 0) {
                numCnt = 10;
            } else if (numCnt > 30) {
                numCnt = 30;
            }
            request.setCnt(numCnt);
        }
        //过滤时间，最大6
        String tsn = param.get("tsn");
        // Same digit-only rule as cnt; for example "9" becomes 6 and "3" is sent as 3.
        if (!StringUtils.isEmpty(tsn)) {
            if (!StringUtils.isNumeric(tsn)) {
                throw new KDBizException(ResManager.loadKDString("tsn参数不是有效的数字，请检查后重试。", "TencentAiSearchAction_4",
                        "ai-gai-core", new Object[0]));
            }
            Integer numTsn = Integer.parseInt(tsn);
            if (numTsn < 0) {
                numTsn = 6;
            } else if (numTsn > 6) {
                numTsn = 6;
            }
            request.setTsn(numTsn);
        }

        //特定源
        String category = param.get("category");
        if (!StringUtils.isEmpty(category)) {
            request.setCategory(category);
        }
        //指定站点
        String insite = param.get("insite");
        if (!StringUtils.isEmpty(insite)) {
            request.setInsite(insite);
        }
        String vrid = param.get("vrid");
        if (!StringUtils.isEmpty(vrid)) {
            request.setVrid(vrid);
        }
        return request;
    }
}
