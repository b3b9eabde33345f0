// Stand-in for the host platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper: hands out
// bill numbers by the entity's rule: prefix, then the date, then a sequence that counts up per rule
// and date. An entity with no registered rule uses its number in upper case as prefix.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {
    private static final Map<String, CodeRuleInfo> RULES = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static void register(CodeRuleInfo rule) {
        RULES.put(rule.getEntityNumber(), rule);
    }

    /** The rule of this entity (the data object and org do not change it here). */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return RULES.computeIfAbsent(entityNumber,
                k -> new CodeRuleInfo(k, k == null ? "" : k.toUpperCase()));
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return getNumber(getCodeRule(entityNumber, data, orgId), data);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        String date = new SimpleDateFormat(rule.getDatePattern()).format(new Date());
        String prefix = rule.getPrefix() == null ? "" : rule.getPrefix();
        long seq = SEQUENCES.computeIfAbsent(rule.getEntityNumber() + "|" + prefix + date, k -> new AtomicLong())
                .incrementAndGet();
        return prefix + date + String.format("%0" + Math.max(1, rule.getSeqLength()) + "d", seq);
    }
}
