/*
 * Runs a configured business operation on a set of bills as one flow node and publishes the
 * outcome as node variables. invoke builds a BillOperateMessage whose ids come either from a JSON
 * array typed into the first input variable or from an upstream node's string-array variable, each
 * converted to the bill's primary-key type. It then calls OperationServiceHelper.executeOperate
 * once for all ids and stores status, successIds, errorIds and message under the node id. Last it
 * writes a trace log and caches debug values. Empty ids, badly formatted ids and platform
 * exceptions are all turned into KDBizException with a localized message.
 */
package kd.ai.gai.core.flow.application;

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
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.engine.message.BillOperateMessage;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.util.FlowUtils;
import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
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

/**
 * description: 业务单据操作节点
 */
public class BillOperateNodeApplication extends BaseNodeApplication implements Application, DebuggerAction {

    private static final Log log = LogFactory.getLog(BillOperateNodeApplication.class);

    /**
     * Per-node state, set once by the constructor; parallelIndex is only passed through to
     * FlowUtils.getVarValue when the ids are read from an upstream variable.
     */
    private Context context;
    private Flow gaiFlow;
    private BillOperateAction action;
    private int parallelIndex;

    public BillOperateNodeApplication(Context context, Flow flow, BillOperateAction action,int parallelIndex) {
        this.context = context;
        this.gaiFlow = flow;
        this.action = action;
        this.parallelIndex = parallelIndex;
    }

    /**
     * The debugger hooks and the compile step do nothing for this node; all work happens in
     * invoke.
     */
    @Override
    public void onAttachBreakpoint() {

    }

    @Override
    public void onDetachBreakpoint() {

    }

    @Override
    public void compile(VariableScope variableScope) {

    }

    @Override
    public void invoke(Execution e) {
        // The start time is taken before any setup, so the logged duration covers id resolution as
        // well as the operation itself.
        long start = System.currentTimeMillis();
        log.info("Bill Operate process run");
        // 初始化线程上下文环境
        initExecEnv(context, action, gaiFlow, e);
        // 组装消息体
        BillOperateMessage message = buildBillOperateMessage(context, gaiFlow, action, e,parallelIndex);
        // 执行操作结果
        Map<String, Object> dataMap = new HashMap<>();
        // getBillIdList returns null when no id source is configured or the primary key is neither
        // long nor varchar, and both cases are reported here as empty ids.
        Object[] ids = message.getIds();
        if (null == ids || ids.length == 0) {
            throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("节点数据异常,业务单据ids为空,请检查数据来源。", "BillOperateNodeApplication_0", "ai-gai-core")));
        }

        String bizBill = message.getBizBill();
        String bizOperate = message.getBizOperate();
        try {
            // All ids go in one call, so a partial failure comes back as a normal result with
            // isSuccess false and some ids in successPkIds; only thrown exceptions reach the catch
            // below.
            OperationResult operationResult = OperationServiceHelper.executeOperate(bizOperate, bizBill, ids, OperateOption.create());
            boolean operateStatus = operationResult.isSuccess();
            int billCount = operationResult.getBillCount();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            Set<String> errorIds = Collections.EMPTY_SET;
            String msg;
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            if (operateStatus) {
                msg = ResManager.loadKDString("操作成功", "BillOperateNodeApplication_1", "ai-gai-core");
            } else {
                // Error ids are deduplicated by primary key while every info message is appended,
                // so 3 bills where one fails two checks give a failure count of 1 but two detail
                // lines.
                errorIds = allErrorOrValidateInfo.stream()
                        .map(operateInfo -> String.valueOf(operateInfo.getPkValue()))
                        .collect(Collectors.toSet());
                int errorSize = errorIds.size();
                String operateName = getOperateName(bizBill, bizOperate);
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(ResManager.loadKDString("共%1$s%2$s条单据，成功%3$s条，失败%4$s条%5$s失败单据详情：", "BillOperateNodeApplication_9",
                        "ai-gai-core", operateName, billCount, successPkIds.size(), errorSize, "\n"));
                allErrorOrValidateInfo.forEach(operateInfo -> errorMsg.append("\n").append(operateInfo.getMessage()));
                msg = errorMsg.toString();
            }
            // Defaults to an immutable empty list, so downstream readers get a list rather than
            // null when nothing succeeded.
            List<String> successIds = Collections.EMPTY_LIST;
            if (!(successPkIds == null || successPkIds.isEmpty())) {
                successIds = successPkIds.stream().map(Object::toString).collect(Collectors.toList());
            }
            // These four keys become the node's output variables, which later nodes read by this
            // node id and key name.
            dataMap.put("status", operateStatus);
            dataMap.put("successIds", successIds);
            dataMap.put("errorIds", errorIds);
            dataMap.put("message", msg);
            FlowUtils.setNodeProperties(e, action.getId(), dataMap);

            // 设置节点名称
            action.setName(e.getDefine().getTitle());
            // 记录日志
            saveTraceLog(context, gaiFlow, action, message, start, convertTraceLog(dataMap));
            // 缓存调试值
            cacheDebugVarValue(context, gaiFlow, action.getId(), e);
        } catch (Exception ex) {
            log.error("Bill Operate error msg:{}", ex.getMessage(), ex);
            // Only KDException instances are rewrapped with the bill's display name and operation
            // label; any other exception is rethrown unchanged after logging.
            if (ex instanceof KDException) {
                String billName = MetadataServiceHelper.getDataEntityType(bizBill).getDisplayName().getLocaleValue();
                String operateName = getOperateName(bizBill, bizOperate);
                // The label reads "name(key)", or just the key when no localized name is found for
                // the operation.
                operateName = StringUtils.isEmpty(operateName) ? bizOperate : String.format("%s(%s)", operateName, bizOperate);

                // 返回错误信息
                ErrorCode errorCode = Errors.billOperateError(ResManager.loadKDString("业务单据【%1$s(%2$s)】,业务操作【%3$s】执行异常，请联系业务方检查,异常信息：%4$s", "BillOperateNodeApplication_4", "ai-gai-core",
                        billName, bizBill, operateName, ex.getMessage()));
                throw new KDBizException(errorCode);
            }
            throw ex;
        }
    }

    /**
     * Scans the bill's cached operation metadata for the entry whose "key" equals bizOperate and
     * returns its "name" map in the current locale, or null when the bill has no such operation.
     */
    @Nullable
    private static String getOperateName(String bizBill, String bizOperate) {
        Map<String, Object> billOperate = EntityMetadataCache.getDataEntityOperate(bizBill).stream().filter(op -> bizOperate.equals(op.get("key"))).findFirst().orElse(null);
        String operateName = null;
        if (billOperate != null) {
            operateName = LocaleString.fromMap((Map<String, Object>) billOperate.get("name")).getLocaleValue();
        }
        return operateName;
    }

    /**
     * Copies the session, flow, node, bill and operation identifiers into the message and resolves
     * the ids last, so id errors surface while the message is being built.
     */
    public BillOperateMessage buildBillOperateMessage(Context context, Flow flow, BillOperateAction action, Execution e,int parallelIndex) {
        BillOperateMessage message = new BillOperateMessage();
        // 设置会话id
        message.setChatSessionId(context.getChatSessionId());
        // 设置流程id
        message.setFlowId(flow.getId());
        // 设置节点id
        message.setNodeId(action.getId());
        // 设置业务单据
        message.setBizBill(action.getBizBill());
        // 设置业务操作
        message.setBizOperate(action.getBizOperate());

        // 设置业务id
        Object[] billIdList = getBillIdList(context, action, e,parallelIndex);
        message.setIds(billIdList);

        return message;
    }

    /**
     * The first input variable wins when it is flagged as input: its value must be a JSON array
     * such as ["1001","1002"], which becomes [1001L, 1002L] for a long key. Otherwise the first
     * in-param mapping supplies an upstream string array, and with neither source null is
     * returned.
     */
    private Object[] getBillIdList(Context context, BillOperateAction action, Execution e,int parallelIndex) {
        String bizBill = action.getBizBill();
        // 单据主键数据类型，暂时只考虑long和varchar
        // 获取输入参数
        Var var = action.getInputVarList().get(0);
        if (var != null && var.isInput()) {
            String input = var.getValue();
            try {
                List ids = JsonUtil.fromJson(input, List.class);
                return conversionIds(ids, bizBill);
            } catch (Exception ex) {
                // A KDBizException from conversionIds (empty list or unconvertible element) keeps
                // its own message; any other failure, such as unparsable JSON, is reported as a
                // format error on the ids input.
                if (ex instanceof KDBizException) {
                    throw ex;
                }
                log.error("bill operate ids input error :{}", ex.getMessage(), ex);
                throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("业务单据ids数据格式错误,请检查节点入参【ids】配置", "BillOperateNodeApplication_5", "ai-gai-core")));
            }
        }

        List<VarMapper> inParamMap = action.getInParamMap();
        if (inParamMap != null && !inParamMap.isEmpty()) {
            // The bill key is checked only on this path, though conversionIds needs it on both
            // paths to find the primary-key type.
            if (StringUtils.isEmpty(bizBill)) {
                throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("业务单据不能为空", "BillOperateNodeApplication_6", "ai-gai-core")));
            }
            // 获取输出变量
            VarMapper inParam = action.getInParamMap().get(0);
            List<String> idList = (List<String>) FlowUtils.getVarValue(context, FlowUtils.getPropertyName(inParam.getOutNodeId(), inParam.getOutVarName()), e, VarFieldType.ARRAY_STRING,parallelIndex);
            Object[] convertedIds = conversionIds(idList, bizBill);
            if (convertedIds != null) {
                return convertedIds;
            }
        }
        return null;
    }

    /**
     * Rejects a null or empty list first, then follows the bill's primary key: for LongProp each
     * string is parsed, so "12a" fails and becomes a conversion error listing the whole input as
     * JSON; for VarcharProp strings are kept; any other key type returns null.
     */
    private static Object[] conversionIds(List<String> idList, String bizBill) {
        if (idList == null || idList.isEmpty()) {
            throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("业务单据ID不能为空", "BillOperateNodeApplication_7", "ai-gai-core")));
        }
        BillEntityType dataEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(bizBill);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        try {
            if (primaryKey instanceof LongProp) {
                return idList.stream().map(Long::parseLong).toArray();
            }
            if (primaryKey instanceof VarcharProp) {
                return idList.stream().map(String::valueOf).toArray();
            }
        } catch (Exception ex) {
            ErrorCode errorCode = Errors.billIdConvertionError(ResManager.loadKDString("数据：%1$s,异常信息：%2$s", "BillOperateNodeApplication_8", "ai-gai-core", JsonUtil.toJson(idList), ex.getMessage()));
            log.error("bill operate conversion ids error :{}", JsonUtil.toJson(errorCode), ex);
            throw new KDBizException(errorCode);
        }
        return null;
    }

    /**
     * 转换流水log
     */
    public static Map<String, String> convertTraceLog(Map<String, Object> originalMap) {
        // A null map gives an empty map; otherwise each value is serialized with JsonUtil, so for
        // example the successIds list becomes a JSON array string.
        if (originalMap == null) {
            return new HashMap<>();
        }
        return originalMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> JsonUtil.toJson(entry.getValue())));
    }
}
