/*
 * Runs a search plan against the data sources bound to a report outline and returns the best
 * matches as JSON under outputList. invokeAction loads the outline's datasourceconfig and groups
 * plan entries by repoId. For repoType "universal" it searches each configured knowledge base
 * through KmServiceHelper; for "meta" it searches each configured entity's vector store through
 * VectorService. Either branch may first build a label filter from a saved FilterCondition, whose
 * values replaceReferenceValue overwrites from the caller's filter array using getFilterJo. All
 * hits are pooled, sorted with KmServiceHelper.compareResults, cut to topK and converted into
 * result items.
 */
package kd.ai.gai.core.aicreator.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.MetaRepoConfig;
import kd.ai.gai.core.engine.flow.UniversalRepoConfig;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.KmServiceHelper;
import kd.ai.gai.core.repo.result.UniversalRepoResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报告生成检索action
 *
 */
public class ReportGenRetrievalAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(ReportGenRetrievalAction.class);

    @Override
    @SuppressWarnings({"rawtypes","unchecked"})
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        logger.info("map : {}", JSONObject.toJSONString(map));
        // This stays empty when the search plan is empty, because the whole retrieval block is
        // then skipped.
        String outputList = "";
        // 大纲id
        long outlineId = Long.parseLong(map.getOrDefault("outlineId", "0"));
        // 检索计划
        String searchPlan = map.getOrDefault("searchPlan", "[]");
        JSONArray searchPlanJa = JSONArray.parseArray(searchPlan);
        String filterStr = map.get("filter");
        // With no plan entries, no query is run and outputList is returned as an empty string.
        if (!searchPlanJa.isEmpty()) {
            // 1. 根据大纲id查询当前大纲绑定的数据源
            DynamicObjectCollection outlineDoc = QueryServiceHelper.query(
                    GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId(),
                    "id,gai_agent_report_outline.id,gai_agent_report_outline.outlinecfg_tag",
                    new QFilter("gai_agent_report_outline.id", "=", outlineId).toArray());

            // Only the first matching row's outline config is used; when no row matches, the
            // config becomes an empty object and no data source is searched.
            String outlineCfg = outlineDoc != null && !outlineDoc.isEmpty() ?
                    outlineDoc.get(0).getString("gai_agent_report_outline.outlinecfg_tag") : "";
            JSONObject outlineCfgJo = StringUtils.isNotEmpty(outlineCfg) ? JSONObject.parseObject(outlineCfg) : new JSONObject();
            // The datasourceconfig value may be absent; the check below then leaves the result
            // empty, and the items of a fresh result are serialised.
            JSONObject datasourceConfigJo = outlineCfgJo.getJSONObject("datasourceconfig");
            // 把检索计划按照知识库id进行分组，便于检索时进行匹配
            Map<String, List<Object>> repoIdSearchPlanJoListMap = searchPlanJa.stream()
                    .collect(Collectors.groupingBy(item -> ((JSONObject) item).getString("repoId")));
            // The grouping above keys each plan entry, which must be a JSON object, by its repoId
            // string. An entry without repoId maps to a null key, which Collectors.groupingBy
            // rejects with a NullPointerException.
            UniversalRepoResult result = new UniversalRepoResult();
            // Hits from every repository and every query are pooled here before one overall sort
            // and cut.
            List<VectorResult> vectorResults = new ArrayList<>(10);
            if (datasourceConfigJo != null && !datasourceConfigJo.isEmpty()) {
                String repoType = datasourceConfigJo.getString("repoType");
                // 检索配置
                JSONObject retrievalConfigJo = datasourceConfigJo.getJSONObject("retrievalConfig");
                // These defaults apply when retrievalConfig is absent: top 3, no similarity
                // threshold and no rerank. In that case topK and similarity are not set on the
                // result object.
                int topK = 3;
                BigDecimal similarity = new BigDecimal("0.00");
                String rerankModelNumber = "";
                String EMPTY_QUERY = "";
                boolean reRank;
                if (retrievalConfigJo != null) {
                    topK = (Integer) retrievalConfigJo.getOrDefault("topK", 3);
                    BigDecimal similarityValue = retrievalConfigJo.getBigDecimal("similarity");
                    similarity = similarityValue != null ? similarityValue : new BigDecimal("0.00");
                    // getBooleanValue returns false when reRank is missing.
                    reRank = retrievalConfigJo.getBooleanValue("reRank");
                    rerankModelNumber = retrievalConfigJo.getString("rerankModelNumber");
                    result.setTopK(topK);
                    result.setSimilarity(similarity.floatValue());
                } else {
                    reRank = false;
                }
                // 2. 根据绑定的数据源，进一步检索内容
                if (StringUtils.equals("universal", repoType)) {
                    // 2.1 知识库检索
                    JSONArray universalRepoConfigsJa = datasourceConfigJo.getJSONArray("universalRepoConfigs");
                    if (universalRepoConfigsJa == null || universalRepoConfigsJa.isEmpty()) {
                        // 未配置知识库，不检索
                    } else {
                        List<UniversalRepoConfig> repoConfigs = universalRepoConfigsJa.toJavaList(UniversalRepoConfig.class);
                        for (UniversalRepoConfig config : repoConfigs) {
                            // The numeric knowledge-base id is turned into a string so it can
                            // match the repoId text of the plan; for example, id 123 matches a
                            // plan entry with repoId "123".
                            String repoId = String.valueOf(config.getKmManagerId());
                            // Knowledge bases with no plan entry are logged and skipped, so only
                            // repositories named by the plan are queried.
                            if (!repoIdSearchPlanJoListMap.containsKey(repoId)) {
                                logger.info("不检索知识库：{} - {}", config.getKmManagerId(), JSONObject.toJSONString(repoIdSearchPlanJoListMap.keySet()));
                                continue;
                            }
                            List<Object> repoIdSearchPlanJoList = repoIdSearchPlanJoListMap.get(repoId);
                            if (repoIdSearchPlanJoList == null || repoIdSearchPlanJoList.isEmpty()) {
                                // 无检索计划，不检索
                            } else {
                                for (Object object : repoIdSearchPlanJoList) {
                                    JSONObject searchPlanJo = (JSONObject) object;
                                    String query = searchPlanJo.getString("query");
                                    /* 2，开始检索 */
                                    // 是否配置了标签过滤
                                    boolean enableLabelFilter = config.isEnableLabelFilter();
                                    // 标签过滤类型
                                    String labelFilterType = config.getLabelFilterType();
                                    // 标签过滤字符串
                                    String labelFilterStr = config.getLabelFilterStr();
                                    String priority = config.getPriority();
                                    QFilter filter = null;
                                    // A filter is built only when label filtering is enabled, the
                                    // type is "custom" and a filter string is saved; any other
                                    // type runs the search unfiltered.
                                    if (enableLabelFilter) {
                                        if ("custom".equals(labelFilterType)) {
                                            // 自定义过滤
                                            if (StringUtils.isNotBlank(labelFilterStr)) {
                                                FilterCondition filterCondition = SerializationUtils.fromJsonString(labelFilterStr, FilterCondition.class);
                                                // When the caller supplied a filter array, its
                                                // values overwrite the saved condition's values
                                                // before the condition is turned into a query
                                                // filter.
                                                if (StringUtils.isNotEmpty(filterStr)) {
                                                    JSONArray filterJa = JSONArray.parseArray(filterStr);
                                                    // 使用上游传入的筛选条件组装标签过滤
                                                    replaceReferenceValue(filterCondition,filterJa);
                                                }
                                                // FilterBuilder resolves the condition's fields
                                                // against this knowledge base's entity metadata to
                                                // produce the QFilter.
                                                FilterBuilder filterBuilder = new FilterBuilder(
                                                        EntityMetadataCache.getDataEntityType(config.getKmEntityNumber()),
                                                        filterCondition);
                                                filterBuilder.buildFilter();
                                                filter = filterBuilder.getQFilter();
                                            }
                                        }
                                    }
                                    // An empty list means the retrieval applies no label
                                    // restriction.
                                    List<QFilter> filterList = enableLabelFilter && filter != null ? Collections.singletonList(filter) : new ArrayList<>(0);
                                    // Each plan query is searched only in this knowledge base,
                                    // with the configured match priority, topK, threshold and
                                    // rerank settings.
                                    List<VectorResult> retrietalResult = KmServiceHelper.retrievalWithFilter(query, Collections.singletonList(config.getKmManagerId()), priority, topK, similarity.floatValue(), reRank, rerankModelNumber, filterList);
                                    // The fallback runs at most once per query and keeps the same
                                    // filters and topK; its hits are pooled like any others.
                                    if ((StringUtils.equals(priority, "Q_ONLY") || StringUtils.equals(priority, "QA_ONLY")) && CollectionUtils.isEmpty(retrietalResult)) {
                                        // 如果仅匹配问题检索不到，则切换为文本+问答，且匹配阈值为0
                                        retrietalResult = KmServiceHelper.retrievalWithFilter(query, Collections.singletonList(config.getKmManagerId()), "TEXT_QA", topK, 0f, reRank, rerankModelNumber, filterList);
                                    }
                                    vectorResults.addAll(retrietalResult);
                                }
                            }
                        }
                    }
                } else if (StringUtils.equals("meta", repoType)) {
                    // 2.2 元数据检索
                    JSONArray metaRepoConfigsJa = datasourceConfigJo.getJSONArray("metaRepoConfigs");
                    // In the meta branch, plan entries are keyed directly by the entity number in
                    // metaId, with no number-to-string conversion.
                    List<MetaRepoConfig> repoConfigs = metaRepoConfigsJa.toJavaList(MetaRepoConfig.class);
                    for (MetaRepoConfig config : repoConfigs) {
                        String entityNumber = config.getMetaId();
                        // Entities with no plan entry are logged and skipped, the same rule as in
                        // the knowledge-base branch.
                        if (!repoIdSearchPlanJoListMap.containsKey(config.getMetaId())) {
                            logger.info("不检索知识库：{} - {}", config.getMetaId(), JSONObject.toJSONString(repoIdSearchPlanJoListMap.keySet()));
                            continue;
                        }
                        List<Object> repoIdSearchPlanJoList = repoIdSearchPlanJoListMap.get(entityNumber);
                        if (repoIdSearchPlanJoList == null || repoIdSearchPlanJoList.isEmpty()) {
                            // 无检索计划，不检索
                        } else {
                            for (Object object : repoIdSearchPlanJoList) {
                                JSONObject searchPlanJo = (JSONObject) object;
                                String query = searchPlanJo.getString("query");
                                // 是否配置了标签过滤
                                boolean enableLabelFilter = config.isEnableLabelFilter();
                                // 标签过滤类型
                                String labelFilterType = config.getLabelFilterType();
                                // 标签过滤字符串
                                String labelFilterStr = config.getLabelFilterStr();
                                QFilter filter = null;
                                if (enableLabelFilter) {
                                    if ("custom".equals(labelFilterType)) {
                                        // 自定义过滤
                                        if (StringUtils.isNotBlank(labelFilterStr)) {
                                            FilterCondition filterCondition = SerializationUtils.fromJsonString(labelFilterStr, FilterCondition.class);
                                            if (StringUtils.isNotEmpty(filterStr)) {
                                                JSONArray filterJa = JSONArray.parseArray(filterStr);
                                                // 使用上游传入的筛选条件组装标签过滤
                                                replaceReferenceValue(filterCondition,filterJa);
                                            }
                                            // Here the condition is resolved against the metadata
                                            // entity itself, since metaId is also the entity
                                            // number.
                                            FilterBuilder filterBuilder = new FilterBuilder(
                                                    EntityMetadataCache.getDataEntityType(config.getMetaId()),
                                                    filterCondition);
                                            filterBuilder.buildFilter();
                                            filter = filterBuilder.getQFilter();
                                        }
                                    }
                                }
                                List<QFilter> filterList = enableLabelFilter && filter != null ? Collections.singletonList(filter) : new ArrayList<>(0);
                                // A vector service is created per query, using the embedding model
                                // from that entity's split config.
                                SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
                                VectorService vectorService = VectorService.create(splitConfig.getDynamicEmbeddingModel());
                                // This search uses only topK; the similarity threshold, rerank and
                                // the Q_ONLY fallback of the knowledge-base branch do not apply
                                // here.
                                List<VectorResult> retrietalResult = vectorService.search(Collections.singletonList(entityNumber), filterList, query, topK);
                                vectorResults.addAll(retrietalResult);
                            }
                        }
                    }
                }
                // 3. 对检索结果排序并截取前topK条
                List<VectorResult> sortedResult = vectorResults.stream()
                        .sorted((a, b) -> KmServiceHelper.compareResults(a, b, reRank))
                        .limit(topK)
                        .collect(Collectors.toList());
                // The sort and cut above apply to the pool as a whole. For example, with topK 3
                // and two repositories each returning 3 hits, 6 hits are sorted and only the best
                // 3 are kept. They are then converted with an empty query string.
                result.convertToItems(KmServiceHelper.convertResult(
                        EMPTY_QUERY, "", "", topK, similarity.floatValue(), reRank, rerankModelNumber, sortedResult));
            }
            outputList = JSONObject.toJSONString(result.getItems());
        }
        // The outputList key is always present, even when retrieval was skipped.
        Map<String, String> mapOutput = new HashMap<>(1);
        mapOutput.put("outputList", outputList);
        return mapOutput;
    }

    /**
     * Returns the first entry of the caller's filter array whose id text equals the given id, or
     * an empty object when there is none, so a later getJSONArray("value") yields null instead of
     * failing.
     */
    private JSONObject getFilterJo(JSONArray filterJa, String id) {
        if (filterJa != null && !filterJa.isEmpty()) {
            for (int i = 0; i < filterJa.size(); i++) {
                JSONObject filterJo = filterJa.getJSONObject(i);
                if (filterJo != null && filterJo.containsKey("id") && filterJo.getString("id").equals(id)) {
                    return filterJo;
                }
            }
        }
        return new JSONObject();
    }

    /**
     * Rewrites the saved filter rows in place from the caller's filter array. For each row whose
     * first value is not blank, the field name with "lbl_" removed is used as the lookup id; for
     * example, lbl_region looks up the entry with id "region". For compare types "17" (contains)
     * and "1" (equals), the row's values are replaced by one FilterValue per element of that
     * entry's value array. Rows of other types pass through unchanged.
     */
    private void replaceReferenceValue(FilterCondition filterCondition, JSONArray filterJa) {
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        List<SimpleFilterRow> newFilterRows = new ArrayList<>(filterRows.size());
        for (SimpleFilterRow filterRow : filterRows) {
            String compareType = filterRow.getCompareType();
            String fieldName = filterRow.getFieldName();
            // Every row is expected to hold at least one value; only the first is inspected.
            FilterValue filterValue = filterRow.getValue().get(0);
            String filterValueStr = filterValue.getValue().toString();
            if (StringUtils.isNotBlank(filterValueStr)) {
                // replace removes every occurrence of "lbl_" in the field name, not only a leading
                // one.
                String referenceParam = fieldName.replace("lbl_", "");
                JSONObject filterJo = getFilterJo(filterJa, referenceParam);
                JSONArray valueJa = filterJo.getJSONArray("value");
                if (compareType.equalsIgnoreCase("17")) {
                    // 包含
                    List<FilterValue> filterValueList = new ArrayList<>(1);
                    if (valueJa == null || valueJa.isEmpty()) {
                        // This continue also skips the add at the end of the loop, so a row whose
                        // caller entry has no values is dropped from the condition rather than
                        // kept with its saved value.
                        continue;
                    }
                    for (Object value : valueJa) {
                        // Each element must be a JSON object; its "value" is copied as-is under a
                        // freshly generated id.
                        JSONObject valueJo = (JSONObject)value;
                        FilterValue fvalue = new FilterValue();
                        fvalue.setId(ID.genStringId());
                        fvalue.setValue(valueJo.get("value"));
                        filterValueList.add(fvalue);
                    }
                    filterRow.setValue(filterValueList);
                } else if (compareType.equalsIgnoreCase("1")) {
                    // 等于
                    List<FilterValue> filterValueList = new ArrayList<>(1);
                    if (valueJa == null || valueJa.isEmpty()) {
                        // As with "17", an equals row with no caller values is removed from the
                        // condition.
                        continue;
                    }
                    for (Object value : valueJa) {
                        JSONObject valueJo = (JSONObject)value;
                        FilterValue fvalue = new FilterValue();
                        fvalue.setId(ID.genStringId());
                        fvalue.setValue(valueJo.get("value"));
                        filterValueList.add(fvalue);
                    }
                    filterRow.setValue(filterValueList);
                }
            }
            newFilterRows.add(filterRow);
        }
        // Installing the new list makes the dropped rows disappear from the condition that
        // FilterBuilder later turns into a query filter.
        filterCondition.setFilterRow(newFilterRows);
    }
}
