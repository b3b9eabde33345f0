/*
 * Holds the list of parsed conditions; the list starts empty, and setConditions stores the
 * caller's list as given.
 */
package kd.ai.gai.core.nl2filter;

import java.util.ArrayList;
import java.util.List;

/**
 * 自然语言解析出的过滤条件集合
 */
public class Filter {

    private List<FilterCondition> conditions = new ArrayList<>();

    public List<FilterCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<FilterCondition> conditions) {
        this.conditions = conditions;
    }
}
