/*
 * Saves one business bill from the values a flow node receives. The input values are gathered into
 * a message, and date-typed values are narrowed to java.util.Date. The current user's save
 * permission on the target form is checked. If the user has permission, empty entry rows are
 * stripped, the map is converted into a DynamicObject by a remote service, the object is saved,
 * and the outcome is formatted. The status, data and message outputs are then written back to the
 * execution. The input map from the message is the one object mutated by every step before the
 * remote conversion.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.BillSaveMessage;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.gptas.webapi.ConversionResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 单据保存节点(调起保存方法)
 */
public class BillSaveNodeApplicationImpl extends AbstractNodeApplication<BillSaveAction> {

    private Log logger = LogFactory.getLog(BillSaveNodeApplicationImpl.class);


    public BillSaveNodeApplicationImpl(Context context, Flow gaiFlow, BillSaveAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    protected void onApplicationInvoke(Execution e) {


        // The message's input map holds the current value of every input param defined on the
        // action, keyed by param name, so later steps work on this map rather than on the
        // execution.
        BillSaveMessage message = buildBillSaveMessage(context, gaiFlow, action, e);

        // This map is edited in place by the date narrowing and the empty-row cleanup, and the
        // same instance is sent to the conversion service.
        Map<String, Object> inputMap = message.getInputParams();

        // 按参数定义预转换输入值，日期类型转换为 Date
        preConvertDateType4Webapi(inputMap);

        // 检查 appId 和 billFormId 的保存权限
        boolean savePermission = validSaveApiPermission(action.getAppId(), action.getBizId());

        // When permission is denied this empty map is passed on unchanged, and the else branch of
        // setOutputParams never reads it.
        Map<String, Object> resultMap = new HashMap<>(1);

        // 如果没有保存权限，则不执行保存，直接返回权限校验失败信息
        if (savePermission) {
            // The result holds "status" and "message", plus "data" when a saved bill could be
            // reloaded.
            resultMap = BillSaveOperate(inputMap, action.getAppId(), action.getBizId());
        }

        setOutputParams(resultMap, e, savePermission);

    }

    /**
     * Only keys that match a PRIVATE or PUBLIC param definition are replaced, with the
     * definition's narrowed value. The date hook wraps converted dates with Date::new. Keys
     * without a definition keep their raw value. Calling put on a key that already exists during
     * entrySet iteration only swaps the value, so the iteration is not disturbed.
     */
    private void preConvertDateType4Webapi(Map<String, Object> inputMap) {
        // 用 ParamDefinition 对输入值做类型收窄转换
        for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
            String key = entry.getKey();
            Optional<ParamDefinition> paramDefinition = action.getParamByName(key, ParamVisibility.PRIVATE, ParamVisibility.PUBLIC);
            ParamDefinition.NarrowOptions narrowOptions = new ParamDefinition.NarrowOptions();
            narrowOptions.setAfterConvertDate(Date::new);

            paramDefinition.ifPresent(definition -> inputMap.put(key, definition.narrow(entry.getValue(), narrowOptions)));

        }
    }

    private void setOutputParams(Map<String, Object> resultMap, Execution e, Boolean savePermission) {
        // Optional.get throws NoSuchElementException unless the output group defines params named
        // status, data and message, so the action must always declare all three.
        ParamDefinition statusParam = action.getParamByName(action.getOutputParamGroup(), "status").get();
        ParamDefinition dataParam = action.getParamByName(action.getOutputParamGroup(), "data").get();
        ParamDefinition messageParam = action.getParamByName(action.getOutputParamGroup(), "message").get();
        if (savePermission) {
            getParamManager().setParamValue(e, action, statusParam, resultMap.get("status"));
            getParamManager().setParamValue(e, action, dataParam, resultMap.get("data"));
            getParamManager().setParamValue(e, action, messageParam, resultMap.get("message"));
        } else {
            // On the denied path, status is the literal string "failed" and data is never set. On
            // the permitted path, status is whatever formatResult or the conversion error branch
            // stored.
            getParamManager().setParamValue(e, action, statusParam, "failed");
            getParamManager().setParamValue(e, action, messageParam, ResManager.loadKDString("权限验证失败，请检查是否有单据保存权限", "BillSaveNodeApplicationImpl_0", "ai-gai-core"));
        }
    }

    /**
     * 接口保存权限验证
     *
     * @param keyAppId  元数据应用id
     * @param entityNum 实体编号
     */
    private boolean validSaveApiPermission(String keyAppId, String entityNum) {
        logger.info("接口保存权限验证,appId:{} ,entityNum:{}", keyAppId, entityNum);
        // 获取当前用户的id
        long currUserId = RequestContext.get().getCurrUserId();
        // The app key is first resolved through AppMetadataCache to the app's real id, because the
        // permission check is made against that id rather than the metadata key.
        String appId = AppMetadataCache.getAppInfo(keyAppId).getAppId();
        // The result depends only on the current user, the resolved app, the entity number and the
        // fixed permission item id passed here.
        return PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, "47156aff000000ac");
    }

    /**
     * 保存单据信息
     *
     * @param billDataMap 单据信息
     * @param bizAppId    应用ID
     * @param bizFormId   表单标识
     */
    public Map<String, Object> BillSaveOperate(Map<String, Object> billDataMap, String bizAppId, String bizFormId) {

        Map<String, Object> resultMap = new HashMap<>(1);

        // String.valueOf turns a missing or null id into the text "null", which selects the create
        // path below. For example, {"id": 123} gives "123" and takes the update path.
        String pkId = String.valueOf(billDataMap.get("id"));

        // This covers every entity of the form, keyed by name, so both entry and subentry lists in
        // the input can be cleaned by their metadata names.
        Map<String, EntityType> dataEntityTypeMap = MetadataServiceHelper.getDataEntityType(bizFormId).getAllEntities();

        // 处理空map数据项
        for (Map.Entry<String, EntityType> entry : dataEntityTypeMap.entrySet()) {
            // Subentry rows are expected to sit inside parent entry rows, as billDataMap[parent]
            // -> list of row maps, and each row[subentry] -> list of subrows. Null or empty
            // subrows are removed. A different shape fails on the casts with ClassCastException.
            if (entry.getValue() instanceof SubEntryType) {
                String parentEntityName = entry.getValue().getParent().getName();
                List<Map<String, Object>> parentList = (List<Map<String, Object>>) billDataMap.get(parentEntityName);
                if (parentList != null) {
                    for (Iterator<Map<String, Object>> iterator = parentList.iterator(); iterator.hasNext(); ) {
                        Map<String, Object> map =  iterator.next();
                        // Empty parent rows are skipped here because they hold no subentry list;
                        // the entry branch removes them.
                        if (!map.isEmpty()) {
                            List<Map<String, Object>> subMap = (List<Map<String, Object>>) map.get(entry.getKey());
                            if (subMap != null) {
                                for (Iterator<Map<String, Object>> subIterator = subMap.iterator(); subIterator.hasNext(); ) {
                                    Map<String, Object> subEntryMap = subIterator.next();
                                    if (subEntryMap == null) {
                                        subIterator.remove();
                                    } else if (subEntryMap.isEmpty()) {
                                        subIterator.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (entry.getValue() instanceof EntryType) {
                // Top-level entry rows are pruned through the iterator so removal does not break
                // the loop. For example, [{}, {"qty":1}, null] becomes [{"qty":1}].
                List<Map<String, Object>> data = (List<Map<String, Object>>) billDataMap.get(entry.getKey());
                if (data != null) {
                    for (Iterator<Map<String, Object>> iterator = data.iterator(); iterator.hasNext(); ) {
                        Map<String, Object> map = iterator.next();
                        if (map == null) {
                            iterator.remove();
                        } else if (map.isEmpty()) {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        // The create and update paths differ only in the arguments passed to convertData: update
        // inserts pkId between the app id and the data map.
        if (pkId.equals("null")) {
            // 调用接口转换请求参数
            ConversionResult result = (ConversionResult) DispatchServiceHelper.invokeBOSService(bizAppId, "IGPTService",
                    "invokeGptAction",
                    new Object[]{"kd.bos.gptas.webapi.WebApiDataConvertService",
                            "convertData", new Object[]{bizFormId, bizAppId, billDataMap}});

            // Errors are keyed by integer, and only the list under key 0 is read. For example,
            // ["a","b"] becomes the message "a\nb\n" with status false and no data. Nothing is
            // saved on this path.
            Map<Integer, List<String>> converMap = result.getErrors();

            if (!converMap.isEmpty()) {
                StringBuilder errorBuilder = new StringBuilder();
                List<String> errorList = converMap.get(0);
                for (String errorStr : errorList  ) {
                    errorBuilder.append(errorStr).append("\n");
                }
                resultMap.put("status", false);
                resultMap.put("message", errorBuilder.toString());
                return resultMap;
            }

            // Exactly one converted object is saved, so the bill count in the result is expected
            // to be one.
            OperationResult operateResult = SaveServiceHelper.saveOperate("save", bizFormId, new DynamicObject[]{result.getData()});

            resultMap = formatResult(operateResult, bizFormId, bizAppId);

        } else {
            // This is the update path: pkId lets the conversion service resolve the existing bill
            // before the map's values are applied.
            ConversionResult result = (ConversionResult) DispatchServiceHelper.invokeBOSService(bizAppId, "IGPTService",
                    "invokeGptAction",
                    new Object[]{"kd.bos.gptas.webapi.WebApiDataConvertService",
                            "convertData", new Object[]{bizFormId, bizAppId, pkId, billDataMap}});

            Map<Integer, List<String>> converMap = result.getErrors();
            if (!converMap.isEmpty()) {
                StringBuilder errorBuilder = new StringBuilder();
                List<String> errorList = converMap.get(0);
                for (String errorStr : errorList  ) {
                    errorBuilder.append(errorStr).append("\n");
                }
                resultMap.put("status", false);
                resultMap.put("message", errorBuilder.toString());
                return resultMap;
            }

            // The save call and formatting are identical to the create path.
            OperationResult operateResult = SaveServiceHelper.saveOperate("save", bizFormId, new DynamicObject[]{result.getData()});
            resultMap = formatResult(operateResult, bizFormId, bizAppId);
        }

        return resultMap;
    }

    /**
     * 对保存结果信息进行格式化
     */
    public Map<String, Object> formatResult(OperationResult operateResult, String entityName, String appId) {
        Map<String, Object> resultMap = new HashMap<>(1);
        // isSuccess decides both whether a message is built and the boolean stored as status.
        boolean saveOperate = operateResult.isSuccess();

        List<Object> succcessPkIds = operateResult.getSuccessPkIds();
        int billCounts = operateResult.getBillCount();
        int successCount = succcessPkIds.size();
        int failedCount = billCounts - successCount;

        // On failure, message is a JSON string whose "error" key holds the operation message. Each
        // ValidateResult replaces "info", so "info" ends up holding the error messages of the last
        // ValidateResult in the collection.
        if (!saveOperate) {
            ValidateResultCollection resultCollection = operateResult.getValidateResult();
            List<ValidateResult> errors = resultCollection.getValidateErrors();
            JSONObject messageJson = new JSONObject();
            for (ValidateResult error : errors) {
                List<OperateErrorInfo> errorInfos = error.getAllErrorInfo();
                List<String> infoMessage = new ArrayList<>(errorInfos.size());
                for (OperateErrorInfo errorInfo : errorInfos) {
                    String errorMessage = errorInfo.getMessage();
                    infoMessage.add(errorMessage);
                }

                messageJson.put("info", infoMessage);
            }
            messageJson.put("error", operateResult.getMessage());

            resultMap.put("message", messageJson.toJSONString());
        }
        // Each successful primary key is parsed as a long and reloaded. The bill number is read
        // from "number" for basedata types and from "billno" for bill or entry types, and is left
        // empty otherwise.
        List<Map<String, Object>> dataArray = new ArrayList<>(1);
        logger.info("bill save successIds:{}", succcessPkIds);
        for (Object id : succcessPkIds) {
            DynamicObject successDynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(id)), entityName);
            Map<String, Object> dataMap = new HashMap<>();
            String billNo = "";
            IDataEntityType dataEntityType = successDynamicObject.getDataEntityType();
            if (dataEntityType instanceof BasedataEntityType) {
                billNo = successDynamicObject.getString("number");
            } else if (dataEntityType instanceof EntryType) {
                billNo = successDynamicObject.getString("billno");
            } else if (dataEntityType instanceof BillEntityType) {
                billNo = successDynamicObject.getString("billno");
            }
            dataMap.put("id", id);
            dataMap.put("billNo", billNo);
            dataArray.add(dataMap);
            // data is always the first reloaded bill as {id, billNo}. With no successful ids, data
            // is never put, and the output receives null.
            resultMap.put("data", dataArray.get(0));
        }
        resultMap.put("status", saveOperate);

        return resultMap;
    }

    /**
     * The message copies the session, flow, node and biz ids. It then reads each defined input
     * param's value for this execution from the param manager, keyed by param name, so a repeated
     * name keeps the last value.
     */
    private BillSaveMessage buildBillSaveMessage(Context context, Flow gaiFlow, BillSaveAction action, Execution e) {
        BillSaveMessage billSaveMessage = new BillSaveMessage();
        billSaveMessage.setChatSessionId(context.getChatSessionId());
        billSaveMessage.setFlowId(gaiFlow.getId());
        billSaveMessage.setNodeId(action.getId());
        billSaveMessage.setBizId(action.getBizId());
        Map<String, Object> inputMap = new HashMap<>(1);
        List<ParamDefinition> inputParams = action.getInputParams();
        for (ParamDefinition inputParam : inputParams) {
            Object paramValue = getParamManager().getParamValue(e, action, inputParam);
            inputMap.put(inputParam.getName(), paramValue);
        }
        billSaveMessage.setInputParams(inputMap);
        return billSaveMessage;
    }

}
