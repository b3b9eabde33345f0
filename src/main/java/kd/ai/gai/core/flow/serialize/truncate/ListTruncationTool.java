/*
 * Shortens lists for serialized logs. The value side copies the list, keeps at most 100 elements
 * and shortens each String element with StringTruncationTool. The name side adds a count suffix
 * when elements were dropped. Both sides use the same cap, so the name always matches what the
 * value keeps.
 */
package kd.ai.gai.core.flow.serialize.truncate;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ListTruncationTool implements IJsonTruncationTool<List<?>> {

    private static final int MAX_LENGTH = 100;

    private int getTruncateListSize(List<?> list) {
        return Math.min(list.size(), MAX_LENGTH);
    }

    @Override
    public List<?> truncateValue(Object o, String propertyName, List<?> value) {
        // The copy keeps the caller's list untouched, because elements are replaced through the
        // iterator below.
        List<?> newValue = new ArrayList<>(value);
        int truncateListSize = getTruncateListSize(newValue);
        if (newValue.size() != truncateListSize) {
            // For 250 elements this keeps indexes 0 to 99, as a view of the copy rather than of
            // the source list.
            newValue = newValue.subList(0, truncateListSize);
        }
    
        // 内部元素为String类型时再尝试截断
        StringTruncationTool stringTruncationTool = new StringTruncationTool();
        // The unchecked cast allows set() on a wildcard list, and writes through the sublist land
        // in the copy.
        List<Object> tempValue = (List<Object>) newValue;
        ListIterator<Object> listIterator = tempValue.listIterator();
        while (listIterator.hasNext()) {
            Object next = listIterator.next();
            if (next instanceof String) {
                // Only String elements are shortened. Nested lists and other objects are kept as
                // they are.
                listIterator.set(stringTruncationTool.truncateValue(o, propertyName, (String)next));
            }
        }
        return newValue;
    }

    @Override
    public String truncateName(Object o, String propertyName, List<?> value) {
        int truncateListSize = getTruncateListSize(value);
        if (value.size() != truncateListSize) {
            // For a property "items" with 250 elements this gives "items[100 of 250]". Lists of up
            // to 100 keep their plain name.
            return String.format("%s[%s of %s]", propertyName, truncateListSize, value.size());
        }
    
        return propertyName;
    }
}
