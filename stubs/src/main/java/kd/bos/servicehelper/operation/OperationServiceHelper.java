// Stand-in for the host platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs a
// standard bill operation on the store. Rows are given as DynamicObjects or primary keys (loaded).
// save stores the rows (status "A" when unset); submit A→B, unsubmit B→A, audit B→C, unaudit C→A
// (the status field is "billstatus", else "status"), each saving the row; enable/disable set
// "enable" to "1"/"0"; delete removes the rows. A row that breaks the rule is an error of the
// result, the others still succeed.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks) {
        return executeOperate(operationKey, entityNumber, pks, OperateOption.create());
    }

    /**
     * The option is never used in this stub, while the platform passes it on to the operation it
     * runs, so option flags change nothing here.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        OperationResult result = new OperationResult();
        Object[] given = pks == null ? new Object[0] : pks;
        result.setBillCount(given.length);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return operate(operationKey, entityNumber, type, load(type, given, result), result);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] rows,
            OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> given = rows == null ? new ArrayList<>() : Arrays.asList(rows);
        result.setBillCount(given.size());
        return operate(operationKey, entityNumber, EntityMetadataCache.getDataEntityType(entityNumber), given, result);
    }

    private static OperationResult operate(String operationKey, String entityNumber, MainEntityType type,
            List<DynamicObject> rows, OperationResult result) {
        String op = operationKey == null ? "" : operationKey.toLowerCase(Locale.ROOT);
        switch (op) {
            case "save":
                for (DynamicObject row : rows) {
                    String field = statusField(row);
                    if (field != null && isBlank(row.getString(field))) {
                        row.set(field, "A");
                    }
                    save(row, result);
                }
                break;
            case "submit":
                changeStatus(rows, result, op, "A", "B");
                break;
            case "unsubmit":
                changeStatus(rows, result, op, "B", "A");
                break;
            case "audit":
                changeStatus(rows, result, op, "B", "C");
                break;
            case "unaudit":
                changeStatus(rows, result, op, "C", "A");
                break;
            case "enable":
            case "disable":
                for (DynamicObject row : rows) {
                    if (!row.getDataEntityType().getProperties().containsKey("enable")) {
                        error(result, op, entityNumber + " has no enable field", row.getPkValue());
                        continue;
                    }
                    row.set("enable", "enable".equals(op) ? "1" : "0");
                    save(row, result);
                }
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                rows.forEach(r -> pks.add(r.getPkValue()));
                if (!pks.isEmpty()) {
                    DeleteServiceHelper.delete(type, pks.toArray());
                    result.getSuccessPkIds().addAll(pks);
                }
                break;
            default:
                for (DynamicObject row : rows) {
                    error(result, op, "Operation " + operationKey + " is not supported on " + entityNumber, row.getPkValue());
                }
        }
        return result;
    }

    /** The rows of the given primary keys; a key with no row is an error. */
    private static List<DynamicObject> load(MainEntityType type, Object[] given, OperationResult result) {
        List<DynamicObject> rows = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        for (Object o : given) {
            if (o != null) {
                pks.add(o);
            }
        }
        if (!pks.isEmpty()) {
            Map<String, DynamicObject> byPk = new LinkedHashMap<>();
            for (DynamicObject row : BusinessDataServiceHelper.load(pks.toArray(), type)) {
                byPk.put(String.valueOf(row.getPkValue()), row);
            }
            for (Object pk : pks) {
                DynamicObject row = byPk.get(String.valueOf(pk));
                if (row == null) {
                    error(result, "load", "No " + type.getName() + " with id " + pk, pk);
                } else {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static void changeStatus(List<DynamicObject> rows, OperationResult result, String op, String from, String to) {
        for (DynamicObject row : rows) {
            String field = statusField(row);
            if (field == null) {
                error(result, op, row.getDataEntityType().getName() + " has no status field", row.getPkValue());
                continue;
            }
            String status = row.getString(field);
            if (isBlank(status)) {
                status = "A";
            }
            if (!from.equals(status)) {
                error(result, op, "Cannot " + op + " a bill in status " + status + " (needs " + from + ")", row.getPkValue());
                continue;
            }
            row.set(field, to);
            save(row, result);
        }
    }

    private static void save(DynamicObject row, OperationResult result) {
        try {
            Object[] saved = SaveServiceHelper.save(new DynamicObject[]{row});
            result.getSuccessPkIds().add(((DynamicObject) saved[0]).getPkValue());
        } catch (RuntimeException e) {
            error(result, "save", e.getMessage(), row.getPkValue());
        }
    }

    private static String statusField(DynamicObject row) {
        if (row.getDataEntityType().getProperties().containsKey("billstatus")) {
            return "billstatus";
        }
        return row.getDataEntityType().getProperties().containsKey("status") ? "status" : null;
    }

    private static void error(OperationResult result, String code, String message, Object pk) {
        result.addErrorInfo(new OperateErrorInfo(code, message, pk));
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
