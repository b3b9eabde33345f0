/*
 * Applies a callback that reports the processing status of a batch of knowledge data rows.
 * dataStatusCallBack first looks up the repository schema by number. For an external repository it
 * forwards the whole parameter as JSON to the microservice named in the schema and returns.
 * Otherwise it maps the structured repository's type to a form id, builds one object per data id
 * carrying the new status, plus shortened error texts on failure, and saves them all in one batch
 * update. An unknown repository, repository type or status raises KDBizException.
 */
package kd.ai.gai.core.search.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.IKnowledgeRepoService;
import kd.ai.gai.core.search.IKnowledgeStatusService;
import kd.ai.gai.core.search.dto.RepoSchemaDTO;
import kd.ai.gai.core.search.enums.KnoDataStatus;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.param.knoData.KnoDataStatusParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 知识库数据状态更新
 */
public class KnowLedgeStatusService implements IKnowledgeStatusService {

    private static final Log logger = LogFactory.getLog(KnowLedgeStatusService.class);

    @Override
    public void dataStatusCallBack(KnoDataStatusParam param) {
        List<Object> knoDataIds = param.getKnoDataIds();
        String status = param.getStatus();
        String repoNumber = param.getRepoNumber();
        IKnowledgeRepoService repoService = KnowledgeRepoServiceHelper.getRepoService();
        // 通过知识库编号查询知识库是否外部知识库
        RepoSchemaDTO schema = repoService.getSchemaByRepoNum(repoNumber);
        // BooleanUtils.isTrue treats a null external flag as false, so such repositories take the
        // local update path.
        if (BooleanUtils.isTrue(schema.getExternal())) {
            String paramJsonStr = JSON.toJSONString(param);
            // 调用外部微服务回调方法
            logger.info(Constant.RepoSchema.getLogPrefix() + "外部知识库,开始批量更新知识数据回调状态,repoId:[{}],param:[{}]", param.getRepoId(), paramJsonStr);
            // 解析回调方法
            String mserviceCallBack = schema.getMserviceCallBack();
            // The callback config is expected to be JSON with a dataStateCallback object holding
            // cloudId, appId, serviceName and methodName.
            JSONObject callBackJsonObj = JSON.parseObject(mserviceCallBack);
            JSONObject serviceJsonObj = callBackJsonObj.getJSONObject("dataStateCallback");
            String cloudId = serviceJsonObj.getString("cloudId");
            String appId = serviceJsonObj.getString("appId");
            String serviceName = serviceJsonObj.getString("serviceName");
            String methodName = serviceJsonObj.getString("methodName");
            // 执行外部微服务
            try {
                // The microservice receives a single argument, the serialized parameter, and the
                // return skips the local status update entirely.
                DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{paramJsonStr});
                return;
            } catch (Exception e) {
                // Any failure of the remote call is logged with both the payload and the callback
                // config, then surfaced to the caller as KDBizException.
                logger.error(Constant.RepoSchema.getLogPrefix() + "外部知识库,回调更新数据状态失败,param:[{}],callBack:[{}]", paramJsonStr, mserviceCallBack, e);
                throw new KDBizException(ResManager.loadKDString("回调更新数据状态失败，微服务调用异常。",
                        "KnowLedgeStatusService_0", "ai-gai-core", new Object[]{}));
            }
        }
        logger.info("开始批量更新知识数据回调状态，ids：{}，status：{}，repoNumber：{}", knoDataIds, status, repoNumber);
        // 解析知识库类型
        StructRepo repo = GaiStructRepoHelper.queryStructRepoByRepoNumber(repoNumber);
        if (repo == null) {
            throw new KDBizException(ResManager.loadKDString("回调更新数据状态失败，未找到知识库编码对应的知识库。",
                    "KnowLedgeStatusService_1", "ai-gai-core", new Object[]{}));
        }
        String repoType = repo.getRepoType();
        String formId = "";
        // The type is compared case-insensitively: level maps to gai_repo_treedata and table maps
        // to gai_table_repo.
        if (StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.LEVEL.getType())) {
            formId = "gai_repo_treedata";
        } else if (StringUtils.equalsIgnoreCase(repoType, RepoConstant.RepoType.TABLE.getType())) {
            formId = "gai_table_repo";
        } else {
            throw new KDBizException(ResManager.loadKDString("回调更新数据状态失败，知识库类型错误。",
                    "KnowLedgeStatusService_2", "ai-gai-core", new Object[]{}));
        }
        // 批量更新ids状态值
        if (StringUtils.equalsIgnoreCase(status, KnoDataStatus.SUCCESS.getValue())) {
            // Each new object carries only the id and the status; an empty id list results in an
            // update with an empty array.
            List<DynamicObject> updateEntrys = new ArrayList<>(0);
            //组装需要更新的数据
            for (Object dataId : knoDataIds) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
                dynamicObject.set("id", dataId);
                dynamicObject.set("datastatus", status);
                updateEntrys.add(dynamicObject);
            }
            SaveServiceHelper.update(updateEntrys.toArray(new DynamicObject[0]));
        } else if (StringUtils.equalsIgnoreCase(status, KnoDataStatus.FAILED.getValue())) {
            String errorMsg = param.getBriefForFailure();
            String errorDetailMsg = param.getDetailedForFailure();
            // A brief message longer than 500 characters keeps its first 499, so 600 becomes 499
            // while exactly 500 passes; details over 2000 keep 1999.
            errorMsg = StringUtils.isEmpty(errorMsg) ? "" : (errorMsg.length() > 500 ? errorMsg.substring(0, 499) : errorMsg);
            errorDetailMsg = StringUtils.isEmpty(errorDetailMsg) ? "" : (errorDetailMsg.length() > 2000 ? errorDetailMsg.substring(0, 1999) : errorDetailMsg);
            String finalErrorMsg = errorMsg;
            String finalErrorDetailMsg = errorDetailMsg;
            // 创建List以存储需要更新的DynamicObject
            List<DynamicObject> updateEntrys = new ArrayList<>(0);

            // 组装需要更新的数据
            for (Object dataId : knoDataIds) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
                dynamicObject.set("id", dataId);
                dynamicObject.set("datastatus", status);
                // handlerMsgLength cuts again: a 500-character brief that passed the earlier check
                // becomes 499 here, and a 1500-character detail becomes 999 because of the 1000
                // limit.
                dynamicObject.set("errormsg", handlerMsgLength(finalErrorMsg, 500));
                dynamicObject.set("errormsgdetail", handlerMsgLength(finalErrorDetailMsg, 1000));
                updateEntrys.add(dynamicObject);
            }

            SaveServiceHelper.update(updateEntrys.toArray(new DynamicObject[0]));
        } else {
            // Any status other than success or failed, in any letter case, is rejected before
            // anything is saved.
            throw new KDBizException(ResManager.loadKDString("回调更新数据状态失败，状态类型错误。",
                    "KnowLedgeStatusService_3", "ai-gai-core", new Object[]{}));
        }
        logger.info("完成批量更新知识数据回调状态");
    }

    /**
     * Returns an empty string for null or empty input; otherwise the result is always shorter than
     * maxLength, because a message of length 1000 with limit 1000 keeps its first 999 characters.
     */
    private String handlerMsgLength(String message, int maxLength) {
        if (StringUtils.isEmpty(message)) {
            return "";
        }
        int length = message.length();
        if (length >= maxLength) {
            return message.substring(0, maxLength - 1);
        }
        return message;
    }
}
