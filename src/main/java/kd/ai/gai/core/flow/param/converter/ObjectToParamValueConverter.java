/*
 * Converts an arbitrary Java value into a plain value shaped by a ParamDefinition. Basic
 * definitions narrow the value, array definitions yield a List, and object definitions yield a
 * HashMap from property name to converted value. The public toParamValue creates one
 * ConversionContext per call, and the private overload recurses through processArrayType,
 * processObjectType and processMapToObject, passing that same context down. The context holds, by
 * identity, each non-scalar instance on the current branch, so a value that reaches itself again
 * converts to null instead of recursing forever. Only bean properties or map keys that the object
 * definition declares are carried into the result.
 */
package kd.ai.gai.core.flow.param.converter;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.bos.dataentity.resource.ResManager;

/**
 * Java对象到ParamValue的转换工具类
 * 说明：
 * 1.Map参数时，如果key不在param定义的property中则不会添加到result中
 */
public class ObjectToParamValueConverter {
	 /**
     * 上下文类，用于防止循环引用
     */
    private static class ConversionContext {
        /**
         * Lookup uses identity, so only the same instance counts as processed, not an
         * equal one.
         */
        private final Set<Object> processedObjects = Collections.newSetFromMap(new IdentityHashMap<>());
        
        /**
         * Null is never recorded, and isProcessed also answers false for null, so null values
         * never count as a cycle.
         */
        public void addProcessedObject(Object obj) {
            if (obj != null) {
                processedObjects.add(obj);
            }
        }
        
        /**
         * Paired with the add in the private toParamValue, whose finally block calls this once the
         * object's branch is done.
         */
        public void removeProcessedObject(Object obj) {
            processedObjects.remove(obj);
        }
        
        public boolean isProcessed(Object obj) {
            return obj != null && processedObjects.contains(obj);
        }
    }
    
    /**
     * 将Java对象转换为ParamValue
     * 
     * @param paramDef 参数定义
     * @param javaObject Java对象
     * @return ParamValue对象：基本类型值/集合对应List<Object>/Map
     */
    public static Object toParamValue(ParamDefinition paramDef, Object javaObject) {
    	// Null input returns null before any context is allocated.
    	if (javaObject == null) {
            return null;
        }
        // A fresh context for each public call means no processed objects carry over between
        // separate conversions.
        return toParamValue(paramDef, javaObject, new ConversionContext());
    }
    
    /**
     * 内部转换方法，支持循环引用检测
     */
    private static Object toParamValue(ParamDefinition paramDef, Object javaObject, ConversionContext context) {
        if (javaObject == null) {
            return null;
        }
        
        // 检查是否已经处理过该对象（防止循环引用）
        if (context.isProcessed(javaObject)) {
            // An object is removed once its branch finishes. Only an instance still being converted
            // higher up the current branch becomes null; one shared by two siblings converts normally.
            return null;
        }
        // Records whether this frame added the object, so the finally block removes only what this
        // frame added. Scalars were never added and are left untouched.
        boolean recorded = false;
        
        // 记录集合及非基本类型对象，用于循环引用检测
        if (javaObject instanceof Collection || 
            !(javaObject instanceof String) && 
            !(javaObject instanceof Number) && 
            !(javaObject instanceof Boolean) && 
            !(javaObject instanceof Date) && 
            !(javaObject instanceof Enum)) {
            // Strings, Numbers, Booleans, Dates and Enums are never recorded, so the same String
            // or boxed number appearing at several depths of one branch is never mistaken for a
            // cycle.
            context.addProcessedObject(javaObject);
            recorded = true;
        }
        try {
        
        // Dispatch is on the definition subtype, not on the value's type. The basic branch does
        // not recurse, so it needs no context.
        if(paramDef instanceof BasicParamDefinition) {
        	return processBasicType((BasicParamDefinition)paramDef, javaObject);
        }else if(paramDef instanceof ArrayParamDefinition){
        	return processArrayType((ArrayParamDefinition)paramDef, javaObject, context);
        }else if(paramDef instanceof ObjectParamDefinition){
        	return processObjectType((ObjectParamDefinition)paramDef, javaObject, context);
        }
        //不支持的ParamDefinition
        throw new RuntimeException(ResManager.loadKDString("未知参数不支持", "ObjectToParamValueConverter_0", "ai-gai-core"));
        } finally {
            // Runs on both return and exception, so the processed set unwinds even when a nested
            // conversion throws.
            if (recorded) {
                context.removeProcessedObject(javaObject);
            }
        }
    }

	private static Object processBasicType(BasicParamDefinition paramDef, Object javaObject) {
		return paramDef.narrow(javaObject);
	}

	private static Object processArrayType(ArrayParamDefinition paramDef, Object javaObject, ConversionContext context) {
		// Collections and arrays convert element by element. Any other value is wrapped as a
		// one-element list, e.g. the String "a" with a string item definition gives ["a"].
		if (javaObject instanceof Collection || javaObject.getClass().isArray()) {
			Collection<?> collection = convertToCollection(javaObject);
			if (collection == null) {
                return null;
            }
			List<Object> resultList = new ArrayList<>(collection.size());
			ParamDefinition itemDef = paramDef.getItemDefinition();
            for (Object item : collection) {
            	// Every element uses the same item definition. A cyclic element becomes null but
            	// is still added, so the result has the same size as the source.
            	Object convertedItem = toParamValue(itemDef, item, context);
                resultList.add(convertedItem);
            }
            return resultList;
		}else {
			List<Object> singleItemList = new ArrayList<>(1);
			Object itemValue = toParamValue(paramDef.getItemDefinition(), javaObject, context);
			singleItemList.add(itemValue);
			return singleItemList;
		}
	}

	private static Object processObjectType(ObjectParamDefinition paramDef, Object javaObject, ConversionContext context) {
		// Maps take the key-based path. Anything else is read as a JavaBean through its getters.
		if (javaObject instanceof Map) {
			return processMapToObject(paramDef, (Map<?, ?>) javaObject, context);
        }
		Map<String, Object> result = new HashMap<>();
		try {
            // Bean introspection also reports getClass as a property named "class", which the loop
            // below skips.
            BeanInfo beanInfo = Introspector.getBeanInfo(javaObject.getClass());
            PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
            for (PropertyDescriptor descriptor : descriptors) {
            	// 跳过Class类属性
                if (!"class".equals(descriptor.getName())) {
                    Method readMethod = descriptor.getReadMethod();
                    if (readMethod != null) {
                    	String propName = descriptor.getName();
                        Object propValue;
                        try {
                        	// A getter that throws drops its property from the result entirely,
                        	// rather than storing null.
                        	propValue = readMethod.invoke(javaObject);
                        } catch (Exception e) {
                            continue;
                        }
                        //只添加定义中存在的属性
						ParamDefinition propDef = paramDef.getProperty(propName);
						// Properties the definition does not declare are dropped. A declared
						// property with no getter is simply absent from the map.
						if(propDef != null) {
							Object convertedValue = toParamValue(propDef, propValue, context);
                            result.put(propName, convertedValue);
						}
                    }
                }
            }
            return result;
		} catch (Exception e) {
            // Catches introspection failures and also any RuntimeException from nested
            // conversions, such as an unsupported definition. Both are rewrapped with a localized
            // message.
            throw new RuntimeException(ResManager.loadKDString("转换对象为ParamValue失败: %1$s", "ObjectToParamValueConverter_1", "ai-gai-core",e.getMessage()), e);
        }
	}
	
	private static Object processMapToObject(ObjectParamDefinition paramDef, Map<?, ?> sourceMap, ConversionContext context) {
		Map<String, Object> result = new HashMap<>();
		for (Map.Entry<?, ?> entry : sourceMap.entrySet()) {
			// Keys are matched by their toString form, e.g. Integer key 5 looks up property "5". A
			// null key throws NullPointerException here. If two keys stringify alike, the one
			// iterated last overwrites the other.
			String key = entry.getKey().toString();
            Object value = entry.getValue();
          //只添加定义中存在的属性
			ParamDefinition propDef = paramDef.getProperty(key);
            if(propDef != null) {
            	Object convertedValue = toParamValue(propDef,value, context);
            	result.put(key, convertedValue);
            }
		}
		return result;
	}

	//集合Collection或数组转为集合，其他类型返回null
	private static Collection<?> convertToCollection(Object obj) {
		if (obj instanceof Collection) {
			return (Collection<?>) obj;
        } else if (obj.getClass().isArray()) {
            // 处理数组
        	int length = Array.getLength(obj);
        	// The array is copied element by element through reflection, so a primitive array such
        	// as int[] becomes a list of boxed Integers.
        	List<Object> result = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                result.add(Array.get(obj, i));
            }
            return result;
        }
		// Any value that is neither a Collection nor an array yields null.
		return null;
	}
}
