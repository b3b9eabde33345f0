/*
 * Saves bills described in a JSON payload and reports the outcome as a map of strings.
 * invokeAction reads the "param" JSON and, when its status is true, walks every value under
 * data.bizOutput. Each value carries a form id, an app id and field data, which a remote
 * WebApiDataConvertService call turns into an entity object that SaveServiceHelper then saves.
 * formatResult turns each save result into a status, counts, error messages, the saved ids with
 * their bill numbers, and a link and text for opening the bill.
 */
package kd.ai.gai.core.engine.sys.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.gptas.webapi.ConversionResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class BillSaveCustomAction implements IGPTAction {
    private Log logger = LogFactory.getLog(BillSaveCustomAction.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> map) {
        String data = map.get("param");
        logger.warn("param:{}", data);

        Map<String, String> resultMap = new HashMap<>(1);
        Map<String, Object> apiData = JSONObject.parseObject(data);
        // The cast unboxes status, so a missing status throws a NullPointerException and a
        // non-boolean one a ClassCastException. When status is false the loop is skipped and an
        // empty map is returned.
        boolean success = (boolean) apiData.get("status");
        if (success) {
            Map<String, Object> dataMap = (Map<String, Object>) apiData.get("data");
            // Each bizOutput key is only used to look up its own value, which must hold bizFormId,
            // bizAppId and a data map.
            Map<String, Object> bizOutPutMap = (Map<String, Object>) dataMap.get("bizOutput");
            for (Map.Entry<String, Object> formData : bizOutPutMap.entrySet()) {
                Map<String, Object> billData = (Map<String, Object>) bizOutPutMap.get(formData.getKey());
                String bizFormId = (String) billData.get("bizFormId");
                String bizAppId = (String) billData.get("bizAppId");
                Map<String, Object> billDataMap = (Map<String, Object>) billData.get("data");
                // The id must be a JSON string, because a numeric id fails this cast. An absent or
                // empty id takes the first branch; otherwise pkId is passed to the conversion
                // before the field map.
                String pkId = (String) billDataMap.get("id");
                if (StringUtils.isEmpty(pkId)) {
                    // The conversion runs as a BOS service in the bill's own app, reached through
                    // IGPTService.invokeGptAction, with the converter class, its method and that
                    // method's arguments nested in one array.
                    ConversionResult result = (ConversionResult) DispatchServiceHelper.invokeBOSService(
                            bizAppId,
                            "IGPTService",
                            "invokeGptAction",
                            new Object[] {"kd.bos.gptas.webapi.WebApiDataConvertService", "convertData", new Object[] {bizFormId, bizAppId, billDataMap}}

                    );
                    // Saves the single converted DynamicObject with the "save" operation of
                    // bizFormId.
                    OperationResult operateResult = SaveServiceHelper.saveOperate(
                            "save",
                            bizFormId,
                            new DynamicObject[] {result.getData()}
                    );
                    resultMap = formatResult(operateResult, bizFormId, bizAppId);
                } else {
                    ConversionResult result = (ConversionResult) DispatchServiceHelper.invokeBOSService(
                            bizAppId,
                            "IGPTService",
                            "invokeGptAction",
                            new Object[] {"kd.bos.gptas.webapi.WebApiDataConvertService", "convertData", new Object[] {bizFormId, bizAppId, pkId, billDataMap}}
                    );

                    OperationResult operateResult = SaveServiceHelper.saveOperate(
                            "save",
                            bizFormId,
                            new DynamicObject[] {result.getData()}
                    );
                    resultMap = formatResult(operateResult, bizFormId, bizAppId);
                }
            }
        }
        return resultMap;
    }

    /**
     * Always sets status, successCount, failCount and data. It sets message only on failure, and
     * url and text only when an id succeeded. For example, billCount 3 with 2 success ids gives
     * successCount 2 and failCount 1.
     */
    public Map<String, String> formatResult(OperationResult operateResult, String entityName, String appId) {
        Map<String, String> resultMap = new HashMap<>(1);
        boolean saveOperate = operateResult.isSuccess();
        List<Object> succcessPkIds = operateResult.getSuccessPkIds();
        int billCounts = operateResult.getBillCount();
        int successCount = succcessPkIds.size();
        int failedCount = billCounts - successCount;
        // On failure, validation messages go into an "info" list and the operation's own message
        // into "error", stored together as JSON text.
        if (!saveOperate) {
            ValidateResultCollection resultCollection = operateResult.getValidateResult();
            List<ValidateResult> errors = resultCollection.getValidateErrors();
            JSONObject messageJson = new JSONObject();
            for (ValidateResult error : errors) {
                List<OperateErrorInfo> errorInfos = error.getAllErrorInfo();
                List<String> infoMessage = new ArrayList<>(errorInfos.size());
                for(OperateErrorInfo errorInfo : errorInfos) {
                    String errorMessage = errorInfo.getMessage();
                    infoMessage.add(errorMessage);
                }
                messageJson.put("info", infoMessage);
            }
            messageJson.put("error", operateResult.getMessage());
            resultMap.put("message", messageJson.toJSONString());
        }
        JSONArray dataArray = new JSONArray();
        logger.info("bill save successIds:{}", succcessPkIds);
        for (Object id : succcessPkIds) {
            // Each success id is parsed as a long from its text and the saved object is reloaded
            // to read its number. Non-numeric id text makes parseLong throw.
            DynamicObject successDynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(id)), entityName);
            JSONObject dataJson = new JSONObject();
            String billNo = "";
            IDataEntityType dataEntityType = successDynamicObject.getDataEntityType();
            // Basedata keeps its code in "number", and entries and bills keep it in "billno". Any
            // other entity type leaves billNo empty.
            if (dataEntityType instanceof BasedataEntityType) {
                billNo = successDynamicObject.getString("number");
            } else if (dataEntityType instanceof EntryType) {
                billNo = successDynamicObject.getString("billno");
            } else if (dataEntityType instanceof BillEntityType) {
                billNo = successDynamicObject.getString("billno");
            }
            dataJson.put("id", id);
            dataJson.put("billNo", billNo);
            dataArray.add(dataJson);
            // The bizAction link asks the current page to show this app's form for the id, with an
            // inline JSON parameter object and the bill number as title.
            String url = String.format("bizAction://currentPage?gaiShow=1&gaiAction=showBillForm&gaiParams={\"appId\":\"%s\",\"billFormId\":\"%s\",\"billPkId\":\"%s\"}&title=%s&iconType=web&method=bizAction",
                    appId, entityName, id, billNo);
            String text = ResManager.loadKDString("回填成功，已为您生成新的单据，您可点击下方单据编码跳转至单据页面.", "BillSaveCustomAction_0", "ai-gai-core", new Object[0]) + "";
            resultMap.put("url", url);
            resultMap.put("text", text);
        }
        resultMap.put("status", String.valueOf(saveOperate));
        resultMap.put("successCount", String.valueOf(successCount));
        resultMap.put("failCount", String.valueOf(failedCount));
        resultMap.put("data", dataArray.toJSONString());
        return resultMap;
    }
}
