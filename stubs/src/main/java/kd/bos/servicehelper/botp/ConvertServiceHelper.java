// Stand-in for the host platform class kd.bos.servicehelper.botp.ConvertServiceHelper: a push
// (conversion) applies the conversion rule of its source and target entities, a row of entity
// bos_convertrule (the push's rule id, else the rule of the two entities): each mapping sets a target
// field from a source field; "entry.field" on both sides maps the source entry's rows to rows of the
// target entry. One target bill is made per selected source bill, and all are saved; with no rule
// the push fails and says so. Every push is recorded in HostRecord as "convert".
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.HostRecord;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ConvertServiceHelper {
    private ConvertServiceHelper() {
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
        QFilter filter = new QFilter("source", "=", args.getSourceEntityNumber()).and("target", "=", args.getTargetEntityNumber());
        if (args.getRuleId() != null) {
            filter = filter.and("id", "=", Long.valueOf(args.getRuleId()));
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_convertrule", filter.toArray());
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("No conversion rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
            return result;
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject source : BusinessDataServiceHelper.load(sourceIds.toArray(),
                EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber()))) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
            for (DynamicObject mapping : rule.getDynamicObjectCollection("mappings")) {
                String[] to = mapping.getString("targetfield").split("\\.");
                String[] from = mapping.getString("sourcefield").split("\\.");
                if (to.length == 1) {
                    target.set(to[0], source.get(from[0]));
                    continue;
                }
                DynamicObjectCollection fromRows = source.getDynamicObjectCollection(from[0]);
                DynamicObjectCollection toRows = target.getDynamicObjectCollection(to[0]);
                for (int i = 0; i < fromRows.size(); i++) {
                    (i < toRows.size() ? toRows.get(i) : toRows.addNew()).set(to[1], fromRows.get(i).get(from[1]));
                }
            }
            targets.add(target);
        }
        for (Object saved : SaveServiceHelper.save(targets.toArray(new DynamicObject[0]))) {
            result.getTargetBillIds().add(((DynamicObject) saved).getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
