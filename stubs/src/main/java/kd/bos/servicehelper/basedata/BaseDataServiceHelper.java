// Stand-in for the host platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper. The
// host records which organisations may use a newly added base-data row; this store keeps no such
// assignment (every org sees every row), so adding is only checked, not recorded.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static void baseDataAddnewHandler(DynamicObject dataEntity, long createOrgId) {
        if (dataEntity == null) {
            throw new IllegalArgumentException("baseDataAddnewHandler: no data entity");
        }
    }
}
