/*
 * Turns a filter condition serialized as JSON into a QFilter for the given entity by building it
 * through FilterBuilder against the cached entity metadata.
 */
package kd.ai.gai.core.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 实体相关工具类
 */
public class EntityUtils {

    /**
     * 过滤器 Json转换为QFilter
     *
     * @param entityId   实体ID
     * @param filterJson 过滤器Json
     * @return 过滤器器
     */
    public static QFilter transFilterJson2QFilter(String entityId, String filterJson) {
        QFilter qFilter = null;
        // A null or empty filterJson returns null rather than an empty filter, so callers must
        // handle null.
        if (StringUtils.isNotEmpty(filterJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
            // buildFilter must run before getQFilter, which reads the built result.
            filterBuilder.buildFilter();
            qFilter = filterBuilder.getQFilter();
        }
        return qFilter;
    }
}
