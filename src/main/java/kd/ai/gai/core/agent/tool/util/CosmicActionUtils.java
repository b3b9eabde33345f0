/*
 * Turns a list of output-parameter descriptors into an example JSON value, either a single object
 * or a one-element array of it. In that value the keys are the parameter names and the values are
 * type placeholders. Each descriptor is read for paramName and paramType, and its type string is
 * mapped to a CosmicOpenAPIConstant.ParamType and checked against the basic and array groups.
 * Object types recurse into their properties, so nesting in the descriptors becomes nesting in the
 * template.
 */
package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.agent.tool.CosmicOpenAPIConstant;

public class CosmicActionUtils {

    public static String getCosmicActionOutputParamJsonTemplate(JSONArray outputParams) {
        JSONObject templateJson = handlerOutputParamJsonTemplate(outputParams);
        return templateJson.toJSONString();
    }

    /**
     * Wraps the object template in a one-element JSON array, so the output reads as [{...}] with
     * the same keys.
     */
    public static String getCosmicActionOutputArrayParamJsonTemplate(JSONArray outputParams) {
        JSONObject templateJson = handlerOutputParamJsonTemplate(outputParams);
        JSONArray templateArray = new JSONArray();
        templateArray.add(templateJson);
        return templateArray.toJSONString();
    }

    /**
     * Builds the template for one level of descriptors. A param in the basic group gets "", 0,
     * 0.0, 0 or false according to its type string. A param in the array group gets a one-element
     * list of its item placeholder, or [""] when items is missing or empty. OBJECT gets a nested
     * template. For example, an integer param id plus an array param tags with string items yields
     * {"id":0,"tags":[""]}. A later descriptor with the same name replaces an earlier one.
     */
    private static JSONObject handlerOutputParamJsonTemplate(JSONArray outputParams) {
        JSONObject templateJson = new JSONObject();
        List<CosmicOpenAPIConstant.ParamType> basicTypes = CosmicOpenAPIConstant.ParamType.getParamTypesByBasic(true);
        List<CosmicOpenAPIConstant.ParamType> arrayTypes = CosmicOpenAPIConstant.ParamType.getParamTypesByArr(true);
        for (int i = 0; i < outputParams.size(); i++) {
            JSONObject param = outputParams.getJSONObject(i);
            String paramType = param.getString("paramType");
            String paramName = param.getString("paramName");
            CosmicOpenAPIConstant.ParamType paramTypeEnum = CosmicOpenAPIConstant.ParamType.convertStringToParamType(paramType);
            // A type in the basic group other than the five strings matched below adds no key.
            if (basicTypes.contains(paramTypeEnum)) {
                // 如果是基础类型
                if ("string".equalsIgnoreCase(paramType)) {
                    templateJson.put(paramName, "");
                } else if ("integer".equalsIgnoreCase(paramType)) {
                    templateJson.put(paramName, 0);
                } else if ("float".equalsIgnoreCase(paramType)) {
                    templateJson.put(paramName, 0.0);
                } else if ("number".equalsIgnoreCase(paramType)) {
                    templateJson.put(paramName, 0);
                } else if ("boolean".equalsIgnoreCase(paramType)) {
                    templateJson.put(paramName, false);
                }
            } else if (arrayTypes.contains(paramTypeEnum)) {
                // 如果是array类型
                JSONObject items = param.getJSONObject("items");
                if (items != null && !items.isEmpty()) {
                    String itemParamType = items.getString("paramType");
                    if ("string".equalsIgnoreCase(itemParamType)) {
                        templateJson.put(paramName, Collections.singletonList(""));
                    } else if ("integer".equalsIgnoreCase(itemParamType)) {
                        templateJson.put(paramName, Collections.singletonList(0));
                    } else if ("float".equalsIgnoreCase(itemParamType)) {
                        templateJson.put(paramName, Collections.singletonList(0.0));
                    } else if ("number".equalsIgnoreCase(itemParamType)) {
                        templateJson.put(paramName, Collections.singletonList(0));
                    } else if ("boolean".equalsIgnoreCase(itemParamType)) {
                        templateJson.put(paramName, Collections.singletonList(false));
                    } else if ("object".equalsIgnoreCase(itemParamType)) {
                        // 如果是数组对象类型
                        JSONArray itemsArray = new JSONArray();
                        // The empty array is stored before it is filled. Because it is the same
                        // object, the recursive template added afterwards still appears in the
                        // result.
                        templateJson.put(paramName, itemsArray);
                        JSONArray properties = items.getJSONArray("properties");
                        // 递归处理子属性, 子属性返回一个template
                        JSONObject prop = handlerOutputParamJsonTemplate(properties);
                        // 将子属性模板添加到数组中
                        itemsArray.add(prop);
                    }
                } else {
                    // items为空时,设置为 [""]
                    templateJson.put(paramName, Collections.singletonList(""));
                }
            } else if (paramTypeEnum == CosmicOpenAPIConstant.ParamType.OBJECT) {
                JSONArray properties = param.getJSONArray("properties");
                // 递归处理子属性
                JSONObject prop = handlerOutputParamJsonTemplate(properties);
                templateJson.put(paramName, prop);
            }
        }
        return templateJson;
    }
}
