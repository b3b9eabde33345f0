// Stand-in for the host platform annotation kd.bos.openapi.common.custom.annotation.ApiParam: the
// description, example and required flag of a custom API parameter.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface ApiParam {
    String value() default "";

    String example() default "";

    boolean required() default false;
}
