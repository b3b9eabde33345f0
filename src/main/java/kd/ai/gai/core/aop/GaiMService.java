/*
 * Runs a caller-supplied function inside a fixed frame of logging, a license check and exception
 * mapping, tagging each log line with the request id from RequestContext. The product version
 * decides which parameter types need the "ai_gai_reporag" license. On versions "1.0" to "6.0",
 * both AbsRagParams and GaiRagSearchParams are checked; on any other version, only
 * GaiRagSearchParams is checked. An empty String parameter is rejected before the function runs.
 * Every exception raised in the try block leaves as a KDBizException.
 */
package kd.ai.gai.core.aop;

import com.alibaba.fastjson.JSON;

import java.util.Objects;
import java.util.function.Function;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.mservice.AbsRagParams;
import kd.ai.gai.core.domain.mservice.GaiRagSearchParams;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class GaiMService {
    private static final Log logger = LogFactory.getLog(GaiMService.class);

    public static <T, R> R execute(String methodDesc, T param, Function<T, R> func) {
        String requestId = RequestContext.get().getRequestId();
        logger.info("【GPT-接口服务】{}-开始，requestId:{}", methodDesc, requestId);
        try {
            String version = LicenseServiceHelper.getProductVersion();
            logger.info("【GPT-接口服务】{}-{}许可校验-开始，requestId:{}", methodDesc, version, requestId);
            // The version match is exact apart from letter case, so a value such as "6.1" or a
            // null version takes the else branch.
            if ("1.0".equalsIgnoreCase(version) ||
                    "2.0".equalsIgnoreCase(version) ||
                    "3.0".equalsIgnoreCase(version) ||
                    "4.0".equalsIgnoreCase(version)||
                    "5.0".equalsIgnoreCase(version)||
                    "6.0".equalsIgnoreCase(version)) {
                if (param instanceof AbsRagParams || param instanceof GaiRagSearchParams) {
                    GPTLicenseHelper.checkLic("ai_gai_reporag", 0l);
                }
            } else {
                if (param instanceof GaiRagSearchParams) {
                    GPTLicenseHelper.checkLic("ai_gai_reporag", 0l);
                }
            }
            logger.info("【GPT-接口服务】{}-许可校验-结束，requestId:{}", methodDesc, requestId);
            logger.info("【GPT-接口服务】{},param:{}-开始，requestId:{}", methodDesc, SerializationUtils.toJsonString(param), requestId);
            // This emptiness check applies only when T is String; other parameter types reach the
            // function unchecked.
            if (param instanceof String) {
                if (StringUtils.isEmpty((String) param)) {
                    throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_PARAMS_ERR));
                }
            }
            logger.info("【GPT-接口服务】{}-开始执行自定义函数，requestId:{}", methodDesc, requestId);
            // Runs only after the license check and the empty-string guard have passed, so a
            // failed check never invokes func.
            R result = func.apply(param);
            logger.info("【GPT-接口服务】{}-自定义函数执行结束，requestId:{}，响应结果:{}", methodDesc, requestId, JSON.toJSONString(result));
            return result;
        } catch (Exception e) {
            logger.error("【GPT-接口服务】{}-异常，requestId:{},errMsg:{}", methodDesc, requestId, e.getMessage(), e);
            // A non-business exception, for example a NullPointerException from func, is wrapped
            // with PRAMPT_MS_CALl_ERROR and its message is carried along.
            if (!(e instanceof KDBizException)) {
                throw new KDBizException(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.PRAMPT_MS_CALl_ERROR, e.getMessage()));
            }
            ErrorCode errorCode = ((KDBizException) e).getErrorCode();
            // A KDBizException that carries no error code is replaced by one built from
            // RAG_REPO_PARAMS_ERR; one with a code is rethrown unchanged below.
            if (Objects.isNull(errorCode)) {
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.RAG_REPO_PARAMS_ERR));
            }
            throw e;
        }
    }

}
