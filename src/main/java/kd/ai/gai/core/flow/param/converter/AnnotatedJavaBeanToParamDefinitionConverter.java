/*
 * Runs the shared bean conversion with annotations turned on. The top-level class's Description
 * and each field's Description then become descriptions of the resulting definitions.
 */
package kd.ai.gai.core.flow.param.converter;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * Describes a Java bean as a parameter definition like JavaBeanToParamDefinitionConverter, taking
 * the descriptions of the class and of its fields from ParamDefinitionAnnotations.Description.
 */
public class AnnotatedJavaBeanToParamDefinitionConverter {

    private AnnotatedJavaBeanToParamDefinitionConverter() {
    }

    public static ParamDefinition fromClass(Class<?> beanClass, String paramName) {
        return JavaBeanToParamDefinitionConverter.convert(beanClass, paramName, true);
    }
}
