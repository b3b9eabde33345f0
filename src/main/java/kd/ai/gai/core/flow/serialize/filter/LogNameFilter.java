/*
 * Renames JSON properties during fastjson serialization. It asks TruncateFactory for a tool that
 * matches the value's runtime class and lets that tool change the name, for example to mark a
 * shortened list.
 */
package kd.ai.gai.core.flow.serialize.filter;

import com.alibaba.fastjson.serializer.NameFilter;

import kd.ai.gai.core.flow.serialize.truncate.IJsonTruncationTool;
import kd.ai.gai.core.flow.serialize.truncate.TruncateFactory;

public class LogNameFilter implements NameFilter {

    @Override
    public String process(Object o, String propertyName, Object value) {
        // Null values or names, and types without a tool, keep their name unchanged.
        if (value == null || propertyName == null) {
            return propertyName;
        }
        IJsonTruncationTool truncationTool = TruncateFactory.getTruncationTool(value.getClass());
        if (truncationTool == null) {
            return propertyName;
        }
    
        return truncationTool.truncateName(o, propertyName, value);
    }
}
