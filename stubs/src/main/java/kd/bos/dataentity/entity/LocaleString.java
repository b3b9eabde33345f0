// Stand-in for the host platform class kd.bos.dataentity.entity.LocaleString.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/**
 * A text in several languages. getLocaleValue answers the current request's language, then
 * "GLang" (general), then the default language, then any non-empty text.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String GLANG = "GLang";

    public LocaleString() {
    }

    /** The text for the current language. */
    public LocaleString(String value) {
        setItem(currentLang(), value);
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            map.forEach((k, v) -> s.put(k, v == null ? null : String.valueOf(v)));
        }
        return s;
    }

    /** The current request's language number (the default one on a thread without a request). */
    public static String currentLang() {
        RequestContext rc = RequestContext.get();
        Lang lang = rc == null || rc.getLang() == null ? Lang.defaultLang() : rc.getLang();
        return lang.name();
    }

    @Override
    public String getLocaleValue() {
        return firstOf(currentLang(), GLANG, Lang.defaultLang().name());
    }

    public void setLocaleValue(String value) {
        setItem(currentLang(), value);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    String firstOf(String... langs) {
        for (String l : langs) {
            String v = get(l);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        for (String v : values()) {
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return containsKey(langs[0]) ? get(langs[0]) : null;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
