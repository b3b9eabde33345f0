/*
 * Holds Description, which is kept at runtime so reflection can read it from a bean class or field
 * while a parameter definition is built from them.
 */
package kd.ai.gai.core.flow.param.converter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations read by AnnotatedJavaBeanToParamDefinitionConverter when it turns a Java bean into a
 * parameter definition.
 */
public final class ParamDefinitionAnnotations {

    private ParamDefinitionAnnotations() {
    }

    /** The description of the parameter a field becomes. */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface Description {
        // Required, since the annotation has no default text.
        String value();
    }
}
