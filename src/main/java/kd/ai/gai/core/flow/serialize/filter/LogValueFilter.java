/*
 * Shortens property values during fastjson serialization by handing strings and lists to the tool
 * TruncateFactory picks. Any other value passes through unchanged.
 */
package kd.ai.gai.core.flow.serialize.filter;

import com.alibaba.fastjson.serializer.ValueFilter;

import kd.ai.gai.core.flow.serialize.truncate.IJsonTruncationTool;
import kd.ai.gai.core.flow.serialize.truncate.TruncateFactory;

public class LogValueFilter implements ValueFilter {

    @Override
    public Object process(Object o, String propertyName, Object value) {
        // A null value or property name skips lookup, so TruncateFactory never gets a null class.
        if (value == null || propertyName == null) {
            return value;
        }
        IJsonTruncationTool truncationTool = TruncateFactory.getTruncationTool(value.getClass());
        if (truncationTool == null) {
            return value;
        }
    
        return truncationTool.truncateValue(o, propertyName, value);
    }
}
