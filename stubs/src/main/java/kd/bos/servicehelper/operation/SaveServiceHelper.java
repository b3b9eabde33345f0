// Stand-in for the host platform class kd.bos.servicehelper.operation.SaveServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.OrmStore;

/**
 * Saves entities to the store (OrmStore). save answers the saved entities, keys set; update
 * saves entities read from the store; saveOperate answers an OperationResult instead of
 * throwing (the stand-in runs no validators of its own).
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        return OrmStore.save(objs);
    }

    public static void update(DynamicObject... objs) {
        OrmStore.save(objs);
    }

    /**
     * operationKey is ignored and a save always runs, whereas the platform runs the operation that
     * this key names.
     */
    public static OperationResult saveOperate(String operationKey, String entityName, DynamicObject[] objs) {
        return saveOperate(entityName, objs, OperateOption.create());
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(objs == null ? 0 : objs.length);
        try {
            for (Object o : OrmStore.save(objs == null ? new DynamicObject[0] : objs)) {
                result.getSuccessPkIds().add(((DynamicObject) o).getPkValue());
            }
        } catch (RuntimeException e) {
            result.addErrorInfo(new OperateErrorInfo("save", e.getMessage(), null));
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
