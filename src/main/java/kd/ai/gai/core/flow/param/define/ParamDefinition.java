/*
 * Base for parameter definitions: it holds the shared descriptive fields and decides where a value
 * comes from. The source starts as DYNAMIC and becomes REFERENCE when a reference path is set, or
 * CONSTANT when a non-null constant is set. getValue then returns the constant, or resolves the
 * path against a root object and narrows the result; dynamic parameters cannot be read this way.
 * Subclasses supply the type, constant storage and checks, and may override narrow, forSave and
 * forJson, which here return their input unchanged. toDetailedString renders a one-line summary
 * indented by nesting level.
 */
package kd.ai.gai.core.flow.param.define;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.helper.ParamValueHelper;
import kd.ai.gai.flow.dt.DataType;
import kd.bos.dataentity.resource.ResManager;

/**
 * 参数定义基类，提供所有参数类型通用的属性和方法
 */
public abstract class ParamDefinition implements DataType, Serializable {

    protected String name; // 参数名称
    protected String displayName; // 显示名称
    protected String description; // 参数描述
    protected boolean required; // 是否必填

    /**
     * Set once in the constructor from getType(). toString and toDetailedString call getType()
     * rather than reading this field.
     */
    protected ParamType type; // 参数数据类型
    protected ParamDirection direction = ParamDirection.BOTH; // 参数方向(输入/输出)
    protected ParamVisibility visibility = ParamVisibility.PUBLIC; // 可见性(公开/私有)

    protected ParamSource source = ParamSource.DYNAMIC; // 参数来源(常量/引用/动态)

    // 引用路径(当source为REFERENCE时使用)
    protected NodeParamPath referencePath;

    protected boolean heterogeneousReference = false;

    // 自定义属性存储
    protected Map<String, String> customProperties;

    // 参数名称不能为空
    protected ParamDefinition(String name) {
        // A null, empty or whitespace-only name is rejected. setName has no such check, so a later
        // call can still set a blank or null name.
        if (name == null || name.trim().isEmpty()) {
            // 参数名称不能为空
            throw new IllegalArgumentException(
                ResManager.loadKDString("参数名称不能为空", "ParamDefinition_0", "ai-gai-core"));
        }
        this.name = name;
        // getType() is an override called during construction, before subclass fields are
        // initialised. Implementations must therefore return a fixed value without using their own
        // fields, as ObjectParamDefinition does.
        this.type = getType();
    }

    // Getters and Setters
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public ParamDirection getDirection() {
        return this.direction;
    }

    public void setDirection(ParamDirection direction) {
        this.direction = direction;
    }

    public ParamVisibility getVisibility() {
        return this.visibility;
    }

    public void setVisibility(ParamVisibility visibility) {
        this.visibility = visibility;
    }

    public abstract ParamType getType();

    public ParamSource getSource() {
        return this.source;
    }

    public void setSource(ParamSource source) {
        this.source = source;
    }

    public NodeParamPath getReferencePath() {
        return this.referencePath;
    }

    public void setReferencePath(NodeParamPath referencePath) {
        this.referencePath = referencePath;
        // Passing null clears the path but leaves the source as it was. A REFERENCE parameter then
        // keeps that source with no path, and getValue throws IllegalStateException for it.
        if (referencePath != null) {
            this.source = ParamSource.REFERENCE;
        }
    }

    public void setReferencePath(String referencePathStr) {
        if (referencePathStr == null || referencePathStr.trim().isEmpty()) {
            // Same for a null or blank string: the path is cleared and the source is kept.
            this.referencePath = null;
        } else {
            // If parse throws, neither the path nor the source changes, because the source
            // switches to REFERENCE only after parse returns.
            this.referencePath = NodeParamPath.parse(referencePathStr);
            this.source = ParamSource.REFERENCE;
        }
    }

    public boolean isHeterogeneousReference() {
        return heterogeneousReference;
    }

    public void setHeterogeneousReference(boolean heterogeneousReference) {
        this.heterogeneousReference = heterogeneousReference;
    }

    public Map<String, String> getCustomProperties() {
        return this.customProperties;
    }

    public void setCustomProperties(Map<String, String> customProperties) {
        this.customProperties = customProperties;
    }

    /**
     * 判断是否为常量（子类实现具体逻辑）
     */
    public abstract boolean isConstant();

    /**
     * 获取常量值（子类转换为具体类型）
     */
    public abstract Object getConstantValue();

    /**
     * 设置常量值（子类验证类型并转换）
     */
    protected abstract void setConstantValueInternal(Object value);

    /**
     * The type check runs first, then the subclass stores the value, and only a non-null value
     * marks the parameter CONSTANT. Passing null skips the check and lets the subclass clear its
     * stored value, but the source is not reset. A former CONSTANT parameter therefore stays
     * CONSTANT, and the subclass's isConstant decides whether a value is really held.
     */
    public void setConstantValue(Object value) {
        if (value != null) {
            // 基础类型检查
            validateConstantType(value);
        }

        setConstantValueInternal(value);
        // 标记为常量参数
        if (value != null) {
            this.source = ParamSource.CONSTANT;
        }
    }

    /**
     * 校验常量值类型
     */
    protected abstract void validateConstantType(Object value); // 抽象方法，由子类实现

    /**
     * 判断参数是否可输入
     */
    public boolean isInput() {
        // BOTH counts as input and output, so both isInput and isOutput are true for the default
        // direction.
        return this.direction == ParamDirection.INPUT || this.direction == ParamDirection.BOTH;
    }

    /**
     * 判断参数是否可输出
     */
    public boolean isOutput() {
        return this.direction == ParamDirection.OUTPUT || this.direction == ParamDirection.BOTH;
    }

    /**
     * 判断参数是否为引用类型参数
     */
    public boolean isReference() {
        return this.source == ParamSource.REFERENCE;
    }

    /**
     * 判断参数是否为动态参数
     */
    public boolean isDynamic() {
        return this.source == ParamSource.DYNAMIC;
    }

    /**
     * 判断参数是否为公开参数
     */
    public boolean isPublic() {
        return this.visibility == ParamVisibility.PUBLIC;
    }

    /**
     * 判断参数是否为私有参数
     */
    public boolean isPrivate() {
        return this.visibility == ParamVisibility.PRIVATE;
    }

    /**
     * 从根对象中获取此参数的值
     *
     * @param rootValue 根对象
     * @return 参数值
     */
    public Object getValue(Object rootValue) {
        // A null root returns null before the source is checked, so even a constant parameter
        // yields null here when no root is given.
        if (rootValue == null) {
            return null;
        }

        // A null source, possible through setSource(null), makes this switch on an enum throw
        // NullPointerException.
        switch (this.source) {
            case CONSTANT:
                return getConstantValue();
            case REFERENCE:
                if (this.referencePath == null) {
                    // 参数[%s]是引用类型，但引用路径为空
                    throw new IllegalStateException(
                        ResManager.loadKDString("参数[%s]是引用类型，但引用路径为空", "ParamDefinition_1", "ai-gai-core", this.name));
                }
                // 从根对象中获取引用的值
                Object refValue = ParamValueHelper.resolveValue(rootValue, this.referencePath);
                // The resolved value goes through the one-argument narrow. The base versions of
                // the two narrow forms do not call each other, so a subclass that converts values
                // overrides both, as ObjectParamDefinition does.
                return this.narrow(refValue);
            case DYNAMIC:
                // 动态参数 [%s] 不支持直接获取值
                throw new UnsupportedOperationException(
                    ResManager.loadKDString("动态参数 [%s] 不支持直接获取值", "ParamDefinition_2", "ai-gai-core", this.name));
            default:
                // 未定义的参数类型 [%1$s:%2$s]
                throw new UnsupportedOperationException(
                    ResManager.loadKDString("未定义的参数类型 [%1$s:%2$s]", "ParamDefinition_3", "ai-gai-core", this.source, this.name));
        }
    }

    /**
     * 将外部值（如输入参数/常量）转换为内部存储结构 例如：JSON字符串 → Map<String,Object>
     *
     * @param outerValue 外部传入的原始值
     * @return 内部存储标准结构的值
     */
    public Object narrow(Object outerValue) {
        return outerValue; // 默认不做转换
    }

    /**
     * 将外部值（如输入参数/常量）转换为内部存储结构 例如：JSON字符串 → Map<String,Object>
     *
     * @param outerValue 外部传入的原始值
     * @return 内部存储标准结构的值
     */
    public Object narrow(Object outerValue, NarrowOptions narrowOptions) {
        return outerValue; // 默认不做转换
    }

    /**
     * 将内部存储值转换为持久化存储格式 例如：Map → JSON字符串
     *
     * @param innerValue 内部存储标准结构的值
     * @return 适合持久化存储的值
     */
    public Object forSave(Object innerValue) {
        // Keeps the value as is. ObjectParamDefinition overrides this to produce a JSON string.
        return innerValue;// 默认不做转换
    }

    public Object forJson(Object object) {
        return object; // 默认不做转换
    }

    @Override
    public String toString() {
        // Calls getType() on each use rather than reading the type field.
        return this.getClass().getSimpleName() + "(name=" + this.name + ", type=" + getType() + ", source="
            + this.source + ")";
    }

    public String toDetailedString() {
        return toDetailedString(0);
    }

    protected String toDetailedString(int level) {
        // Builds "name [TYPE] (direction) {source: detail} [visibility]", with " *" appended for
        // required parameters. Each nesting level adds one "-- " prefix, so level 2 starts with
        // "-- -- ".
        StringBuilder sb = new StringBuilder();

        // 缩进
        for (int i = 0; i < level; i++) {
            sb.append("-- ");
        }

        // 参数名称和类型
        sb.append(name).append(" [").append(getType()).append("]");

        // 参数方向（输入/输出/两者）
        sb.append(" (");
        switch (direction) {
            case INPUT:
                // 输入
                sb.append(ResManager.loadKDString("输入", "ParamDefinition_15095721", "ai-gai-core"));
                break;
            case OUTPUT:
                // 输出
                sb.append(ResManager.loadKDString("输出", "ParamDefinition_15095722", "ai-gai-core"));
                break;
            case BOTH:
                // 输入/输出
                sb.append(ResManager.loadKDString("输入/输出", "ParamDefinition_15095723", "ai-gai-core"));
                break;
            default:
                sb.append(ResManager.loadKDString("未知", "ParamDefinition_4", "ai-gai-core"));
        }
        sb.append(")");

        // 参数来源（常量/引用/动态）
        sb.append(" {");
        switch (source) {
            case CONSTANT:
                // 常量
                sb.append(ResManager.loadKDString("常量", "ParamDefinition_15095725", "ai-gai-core"));
                break;
            case REFERENCE:
                // 引用
                sb.append(ResManager.loadKDString("引用", "ParamDefinition_15095726", "ai-gai-core"));
                break;
            case DYNAMIC:
                // 动态
                sb.append(ResManager.loadKDString("动态", "ParamDefinition_15095727", "ai-gai-core"));
                break;
            default:
                sb.append(ResManager.loadKDString("未知", "ParamDefinition_4", "ai-gai-core"));
        }

        // 引用路径（如果是引用类型）
        if (isReference() && referencePath != null) {
            // A non-null reference path takes precedence. Otherwise the constant is shown only
            // when the subclass's isConstant reports true.
            sb.append(": ").append(referencePath);
        } else if (isConstant()) {
            Object value = getConstantValue();
            sb.append(": ");
            if (value == null) {
                sb.append("null");
            } else if (value instanceof String) {
                String str = (String)value;
                // Strings over 20 characters are cut to their first 17 plus "...", so the quoted
                // text is at most 20 characters. Example: a 25-character string shows its first 17
                // characters followed by "...".
                if (str.length() > 20) {
                    sb.append("\"").append(str.substring(0, 17)).append("...\"");
                } else {
                    sb.append("\"").append(str).append("\"");
                }
            } else if (value instanceof Collection) {
                // Collections and maps show only their size, not their contents.
                sb.append(ResManager.loadKDString("集合(%s项)", "ParamDefinition_5", "ai-gai-core",
                    ((Collection<?>)value).size()));
            } else if (value instanceof Map) {
                sb.append(ResManager.loadKDString("对象(%s属性)", "ParamDefinition_7", "ai-gai-core", ((Map<?, ?>)value).size()));
            } else {
                // Any other value is shown through its own toString.
                sb.append(value);
            }
        }
        sb.append("}");

        // 可见性
        sb.append(" [").append(visibility).append("]");

        // 是否必填
        if (isRequired()) {
            sb.append(" *");
        }

        return sb.toString();
    }

    /**
     * Options passed down through the two-argument narrow. defaultOptions is one public, mutable,
     * shared instance, so changing its date function affects every caller that relies on the
     * defaults.
     */
    public static class NarrowOptions {
        public static NarrowOptions defaultOptions = new NarrowOptions();
        /**
         * The default function returns the given Long unchanged.
         */
        private Function<Long, Object> afterConvertDate = aLong -> aLong;

        public Function<Long, Object> getAfterConvertDate() {
            return afterConvertDate;
        }

        public void setAfterConvertDate(Function<Long, Object> afterConvertDate) {
            this.afterConvertDate = afterConvertDate;
        }
    }
}
