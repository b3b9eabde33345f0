// Stand-in for the host platform class kd.bos.lang.Lang.
package kd.bos.lang;

import kd.bos.context.RequestContext;

/**
 * Languages of the host. The name is the locale with an underscore (zh_CN), the tag with a
 * hyphen (zh-CN).
 */
public enum Lang {
    zh_CN,
    en_US,
    zh_TW;

    /** The current request's language, or the default one when it has none. */
    public static Lang get() {
        RequestContext rc = RequestContext.get();
        Lang lang = rc == null ? null : rc.getLang();
        return lang == null ? defaultLang() : lang;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
