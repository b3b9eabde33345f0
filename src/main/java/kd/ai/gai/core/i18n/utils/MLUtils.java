/*
 * Writes stored translations into a flow and picks a display string out of a multilingual JSON
 * object. replaceTranslatedText fetches path-to-text pairs for the process id from
 * TranslatedMLEntryQueryService. It parses each path that holds a slash into a NodePath and hands
 * the text to the replacer chosen by that path's type, which writes it into the flow. The
 * getLocaleValue overloads read a locale key from a JSONObject, falling back through other locales
 * when it is blank, and turn any other object into a string.
 */
package kd.ai.gai.core.i18n.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Locale;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.i18n.path.NodePath;
import kd.ai.gai.core.i18n.replacer.NodeMLReplacer;
import kd.ai.gai.core.i18n.replacer.NodeMLReplacerFactory;
import kd.ai.gai.core.i18n.service.TranslatedMLEntryQueryService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

public class MLUtils {
    public static void replaceTranslatedText(Long processId, Flow flow) {
        Map<String, String> mlTextMap = TranslatedMLEntryQueryService.queryTaskFlow(processId);
        for (Map.Entry<String, String> entry : mlTextMap.entrySet()) {
            String path = entry.getKey();
            // Only paths with a slash reach NodePath; a plain key is skipped and never selects a
            // replacer.
            if (!path.contains("/")) {
                continue;
            }
            NodePath nodePath = new NodePath();
            nodePath.parse(path);
            NodeMLReplacer replacer = NodeMLReplacerFactory.getReplacer(nodePath.getType());
            replacer.replaceMLValue(flow, nodePath, entry.getValue());
        }
    }

    public static String getLocaleValue(Object object, String lang) {
        try {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                String desc = jsonObject.getString(lang);
                if(StringUtils.isBlank(desc)){
                    // A blank value for the requested language falls back to the chain in the
                    // one-argument overload; any exception, including one from that fallback,
                    // gives an empty string.
                    desc = getLocaleValue(jsonObject);
                }
                return desc;
            } else {
                return String.valueOf(object);
            }
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLocaleValue(Object object) {
        try {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                // Lookup order is the request language, the GLang key, the JVM default locale,
                // zh_CN and then en_US; the first non-blank value wins, and if all are blank the
                // en_US result is returned as it is.
                String desc = jsonObject.getString(RequestContext.get().getLang().toString());
                if(StringUtils.isBlank(desc)){
                    desc = jsonObject.getString("GLang");
                    if(StringUtils.isBlank(desc)){
                        desc = jsonObject.getString(Locale.getDefault().toString());
                        if(StringUtils.isBlank(desc)){
                            desc = jsonObject.getString("zh_CN");
                            if(StringUtils.isBlank(desc)){
                                desc = jsonObject.getString("en_US");
                            }
                        }
                    }
                }
                return desc;
            } else {
                // A null object yields the text "null", since String.valueOf(Object) prints null
                // that way.
                return String.valueOf(object);
            }
        } catch (Exception e) {
            return "";
        }
    }
}
