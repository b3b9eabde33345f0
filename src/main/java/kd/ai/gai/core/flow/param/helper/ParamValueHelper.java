/*
 * Resolves a value inside a nested structure of Maps and Lists by walking a parameter path one
 * segment at a time. getReferencedValue takes the reference path from a parameter definition.
 * resolveValue unwraps the path's property list, or parses a path string first.
 * resolvePropertyPath does the walk: name segments read Map keys, all-digit segments index Lists,
 * and wildcard segments fan out over a List and collect the result for each item. A container of
 * the wrong type raises IllegalArgumentException, while null values and out-of-range indexes give
 * null.
 */
package kd.ai.gai.core.flow.param.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.bos.dataentity.resource.ResManager;

/**
 * 统一的参数值解析助手类
 * 支持嵌套属性访问、数组索引访问和通配符操作
 */
public class ParamValueHelper {
    
    /**
     * 获取参数定义引用的值
     *
     * @param rootValue 根对象
     * @param paramDef 参数定义（非引用类型时返回null）
     * @return 引用的值
     */
    @SuppressWarnings("unchecked")
    public static Object getReferencedValue(Object rootValue, ParamDefinition paramDef) {
        // Non-reference definitions have nothing to look up, so null here means "no reference"
        // rather than a missing value.
        if (paramDef == null || !paramDef.isReference()) {
            return null;
        }
        
        NodeParamPath referencePath = paramDef.getReferencePath();
        if (referencePath == null) {
            // A definition flagged as a reference but without a path fails loudly instead of
            // resolving to null.
            throw new IllegalStateException(ResManager.loadKDString("引用类型参数%1$s缺少引用路径",
                    "ParamValueHelper_6", "ai-gai-core", paramDef.getName()));
        }
        
        return resolveValue(rootValue, referencePath);
    }
    
    /**
     * 根据路径解析值，支持复杂的嵌套访问
     * 
     * @param rootValue 根对象
     * @param paramPath 参数路径对象
     * @return 解析的值
     */
    public static Object resolveValue(Object rootValue, NodeParamPath paramPath) {
        if (rootValue == null || paramPath == null) {
            return null;
        }
        
        List<String> propertyPath = paramPath.getPropertyPath();
        
        // 如果没有属性路径，直接返回根值
        if (propertyPath == null || propertyPath.isEmpty()) {
            // An empty property path refers to the whole output, so the root object itself is
            // returned.
            return rootValue;
        }
        
        return resolvePropertyPath(rootValue, propertyPath);
    }
    
    /**
     * 根据字符串路径解析值
     * 
     * @param rootValue 根对象
     * @param pathString 路径字符串
     * @return 解析的值
     */
    public static Object resolveValue(Object rootValue, String pathString) {
        // The string becomes a NodeParamPath via ParamPathHelper and is then handled exactly like
        // the path overload.
        NodeParamPath paramPath = ParamPathHelper.parseFullPath(pathString);
        return resolveValue(rootValue, paramPath);
    }
    
    /**
     * 解析属性路径链，支持通配符和数组索引
     */
    public static Object resolvePropertyPath(Object current, List<String> propertyPath) {
        if (current == null || propertyPath == null || propertyPath.isEmpty()) {
            return current;
        }
        
        for (int i = 0; i < propertyPath.size(); i++) {
            // A null reached mid-path, from a missing key or a null element, ends the walk with
            // null rather than an exception.
            if (current == null) {
                return null;
            }
            
            String part = propertyPath.get(i);
            
            // 检查是否是通配符操作
            if ("*".equals(part) || part.startsWith("*.")) {
                // Both "*" and "*.name" need a List at this point; any other current value is
                // rejected.
                if (!(current instanceof List)) {
                    throw new IllegalArgumentException(ResManager.loadKDString("无法在非数组类型上使用通配符: %1$s",
                            "ParamValueHelper_2", "ai-gai-core", current.getClass().getName()));
                }
                
                List<?> sourceList = (List<?>) current;
                
                // 如果是最后一个元素且是纯通配符，直接返回整个列表
                if ("*".equals(part) && i == propertyPath.size() - 1) {
                    // A trailing "*" returns the same list object, not a copy.
                    return sourceList;
                }
                
                // 处理通配符操作
                String subPath = null;
                if (part.startsWith("*.")) {
                    // For "*.name" one key is read from each element; e.g. "*.name" on
                    // [{"name":"a"},{"name":"b"}] gives ["a","b"].
                    subPath = part.substring(2); // 去掉 "*."
                }
                
                // 获取剩余的路径
                List<String> remainingPath = propertyPath.subList(i + 1, propertyPath.size());
                
                // 遍历列表处理每个元素
                List<Object> resultList = new ArrayList<>();
                // The rest of the path is applied to each element by recursion and the method
                // returns after the loop, so the outer for-loop never handles the remaining
                // segments itself.
                for (Object item : sourceList) {
                    if (item == null) {
                        // Null elements are dropped, so the result can be shorter than the source
                        // list.
                        continue;
                    }
                    
                    Object itemValue = item;
                    
                    // 如果有子路径，获取对象的属性
                    if (subPath != null) {
                        if (item instanceof Map) {
                            itemValue = ((Map<?, ?>) item).get(subPath);
                        } else {
                            throw new IllegalArgumentException(ResManager.loadKDString("无法在非对象类型上访问子属性: %1$s",
                                    "ParamValueHelper_3", "ai-gai-core", item.getClass().getName()));
                        }
                    }
                    
                    // 如果还有剩余路径，继续解析
                    if (!remainingPath.isEmpty()) {
                        Object subResult = resolvePropertyPath(itemValue, remainingPath);
                        // Elements whose remaining path resolves to null are skipped, but with no
                        // remaining path a null from a missing key is still added.
                        if (subResult != null) {
                            resultList.add(subResult);
                        }
                    } else {
                        resultList.add(itemValue);
                    }
                }
                
                return resultList;
            }
            
            // 检查是否是数组索引
            if (part.matches("\\d+")) {
                // Every all-digit segment is taken as an index, so on a Map it throws even if the
                // Map has that key; digits too large for int make parseInt throw
                // NumberFormatException.
                int index = Integer.parseInt(part);
                
                if (!(current instanceof List)) {
                    throw new IllegalArgumentException(ResManager.loadKDString("无法用索引访问非数组类型: %1$s",
                            "ParamValueHelper_4", "ai-gai-core", current.getClass().getName()));
                }
                
                List<?> list = (List<?>) current;
                // An index past the end yields null instead of an exception; e.g. index 3 on a
                // list of size 3 returns null.
                if (index >= list.size()) {
                    return null;
                }
                
                current = list.get(index);
            } else {
                // 普通属性访问
                if (current instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) current;
                    // A missing key gives null, which the next iteration turns into a null result.
                    current = map.get(part);
                } else {
                    throw new IllegalArgumentException(ResManager.loadKDString("无法访问非对象类型的属性: %1$s",
                            "ParamValueHelper_5", "ai-gai-core", current.getClass().getName()));
                }
            }
        }
        
        return current;
    }
}
