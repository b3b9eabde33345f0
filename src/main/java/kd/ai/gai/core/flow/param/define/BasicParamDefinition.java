/*
 * Holds a scalar parameter of any type but OBJECT and ARRAY, and converts incoming values to that
 * type in narrow by switching on the stored type. The typed setters check the type before handing
 * the value to setConstantValue, and the stored constant comes from setConstantValueInternal and
 * so from narrow. A DATE constant is kept as whatever narrow returns and is formatted as date-time
 * text only when read back through getConstantValue.
 */
package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.misc.Json;
import kd.bos.dataentity.resource.ResManager;

/**
 * 基本类型参数定义(字符串、数字、布尔、日期)
 * 
 */
public class  BasicParamDefinition extends ParamDefinition {
	
	/**
	 * Converted constant; null means there is no constant even when the source is CONSTANT.
	 */
	private Object constantValue;
	
	/**
     * 创建基本类型参数定义
     * 
     * @param name 参数名称
     * @param type 参数类型(必须是基本类型)
     */
	public BasicParamDefinition(String name, ParamType type) {
        super(name);
        // Composite types are refused here; ARRAY is handled by ArrayParamDefinition.
        if(type == ParamType.OBJECT || type == ParamType.ARRAY) {
        	throw new IllegalArgumentException(ResManager.loadKDString("基本类型参数不能为对象或数组类型", "BasicParamDefinition_0", "ai-gai-core"));
        }
        this.type = type;
	}
	
	@Override
	public ParamType getType() {
		return type;
	}

	
    @Override
    public boolean isConstant() {
        return source == ParamSource.CONSTANT && constantValue != null;
    }

    @Override
    public Object getConstantValue() {
    	switch(type) {
    	case DATE:
    		if(constantValue == null) return null;
    		// The stored value, passed through D.l, becomes the millisecond time of a Date
    		// formatted with Json.DATE_TIME_FORMAT, so callers receive text rather than the stored
    		// value.
    		return Json.DATE_TIME_FORMAT.get().format(new Date(D.l(constantValue)));	
    	default:
    		return constantValue;
    	}    
    }

    @Override
    protected void setConstantValueInternal(Object value) {
    	// Every constant passes through narrow, so a value narrow cannot convert throws
    	// IllegalArgumentException here instead of being stored.
    	constantValue = narrow(value);
    }

    @Override
    protected void validateConstantType(Object value) {
    	// 不做检查
    }


    /**
     * 设置字符串常量值
     * 
     * @param stringValue 字符串值
     */
    public void setStringValue(String stringValue) {
        if (type != ParamType.STRING) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数类型不是字符串类型", "BasicParamDefinition_1", "ai-gai-core"));
        }
        // Each typed setter throws on a type mismatch before setConstantValue runs, so a wrong
        // call leaves the stored constant unchanged.
        setConstantValue(stringValue);
    }
    
    /**
     * 设置整数常量值
     * 
     * @param intValue 整数值
     */
    public void setIntegerValue(Integer intValue) {
        if (type != ParamType.INTEGER) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数类型不是整数类型", "BasicParamDefinition_2", "ai-gai-core"));
        }
        setConstantValue(intValue);
    }
    
    /**
     * 设置浮点数常量值
     * 
     * @param floatValue 浮点数值
     */
    public void setFloatValue(Float floatValue) {
        if (type != ParamType.FLOAT) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数类型不是浮点数类型", "BasicParamDefinition_3", "ai-gai-core"));
        }
        setConstantValue(floatValue);
    }
    
    /**
     * 设置布尔常量值
     * 
     * @param booleanValue 布尔值
     */
    public void setBooleanValue(Boolean booleanValue) {
        if (type != ParamType.BOOLEAN) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数类型不是布尔类型", "BasicParamDefinition_4", "ai-gai-core"));
        }
        setConstantValue(booleanValue);
    }

    /**
     * 设置日期常量值
     * 
     * @param dateValue 日期值
     */
    public void setDateValue(Date dateValue) {
        if (type != ParamType.DATE) {
            throw new IllegalArgumentException(ResManager.loadKDString("参数类型不是日期类型", "BasicParamDefinition_5", "ai-gai-core"));
        }
        setConstantValue(dateValue);
    }

	private void validateStringConstraints(String value) {
    }

	private void validateNumberConstraints(Number value) {
    }
    

    @Override
	@SuppressWarnings("unchecked")
	public Object narrow(Object outerValue) {
    	return narrow(outerValue, NarrowOptions.defaultOptions);
    }
    
    @Override
	@SuppressWarnings("unchecked")
    public Object narrow(Object outerValue, NarrowOptions narrowOptions) {
        // 处理null值
        if (outerValue == null) {
            // Null stays null for every type, unlike ArrayParamDefinition, which gives an empty
            // list.
            return null;
        }
        
        try {
            switch (type) {
                case STRING:
                	// Maps and collections become JSON text, and BigDecimal uses toPlainString so
                	// 1E+3 is written 1000 rather than in exponent form; everything else uses
                	// toString.
                	if(outerValue instanceof Map || outerValue instanceof Collection) {
                		return JSON.toJSONString(outerValue);
                	}
                	if(outerValue instanceof BigDecimal) {
                		return ((BigDecimal) outerValue).toPlainString();
                	}
                    return outerValue.toString();
                    
                case INTEGER:
                	return D.l(outerValue);
                
                case FLOAT:
                	return D.d(outerValue);
                	
                case BOOLEAN:
                	return D.x(outerValue);
                	
                case DATE:
                	Timestamp t = D.t(outerValue);
                	// A null from D.t falls back to time zero; the millisecond value then goes
                	// through the options' afterConvertDate function, which decides the form
                	// returned.
                	if(t == null) t = new Timestamp(0);
                	return narrowOptions.getAfterConvertDate().apply(t.getTime());
                default:
                	// Types not listed in this switch fall back to the parent's narrow.
                	return super.narrow(outerValue, narrowOptions);
            }
        } catch (Exception e) {
            // Any failure, the parent's narrow included, is rethrown as IllegalArgumentException
            // naming the value and the target type.
            throw new IllegalArgumentException(ResManager.loadKDString("无法将值'%1$s'转化为类型%2$s", "BasicParamDefinition_6", "ai-gai-core", outerValue, type), e);
        }
    }
}
