// Stand-in for the platform's micro-service bos/IPrivacyStatementService: which privacy statements
// the current user still has to sign, from the store.
package kd.bos.mservice.bos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Statements are bos_privacystatement records (number, name, type, enable); a signature is a
 * bos_privacysign record (user, statement, signtime). checkNeedSignPrivacy(types) answers an empty
 * map when the current user has signed every enabled statement of those types, else {"formId":
 * the signing form, "privacyIdList": the unsigned statements' ids, "privacyTypeList": their
 * types}.
 */
public class PrivacyStatementServiceImpl {
    public static final String SIGN_FORM = "bos_privacysign";

    public Map<String, Object> checkNeedSignPrivacy(List<String> types) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (types == null || types.isEmpty()) {
            return out;
        }
        RequestContext rc = RequestContext.get();
        long user = rc == null ? 0L : rc.getCurrUserId();
        List<Long> ids = new ArrayList<>();
        List<String> pendingTypes = new ArrayList<>();
        DynamicObject[] statements = BusinessDataServiceHelper.load("bos_privacystatement", "id,number,type,enable",
                new QFilter[]{new QFilter("type", "in", types)}, "number");
        for (DynamicObject s : statements) {
            if (!s.getBoolean("enable")) {
                continue;
            }
            boolean signed = QueryServiceHelper.exists("bos_privacysign",
                    new QFilter[]{new QFilter("user", "=", user).and(new QFilter("statement", "=", s.getLong("id")))});
            if (!signed) {
                ids.add(s.getLong("id"));
                pendingTypes.add(s.getString("type"));
            }
        }
        if (ids.isEmpty()) {
            return out;
        }
        out.put("formId", SIGN_FORM);
        out.put("privacyIdList", ids);
        out.put("privacyTypeList", pendingTypes);
        return out;
    }
}
