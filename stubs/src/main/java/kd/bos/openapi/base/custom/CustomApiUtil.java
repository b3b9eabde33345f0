// Stand-in for the host platform class kd.bos.openapi.base.custom.CustomApiUtil: describes a custom
// API (a public method of an app's class) from its signature and @ApiParam/@ApiModel annotations.
// Request: the method's parameters (an @ApiModel parameter gives its fields); response: the fields
// of the returned @ApiModel class. Fields of an @ApiModel type (or a list of one) become children
// one level down.
package kd.bos.openapi.base.custom;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

public final class CustomApiUtil {
    private static final int MAX_DEPTH = 8;

    private CustomApiUtil() {
    }

    /** The description of className.methodName; null when the class or method does not exist. */
    public static CustomApiInfo getCustomApiInfo(String appNumber, String className, String methodName) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName)) {
                CustomApiInfo info = new CustomApiInfo();
                for (Parameter p : m.getParameters()) {
                    if (p.getType().isAnnotationPresent(ApiModel.class) && !p.isAnnotationPresent(ApiParam.class)) {
                        info.getRequest().addAll(fields(p.getType(), 1));
                    } else {
                        info.getRequest().add(param(p.getName(), p.getType(), p.getParameterizedType(), p, 1));
                    }
                }
                Class<?> ret = m.getReturnType();
                if (ret.isAnnotationPresent(ApiModel.class)) {
                    info.getResponse().addAll(fields(ret, 1));
                }
                return info;
            }
        }
        return null;
    }

    private static List<CustomApiParam> fields(Class<?> model, int level) {
        List<CustomApiParam> list = new ArrayList<>();
        for (Class<?> c = model; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && f.isAnnotationPresent(ApiParam.class)) {
                    list.add(param(f.getName(), f.getType(), f.getGenericType(), f, level));
                }
            }
        }
        return list;
    }

    private static CustomApiParam param(String name, Class<?> type, Type generic, AnnotatedElement source, int level) {
        CustomApiParam p = new CustomApiParam();
        p.setParamName(name);
        p.setLevel(level);
        p.setParamType(typeName(type));
        ApiParam a = source.getAnnotation(ApiParam.class);
        if (a != null) {
            p.setDesc(a.value());
            p.setExample(a.example());
            p.setRequired(a.required());
        }
        Class<?> element = type.isArray() ? type.getComponentType() : type;
        if (Collection.class.isAssignableFrom(type) && generic instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
            element = arg instanceof Class ? (Class<?>) arg : Object.class;
            p.setParamType("Array<" + typeName(element) + ">");
        }
        if (element.isAnnotationPresent(ApiModel.class) && level < MAX_DEPTH) {
            p.getChildList().addAll(fields(element, level + 1));
        }
        return p;
    }

    private static String typeName(Class<?> type) {
        if (type.isArray()) {
            return "Array<" + typeName(type.getComponentType()) + ">";
        }
        if (Collection.class.isAssignableFrom(type)) {
            return "Array";
        }
        if (type == String.class || type == char.class || type == Character.class) {
            return "String";
        }
        if (type == boolean.class || type == Boolean.class) {
            return "Boolean";
        }
        if (type == int.class || type == Integer.class || type == short.class || type == Short.class) {
            return "Integer";
        }
        if (type == long.class || type == Long.class) {
            return "Long";
        }
        if (type == float.class || type == Float.class) {
            return "Float";
        }
        if (Number.class.isAssignableFrom(type) || type == double.class) {
            return "Decimal";
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return "DateTime";
        }
        return "Object";
    }
}
