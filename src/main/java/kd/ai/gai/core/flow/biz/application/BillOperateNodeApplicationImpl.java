/*
 * Runs a configured business operation on a batch of bill records as a flow node and returns the
 * outcome as node output. onApplicationInvoke first builds a message from the session, flow and
 * action, reading the record ids from the node's first input parameter and converting them to the
 * bill's primary-key type. It logs that message as input, then runs the operation through
 * OperationServiceHelper. The result becomes a map with status, successIds, errorIds and message,
 * handed to setOutputParams. Failures at each stage surface as KDBizException with localized text.
 */
package kd.ai.gai.core.flow.biz.application;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.BillOperateMessage;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.Nullable;

public class BillOperateNodeApplicationImpl extends AbstractParallelNodeApplication<BillOperateAction> {
    private static final Log log = LogFactory.getLog(BillOperateNodeApplicationImpl.class);


    public BillOperateNodeApplicationImpl(Context context, Flow gaiFlow, BillOperateAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {
        log.info("Bill Operate process run");
        BillOperateMessage message = buildBillOperateMessage(e);
        getLog(e).logInput("Bill Operate Message " ,message);
        opetateAction(message,e);
    }


    private void opetateAction(BillOperateMessage message,Execution e) {
        Map<String,Object> dataMap=new HashMap<>();
        Object[] ids = message.getIds();
        // Stops before the operation service is called, so an operation is never run on an empty
        // id set.
        if(ids ==null ||ids.length==0){
            throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("节点数据异常,业务单据ids为空,请检查数据来源。","BillOperateNodeApplicationImpl_0","ai-gai-core")));
        }
        String bizBill = message.getBizBill();
        String bizOperate = message.getBizOperate();
        try {
            // Runs with default operate options; the returned result, not an exception, reports
            // per-record failures.
            OperationResult operationResult = OperationServiceHelper.executeOperate(bizOperate, bizBill, ids, OperateOption.create());
            boolean operateStatus = operationResult.isSuccess();
            int billCount = operationResult.getBillCount();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Stays empty when the operation succeeds, which later makes the errorIds output null.
            Set<String> errorIds= Collections.EMPTY_SET;
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            String msg;
            if(operateStatus){
                msg=ResManager.loadKDString("操作成功","BillOperateNodeApplicationImpl_1","ai-gai-core");
            }else{
                // 错误id
                errorIds = allErrorOrValidateInfo.stream().map(operateInfo -> String.valueOf(operateInfo.getPkValue())).collect(Collectors.toSet());
                int errorSize = errorIds.size();
                String operateName = getOperateName(bizBill, bizOperate);
                StringBuilder errorMsg = new StringBuilder();
                // The header carries the operation name, which can be null when the key is not
                // found, then total, success and failure counts, then a newline before the
                // details.
                errorMsg.append(ResManager.loadKDString("共%1$s%2$s条单据，成功%3$s条，失败%4$s条%5$s失败单据详情：","BillOperateNodeApplicationImpl_9","ai-gai-core",operateName,billCount,successPkIds.size(),errorSize,"\n"));
                if(allErrorOrValidateInfo.isEmpty()){
                    // With no error entries the failing records cannot be told apart, so every
                    // requested id is listed.
                    errorMsg.append(ResManager.loadKDString("失败单据：%1$s","BillOperateNodeApplicationImpl_4","ai-gai-core",Arrays.toString(ids)));
                }else{
                    allErrorOrValidateInfo.forEach(operateInfo -> {
                        errorMsg.append("\n");
                        errorMsg.append(operateInfo.getMessage());
                    });
                }
                msg=errorMsg.toString();

            }
            List<String> successIds=Collections.EMPTY_LIST;
            // Success ids are turned into strings; a null or empty list leaves the empty list in
            // place.
            if(successPkIds!=null&& !successPkIds.isEmpty()){
                successIds = successPkIds.stream().map(Object::toString).collect(Collectors.toList());
            }
            dataMap.put("status",operateStatus);
            dataMap.put("successIds",successIds);
            // An empty error set is written as null rather than an empty array.
            dataMap.put("errorIds",errorIds.isEmpty()?null:errorIds.toArray());
            dataMap.put("message",msg);
            setOutputParams(e,dataMap);
        }catch(Exception ex){
            // setOutputParams is inside the try, so its failures are handled here too; only
            // KDException is rewrapped with bill and operation names, anything else is rethrown
            // unchanged.
            log.error("Bill Operate error msg:{}",ex.getMessage(), ex);
            if(ex instanceof KDException){
                String billName = MetadataServiceHelper.getDataEntityType(bizBill).getDisplayName().getLocaleValue();
                String operateName = getOperateName(bizBill, bizOperate);
                // Shows the bare key when no display name exists, otherwise the name with the key
                // in brackets, such as "Submit(submit)".
                operateName = StringUtils.isEmpty(operateName) ? bizOperate : String.format("%s(%s)", operateName, bizOperate);
                ErrorCode errorCode=Errors.billOperateError( ResManager.loadKDString("业务单据【%1$s(%2$s)】,业务操作【%3$s】执行异常，请联系业务方检查,异常信息：%4$s","BillOperateNodeApplicationImpl_5","ai-gai-core",billName,bizBill,operateName,ex.getMessage()));
                throw new KDBizException(errorCode);
            }
            throw ex;
        }
    }

    @Nullable
    private static String getOperateName(String bizBill, String bizOperate) {
        Map<String, Object> billOperate = (Map) EntityMetadataCache.getDataEntityOperate(bizBill).stream()
                .filter((op) -> bizOperate.equals(op.get("key"))).findFirst()
                .orElse(null);
        String operateName = null;
        if (billOperate != null) {
            operateName = LocaleString.fromMap((Map) billOperate.get("name")).getLocaleValue();
        }
        return operateName;
    }

    public BillOperateMessage buildBillOperateMessage(Execution e) {
        BillOperateMessage message = new BillOperateMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(gaiFlow.getId());
        message.setNodeId(action.getId());
        message.setBizBill(action.getBizBill());
        message.setBizOperate(action.getBizOperate());
        Object[] billIdList = getBillIdList(action,e);
        message.setIds(billIdList);
        return message;
    }

    /**
     * Only the first input parameter is read, and its value must be a list of id strings.
     */
    private Object[] getBillIdList(BillOperateAction action,Execution e) {
        try {
            String bizBill = action.getBizBill();
            List<ParamDefinition> inputParams = action.getInputParams();
            // 获取ids
            ParamDefinition idParam=inputParams.get(0);
            List<String> ids = (List<String>)getParamManager().getParamValue(e,action, idParam);
            return conversionIds(ids,bizBill);
        }catch(Exception ex){
            // KDBizException from conversionIds passes through so its specific message survives;
            // any other failure, such as a missing input parameter or a value that is not a list,
            // becomes the generic id-format error.
            if (ex instanceof KDBizException) {
                throw ex;
            }
            log.error("bill operate ids input error :{}",ex.getMessage(),ex);
            throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("业务单据ids数据格式错误,请检查节点入参【ids】配置","BillOperateNodeApplicationImpl_6","ai-gai-core")));
        }
    }

    /**
     * Converts ids to match the bill's primary key: parsed to Long for a long key, kept as strings
     * for a varchar key, so ["1001","1002"] becomes [1001L, 1002L].
     */
    private static Object[] conversionIds(List<String> idList,String bizBill) {
        if(idList ==null || idList.isEmpty()){
            throw new KDBizException(Errors.billOperateError( ResManager.loadKDString("业务单据ID不能为空","BillOperateNodeApplicationImpl_7","ai-gai-core")));
        }
        BillEntityType dataEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(bizBill);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        try {
            if (primaryKey instanceof LongProp) {
                return idList.stream().map(Long::parseLong).toArray();
            } else if (primaryKey instanceof VarcharProp) {
                return idList.stream().map(String::valueOf).toArray();
            }
        }catch (Exception ex){
            ErrorCode errorCode=Errors.billIdConvertionError( ResManager.loadKDString("数据：%1$s,异常信息：%2$s","BillOperateNodeApplicationImpl_8","ai-gai-core",JsonUtil.toJson(idList),ex.getMessage()));
            log.error("bill operate conversion ids error :{}", JsonUtil.toJson(errorCode), ex);
            throw new KDBizException(errorCode);
        }
        return null;
    }



}
