/*
 * Resolves language data against the platform's enabled languages: the display name of the current
 * request language, and a localized string spread across every enabled language code.
 */
package kd.ai.gai.core.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class GaiLangUtils {
    /**
     * Returns the name of the enabled language whose number equals the request language's enum
     * name. Failing that, it returns the default language's name, or an empty string if the
     * default is not enabled.
     */
    public static String getCurrentLangName(){
        String langNumber = RequestContext.get().getLang().name();
        List<EnabledLang> enabledLangList = InteServiceHelper.getEnabledLang();
        String defaultLangNumber = InteServiceHelper.getDefaultLangNumber();
        String defaultLangName = "";
        for (EnabledLang enabledLang: enabledLangList) {
            if (StringUtils.equals(enabledLang.getNumber(),langNumber)){
                return enabledLang.getName();
            }
            if (StringUtils.equals(defaultLangNumber,enabledLang.getNumber())){
                defaultLangName = enabledLang.getName();
            }
        }
        return  defaultLangName;
    }

    /**
     * The copy's main value and GLang item take the source's current-locale value. Each enabled
     * language gets the source's text or an empty string; null input gives an empty LocaleString.
     */
    public static ILocaleString getEnableLangLocaleString(ILocaleString localeString){
        if(localeString == null){
            return new LocaleString();
        }
        List<EnabledLang> enabledLangList = InteServiceHelper.getEnabledLang();
        ILocaleString result = new LocaleString(localeString.getLocaleValue());
        result.setItem("GLang",localeString.getLocaleValue());
        for (EnabledLang enabledLang : enabledLangList) {
            result.setItem(enabledLang.getNumber(), localeString.getOrDefault(enabledLang.getNumber(),""));
        }
        return result;
    }
}
