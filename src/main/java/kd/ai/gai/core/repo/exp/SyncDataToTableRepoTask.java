/*
 * Prepares the parameter map for a scheduled import into table repositories, then hands it to the
 * inherited import task. It settles a positive structure repository id, either given directly or
 * looked up by its number in gai_struct_repo. It also defaults the object filter, and stores the
 * newest autosrcmodifytime already saved for that repository as lastUpdateTime.
 */
package kd.ai.gai.core.repo.exp;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class SyncDataToTableRepoTask extends ImportTableRepoDataTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //表结构知识库Id
        long structRepoId = (Long) map.getOrDefault("StructRepoID", 0L);
        // An id of zero or below, including the 0L default when the key is absent, makes the code
        // fall back to the repository number.
        if (structRepoId <= 0) {
            String structRepoNumber = map.getOrDefault("StructRepoNumber", "").toString();
            if (StringUtils.isEmpty(structRepoNumber)) {
                throw new KDBizException(ResManager.loadKDString("参数【表格知识库内码】和【表格知识库编码】，两者必填其一。", "SyncDataToTableRepoTask_0", "ai-gai-core", new Object[0]));
            }
            DynamicObject structObj = QueryServiceHelper.queryOne("gai_struct_repo", "id", new QFilter[]{new QFilter("number", "=", structRepoNumber)});
            if (structObj == null) {
                throw new KDBizException(ResManager.loadKDString("参数【表格知识库编码】无效，无法找到相应的知识库。", "SyncDataToTableRepoTask_1", "ai-gai-core", new Object[0]));
            }
            structRepoId = structObj.getLong("id");
        }
        // Written back so the map passed to the parent carries the resolved id even when only the
        // number was supplied.
        map.put("StructRepoID", structRepoId);
        // A missing filter becomes "[]"; an existing value is kept as it is.
        map.put("bizObjectFilterString", map.getOrDefault("bizObjectFilterString", "[]"));
        //最后一次自动同步数据的时间
        DynamicObjectCollection lastTime = QueryServiceHelper.query("gai_table_repo", "autosrcmodifytime", new QFilter[]{new QFilter("structrepo", "=", structRepoId), QFilter.isNotNull("autosrcmodifytime")}, "autosrcmodifytime desc", 1);
        // The query returns at most one row, the latest non-null time; when there is none,
        // lastUpdateTime is left unset.
        if (!lastTime.isEmpty()) {
            map.put("lastUpdateTime", lastTime.get(0).getDate("autosrcmodifytime"));
        }
        map.put("isAutoImportBySchedule", true);
        super.execute(requestContext, map);
    }
}
