/*
 * Keeps a DATE parameter's values as pattern text. narrow is the single conversion path: it
 * handles incoming values, the constant when it is set, and values written to JSON. The constant
 * lives in its own field in text form, so isConstant and getConstantValue look there and not at
 * the base class's value.
 */
package kd.ai.gai.core.flow.param.define;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.misc.Json;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * A date parameter whose value is text in a fixed pattern (for example "yyyy-MM-dd" for the flow's
 * execution date). Values are narrowed from a date, epoch millis or date text into that text; a
 * text value already in the pattern is kept. Without a pattern the engine's date-time form is used.
 */
public class FormatDateParamDefinition extends BasicParamDefinition {

    private String format;

    /** The constant in its text form; the DATE constant of the base class keeps epoch millis. */
    private Object formatConstant;

    public FormatDateParamDefinition(String name, String format) {
        super(name, ParamType.DATE);
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public boolean isConstant() {
        // A CONSTANT source whose value narrowed to null, such as blank text, does not count as
        // constant.
        return source == ParamSource.CONSTANT && formatConstant != null;
    }

    @Override
    public Object getConstantValue() {
        return formatConstant;
    }

    @Override
    protected void setConstantValueInternal(Object value) {
        formatConstant = narrow(value);
    }

    @Override
    public Object narrow(Object outerValue) {
        return narrow(outerValue, NarrowOptions.defaultOptions);
    }

    @Override
    public Object narrow(Object outerValue, NarrowOptions narrowOptions) {
        if (outerValue == null) {
            return null;
        }
        // Blank text means no value rather than a conversion error.
        if (outerValue instanceof String && StringUtils.isBlank((String) outerValue)) {
            return null;
        }
        try {
            if (outerValue instanceof String && StringUtils.isNotBlank(format)) {
                // Text already in the pattern stays as it is.
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                dateFormat.setLenient(false);
                String text = ((String) outerValue).trim();
                Date parsed = dateFormat.parse(text, new java.text.ParsePosition(0));
                if (parsed != null && dateFormat.format(parsed).equals(text)) {
                    return text;
                }
            }
            // Any other value, or text not in the pattern, goes through D.t, and a null result
            // gives null.
            Timestamp timestamp = D.t(outerValue);
            if (timestamp == null) {
                return null;
            }
            return format(new Date(timestamp.getTime()));
        } catch (Exception e) {
            // Every failure, including a malformed pattern, is rethrown as an
            // IllegalArgumentException naming the value and the DATE type.
            throw new IllegalArgumentException(ResManager.loadKDString("无法将值'%1$s'转化为类型%2$s", "BasicParamDefinition_6",
                    "ai-gai-core", outerValue, getType()), e);
        }
    }

    @Override
    public Object forJson(Object innerValue) {
        // Narrowing again when writing JSON makes the stored form pattern text, whatever the inner
        // value held.
        return narrow(innerValue);
    }

    private String format(Date date) {
        if (StringUtils.isBlank(format)) {
            return Json.DATE_TIME_FORMAT.get().format(date);
        }
        // A new SimpleDateFormat is made on each call, because instances of that class cannot be
        // shared between threads.
        return new SimpleDateFormat(format).format(date);
    }
}
