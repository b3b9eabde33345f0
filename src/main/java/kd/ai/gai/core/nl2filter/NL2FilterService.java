/*
 * Turns a model's JSON answer into filter conditions and loads matching business data with them.
 * parseFilter takes the bracketed JSON array out of free text and wraps the parsed conditions in a
 * Filter. The filtering queryData runs postProcessFilter (base-data matching, then date parsing)
 * and then convertFilter, which builds one QFilter per condition. When asked, it appends the
 * user's data-permission filter before loading. The overload that takes a QFilter array skips all
 * processing and loads directly.
 */
package kd.ai.gai.core.nl2filter;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 根据用户的自然语言查询最简过滤条件
 *
 **/
public class NL2FilterService {

    private final static Log LOG = LogFactory.getLog(NL2FilterService.class);

    public static final ErrorCode JSON_FORMAT_ERROR = new ErrorCode("gai.json_format_error",
            ResManager.loadKDString("错误的JSON格式", "NL2FilterService_0", "ai-gai-core"));


    /**
     * 查询数据
     *
     * @param entityNumber 实体标识
     * @param selectProperties 请求字段，支持多个
     * @param filter 过滤条件集合
     * @param isPermission 为"true"时追加数据权限过滤
     * @return 查询结果
     */
    public DynamicObject[] queryData(String entityNumber, String selectProperties, Filter filter, String isPermission) {

        // 前置处理
        filter = postProcessFilter(entityNumber, filter);
        // 数据查询
        QFilter[] qFilters = convertFilter(filter).toArray(new QFilter[0]);

        // 数据权限过滤
        long userId = RequestContext.get().getCurrUserId();
        // The permission filter is looked up on every call, but it is used only when the flag is
        // exactly "true". A null flag or "TRUE" skips it.
        MainEntityType met = MetadataServiceHelper.getDataEntityType(entityNumber);
        QFilter permissionFilter = PermissionServiceHelper.getDataPermission(userId, met.getAppId(), entityNumber);
        if ("true".equals(isPermission) && permissionFilter != null) {
            // The array is copied one slot larger and the permission filter goes in the last slot.
            // With two converted conditions, the new array has length 3 and the permission filter
            // sits at index 2.
            QFilter[] newQFilters = Arrays.copyOf(qFilters, qFilters.length + 1);
            newQFilters[newQFilters.length -1] = permissionFilter;
            return BusinessDataServiceHelper.load(entityNumber, selectProperties, newQFilters);
        }

        return BusinessDataServiceHelper.load(entityNumber, selectProperties, qFilters);
    }

    public Filter parseFilter(String entityNumber, String llmJSONResult) {

        // 将生成的JSON解析成Filter对象
        if (StringUtils.isEmpty(llmJSONResult)) {
            LOG.warn("参数为空");
            // Empty or null input gives a null Filter instead of an exception, so callers must
            // check before using the result.
            return null;
        }

        // 结果可能会有非json, 截取json
        int startIndex = llmJSONResult.indexOf('[');
        int lastIndex  = llmJSONResult.lastIndexOf(']');
        // This rejects text with no '[' at all, and text where the last ']' comes before the first
        // '['. The minimal "[]" passes and gives an empty condition list.
        if (startIndex < 0 || lastIndex < startIndex + 1) {
            throw new KDBizException(JSON_FORMAT_ERROR, llmJSONResult);
        }
        List<FilterCondition> conditions;
        try {
            // Any parsing failure is logged and rethrown as JSON_FORMAT_ERROR carrying the full
            // original text, not just the cut-out part.
            conditions = JSONArray.parseArray(llmJSONResult.substring(startIndex, lastIndex + 1), FilterCondition.class);
        } catch (Exception e) {
            LOG.error(e);
            throw new KDBizException(JSON_FORMAT_ERROR, llmJSONResult);
        }
        Filter filter = new Filter();
        filter.setConditions(conditions);

        return filter;
    }

    /**
     * Base-data matching runs before date parsing, and each processor receives the filter returned
     * by the one before it.
     */
    public Filter postProcessFilter(String entityNumber, Filter filter) {

        // 基础资料短名称
        IFilterPostProcessor baseDataProcessor = new BaseDataMatchProcessor();
        Filter processedFilter = baseDataProcessor.postProcess(entityNumber, filter);

        // 日期处理
        DateProcessor dateProcessor = new DateProcessor();
        processedFilter = dateProcessor.postProcess(entityNumber, processedFilter);

        return processedFilter;
    }

    /**
     * 查询数据
     *
     * @param entityNumber 实体标识
     * @param selectProperties 请求字段，支持多个
     * @param filter 过滤条件集合
     * @return 查询结果
     */
    public DynamicObject[] queryData(String entityNumber, String selectProperties, QFilter[] filter) {
        // 数据查询
        return BusinessDataServiceHelper.load(entityNumber, selectProperties, filter);
    }

    /**
     * 将Filter对象转换为QFilter对象
     *
     * @param filter 过滤条件集合
     * @return QFilter列表
     */
    public List<QFilter> convertFilter(Filter filter) {
        List<QFilter> filters = new ArrayList<>(filter.getConditions().size());

        for (FilterCondition condition : filter.getConditions()) {
            // Operator and value are passed through as they are, so a value the date processor
            // replaced with a Date reaches the QFilter as a Date.
            filters.add(new QFilter(condition.getProperty(), condition.getOperator(), condition.getValue()));
        }

        return filters;
    }

}
