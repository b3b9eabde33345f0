/*
 * Pairs an unchanged ParamDefinition with a paramWay string that ParamDefinition itself lacks. The
 * delegate is fixed at construction, while paramWay stays mutable and starts as null.
 */
package kd.ai.gai.core.domain.dto.tool;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * ParamDefinition 的包装类，添加了 paramWay 字段
 */
public class ParamDefinitionWrapper {

    private final ParamDefinition delegate;

    private String paramWay;

    public ParamDefinitionWrapper(ParamDefinition delegate) {
        this.delegate = delegate;
    }

    public ParamDefinition getDelegate() {
        return delegate;
    }

    public String getParamWay() {
        return paramWay;
    }

    public void setParamWay(String paramWay) {
        this.paramWay = paramWay;
    }
}
