// Stand-in for the host platform class kd.bos.entity.property.MuliLangTextProp.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.lang.Lang;

/**
 * A multi-language text field. Its value is an OrmLocaleValue (language -> text); the table's
 * column holds the default-language text and the table "<table>_l" one row per language.
 */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name, String alias) {
        super(name, alias);
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }

    /** A map becomes the value's languages; a plain text is the current language's text. */
    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof OrmLocaleValue) {
            return v;
        }
        OrmLocaleValue value = new OrmLocaleValue();
        if (v instanceof Map) {
            ((Map<?, ?>) v).forEach((k, t) -> value.put(String.valueOf(k), t == null ? null : String.valueOf(t)));
        } else {
            value.setItem(LocaleString.currentLang(), String.valueOf(v));
        }
        return value;
    }

    /** The column's text is the default language's. */
    @Override
    public Object fromDb(Object v) {
        OrmLocaleValue value = new OrmLocaleValue();
        if (v != null) {
            value.setItem(Lang.defaultLang().name(), String.valueOf(v));
        }
        return value;
    }

    /** The column keeps the default-language text. */
    @Override
    public Object toDb(Object v) {
        return v instanceof OrmLocaleValue ? ((OrmLocaleValue) v).getDefaultItem() : v;
    }
}
