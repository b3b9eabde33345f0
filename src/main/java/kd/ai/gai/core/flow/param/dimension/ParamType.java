/*
 * Defines the seven parameter data types used by flows, each with a display descriptor and flags
 * marking basic scalar types and the array type. parse maps a descriptor back to its constant
 * exactly. convertStringToParamType maps loose type names and falls back to STRING.
 * getItemParmType reuses that conversion to unwrap the element type of Array<...> strings. The
 * filter helpers select constants by flag from the shared VALUES array.
 */
package kd.ai.gai.core.flow.param.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.util.GaiFieldTypeInitUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数类型 enum
 */
public enum ParamType {

    /**
     * String 类型
     */
    STRING("String", true, false),

    /**
     * 整型
     */
    INTEGER("Integer", true, false),

    /**
     * 浮点类型
     */
    FLOAT("Float", true, false),

    /**
     * 布尔
     */
    BOOLEAN("Boolean", true, false),

    /**
     * 日期类型
     */
    DATE("Date", true, false),

    /**
     * 对象类型
     */
    OBJECT("Object", false, false),

    ARRAY("Array", false, true);

    /**
     * Cached once so lookups and filters avoid copying values() on each call.
     */
    public static final ParamType[] VALUES = ParamType.values();

    private final String desc;
    private final boolean basic;
    private final boolean array;

    ParamType(String desc, boolean basic, boolean array) {
        this.desc = desc;
        this.basic = basic;
        this.array = array;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isBasic() {
        return basic;
    }

    public boolean isArray() {
        return array;
    }

    public static ParamType parse(String desc) {
        // The match is exact and case-sensitive on desc: "String" returns STRING, while "string"
        // or null falls through to the exception.
        for (ParamType paramType : VALUES) {
            if (paramType.getDesc().equals(desc)) {
                return paramType;
            }
        }

        throw new IllegalArgumentException("Can not find a valid Param Type");
    }

    /**
     * 根据是否是基本类型的布尔值，来筛选出所有是/不是基本类型的 ParamType 列表
     * @param basic 是/否是基本类型
     */
    public static List<ParamType> getParamTypesByBasic(boolean basic) {
        List<ParamType> paramTypes = Lists.newArrayList();
        for (ParamType paramType : VALUES) {
            // Comparing for equality lets one method serve both filters: true yields the five
            // scalar types, and false yields OBJECT and ARRAY.
            if (paramType.isBasic() == basic) {
                paramTypes.add(paramType);
            }
        }
        return paramTypes;
    }

    /**
     * 根据是否是Array的布尔值，来筛选出所有是/不是 Array 类型的 ParamType 列表
     * @param array 是/否是 array
     */
    public static List<ParamType> getParamTypesByArr(boolean array) {
        List<ParamType> paramTypes = Lists.newArrayList();
        for (ParamType paramType : VALUES) {
            // With false this returns every constant except ARRAY, and with true only ARRAY.
            if (paramType.isArray() == array) {
                paramTypes.add(paramType);
            }
        }
        return paramTypes;
    }

    /**
     * 将获取到的入参或出参转换为 ParamType
     */
    public static ParamType convertStringToParamType(String typeStr) {
        // A null, empty or whitespace-only type name defaults to STRING instead of failing.
        if (StringUtils.isBlank(typeStr)) {
            return STRING;
        }
        // 尝试将字符串转换为ParamType
        switch (typeStr.toLowerCase()) {
            // Long 也映射为 Integer
            case "integer":
            case "long":
                return INTEGER;
            case "double":
            case "float":
                return FLOAT;
            case "boolean":
                return BOOLEAN;
            case "date":
            case "datetime":
                return DATE;
            case "object":
                return OBJECT;
            case "array<string>":
            case "array<integer>":
            case "array<object>":
            case "array<float>":
            case "array<boolean>":
            case "array<date>":
            case "array<array>":
            case "array" :
                return ARRAY;
            default:

                // 没有匹配到时默认为 String
                return STRING;
        }
    }

    // 将ArrayType的类型转换为数组内部的ParamType
    public static ParamType getItemParmType(String typeStr) {
        ParamType paramType = ParamType.convertStringToParamType(typeStr);
        if (paramType != ParamType.ARRAY) {
            return paramType;
        }
        // A bare Array carries no element type, so null is returned instead of a type.
        if ("ARRAY".equalsIgnoreCase(typeStr)) {
            return null;
        }
        // 数组类型带有元素类型定义，去掉 Array<> 包装取出元素类型
        String itemTypeStr = typeStr.replace("Array<", "").replace(">", "");
        // "Array<>" strips down to an empty string, so there is no element type to report.
        if (StringUtils.isBlank(itemTypeStr)) {
            return null;
        }
        return ParamType.convertStringToParamType(itemTypeStr);
    }

    public static List<String> getArrayParamTypeDescList() {

        // Capacity 7 matches the number of constants; the loop adds one formatted entry per
        // constant, in declaration order.
        List<String> result = new ArrayList<>(7);
        for (ParamType paramType : ParamType.values()) {
            result.add(GaiFieldTypeInitUtils.buildDisplayedArrayType(paramType));
        }
        return result;
    }
}
