/*
 * Rewrites the conditions of the given Filter in place against the entity's metadata and returns
 * that same object, so callers see the change either way.
 */
package kd.ai.gai.core.nl2filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 基础资料短名称前置处理器：基础资料字段的条件值是名称（文本）时，改为按基础资料的名称匹配
 */
public class BaseDataMatchProcessor implements IFilterPostProcessor {

    @Override
    public Filter postProcess(String entityNumber, Filter filter) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        for (FilterCondition condition : filter.getConditions()) {
            DynamicProperty fieldProperty = mainEntityType.getProperty(condition.getProperty());
            // Example: org = "Sales" on a base-data field becomes org.name = "Sales", while org =
            // "1024" keeps matching by id. Non-string values are left as they are, and so are
            // properties whose lookup gives null, since null fails instanceof.
            if (fieldProperty instanceof BasedataProp && condition.getValue() instanceof String
                    && !((String) condition.getValue()).matches("\\d+")) {
                condition.setProperty(condition.getProperty() + ".name");
            }
        }
        return filter;
    }
}
