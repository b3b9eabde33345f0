// Stand-in for the host platform class kd.bos.servicehelper.botp.ConvertServiceHelper. No
// conversion engine runs here: a push is answered by the rule registered for its source and target
// entities (a scenario or test registers one); with none the push fails and says so. Every push is
// recorded in HostRecord as "convert".
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.runner.HostRecord;

public final class ConvertServiceHelper {
    /** A rule: from the push, the ids of the target bills it made and saved. */
    private static final Map<String, Function<PushArgs, Set<Object>>> RULES = new ConcurrentHashMap<>();

    private ConvertServiceHelper() {
    }

    public static void registerRule(String sourceEntity, String targetEntity, Function<PushArgs, Set<Object>> rule) {
        RULES.put(sourceEntity + "->" + targetEntity, rule);
    }

    public static void clearRules() {
        RULES.clear();
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        List<Object> sourceIds = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            sourceIds.add(row.getPrimaryKeyValue());
        }
        HostRecord.record("convert", args.getSourceEntityNumber() + sourceIds + " -> " + args.getTargetEntityNumber());
        ConvertOperationResult result = new ConvertOperationResult();
        result.setSourceEntityNumber(args.getSourceEntityNumber());
        result.setTargetEntityNumber(args.getTargetEntityNumber());
        Function<PushArgs, Set<Object>> rule = RULES.get(args.getSourceEntityNumber() + "->" + args.getTargetEntityNumber());
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("No conversion rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
            return result;
        }
        result.setTargetBillIds(rule.apply(args));
        result.setSuccess(true);
        return result;
    }
}
