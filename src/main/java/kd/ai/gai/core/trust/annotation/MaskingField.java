package kd.ai.gai.core.trust.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记需要脱敏的字段。TrustLayerService 在调用大模型前通过反射找到带此注解的字段（含父类字段），
 * 字符串字段直接脱敏，集合、Map、数组与对象字段逐层递归处理。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MaskingField {
}
