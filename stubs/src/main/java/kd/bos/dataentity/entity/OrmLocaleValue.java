// Stand-in for the host platform class kd.bos.dataentity.entity.OrmLocaleValue.
package kd.bos.dataentity.entity;

import kd.bos.lang.Lang;

/**
 * The value of a multi-language field of a stored entity.
 */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    /** The default language's text, falling back to the general one, then any. */
    public String getDefaultItem() {
        return firstOf(Lang.defaultLang().name(), GLANG);
    }
}
