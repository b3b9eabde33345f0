/*
 * Derives a new ParamDefinition for the value that a reference path picks out of a source
 * definition, leaving the source definition untouched. resolveReference sends the path's property
 * segments to resolveDefinition, which hands index and wildcard segments to resolveArraySegment
 * and names to resolveObjectProperty. Each step consumes one segment and recurses on the rest
 * until the list is empty, where the definition reached is cloned under the requested name.
 * Wildcards wrap the result in a new ArrayParamDefinition so that a per-item selection stays a
 * list. The result then gets the reference path, REFERENCE as source at every level, and INPUT and
 * PRIVATE at the top.
 */
package kd.ai.gai.core.flow.param.helper;

import java.util.List;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.FormatDateParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.bos.dataentity.resource.ResManager;

/**
 * 参数引用解析器
 * 通过路径解析生成动态参数定义
 */
public class ParamReferenceHelper {

    /**
     * 通过路径解析生成动态参数定义
     * @param paramName 参数名称
     * @param sourceParamDef 源参数定义
     * @param referencePath 引用路径
     * @return 解析后的参数定义
     */
    public static ParamDefinition resolveReference(String paramName, ParamDefinition sourceParamDef, NodeParamPath referencePath) {
        // 递归解析路径，生成动态参数定义
        ParamDefinition resolvedDef = resolveDefinition(paramName, sourceParamDef, referencePath.getPropertyPath());
        
        // 设置引用信息
        resolvedDef.setReferencePath(referencePath);
        
        // 递归设置所有层级的source为REFERENCE
        setSourceRecursively(resolvedDef);
        
        // 设置方向和可见性
        resolvedDef.setDirection(ParamDirection.INPUT);
        // Only the top-level definition is switched to INPUT and PRIVATE; nested properties and
        // items keep the direction and visibility copied from the source.
        resolvedDef.setVisibility(ParamVisibility.PRIVATE);
        
        return resolvedDef;
    }

    /**
     * 递归设置所有层级的source为REFERENCE
     * @param def 参数定义
     */
    private static void setSourceRecursively(ParamDefinition def) {
        // 设置当前级别的source
        def.setSource(ParamSource.REFERENCE);
        
        // 递归处理子级定义
        if (def instanceof ObjectParamDefinition) {
            // Objects recurse into every property and arrays into their item definition when
            // present, so all nested levels are marked REFERENCE; the reference path itself is set
            // only on the top level.
            ObjectParamDefinition objDef = (ObjectParamDefinition) def;
            for (ParamDefinition property : objDef.getProperties()) {
                setSourceRecursively(property);
            }
        } else if (def instanceof ArrayParamDefinition) {
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) def;
            if (arrayDef.getItemDefinition() != null) {
                setSourceRecursively(arrayDef.getItemDefinition());
            }
        }
    }

    /**
     * 递归解析路径
     * @param paramName 当前参数名称
     * @param sourceDef 当前源定义
     * @param propertyPath 剩余路径段
     * @return 解析后的参数定义
     */
    private static ParamDefinition resolveDefinition(String paramName, ParamDefinition sourceDef, List<String> propertyPath) {
        // A null or empty remaining path ends the walk and the definition reached is cloned under
        // paramName, so with no segments at all the result is a copy of the whole source.
        if (propertyPath == null || propertyPath.isEmpty()) {
            return cloneDefinition(paramName, sourceDef);
        }
        
        String segment = propertyPath.get(0);
        List<String> remainingPath = propertyPath.subList(1, propertyPath.size());
        
        // 处理数组索引和通配符
        if (segment.matches("\\d+") || "*".equals(segment) || segment.startsWith("*.")) {
            // Digit strings, * and *.name all mean array access; any other segment is treated as a
            // property name.
            return resolveArraySegment(paramName, sourceDef, segment, remainingPath);
        }
        
        // 处理对象属性
        return resolveObjectProperty(paramName, sourceDef, segment, remainingPath);
    }

    /**
     * 处理数组相关路径段
     */
    private static ParamDefinition resolveArraySegment(String paramName, ParamDefinition sourceDef, String segment, List<String> remainingPath) {
        if (!(sourceDef instanceof ArrayParamDefinition)) {
            throw new IllegalArgumentException(ResManager.loadKDString("路径段[%s]指定了数组访问，但源定义不是数组类型","ParamReferenceHelper_0","ai-gai-core", new Object[]{segment}));
        }
        
        ArrayParamDefinition arrayDef = (ArrayParamDefinition) sourceDef;
        ParamDefinition itemDef = arrayDef.getItemDefinition();
        
        // A bare * keeps the whole array: with nothing after it the array is cloned, otherwise the
        // rest of the path is resolved against the item definition under the name item and wrapped
        // in a new array named paramName.
        if ("*".equals(segment)) {
            if (remainingPath.isEmpty()) {
                return cloneArrayDefinition(paramName, arrayDef);
            }
            
            // 递归解析剩余路径
            ParamDefinition resolvedItemDef = resolveDefinition("item", itemDef, remainingPath);
            // This wrapper array is built from a name and an item only, so it receives none of the
            // source array's description, required flag, direction or visibility.
            return new ArrayParamDefinition(paramName, resolvedItemDef);
        }
        
        if (segment.startsWith("*.")) {
            String property = segment.substring(2);
            // *.name selects one property of each object item; for an array items whose objects
            // hold amount, the segment *.amount gives an array named paramName whose item is a
            // copy of amount named item.
            if (!(itemDef instanceof ObjectParamDefinition)) {
                throw new IllegalArgumentException(ResManager.loadKDString("通配符属性[%s]要求数组项为对象类型","ParamReferenceHelper_1","ai-gai-core", new Object[]{segment}));
            }
            
            ObjectParamDefinition objItemDef = (ObjectParamDefinition) itemDef;
            ParamDefinition propDef = objItemDef.getProperty(property);
            if (propDef == null) {
                throw new IllegalArgumentException(ResManager.loadKDString("找不到属性[%s]在数组项定义中","ParamReferenceHelper_2","ai-gai-core", new Object[]{property}));
            }
            
            if (remainingPath.isEmpty()) {
                return new ArrayParamDefinition(paramName, cloneDefinition("item", propDef));
            }
            
            // 递归解析剩余路径
            ParamDefinition resolvedPropDef = resolveDefinition("item", propDef, remainingPath);
            return new ArrayParamDefinition(paramName, resolvedPropDef);
        }
        
        // 处理具体索引，校验索引格式
        Integer.parseInt(segment);
        // An index drops the array level: the item definition is returned or walked further under
        // the outer paramName, so the segments 0 and amount on items yield amount's definition
        // named paramName.
        if (remainingPath.isEmpty()) {
            return cloneDefinition(paramName, itemDef);
        }
        
        // 递归解析剩余路径
        return resolveDefinition(paramName, itemDef, remainingPath);
    }

    /**
     * 处理对象属性访问
     */
    private static ParamDefinition resolveObjectProperty(String paramName, ParamDefinition sourceDef, String propertyName, List<String> remainingPath) {
        // Property access needs an object definition and an existing property, otherwise
        // IllegalArgumentException names the segment.
        if (!(sourceDef instanceof ObjectParamDefinition)) {
            throw new IllegalArgumentException(ResManager.loadKDString("路径段[%s]指定了属性访问，但源定义不是对象类型","ParamReferenceHelper_3","ai-gai-core", new Object[]{propertyName}));
        }
        
        ObjectParamDefinition objDef = (ObjectParamDefinition) sourceDef;
        ParamDefinition propDef = objDef.getProperty(propertyName);
        if (propDef == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("找不到属性[%s]在对象定义中","ParamReferenceHelper_4","ai-gai-core", new Object[]{propertyName}));
        }
        
        if (remainingPath.isEmpty()) {
            return cloneDefinition(paramName, propDef);
        }
        
        // 递归解析剩余路径
        return resolveDefinition(paramName, propDef, remainingPath);
    }

    /**
     * 克隆参数定义
     */
    public static ParamDefinition cloneDefinition(String paramName, ParamDefinition source) {
        // The FormatDate check comes first so that such a definition, should it also pass the
        // Basic check, is still cloned with its format.
        if (source instanceof FormatDateParamDefinition) {
            return cloneFormatDateDefinition(paramName, (FormatDateParamDefinition) source);
        } else if (source instanceof BasicParamDefinition) {
            return cloneBasicDefinition(paramName, (BasicParamDefinition) source);
        } else if (source instanceof ObjectParamDefinition) {
            return cloneObjectDefinition(paramName, (ObjectParamDefinition) source);
        } else if (source instanceof ArrayParamDefinition) {
            return cloneArrayDefinition(paramName, (ArrayParamDefinition) source);
        }
        
        // A null source fails every instanceof test and reaches this line, where getClass throws
        // NullPointerException.
        throw new UnsupportedOperationException(ResManager.loadKDString("不支持的参数定义类型: %1$s","ParamReferenceHelper_5","ai-gai-core", new Object[]{source.getClass().getName()}));
    }

    private static FormatDateParamDefinition cloneFormatDateDefinition(String paramName, FormatDateParamDefinition source) {
        FormatDateParamDefinition clone = new FormatDateParamDefinition(paramName, source.getFormat());
        copyCommonProperties(source, clone);
        return clone;
    }

    private static BasicParamDefinition cloneBasicDefinition(String paramName, BasicParamDefinition source) {
        BasicParamDefinition clone = new BasicParamDefinition(paramName, source.getType());
        copyCommonProperties(source, clone);
        return clone;
    }

    private static ObjectParamDefinition cloneObjectDefinition(String paramName, ObjectParamDefinition source) {
        // Properties are cloned one by one under their own names, so the copy shares no child
        // definitions with the source.
        ObjectParamDefinition clone = new ObjectParamDefinition(paramName);
        copyCommonProperties(source, clone);
        
        // 克隆所有子属性
        for (ParamDefinition property : source.getProperties()) {
            ParamDefinition propClone = cloneDefinition(property.getName(), property);
            clone.addProperty(propClone);
        }
        
        return clone;
    }

    private static ArrayParamDefinition cloneArrayDefinition(String paramName, ArrayParamDefinition source) {
        // The item keeps its own name; only the array takes paramName.
        ParamDefinition itemClone = cloneDefinition(source.getItemDefinition().getName(), source.getItemDefinition());
        ArrayParamDefinition clone = new ArrayParamDefinition(paramName, itemClone);
        copyCommonProperties(source, clone);
        return clone;
    }

    private static void copyCommonProperties(ParamDefinition source, ParamDefinition target) {
        // Only description, required, direction and visibility are carried over; other settings
        // such as source or reference path are not copied here.
        target.setDescription(source.getDescription());
        target.setRequired(source.isRequired());
        target.setDirection(source.getDirection());
        target.setVisibility(source.getVisibility());
    }
}
