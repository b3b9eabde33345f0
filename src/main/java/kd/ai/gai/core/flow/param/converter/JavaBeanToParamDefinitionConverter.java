/*
 * Walks a Java type recursively through convertType. Basic types end the walk, arrays and
 * collections recurse into their element type under a fixed element name, and other classes
 * recurse into each field gathered by fields. A set of the classes currently being expanded is
 * passed through every call. A class reached again below itself is therefore cut off as an empty
 * object, while the same class in sibling fields is expanded each time.
 */
package kd.ai.gai.core.flow.param.converter;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.flow.param.converter.annotation.ParamDefinitionAnnotations;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * Describes a Java bean as a parameter definition: a bean becomes an object whose properties are
 * its instance fields (own and inherited, static and transient ones left out), each by its Java
 * type: text and characters STRING, whole numbers INTEGER, other numbers FLOAT, booleans BOOLEAN,
 * dates DATE, collections and arrays ARRAY of their element type, maps an object without
 * properties, other classes nested objects. A class met again inside itself becomes an object
 * without properties. A basic class itself gives a basic definition.
 */
public class JavaBeanToParamDefinitionConverter {

    /** Name of the element definition of arrays. */
    private static final String ITEM_NAME = "item";

    JavaBeanToParamDefinitionConverter() {
    }

    public static ParamDefinition fromClass(Class<?> beanClass, String paramName) {
        return convert(beanClass, paramName, false);
    }

    /**
     * @param useAnnotations whether field descriptions are read from
     *                       ParamDefinitionAnnotations.Description
     */
    static ParamDefinition convert(Class<?> beanClass, String paramName, boolean useAnnotations) {
        // A null class is refused up front rather than described.
        if (beanClass == null) {
            throw new IllegalArgumentException("bean class is null");
        }
        ParamDefinition definition = convertType(beanClass, paramName, useAnnotations, new HashSet<>());
        if (useAnnotations) {
            // Only the top-level class's own annotation is read here. A nested bean gets a
            // description only from the annotation on the field that holds it.
            ParamDefinitionAnnotations.Description description = beanClass.getAnnotation(ParamDefinitionAnnotations.Description.class);
            if (description != null) {
                definition.setDescription(description.value());
            }
        }
        return definition;
    }

    private static ParamDefinition convertType(Type type, String name, boolean useAnnotations, Set<Class<?>> visiting) {
        // Generic types are reduced to their class first, so a List<String> field is judged by
        // List while its type argument stays available to typeArgument.
        Class<?> raw = rawClass(type);
        ParamType basicType = basicType(raw);
        if (basicType != null) {
            return new BasicParamDefinition(name, basicType);
        }
        if (raw.isArray()) {
            // A generic array such as T[] or List<String>[] is followed through its generic
            // component type, so the element keeps its type arguments.
            Type componentType = type instanceof GenericArrayType
                    ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
            return new ArrayParamDefinition(name, convertType(componentType, ITEM_NAME, useAnnotations, visiting));
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type elementType = typeArgument(type, 0);
            // A raw collection with no type argument gets STRING items, whereas Set<Address> gets
            // an Address object as its item.
            ParamDefinition item = elementType == null ? new BasicParamDefinition(ITEM_NAME, ParamType.STRING)
                    : convertType(elementType, ITEM_NAME, useAnnotations, visiting);
            return new ArrayParamDefinition(name, item);
        }
        ObjectParamDefinition object = new ObjectParamDefinition(name);
        // Maps, Object, interfaces and type variables (reduced to Object) give an object with no
        // properties. The last test also enters the class into visiting, and it is false for a
        // class already being expanded higher up.
        if (Map.class.isAssignableFrom(raw) || raw == Object.class || raw.isInterface() || !visiting.add(raw)) {
            return object;
        }
        try {
            // Take class Node with fields Node next and String label. Visiting already holds Node,
            // so next becomes an empty object and label becomes a STRING.
            for (Field field : fields(raw)) {
                ParamDefinition property = convertType(field.getGenericType(), field.getName(), useAnnotations, visiting);
                if (useAnnotations) {
                    ParamDefinitionAnnotations.Description description = field.getAnnotation(ParamDefinitionAnnotations.Description.class);
                    if (description != null) {
                        property.setDescription(description.value());
                    }
                }
                object.addProperty(property);
            }
        } finally {
            // Removing the class in finally, even when a nested call throws, is what lets two
            // sibling fields of the same type both be expanded.
            visiting.remove(raw);
        }
        return object;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Class<?>> hierarchy = new ArrayList<>();
        // Classes are walked from the subclass upward and inserted at the front, so superclass
        // fields come first in the result.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<Field> result = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Synthetic fields, such as the hidden outer-instance reference of a non-static
                // inner class, are dropped as well.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                result.add(field);
            }
        }
        return result;
    }

    private static ParamType basicType(Class<?> raw) {
        // The tests run in order and the first matching group decides; enums count as text.
        if (raw == String.class || raw == char.class || raw == Character.class || CharSequence.class.isAssignableFrom(raw)
                || raw.isEnum()) {
            return ParamType.STRING;
        }
        if (raw == int.class || raw == long.class || raw == short.class || raw == byte.class || raw == Integer.class
                || raw == Long.class || raw == Short.class || raw == Byte.class || raw == BigInteger.class) {
            return ParamType.INTEGER;
        }
        // Any Number subclass not matched by the whole-number test, BigDecimal included, is FLOAT.
        if (raw == float.class || raw == double.class || raw == Float.class || raw == Double.class
                || raw == BigDecimal.class || (Number.class.isAssignableFrom(raw))) {
            return ParamType.FLOAT;
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return ParamType.BOOLEAN;
        }
        // Date also covers its java.sql subclasses, and Temporal covers java.time values such as
        // LocalDate and Instant.
        if (Date.class.isAssignableFrom(raw) || Calendar.class.isAssignableFrom(raw) || Temporal.class.isAssignableFrom(raw)) {
            return ParamType.DATE;
        }
        return null;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = rawClass(((GenericArrayType) type).getGenericComponentType());
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            // For List<? extends Number> the element is judged by its first upper bound, Number,
            // and so becomes FLOAT.
            return upper.length == 0 ? Object.class : rawClass(upper[0]);
        }
        // A type variable: its bound is not known here.
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            // Asking past the last argument gives null rather than an exception, and the
            // collection branch turns that null into STRING items.
            if (arguments.length > index) {
                return arguments[index];
            }
        }
        return null;
    }
}
