// Stand-in for the host platform annotation kd.bos.script.annotations.KSObject: the name (and
// dotted namespace, empty for the global scope) a script object is known by in scripts.
package kd.bos.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KSObject {
    String name();

    String namespace() default "";
}
