/*
 * Computes indicator results defined by gai_agent_indicator records. queryIndicator loads the
 * record, defaults the filter parameter and dispatches by type. Simple and group indicators
 * substitute {{key}} placeholders from params and run the script in MindStackScriptEngine.
 * Composite indicators first query each referenced indicator recursively, then also substitute
 * their values by number. Either way, a script_tag holding a JSON object is taken as the result
 * directly. The result is then stamped with the record's id, number, name, type, formula and form
 * and app numbers. One params map is shared and mutated across the whole recursion.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.aicreator.dto.IndicatorResult;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.enuz.agent.IndicatorTypeEnum;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.mindstack.script.MindStackScriptEngine;
import kd.ai.mindstack.script.adapter.orm.CachedORMScriptBindings;
import kd.ai.mindstack.script.adapter.orm.CachedScriptORM;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class IndicatorService {

    private static final Log log = LogFactory.getLog(IndicatorService.class);

    // 相关常量定义
    private static final String DEFAULT_FILTER = "false";
    /**
     * A key such as org becomes the placeholder {{org}}.
     */
    private static final String PLACEHOLDER_FORMAT = "{{%s}}";

    /**
     * 多个指标查询
     *
     * @param indicatorIdList 指标ID列表
     * @param params          查询参数
     * @return 指标查询结果列表
     */
    public static List<IndicatorResult> queryIndicatorList(List<Long> indicatorIdList, Map<String, String> params) {
        // A null or empty id list yields an empty list. A failing id is logged and skipped, so the
        // result can be shorter than the input and positions no longer line up with ids.
        List<IndicatorResult> indicatorResultList = new ArrayList<>(indicatorIdList == null ? 0 : indicatorIdList.size());

        if (CollectionUtils.isNotEmpty(indicatorIdList)) {
            for (Long indicatorId : indicatorIdList) {
                try {
                    IndicatorResult indicatorResult = queryIndicator(indicatorId, params);
                    indicatorResultList.add(indicatorResult);
                } catch (Exception e) {
                    // 单个指标查询失败不影响其他指标
                    log.info("Failed to query indicator: " + indicatorId, e);
                }
            }
        }

        return indicatorResultList;
    }

    /**
     * 指标查询主方法
     *
     * @param indicatorId 指标ID
     * @param params      查询参数
     * @return 指标查询结果
     */
    public static IndicatorResult queryIndicator(long indicatorId, Map<String, String> params) {
        try {
            // 加载指标对象
            DynamicObject indicatorDo = BusinessDataServiceHelper.loadSingle(indicatorId, "gai_agent_indicator");
            // 指标类型：复合，简单，分组
            String type = indicatorDo.getString("type");

            // 设置默认过滤参数
            String filter = params.get("filter");
            // This writes into the caller's map: an empty filter becomes "false" and stays there
            // for later calls and for referenced indicators. So params must be mutable whenever
            // filter is empty.
            if (org.apache.commons.lang3.StringUtils.isEmpty(filter)) {
                params.put("filter", DEFAULT_FILTER);
            }

            // 查询指标
            IndicatorResult indicatorResult = processIndicatorByType(indicatorDo, type, params);

            // 设置指标结果的基本属性
            enrichIndicatorResult(indicatorResult, indicatorDo);

            return indicatorResult;
        } catch (Exception e) {
            String errorMsg = "failed to query indicator: " + indicatorId;
            log.error(errorMsg, e);
            // Any failure, such as a script error, is rethrown with the id. Each nesting level
            // wraps it again, and one failing reference fails the whole composite, unlike
            // queryIndicatorList, which skips it.
            throw new RuntimeException(errorMsg, e);
        }
    }

    /**
     * 根据指标类型处理指标
     */
    private static IndicatorResult processIndicatorByType(DynamicObject indicatorDo, String type,
                                                          Map<String, String> params) {
        if (IndicatorTypeEnum.SIMPLE.getKey().equalsIgnoreCase(type) || IndicatorTypeEnum.GROUP.getKey()
                .equalsIgnoreCase(type)) {
            return processSimpleOrGroupIndicator(indicatorDo, params);
        } else if (IndicatorTypeEnum.COMPOSITE.getKey().equalsIgnoreCase(type)) {
            return processCompositeIndicator(indicatorDo, params);
        } else {
            // An unknown type returns an empty result, which enrichIndicatorResult still fills
            // with the record's metadata.
            log.warn("Unknown indicator type: " + type);
            return new IndicatorResult();
        }
    }

    /**
     * 处理简单或分组指标
     */
    private static IndicatorResult processSimpleOrGroupIndicator(DynamicObject indicatorDo,
                                                                 Map<String, String> params) {
        String script = indicatorDo.getString("script_tag");

        // A script_tag that parses as a JSON object is a fixed result; params are not applied to
        // it.
        if (StrUtils.isValidJSONObject(script)) {
            return JSONObject.parseObject(script, IndicatorResult.class);
        }

        String processedScript = replacePlaceholders(script, params);
        return executeScript(processedScript);
    }

    /**
     * 处理复合指标
     */
    private static IndicatorResult processCompositeIndicator(DynamicObject indicatorDo, Map<String, String> params) {
        // 获取被引用的指标列表
        DynamicObjectCollection refindicatorDoc = indicatorDo.getDynamicObjectCollection("refindicator");

        // 递归查询被引用的指标
        List<IndicatorResult> refIndicatorResults = new ArrayList<>(refindicatorDoc.size());
        List<String> refIndicatorIds = new ArrayList<>(refindicatorDoc.size());

        for (DynamicObject refindicatorDo : refindicatorDoc) {
            // The referenced indicator is read by property index 1 of each entry row, not by name,
            // so reordering that entry's properties changes what is read.
            long refId = (long) refindicatorDo.getDynamicObject(1).getPkValue();
            refIndicatorIds.add(String.valueOf(refId));
            // 递归查询
            IndicatorResult refResult = queryIndicator(refId, params);
            refIndicatorResults.add(refResult);
        }

        String script = indicatorDo.getString("script_tag");
        IndicatorResult result;

        if (StrUtils.isValidJSONObject(script)) {
            result = JSONObject.parseObject(script, IndicatorResult.class);
        } else {
            String processedScript = replaceScriptPlaceholders(script, params, refIndicatorResults);
            result = executeScript(processedScript);
        }
        // Reference ids are stored as strings in entry order, also for results parsed from a JSON
        // script_tag.
        result.setRefIndicators(refIndicatorIds);
        return result;
    }

    /**
     * 替换脚本中的占位符
     */
    private static String replaceScriptPlaceholders(String script, Map<String, String> params,
                                                    List<IndicatorResult> indicators) {
        // 先替换普通参数
        String processedScript = replacePlaceholders(script, params);

        // 再替换指标值
        for (IndicatorResult indicator : indicators) {
            // Going through String.valueOf and BigDecimal writes the value in plain notation. For
            // example, an indicator numbered rev with value 1.5E7 turns {{rev}} into 15000000.
            // Params are replaced first, so a param key equal to an indicator number takes
            // precedence.
            BigDecimal value = new BigDecimal(String.valueOf(indicator.getValue()));
            String placeholder = String.format(PLACEHOLDER_FORMAT, indicator.getNumber());
            processedScript = org.apache.commons.lang3.StringUtils
                    .replace(processedScript, placeholder, value.toPlainString());
        }

        return processedScript;
    }

    /**
     * 替换通用占位符
     */
    private static String replacePlaceholders(String script, Map<String, String> params) {
        String result = script;
        // With commons-lang3 replace, a null script stays null and a null value leaves its
        // placeholder in the text.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String placeholder = String.format(PLACEHOLDER_FORMAT, entry.getKey());
            result = org.apache.commons.lang3.StringUtils.replace(result, placeholder, entry.getValue());
        }
        return result;
    }

    /**
     * 执行脚本并返回结果
     */
    private static IndicatorResult executeScript(String script) {
        // A new engine is created per call. Only a LinkedHashMap result is mapped, through a JSON
        // round trip, to IndicatorResult; any other return, including null, gives an empty result.
        MindStackScriptEngine engine = MindStackScriptEngine.create();
        Object result = engine.execute(script);

        if (result instanceof LinkedHashMap) {
            return JSONObject.parseObject(JSONObject.toJSONString(result), IndicatorResult.class);
        }

        return new IndicatorResult();
    }

    /**
     * 丰富指标结果的基本属性
     */
    private static void enrichIndicatorResult(IndicatorResult result, DynamicObject indicatorDo) {
        // Form and app are the numbers of the linked entity and its bizappid. Without an entity,
        // both stay unset.
        DynamicObject entityDo = indicatorDo.getDynamicObject("entity");

        result.setId(String.valueOf(indicatorDo.getPkValue()));

        if (entityDo != null) {
            result.setFormId(entityDo.getString("number"));

            DynamicObject appDo = entityDo.getDynamicObject("bizappid");
            result.setAppId(appDo != null ? appDo.getString("number") : null);
        }

        result.setType(indicatorDo.getString("type"));
        result.setNumber(indicatorDo.getString("number"));
        result.setName(indicatorDo.getString("name"));
        result.setFormula(indicatorDo.getString("formula"));
    }

    /**
     * 清理指标缓存
     */
    public static void clearIndicatorCache(Context context) {
        // Only contexts with a positive report-generation agent id clear the ORM script cache,
        // which is keyed by the chat session id.
        if (context.getReportGenAgentId() > 0) {
            CachedScriptORM cachedScriptORM = CachedORMScriptBindings.create(context.getChatSessionId());
            cachedScriptORM.clearAllCache();
        }
    }
}
