// Stand-in for the host platform annotation kd.bos.openapi.common.custom.annotation.ApiModel: marks
// a class whose @ApiParam fields describe a custom API's request or response.
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiModel {
}
