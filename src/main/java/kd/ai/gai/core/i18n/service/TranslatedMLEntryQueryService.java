/*
 * Reads the translated text of every entry path stored for one task-flow record in the current
 * request language. It joins the multilingual header table with its per-locale table on the aidb
 * route and returns a map from entry path to translated text.
 */
package kd.ai.gai.core.i18n.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TranslatedMLEntryQueryService {
    public static Map<String, String> queryTaskFlow(long pkId) {
        String lang = RequestContext.get().getLang().toString();
        String sql = "select a.fentrypath, b.ftranslatedentry from t_gai_json_mlang a inner join t_gai_json_mlang_l b on a.fid =b.fid where a.fresourcetype ='%s' and a.fpkid =%s and b.flocaleid ='%s'";
        sql = String.format(sql, "tf", pkId, lang);
        Map<String, String> map = new HashMap<>();

        return DB.query(DBRoute.of("aidb"), sql, resultSet -> {
            while (resultSet.next()) {
                String entryPath = resultSet.getString(1);
                String translatedEntry = resultSet.getString(2);
                // A repeated entry path keeps the last row read; no matching rows yields an empty
                // map.
                map.put(entryPath, translatedEntry);
            }
            return map;
        });
    }
}
