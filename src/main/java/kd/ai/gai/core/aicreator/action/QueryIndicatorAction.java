/*
 * Fetches analysis results for a list of indicator ids, pushes them to the chat session and
 * records them in the indicator history table. invokeAction resolves the session Context from
 * FlowCacheData by chatSessionId, queries the results, sends them with PushMsgService, then calls
 * saveIndicatorHistory and returns the results as JSON under indicatorList. History is written as
 * an upsert keyed by chatTraceId plus indicator id; any failure there is only logged and does not
 * change the returned output.
 */
package kd.ai.gai.core.aicreator.action;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.aicreator.dto.IndicatorResult;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.IndicatorService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询指标分析结果
 *
 */
public class QueryIndicatorAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(QueryIndicatorAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        logger.info("map : {}", JSONObject.toJSONString(map));
        String chatSessionId = map.getOrDefault("chatSessionId", "");
        // The input must be a JSON array of numeric ids; the default "[]" yields an empty id list.
        String indicator = map.getOrDefault("indicator", "[]");
        Context context = FlowCacheData.getContext(chatSessionId);
        List<Long> indicatorIdList = JSONObject.parseArray(indicator, Long.class);
        List<IndicatorResult> indicatorResultList = IndicatorService.queryIndicatorList(indicatorIdList, map);
        // Results are pushed before they are persisted, so a failed history save never stops the
        // message to the session.
        PushMsgService.pushIndicatorList(context, indicatorResultList);
        saveIndicatorHistory(context, indicatorResultList);
        Map<String, String> mapOutput = new HashMap<>(1);
        mapOutput.put("indicatorList", JSONObject.toJSONString(indicatorResultList));
        return mapOutput;
    }

    /**
     * 持久化指标计算结果到指标计算历史表（gai_rg_indicator_his），
     * 已存在相同 chattraceid + indicator 的记录时更新，否则新建
     *
     * @param context  AI 会话上下文（需包含 chatTraceId）
     * @param indicators 指标结果列表
     */
    private void saveIndicatorHistory(Context context, List<IndicatorResult> indicators) {
        // Nothing is persisted without a context or with no results, and the output is returned
        // unchanged.
        if (context == null || indicators == null || indicators.isEmpty()) {
            return;
        }

        // 获取 chatTraceId（业务标识，区别于主键 id）
        String chatTraceId = context.getChatTraceId();
        if (StringUtils.isEmpty(chatTraceId)) {
            return;
        }

        try {
            // 获取表单元数据
            DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(GaiFormIdEnum.GAI_RG_INDICATOR_HIS.getId());

            // 批量保存列表
            List<DynamicObject> toSave = new ArrayList<>(indicators.size());

            // Results that are null or have an empty id are skipped rather than saved.
            for (IndicatorResult result : indicators) {
                if (result == null || StringUtils.isEmpty(result.getId())) {
                    continue;
                }

                // A non-numeric id throws NumberFormatException, which lands in the outer catch
                // and abandons the whole batch, so no rows from this call are saved.
                long indicatorId = Long.parseLong(result.getId());
                String indicatorJson = JSONObject.toJSONString(result);

                // 先查询是否已存在相同 chattraceid + indicator 的记录
                DynamicObject existDo = BusinessDataServiceHelper.loadSingle(
                        GaiFormIdEnum.GAI_RG_INDICATOR_HIS.getId(),
                        new QFilter[]{
                                new QFilter("chattraceid", "=", chatTraceId)
                                        .and("indicator", "=", indicatorId)
                        }
                );

                // One lookup runs per indicator before anything is saved, so a duplicate id within
                // the same list finds the same stored state each time; if no row exists yet, both
                // entries produce new records.
                if (existDo != null) {
                    // 已存在，更新指标列表字段
                    existDo.set("indicatorlist_tag", indicatorJson);
                    // Only indicatorlist_tag is overwritten on an existing row; its other fields
                    // keep their stored values.
                    toSave.add(existDo);
                } else {
                    // 不存在，新建记录
                    DynamicObject newDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_RG_INDICATOR_HIS.getId());
                    newDo.set("chattraceid", chatTraceId);
                    newDo.set("indicator", indicatorId);
                    newDo.set("indicatorlist_tag", indicatorJson);
                    toSave.add(newDo);
                }
            }

            // All new and updated rows are written in a single save call; when every result was
            // skipped, no save is issued.
            if (!toSave.isEmpty()) {
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            // 仅记录日志，不影响主流程
            logger.error("saveIndicatorHistory failed for chatTraceId={}", chatTraceId, e);
        }
    }
}
