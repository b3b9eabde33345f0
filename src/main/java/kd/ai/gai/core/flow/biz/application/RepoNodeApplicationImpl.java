/*
 * Runs one knowledge-base retrieval step of a flow. It builds a RepoMessage from the node's
 * RepoAction settings and runtime input parameters, then sends it to one of five search routines
 * chosen by repo type, and writes the resulting items into the node's "outputList" output
 * parameter. For universal repositories, each repository can also get a label filter. That filter
 * is either deserialized from a configured filter condition with {{...}} parameter references
 * resolved, or generated by sending the query and the repositories' label definitions to a
 * language model through a stored prompt and turning its JSON reply into QFilters, including date
 * range bounds. Every routine reads the context, gaiFlow and action fields inherited from the
 * parent, and the message must be fully built before any search runs.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.repo.GaiRepoSearchData;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RetrievalConfig;
import kd.ai.gai.core.engine.flow.UniversalRepoConfig;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.RepoMessage;
import kd.ai.gai.core.enuz.CompareType;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.KmServiceHelper;
import kd.ai.gai.core.rag.service.RagService;
import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.result.DocumentRepoResult;
import kd.ai.gai.core.repo.result.MetaRepoResult;
import kd.ai.gai.core.repo.result.RepoSearchResult;
import kd.ai.gai.core.repo.result.StructuredRepoResult;
import kd.ai.gai.core.repo.result.UniversalRepoResult;
import kd.ai.gai.core.search.helper.StructuredRepoServiceHelper;
import kd.ai.gai.core.search.index.param.structured.QureyStructuredNodeDataParam;
import kd.ai.gai.core.search.index.param.structured.SearchStructuredDataParam;
import kd.ai.gai.core.search.index.param.structured.StructuredNodeData;
import kd.ai.gai.core.search.index.param.structured.StructuredRowData;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The RepoAction type argument is what makes this.action expose the repo type, retrieval config,
 * repository lists and label-filter configs that every search method here reads.
 */
public class RepoNodeApplicationImpl extends AbstractParallelNodeApplication<RepoAction> {

    private static final Log log = LogFactory.getLog(RepoNodeApplicationImpl.class);
    private static final String ENTITY_LABEL_DEFINE = "aikm_labeldefine";
    /**
     * Label configuration entity, queried on knl.id twice in an auto-filter run: once to describe
     * the labels to the model and once to map the model's label names back to field numbers and
     * types.
     */
    private static final String ENTITY_LABEL_CONFIG = "aikm_labelconfig";
    /**
     * Prompt entity from which buildAutoFilterMessage reads the model number (language_model) and
     * prompt text (prompt_tag).
     */
    private static final String ENTITY_PROMPT = "gai_prompt";
    /**
     * Key under which the raw user query is placed in the JSON text sent to the model for label
     * filtering.
     */
    private static final String USER_INPUT = "input_text";
    private static final String ASSISTANT_OUTPUT = "metadata_map";
    private static final String META_FIELD_NAME = "metadata_field_name";
    private static final String META_FIELD_VALUE = "metadata_field_value";
    /**
     * Key each model-generated filter object must carry, beside meta_field_name and
     * meta_field_value, for parseFilterList to accept it.
     */
    private static final String COMPARATOR = "comparator";
    /**
     * Tried before DATETIME_PATTERNS by handleLongDateFilter; matching one of these marks the
     * value as a whole day rather than an exact second.
     */
    private static final List<String> DATE_PATTERNS = Arrays.asList("yyyy-MM-dd", "yyyy/MM/dd");
    /**
     * A match here marks the value as a datetime, so range and equality bounds are widened only to
     * the millisecond, not to the whole day.
     */
    private static final List<String> DATETIME_PATTERNS = Arrays.asList("yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss");
    /**
     * Used both as the id set on the Prompt and as the key for loading that prompt's model and
     * text from ENTITY_PROMPT.
     */
    private static final Long PROMPT_ID_LABEL_FILTER = 2292214585555438592L;

    /**
     * Only hands the context, flow and action to the parent, which stores them in the fields this
     * class reads.
     */
    public RepoNodeApplicationImpl(Context context, Flow gaiFlow, RepoAction action) {
        super(context, gaiFlow, action);
    }

    /**
     * The steps run in a fixed order: license, message, input log, search, output, rename. An
     * exception from the license check or a search stops the node before the output parameter is
     * written.
     */
    @Override
    protected void onApplicationInvoke(Execution e) {
        // 开始处理
        System.currentTimeMillis();
        log.info("知识库节点处理开始");
        // Runs before any parameter is read, so a failed license check does no retrieval work.
        checkLicense();
        // The whole message is logged as node input so the effective query, top-K, similarity and
        // repository ids show in the run log.
        RepoMessage message = buildRepoMessage(e);
        getLog(e).logInput("message", message);
        executeKnowledgeSearch(e, message);
        finishProcessing(e);
    }

    /**
     * Skipped entirely when Context.needCheckLicense returns false; the surrounding log lines show
     * whether the check was reached and whether it returned.
     */
    private void checkLicense() {
        if (Context.needCheckLicense(this.context)) {
            log.info("知识库节点检索许可检查-开始");
            GPTLicenseHelper.checkLic("ai_gai_reporag", 0L);
            log.info("知识库节点检索许可检查-完成");
        }
    }

    /**
     * 执行知识库检索
     */
    private void executeKnowledgeSearch(Execution e, RepoMessage message) {
        // Java's switch on a String throws NullPointerException for a null repo type before the
        // default branch is reached; any other unlisted value throws the not-supported error.
        String repoType = this.action.getRepoType();
        RepoSearchResult<?> result;
        // "select" and "dynamic" use the same document search; they differ only in where
        // buildRepoMessage took repoIdList from (fixed action list versus runtime "repoMapper"
        // parameter).
        switch (repoType) {
            case "select":
            case "dynamic":
                result = searchDocumentRepository(message);
                break;
            case "structure":
                result = searchStructuredRepository(message);
                break;
            case "meta":
                result = searchMetaRepository(message);
                break;
            case "universal":
                result = searchUniversalRepository(message, e);
                break;
            case "dynamic_universal":
                result = searchDynamicUniversalRepository(message);
                break;
            default:
                throw new KDBizException(Errors.notSupportRepoType(repoType));
        }

        // Every search result, including an empty one, goes through the same output step, so
        // downstream nodes always read the list from "outputList".
        setOutputParameter(e, result);
    }

    /**
     * 构建仓库消息
     */
    private RepoMessage buildRepoMessage(Execution e) {
        // Fills every field the five search routines might need, no matter which repo type is set;
        // each routine reads only its own subset.
        RepoMessage message = new RepoMessage();
        message.setChatSessionId(this.context.getChatSessionId());
        message.setFlowId(this.gaiFlow.getId());
        message.setNodeId(this.action.getId());
        message.setRepoType(this.action.getRepoType());
        // The query is read from the node's "query" input parameter and is required by every repo
        // type.
        Object value = this.getParamManager().getParamValue(e, this.action.getId(), "query", ParamDirection.INPUT);
        // String.valueOf turns a missing value into the four-letter text "null", which is then
        // searched as a query rather than rejected.
        message.setQuery(String.valueOf(value));

        // Without a retrieval config, similarity, top-K, rerank model number and request type keep
        // whatever RepoMessage starts with.
        RetrievalConfig retrievalConfig = action.getRetrievalConfig();
        if (retrievalConfig != null) {
            message.setSimilarity(retrievalConfig.getSimilarity());
            String mode = retrievalConfig.getMode();
            message.setRerankModelNumber(retrievalConfig.getRerankModelNumber());
            message.setTopK(retrievalConfig.getTopK());
            message.setRequestType(mode);
        }

        // 根据类型设置特定参数
        if ("dynamic".equals(action.getRepoType())) {
            // Dynamic repositories are resolved from a runtime parameter here, so parsing errors
            // surface before any search starts.
            List<Long> repoIds = getDynamicRepositoryIds(e);
            message.setRepoIdList(repoIds);
        } else if ("select".equals(action.getRepoType())) {
            message.setRepoIdList(this.action.getRepoList());
        }
        // Universal settings are copied for every repo type; only the universal search reads the
        // id list, configs and priority map.
        message.setUniversalIdList(this.action.getUniversalIdList());
        message.setUniversalRepoConfigs(this.action.getUniversalRepoConfigs());
        message.setUniversalPriorityMap(this.action.getUniversalRepoPriorityMap());
        // The dynamic universal info is read only for that type, because reading it converts and
        // can throw REPO_ID_CONVERT_ERROR.
        if (StringUtils.equals(action.getRepoType(), "dynamic_universal")) {
            JSONArray jsonArr = getUniversalDyRepoIds(e);
            message.setUniversalDyRepoInfo(jsonArr);
        }
        // Structure id feeds the structured search; meta ids feed the meta search; the rerank flag
        // is shared by all searches.
        message.setStructureId(action.getStructureId());
        message.setMetaIdList(action.getMetaIdList());
        message.setReRank(action.isReRank());
        return message;
    }

    /**
     * Writes the result's item list into the parameter named "outputList" in the action's output
     * group; a missing definition throws RuntimeException instead of silently dropping results.
     */
    private void setOutputParameter(Execution e, RepoSearchResult<?> result) {
        // 设置输出参数
        ParamDefinition outputParam = this.action.getParamByName(action.getOutputParamGroup(), "outputList").orElseThrow(() -> new RuntimeException("setOutputParameter error, can't find result"));
        this.getParamManager().setParamValue(e, this.action, outputParam, result.getItems());
    }

    /**
     * 搜索文档类型仓库
     */
    private DocumentRepoResult searchDocumentRepository(RepoMessage message) {
        // Passes the repository id list, top-K, similarity, query, request type and rerank flag to
        // RagService in one call; how hits become items is left to
        // DocumentRepoResult.convertToItems.
        GaiRagSearchParams searchParams = new GaiRagSearchParams(message.getRepoIdList(), message.getTopK(),
                message.getSimilarity(), message.getQuery(), message.getRequestType(),
                message.isReRank());

        List<GaiRepoSearchData> searchDataList = RagService.retrievalComponent(context, searchParams);

        DocumentRepoResult result = new DocumentRepoResult();
        result.setQuery(message.getQuery());
        result.setSimilarity(message.getSimilarity());
        result.setTopK(message.getTopK());
        result.convertToItems(searchDataList);

        log.info("<任务流-知识库检索节点>文档型知识库检索,参数:[{}],检索结果数量:[{}]",
                searchParams.toString(), searchDataList.size());

        return result;
    }

    /**
     * 搜索结构化类型仓库
     */
    private StructuredRepoResult searchStructuredRepository(RepoMessage message) {
        // Searches a single structure by id; the response type decides whether rows are returned
        // as they are or expanded into node data.
        SearchStructuredDataParam searchParams = new SearchStructuredDataParam(
                message.getStructureId(), message.getQuery(), message.getTopK(),
                message.getSimilarity(), message.isReRank());

        // The row count in the log below treats a null data list as zero.
        StructuredRowData searchResult = StructuredRepoServiceHelper.search(searchParams);
        log.info("<任务流-知识库检索节点>结构化知识库检索,参数:[{}],检索结果数量:[{}]",
                searchParams.toString(), searchResult.getDataList() == null ? 0 : searchResult.getDataList().size());

        StructuredRepoResult result = new StructuredRepoResult();
        result.setQuery(message.getQuery());
        result.setSimilarity(message.getSimilarity());
        result.setTopK(message.getTopK());
        List<Map<String, Object>> dataList = searchResult.getDataList();
        // No hits yields a result with an empty, non-null item list.
        if (null == dataList || dataList.isEmpty()) {
            result.setItems(new ArrayList<>(1));
        } else {
            // Level-type structures return only row ids from the search, so the full node data is
            // fetched in a second query below.
            if (searchResult.getType().equals(RepoConstant.RepoType.LEVEL.getType())) {
                // 树形结构，包含子节点数据
                List<Long> dataIdList = new ArrayList<>(10);
                // Null rows and rows without "id" are skipped. Appending "" makes a numeric id
                // such as 42 and a text id "42" both parse to 42L. A non-numeric id throws
                // NumberFormatException.
                for (Map<String, Object> item : dataList) {
                    if (null == item) {
                        continue;
                    }
                    Object idO = item.get("id");
                    if (null != idO) {
                        dataIdList.add(Long.parseLong(idO + ""));
                    }
                }

                // Example: hits with ids 5 and 9 produce a queryNodeData call for [5, 9]; each
                // returned node becomes one item.
                QureyStructuredNodeDataParam param = new QureyStructuredNodeDataParam(message.getStructureId(), dataIdList);
                List<StructuredNodeData> structuredNodeData = StructuredRepoServiceHelper.queryNodeData(param);
                // The fastjson round trip turns each node object into its own JSON text, so every
                // item is a self-contained JSON string.
                JSONArray structArr = JSONArray.parseArray(JSON.toJSONString(structuredNodeData));
                List<String> structs = new ArrayList<>(structArr.size());
                for (int i = 0; i < structArr.size(); i++) {
                    structs.add(structArr.getString(i));
                }
                result.setItems(structs);
            } else {
                // 基础表单模式
                JSONArray structArr = JSONArray.parseArray(JSON.toJSONString(dataList));
                List<String> structs = new ArrayList<>(structArr.size());
                for (int i = 0; i < structArr.size(); i++) {
                    structs.add(structArr.getString(i));
                }
                result.setItems(structs);
            }
        }

        return result;
    }

    /**
     * 搜索元模型知识库
     */
    private MetaRepoResult searchMetaRepository(RepoMessage message) {
        // 直接调用元模型检索实现类
        JSONObject paramJsonObj = new JSONObject();
        // The remote retrieval receives this JSON object as a single string argument. Its keys
        // (query, entityIds, searchType, topK, threshold, rerank, rerankNumber) carry the message
        // fields one for one.
        paramJsonObj.put("query", message.getQuery());
        paramJsonObj.put("entityIds", message.getMetaIdList());
        paramJsonObj.put("searchType", message.getRequestType());
        paramJsonObj.put("topK", message.getTopK());
        paramJsonObj.put("threshold", message.getSimilarity());
        paramJsonObj.put("rerank", message.isReRank());
        paramJsonObj.put("rerankNumber", message.getRerankModelNumber());
        // Calls the "retrieval" method of the "bos" app's RetrievalService and casts the reply to
        // a map; hits are expected under "results".
        Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("bos",
                "RetrievalService", "retrieval",
                new Object[]{paramJsonObj.toJSONString()});
        log.info("<任务流-知识库检索节点>元模型知识库检索,参数:[{}]", paramJsonObj.toJSONString());

        MetaRepoResult result = new MetaRepoResult();
        result.setQuery(message.getQuery());
        result.setSimilarity(message.getSimilarity());
        result.setTopK(message.getTopK());
        // The "results" list is handed to MetaRepoResult.convertToItems as it is, with no
        // filtering or sorting here.
        List<Map<String, Object>> datas = (List<Map<String, Object>>) resultMap.get("results");
        result.convertToItems(datas);

        return result;
    }

    /**
     * 搜索通用型知识库
     */
    private UniversalRepoResult searchUniversalRepository(RepoMessage message, Execution e) {
        // The header fields are set first so that the early return below still reports query,
        // similarity and top-K.
        UniversalRepoResult result = new UniversalRepoResult();
        result.setQuery(message.getQuery());
        result.setSimilarity(message.getSimilarity());
        result.setTopK(message.getTopK());
        List<UniversalRepoConfig> repoConfigs = message.getUniversalRepoConfigs();
        List<String> repoIdList = message.getUniversalIdList();
        Map<String, String> universalPriorityMap = message.getUniversalPriorityMap();

        // When no explicit configs exist, they are synthesized with label filtering off. The
        // priority map has string repo-id keys and priority values; for example {"101":"Q_ONLY"}
        // becomes one config for repository 101 searched with Q_ONLY. A non-numeric key throws
        // NumberFormatException.
        if (repoConfigs == null || repoConfigs.isEmpty()) {
            if (universalPriorityMap != null && !universalPriorityMap.isEmpty()) {
                repoConfigs = new ArrayList<>(universalPriorityMap.size());
                for (Map.Entry<String, String> entry : universalPriorityMap.entrySet()) {
                    UniversalRepoConfig config = new UniversalRepoConfig();
                    config.setKmManagerId(Long.parseLong(entry.getKey()));
                    config.setEnableLabelFilter(false);
                    config.setPriority(entry.getValue());
                    repoConfigs.add(config);
                }
            } else if (repoIdList != null && !repoIdList.isEmpty()) {
                // The id-list fallback uses the request type as every repository's priority, or
                // TEXT_QA when it is blank.
                String searchMode = StringUtils.isBlank(message.getRequestType()) ? "TEXT_QA" : message.getRequestType();
                repoConfigs = new ArrayList<>(repoIdList.size());
                for (String repoId : repoIdList) {
                    UniversalRepoConfig config = new UniversalRepoConfig();
                    config.setKmManagerId(Long.parseLong(repoId));
                    config.setEnableLabelFilter(false);
                    config.setPriority(searchMode);
                    repoConfigs.add(config);
                }
            } else {
                // With no configs, priorities or ids there is nothing to search, so no retrieval
                // call is made and no items are converted.
                return result;
            }
        }

        // Computed once before the loop, so at most one model call is made per node run, however
        // many repositories use auto filtering.
        Map<Long, QFilter> autoFilterMap = getAutoGenerateFilterMap(repoConfigs, message.getQuery(), e);
        List<VectorResult> vectorResults = new ArrayList<>(10);
        JSONArray filterLog = new JSONArray();
        // Each repository is searched separately with its own priority and filter, and the hits
        // are pooled for one combined ranking afterwards.
        for (UniversalRepoConfig config : repoConfigs) {
            boolean enableLabelFilter = config.isEnableLabelFilter();
            String labelFilterType = config.getLabelFilterType();
            String labelFilterStr = config.getLabelFilterStr();
            String priority = config.getPriority();
            QFilter filter = null;
            if (enableLabelFilter) {
                if ("custom".equals(labelFilterType) && StringUtils.isNotBlank(labelFilterStr)) {
                    // 手动配置
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(labelFilterStr, FilterCondition.class);
                    // {{...}} placeholders in the stored condition are replaced by runtime
                    // parameter values before the filter is built against the repository's entity
                    // type.
                    replaceReferenceValue(filterCondition, e);
                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(config.getKmEntityNumber()), filterCondition);
                    filterBuilder.buildFilter();
                    filter = filterBuilder.getQFilter();
                } else if ("auto".equals(labelFilterType)) {
                    // 智能过滤
                    if (autoFilterMap.containsKey(config.getKmManagerId())) {
                        // An auto-filter repository that the model reply did not mention, or whose
                        // reply could not be parsed, gets no filter and is searched unfiltered.
                        filter = autoFilterMap.get(config.getKmManagerId());
                    }
                }
            }
            // One entry is added per config, with an empty string when there is no filter, so log
            // positions match the config order.
            filterLog.add(filter == null ? "" : filter.toString());
            // A filter is passed only when label filtering is enabled and a filter was actually
            // built; otherwise an empty list is sent.
            List<QFilter> filterList = enableLabelFilter && filter != null ? Collections.singletonList(filter) : new ArrayList<>(0);
            List<VectorResult> retrietalResult = KmServiceHelper.retrievalWithFilter(message.getQuery(),
                    Collections.singletonList(config.getKmManagerId()),
                    priority, message.getTopK(), message.getSimilarity(),
                    message.isReRank(), message.getRerankModelNumber(), filterList);
            // Q_ONLY、QA_ONLY检索结果为空时，改用TEXT_QA再次检索
            if (StringUtils.equals(priority, "Q_ONLY") || StringUtils.equals(priority, "QA_ONLY")) {
                // The retry keeps the same repository and filter but drops the similarity
                // threshold to 0, so any TEXT_QA hit is accepted.
                if (CollectionUtils.isEmpty(retrietalResult)) {
                    retrietalResult = KmServiceHelper.retrievalWithFilter(message.getQuery(), Collections.singletonList(config.getKmManagerId()),
                            "TEXT_QA", message.getTopK(), 0, message.isReRank(), message.getRerankModelNumber(), filterList);
                }
            }
            // Hits from all repositories are pooled here unranked; ordering and the top-K cut
            // happen once after the loop.
            vectorResults.addAll(retrietalResult);
        }
        // Logs the per-repository filter texts gathered above as node input, so the filters the
        // model generated can be checked in the run log.
        getLog(e).logInput("labelFilters", filterLog.toJSONString());
        // The log shows the full config list and the pooled hit count before the cut.
        log.info("<任务流-知识库检索节点>通用知识库检索,查询:[{}],知识库:[{}],检索结果数量:[{}]", message.getQuery(),
                JSON.toJSONString(repoConfigs), vectorResults.size());
        // 合并各知识库结果后排序，取前topK条
        List<VectorResult> sortedResult = vectorResults.stream().sorted((a, b) -> KmServiceHelper.compareResults(a, b, message.isReRank()))
                .limit(message.getTopK()).collect(Collectors.toList());
        // Before conversion, the pooled hits were sorted by KmServiceHelper.compareResults (which
        // is told whether reranking was used) and cut to top-K. For example, three repositories
        // each returning 5 hits with top-K 5 give 15 pooled hits, of which the best 5 are kept.
        result.convertToItems(KmServiceHelper.convertResult(message.getQuery(), "", "", message.getTopK(),
                message.getSimilarity(), message.isReRank(), message.getRerankModelNumber(), sortedResult));

        return result;
    }

    /**
     * Unlike the universal search, all repositories go into one grouped retrieval call, and the
     * model-generated label filters are not used.
     */
    private UniversalRepoResult searchDynamicUniversalRepository(RepoMessage message) {
        JSONArray universalDyRepoJsonArr = message.getUniversalDyRepoInfo();
        // An empty or missing repository list is an error here, not an empty result.
        if (CollectionUtils.isEmpty(universalDyRepoJsonArr)) {
            log.error("<任务流-知识库检索节点>动态知识库(通用型),知识库信息为空");
            throw new KDBizException(Errors.getREPO_ID_CONVERT_ERROR());
        }
        List<Map<String, Object>> repoList = Lists.newArrayListWithExpectedSize(universalDyRepoJsonArr.size());
        for (int i = 0; i < universalDyRepoJsonArr.size(); i++) {
            // Each element must be a JSON object with "ukmId" and an optional "groupNumber" array.
            // For example {"ukmId":7,"groupNumber":["a","b"]} becomes {k:7, g:["a","b"]}. "g" is
            // left out when the group array is empty or missing.
            JSONObject repoJsonObj = universalDyRepoJsonArr.getJSONObject(i);
            Long repoId = repoJsonObj.getLong("ukmId");
            Map<String, Object> repoMap = Maps.newHashMapWithExpectedSize(2);
            repoMap.put("k", repoId);
            JSONArray groupNumberJsonArr = repoJsonObj.getJSONArray("groupNumber");
            if (CollectionUtils.isNotEmpty(groupNumberJsonArr)) {
                String[] groupArr = new String[groupNumberJsonArr.size()];
                for (int j = 0; j < groupNumberJsonArr.size(); j++) {
                    groupArr[j] = groupNumberJsonArr.getString(j);
                }
                repoMap.put("g", groupArr);
            }
            repoList.add(repoMap);
        }
        // TEXT_QA is searched with threshold 0, while other request types use the configured
        // similarity.
        String requestType = message.getRequestType();
        JSONArray resultJsonArr = KmServiceHelper.retrievalWithGroup(message.getQuery(),
                repoList,
                requestType,
                message.getTopK(),
                StringUtils.equals(requestType, "TEXT_QA") ? 0 : message.getSimilarity(),
                message.isReRank(), message.getRerankModelNumber());
        // A single TEXT_QA retry with threshold 0 is made only for Q_ONLY and QA_ONLY, and only
        // when the first call returned nothing.
        if (CollectionUtils.isEmpty(resultJsonArr)) {
            if ((StringUtils.equals(requestType, "Q_ONLY") || StringUtils.equals(requestType, "QA_ONLY"))) {
                resultJsonArr = KmServiceHelper.retrievalWithGroup(message.getQuery(), repoList,
                        "TEXT_QA", message.getTopK(), 0, message.isReRank(), message.getRerankModelNumber());
            }
        }

        log.info("<任务流-知识库检索节点>动态知识库(通用型)检索,检索结果:[{}]", resultJsonArr.toJSONString());

        UniversalRepoResult result = new UniversalRepoResult();
        result.setQuery(message.getQuery());
        result.setSimilarity(message.getSimilarity());
        result.setTopK(message.getTopK());
        // The raw result array is converted into items without any local sort or top-K cut.
        result.convertToItems(resultJsonArr);

        return result;
    }


    // ==================== 私有工具方法 ====================
    /**
     * 获取动态知识库ID列表
     */
    private List<Long> getDynamicRepositoryIds(Execution execution) {
        // Reads "repoMapper" from DEFAULT_GROUP. A missing definition or a null value gives an
        // empty list rather than an error.
        ParamDefinition repoParam = this.action.getParamByName("DEFAULT_GROUP", "repoMapper").orElse(null);
        if (repoParam == null) {
            return new ArrayList<>();
        }
        try {
            Object repoValue = this.getParamManager().getParamValue(execution, this.action, repoParam);
            if (repoValue == null) {
                return new ArrayList<>();
            } else {
                String repoIds = repoValue.toString();
                // Expects comma-separated ids with optional spaces: "101, 102" gives [101, 102].
                // An empty segment, as in "101,,102", fails Long.parseLong.
                return Arrays.stream(repoIds.split(",")).map(String::trim).map(Long::parseLong).collect(Collectors.toList());
            }
        } catch (Exception ex) {
            // Every parsing or parameter failure is logged with its cause and rethrown as the
            // single REPO_ID_CONVERT_ERROR business error.
            log.error("动态知识库ID获取失败", ex);
            throw new KDBizException(Errors.getREPO_ID_CONVERT_ERROR());
        }
    }

    /**
     * Reads "universalRepoMapper" from DEFAULT_GROUP; a missing definition or a null value gives
     * an empty array, which the dynamic universal search then rejects.
     */
    private JSONArray getUniversalDyRepoIds(Execution execution) {
        ParamDefinition universalRepoMapper = this.action.getParamByName("DEFAULT_GROUP", "universalRepoMapper").orElse(null);
        if (universalRepoMapper == null) {
            return new JSONArray();
        } else {
            try {
                Object repoValue = this.getParamManager().getParamValue(execution, this.action, universalRepoMapper);
                if (repoValue == null) {
                    return new JSONArray();
                }
                // Structured values are serialized to JSON first so they can be parsed into a
                // JSONArray; any other value is taken as JSON array text.
                if (repoValue instanceof List || repoValue instanceof Map) {
                    return JSONArray.parseArray(JSON.toJSONString(repoValue));
                } else {
                    // Any parse failure falls into the catch below and becomes
                    // REPO_ID_CONVERT_ERROR.
                    return JSONArray.parseArray(repoValue.toString());
                }
            } catch (Exception ex) {
                log.error("<任务流-知识库检索节点>动态知识库(通用型),获取知识库信息异常", ex);
                throw new KDBizException(Errors.getREPO_ID_CONVERT_ERROR());
            }
        }
    }

    /**
     * 完成处理
     */
    private void finishProcessing(Execution e) {
        // Copies the node definition's title onto the action's name after the output is written.
        this.action.setName(e.getDefine().getTitle());
    }

    /**
     * Groups repository ids by their priority string. Example: configs (1, Q_ONLY), (2, TEXT_QA),
     * (1, Q_ONLY) give {Q_ONLY:{1}, TEXT_QA:{2}}, because the set removes the duplicate.
     */
    private Map<String, Set<Long>> groupRepoIdByPriority(List<UniversalRepoConfig> repoConfigs) {
        if (repoConfigs == null || repoConfigs.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, Set<Long>> priorityIdMap = new HashMap<>(repoConfigs.size());
        for (UniversalRepoConfig repoConfig : repoConfigs) {
            priorityIdMap.computeIfAbsent(repoConfig.getPriority(), k -> new HashSet<>()).add(repoConfig.getKmManagerId());
        }
        return priorityIdMap;
    }

    /**
     * 获取自动生成的过滤条件
     */
    private Map<Long, QFilter> getAutoGenerateFilterMap(List<UniversalRepoConfig> configs, String input, Execution e) {
        // No configs means no model call and an empty filter map.
        if (configs == null || configs.isEmpty()) {
            return new HashMap<>(0);
        }
        // Keyed by entity number, so two configs sharing an entity number keep only the later
        // repository id.
        Map<String, Long> repoEntityIdMap = new HashMap<>(configs.size());
        for (UniversalRepoConfig config : configs) {
            boolean enableLabelFilter = config.isEnableLabelFilter();
            String labelFilterType = config.getLabelFilterType();
            String kmEntityNumber = config.getKmEntityNumber();
            Long repoId = config.getKmManagerId();
            // Only configs with label filtering on, type "auto", and a non-blank entity number
            // take part; custom filters are built in the search loop instead.
            if (enableLabelFilter && "auto".equals(labelFilterType) && StringUtils.isNotBlank(kmEntityNumber)) {
                // 智能过滤并且有kmEntityNumber
                repoEntityIdMap.put(kmEntityNumber, repoId);
            }
        }
        // If no repository qualifies, the model is not called at all.
        if (repoEntityIdMap.isEmpty()) {
            return new HashMap<>(0);
        }
        // The user text is empty when none of the entities has label rows; it is still sent to the
        // model.
        String userPrompt = buildLabelFilterInput(input, repoEntityIdMap);
        LLMMessage llmMessage = buildAutoFilterMessage(userPrompt);
        // Runs the model synchronously through the handler factory; any error code other than OK
        // throws a business error naming this action.
        Result result = HandlerFactory.runHandler(this.context, llmMessage);
        if (!result.getErrorCode().equals(Errors.OK)) {
            throw new KDBizException(Errors.nodeExecuteError(this.action.getName(), JSON.toJSONString(result.getErrorCode())));
        }
        // The model's text reply is read from the "llmValue" entry of the result data.
        Map<String, String> data = result.getData();
        return convertLLMContentToQFilterMap(data.get("llmValue"), repoEntityIdMap, e);
    }

    private Map<Long, QFilter> convertLLMContentToQFilterMap(String content, Map<String, Long> repoEntityIdMap, Execution e) {
        // Strips a leading ```json (any case) or ``` fence and a trailing ``` fence. For example
        // "```json\n[...]\n```" becomes "\n[...]\n", which parses.
        content = StringUtils.removeStartIgnoreCase(content, "```json");
        content = StringUtils.removeStart(content, "```");
        content = StringUtils.removeEnd(content, "```");
        JSONArray repoArray;
        // A reply that is not a JSON array gives an empty map, so every auto-filter repository is
        // then searched without a filter.
        try {
            repoArray = JSON.parseArray(content);
        } catch (Exception exp) {
            return new HashMap<>(0);
        }
        // Loads, for the same entities, each label's name, number, system flag and type, to map
        // the model's label names back to queryable fields.
        DynamicObjectCollection labels = QueryServiceHelper.query(ENTITY_LABEL_CONFIG, "knl.id,entryentity.label.name,entryentity.label.number,entryentity.label.system,entryentity.label.type",
                new QFilter[]{new QFilter("knl.id", "in", repoEntityIdMap.keySet())});
        Map<String, Map<String, String>> repoLabelNumberMap = new HashMap<>(16);
        Map<String, String> labelNumberTypeMap = new HashMap<>(labels.size());
        for (DynamicObject label : labels) {
            // Non-system labels are prefixed with "lbl_", so a custom label numbered "dept" is
            // queried as field "lbl_dept"; system labels keep their number.
            boolean isSystem = label.getBoolean("entryentity.label.system");
            String labelNumber = label.getString("entryentity.label.number");
            if (!isSystem) {
                labelNumber = "lbl_" + labelNumber;
            }
            // The creator label is queried through the creator's name, matching how
            // replaceReferenceValue renames custom filters.
            if ("creator".equals(labelNumber)) {
                labelNumber = "creator.name";
            }
            String labelName = label.getString("entryentity.label.name");
            String kmId = label.getString("knl.id");
            // Per entity id, label name maps to field number, because the model refers to labels
            // by name.
            repoLabelNumberMap.computeIfAbsent(kmId, k -> new HashMap<>()).put(labelName, labelNumber);
            // This type map is shared across entities and keyed by field number, so the same
            // number in two entities keeps the last type read.
            labelNumberTypeMap.put(labelNumber, label.getString("entryentity.label.type"));
        }
        // Inverts repo-to-entity mapping so a repo_id in the model reply can be turned back into
        // its entity number.
        Map<Long, String> kmIdEntityMap = new HashMap<>(repoEntityIdMap.size());
        for (Map.Entry<String, Long> entry : repoEntityIdMap.entrySet()) {
            kmIdEntityMap.put(entry.getValue(), entry.getKey());
        }
        Map<Long, QFilter> qFilterMap = new HashMap<>(repoArray.size());
        try {
            // Each element must be a JSON object with "repo_id" and "filters"; objects missing
            // either key are skipped.
            for (Object repoFilterObj : repoArray) {
                JSONObject repoFilterJson = (JSONObject) repoFilterObj;
                if (repoFilterJson.containsKey("repo_id") && repoFilterJson.containsKey("filters")) {
                    Long repoId = repoFilterJson.getLong("repo_id");
                    JSONArray filters = repoFilterJson.getJSONArray("filters");
                    String entityId = kmIdEntityMap.get(repoId);
                    // Builds one combined QFilter per repository from that repository's label-name
                    // map and the shared type map.
                    qFilterMap.put(repoId, parseFilterList(filters, repoLabelNumberMap.get(entityId), labelNumberTypeMap, entityId));
                }
            }
            return qFilterMap;
        } catch (Exception exp) {
            // Any failure while building filters, such as an element that is not an object,
            // discards all generated filters. The message is recorded in the node log and the
            // stack trace in the server log.
            getLog(e).logInput("labelFilterGenError", exp.getMessage());
            log.error("labelFilterGenErrorDetail", exp);
            return new HashMap<>(0);
        }
    }

    /**
     * Turns the model's filter objects into SimpleFilterRows and builds one QFilter against the
     * entity. Objects that are not JSON objects, lack a key, have an unknown comparator symbol or
     * hold an unusable value are skipped, not rejected.
     */
    private QFilter parseFilterList(JSONArray filters, Map<String, String> labelNameNumberMap, Map<String, String> labelNumberTypeMap, String entityId) {
        FilterCondition filterCondition = new FilterCondition();
        List<SimpleFilterRow> filterRows = new ArrayList<>(filters.size());
        for (Object filter : filters) {
            if (!(filter instanceof JSONObject)) {
                continue;
            }
            JSONObject filterJson = (JSONObject) filter;
            if (filterJson.containsKey("meta_field_name")
                    && filterJson.containsKey("meta_field_value")
                    && filterJson.containsKey(RepoNodeApplicationImpl.COMPARATOR)) {
                String fieldName = filterJson.getString("meta_field_name");
                String fieldNumber = labelNameNumberMap.get(fieldName);
                // The model supplies comparator symbols; CompareType maps each symbol to the
                // compare-type id the filter row needs, and a blank id means the symbol is not
                // supported.
                String comparator = CompareType.getIdBySimbol(filterJson.getString(RepoNodeApplicationImpl.COMPARATOR));
                if (StringUtils.isBlank(comparator)) {
                    continue;
                }
                // The value is taken as the model gave it; only bool and datetime labels reshape
                // it below.
                Object value = filterJson.get("meta_field_value");
                String fieldType = labelNumberTypeMap.get(fieldNumber);
                // 对于bool型，把true和false转换成1和0，不等于改用比较符106
                if ("bool".equals(fieldType)) {
                    // Boolean labels accept true/false in any case, or "1"/"0". For example "TRUE"
                    // becomes "1"; "yes" makes the whole filter object skipped. Not-equal is
                    // swapped for compare id "106".
                    if ("true".equalsIgnoreCase(value.toString())) {
                        value = "1";
                    } else if ("false".equalsIgnoreCase(value.toString())) {
                        value = "0";
                    } else if (!"1".equals(value.toString()) && !"0".equals(value.toString())) {
                        continue;
                    }
                    if (CompareType.NOT_EQUAL.getId().equals(comparator)) {
                        comparator = "106";
                    }
                }
                // Only "datetime"-typed labels go through date parsing; "date" labels and every
                // other type take the single plain value branch.
                List<FilterValue> filterValues = new ArrayList<>(2);
                if ("datetime".equals(fieldType)) {
                    handleLongDateFilter(filterValues, value.toString(), comparator);
                    // 时间在两个值之间
                    if (CompareType.EQUAL.getId().equals(comparator)) {
                        // The equal case produced a start and an end value, and compare id "1" is
                        // the one paired with those two bounds.
                        comparator = "1";
                    }
                } else {
                    // Non-date values are passed through as one FilterValue without conversion.
                    FilterValue filterValue = new FilterValue();
                    filterValue.setValue(value);
                    filterValues.add(filterValue);
                }
                // Guards the date path: only a filter row with at least one value is added.
                if (filterValues.isEmpty()) {
                    continue;
                }
                SimpleFilterRow filterRow = new SimpleFilterRow();
                filterRow.setFieldName(fieldNumber);
                filterRow.setCompareType(comparator);
                filterRow.setValue(filterValues);
                // Every row gets logic "0", so all rows from one repository are combined the same
                // way.
                filterRow.setLogic("0");
                filterRows.add(filterRow);
            }
        }
        // Rows are built against the repository's own entity type; if every object was skipped,
        // the builder gets an empty row list.
        filterCondition.setFilterRow(filterRows);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId), filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }

    /**
     * Builds the model input {input_text: query, metadata_fields: [{repo_id, fields: [{field_name,
     * field_type}]}]}. For example, entity E with repository 7 and labels "Dept"/text and
     * "Date"/date produce one repo entry 7 with two fields.
     */
    private String buildLabelFilterInput(String input, Map<String, Long> repoEntityIdMap) {
        DynamicObjectCollection labelObjs = QueryServiceHelper.query(ENTITY_LABEL_CONFIG, "knl.id,entryentity.label.name,entryentity.label.type",
                new QFilter[]{new QFilter("knl.id", "in", repoEntityIdMap.keySet())});
        // No label rows gives an empty string, which getAutoGenerateFilterMap still sends to the
        // model.
        if (labelObjs == null || labelObjs.isEmpty()) {
            return "";
        }
        Map<Long, List<JSONObject>> repoIdLabelMap = new HashMap<>(labelObjs.size());
        for (DynamicObject labelObj : labelObjs) {
            String kmEntityKey = labelObj.getString("knl.id");
            String labelName = labelObj.getString("entryentity.label.name");
            String labelType = labelObj.getString("entryentity.label.type");
            JSONObject labelInfo = new JSONObject();
            labelInfo.put("field_name", labelName);
            labelInfo.put("field_type", labelType);
            // Each label row's knl.id is mapped back to its repository id through repoEntityIdMap,
            // grouping labels per repository.
            repoIdLabelMap.computeIfAbsent(repoEntityIdMap.get(kmEntityKey), v -> new ArrayList<>()).add(labelInfo);
        }

        JSONArray array = new JSONArray();
        for (Map.Entry<Long, List<JSONObject>> entry : repoIdLabelMap.entrySet()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("repo_id", entry.getKey());
            jsonObject.put("fields", entry.getValue());
            array.add(jsonObject);
        }
        // The query and field list travel as one JSON text in the user input; the stored prompt
        // supplies the instructions.
        JSONObject userPromptJson = new JSONObject();
        userPromptJson.put(USER_INPUT, input);
        userPromptJson.put("metadata_fields", array);
        return userPromptJson.toJSONString();
    }

    private void replaceReferenceValue(FilterCondition filterCondition, Execution e) {
        // Works in place on the deserialized condition. Only the first value of each row is
        // examined for a placeholder.
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : filterRows) {
            // The value's id is read as the label type, which decides below whether a numeric
            // timestamp is formatted as a date.
            FilterValue filterValue = filterRow.getValue().get(0);
            String filterValueStr = filterValue.getValue().toString();
            String labelType = filterValue.getId();
            // 引用参数以{{开头,以}}结尾
            if (StringUtils.isNotBlank(filterValueStr) && filterValueStr.startsWith("{{") && filterValueStr.endsWith("}}")) {
                // "{{start.time}}" gives the path "start.time", which is parsed as a full
                // parameter path and resolved against the current execution.
                String referenceParam = filterValueStr.substring(2, filterValueStr.length() - 2);
                Object referenceParamValue = this.getParamManager().getParamValueByPath(e, ParamPathHelper.parseFullPath(referenceParam));
                // 若标签类型是日期或者日期时间，参数值为时间戳，需要转换为对应的值
                if (referenceParamValue instanceof Long && ("date".equals(labelType) || "datetime".equals(labelType))) {
                    // Long timestamps for date or datetime labels are formatted to text in the JVM
                    // default time zone, so the filter compares text, not epoch milliseconds.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    referenceParamValue = sdf.format(new Date((Long) referenceParamValue));
                }
                // If the reference resolves to null, the placeholder text is left in the value.
                if (null != referenceParamValue) {
                    filterValue.setValue(referenceParamValue.toString());
                }
            }
            String fieldName = filterRow.getFieldName();
            // Renamed so custom conditions query the creator by name, the same field used for
            // model-generated filters.
            if ("creator".equals(fieldName)) {
                filterRow.setFieldName("creator.name");
            }
        }
    }

    /**
     * The message is synchronous and non-streaming, with no conversation memory, no reference mode
     * and an empty parameter map, so the reply arrives whole in one result.
     */
    private LLMMessage buildAutoFilterMessage(String userPrompt) {
        LLMMessage llmMessage = new LLMMessage();
        Prompt prompt = new Prompt();
        prompt.setId(RepoNodeApplicationImpl.PROMPT_ID_LABEL_FILTER);
        // Loads the model number and prompt text by the prompt id. If the record is missing, the
        // prompt carries only its id and the reference flag.
        DynamicObject promptObj = QueryServiceHelper.queryOne(ENTITY_PROMPT, "language_model,prompt_tag",
                new QFilter[]{new QFilter("id", "=", PROMPT_ID_LABEL_FILTER)});
        if (promptObj != null) {
            String serviceNumber = promptObj.getString("language_model");
            // The model is resolved from the stored service number; the balanced style is fixed
            // here and not read from the record.
            LLM llm = AiccService.getLLMByNumber(serviceNumber);
            prompt.setServiceNumber(serviceNumber);
            prompt.setLlm(llm);
            prompt.setRemembercount(0);
            prompt.setLlmStyle(LlmStyle.BALANCE);
            prompt.setPrompt(promptObj.getString("prompt_tag"));
        }
        prompt.setReference(false);
        llmMessage.setPrompt(prompt);
        llmMessage.setUserInput(userPrompt);
        llmMessage.setStream(false);
        llmMessage.setSync(true);
        llmMessage.setParamMap(new HashMap<>(0));
        return llmMessage;
    }

    /**
     * Parses the model's date text and adds the bound values for the comparator. The first pattern
     * whose non-lenient parse succeeds and whose re-formatted text equals the input decides
     * between date and datetime.
     */
    private void handleLongDateFilter(List<FilterValue> filterValues, String value, String comparator) {
        String dateType = "";
        List<String> allPatterns = new ArrayList<>(4);
        allPatterns.addAll(RepoNodeApplicationImpl.DATE_PATTERNS);
        allPatterns.addAll(RepoNodeApplicationImpl.DATETIME_PATTERNS);
        Date date = null;
        for (String pattern : allPatterns) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            sdf.setLenient(false);
            try {
                date = sdf.parse(value);
            } catch (ParseException e) {
                continue;
            }
            // The round-trip check rejects partial matches. A datetime string parsed with a
            // date-only pattern ignores the trailing time, but formats back shorter, so the loop
            // moves on to the datetime patterns. A one-digit month parses but formats back with a
            // leading zero and is skipped.
            if (!StringUtils.equals(value, sdf.format(date))) {
                continue;
            }
            if (DATETIME_PATTERNS.contains(pattern)) {
                dateType = "datetime";
            } else {
                dateType = "date";
            }
            break;
        }
        // Text that matches none of the four patterns stops the node with a localized business
        // error instead of building a wrong filter.
        if (StringUtils.isBlank(dateType) || date == null) {
            throw new KDBizException(ResManager.loadKDString("不支持该时间格式。", "RepoNodeApplicationImpl_0", "ai-gai-core"));
        }
        // Equality becomes a two-value range; the other comparators get a single shifted bound.
        if (CompareType.EQUAL.getId().equals(comparator)) {
            // 相等过滤，特殊处理
            handleLongDateEqauls(filterValues, dateType, date);
        } else {
            // For a date value, greater-than and less-or-equal move to the last millisecond of
            // that day, and greater-or-equal and less-than move to its first. Datetime values only
            // have their milliseconds set. Other comparators keep the parsed instant.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            boolean isDate = ("date".equals(dateType));
            if (CompareType.GREATER.getId().equals(comparator) ||
                    CompareType.LESS_OR_EQUAL.getId().equals(comparator)) {
                // 大于直接取最大值，小于等于直接取最大值
                cal.set(Calendar.MILLISECOND, 999);
                // Hours, minutes and seconds are moved only for date values; a datetime already
                // names its second.
                if (isDate) {
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                }
            } else if (CompareType.GREATER_OR_EQUAL.getId().equals(comparator) ||
                    CompareType.LESS.getId().equals(comparator)) {
                // 大于等于直接取最小值，小于直接取最小值
                cal.set(Calendar.MILLISECOND, 0);
                if (isDate) {
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                }
            }
            FilterValue filterValue = new FilterValue();
            // Bounds are written with millisecond precision so the .000 and .999 edges are kept in
            // the filter value.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            filterValue.setValue(sdf.format(cal.getTime()));
            filterValues.add(filterValue);
        }
    }

    /**
     * Adds a start and an end value that bracket the given moment. A date covers its whole day
     * from 00:00:00.000 to 23:59:59.999, and a datetime covers its one second from .000 to .999.
     */
    private void handleLongDateEqauls(List<FilterValue> filterValues, String dateType, Date date) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(date);
        // Milliseconds are set on both ends for either type, because parsed text never carries
        // them.
        startCal.set(Calendar.MILLISECOND, 0);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(date);
        endCal.set(Calendar.MILLISECOND, 999);
        if ("date".equals(dateType)) {
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
        }
        // Start is added before end; the compare id set in parseFilterList expects the two values
        // in this order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        FilterValue startValue = new FilterValue();
        startValue.setValue(sdf.format(startCal.getTime()));
        filterValues.add(startValue);
        FilterValue endValue = new FilterValue();
        endValue.setValue(sdf.format(endCal.getTime()));
        filterValues.add(endValue);
    }
}
