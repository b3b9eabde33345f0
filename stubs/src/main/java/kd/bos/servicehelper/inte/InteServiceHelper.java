// Stand-in for the host platform class kd.bos.servicehelper.inte.InteServiceHelper: the enabled
// languages (every host language, named in its own language) and the default one.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public final class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        // Lists every host language; the platform lists only the enabled ones.
        for (Lang lang : Lang.values()) {
            Locale locale = Locale.forLanguageTag(lang.getLangTag());
            langs.add(new EnabledLang(lang.name(), locale.getDisplayName(locale)));
        }
        return langs;
    }

    public static String getDefaultLangNumber() {
        return Lang.defaultLang().name();
    }
}
