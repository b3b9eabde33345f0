/*
 * Pushes a list of source bills into a target bill type through the platform conversion service,
 * which also saves them. The answer is a map whose "convertResult" entry is the JSON-serialized
 * ConvertOperationResult. Inputs are checked first, and on failure the same result shape is
 * returned without calling the service. When "returnTargetBillDetail" is "true", the saved target
 * bills are reloaded and a few header fields per bill are added as "targetBillList". Exceptions
 * from conversion or reloading are caught and folded into the result rather than thrown.
 */
package kd.ai.gai.core.agent.tool.action;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*@description BOTPAction 用于单据转换
*
*/
public class BOTPAction implements IGPTAction {

    private static final Logger log = LoggerFactory.getLogger(BOTPAction.class);
    /**
     * Candidate header fields copied into each targetBillList entry. A field is included only when
     * the target entity type declares a property of that name, so a type without "billstatus"
     * simply omits it.
     */
    private final static String[] fields = new String[]{"id","name","billno","number","status","billstatus","enable"};

    @Override
    public Map<String,String> invokeAction(String action, Map<String, String> param) {
        Map<String,String> resultMap = new HashMap<>(Collections.emptyMap());
        ConvertOperationResult convertResult = new ConvertOperationResult();
        convertResult.setSuccess(true);
        String srcFormId = param.get("srcFormId");
        String targetFormId = param.get("targetFormId");
        String srcBillIdListStr = param.get("srcBillIdList");
        // Defaults to "false"; only a case-insensitive "true" later triggers reloading the target
        // bills.
        String returnTargetBillDetail = param.getOrDefault("returnTargetBillDetail","false");
        String ruleId = param.get("ruleId");
        // All three checks run, and each failure overwrites the message, so the last one wins: an
        // empty srcFormId together with an empty srcBillIdList reports the source-ID-list message.
        if(StringUtils.isEmpty(srcFormId)){
            convertResult.setSuccess(false);
            convertResult.setMessage(ResManager.loadKDString("源单据标识不能为空","BOTPAction_0","ai-gai-core"));
        }
        if(StringUtils.isEmpty(targetFormId)){
            convertResult.setSuccess(false);
            convertResult.setMessage(ResManager.loadKDString("目标单据标识不能为空","BOTPAction_1","ai-gai-core"));
        }
        if(StringUtils.isEmpty(srcBillIdListStr)){
            convertResult.setSuccess(false);
            convertResult.setMessage(ResManager.loadKDString("源单据数据ID列表不能为空","BOTPAction_2","ai-gai-core"));
        }
        if(!convertResult.isSuccess()){
            resultMap.put("convertResult", JSONObject.toJSONString(convertResult));
            return resultMap;
        }
        // srcBillIdList must be JSON array text such as "[101,102]". Each element becomes one
        // selected row's primary key as parsed, so numbers and strings both pass through.
        List<Object> srcBillIdList = JSONObject.parseArray(srcBillIdListStr, Object.class);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcFormId);
        pushArgs.setTargetEntityNumber(targetFormId);
        pushArgs.setHasRight(false);
        pushArgs.setAppId("");
        if(StringUtils.isNotEmpty(ruleId)){
            pushArgs.setRuleId(ruleId);
        }
        pushArgs.setBuildConvReport(true);
        // Conversion is pushed and saved in one call with a conversion report, so the target bill
        // IDs read below come from that same call.
        pushArgs.setAutoSave(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>(srcBillIdList.size());
        for(Object srcBillId : srcBillIdList){
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(srcBillId);
            selectedRows.add(row);
        }
        pushArgs.setSelectedRows(selectedRows);
        try{
            convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
            if("true".equalsIgnoreCase(returnTargetBillDetail)){
                List<Map<String,Object>> targetBillList = new ArrayList<>(2);
                Set<Object> targetBillIds = convertResult.getTargetBillIds();
                // Loads all target bills in one call using the entity type of a fresh target
                // object. The property check below uses the metadata type for the same form ID.
                DynamicObject[] targetDoArr = BusinessDataServiceHelper.load(targetBillIds.toArray(new Object[0]), BusinessDataServiceHelper.newDynamicObject(targetFormId).getDataEntityType());
                MainEntityType targetEntityType =  MetadataServiceHelper.getDataEntityType(targetFormId);
                DataEntityPropertyCollection properties = targetEntityType.getProperties();
                for(Object itemObj : targetDoArr){
                    Map<String, Object> valueMap = new HashMap<>(2);
                    DynamicObject itemDo = (DynamicObject) itemObj;
                    for(String field : fields){
                        if(properties.containsKey(field)){ valueMap.put(field, itemDo.get(field)); }
                    }
                    targetBillList.add(valueMap);
                }
                resultMap.put("targetBillList", JSONObject.toJSONString(targetBillList));
            }
        }catch (Exception e){
            // convertResult here is either the initial object or the one pushAndSave returned, and
            // it is marked failed with the exception message and both form IDs. targetBillList is
            // added only after its loop completes, so a failure midway leaves it out.
            convertResult.setSuccess(false);
            convertResult.setMessage(e.getMessage());
            convertResult.setSourceEntityNumber(srcFormId);
            convertResult.setTargetEntityNumber(targetFormId);
            log.info("BOTPAction exception:{}", e.getMessage(), e);
        }
        // Always present in the returned map, whether validation passed, conversion succeeded or
        // an exception was caught.
        resultMap.put("convertResult", JSONObject.toJSONString(convertResult));
        return resultMap;
    }

}
