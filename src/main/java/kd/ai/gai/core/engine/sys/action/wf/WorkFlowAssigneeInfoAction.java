/*
 * Loads user records for a JSON list of user ids and returns each user's name, number, phone and
 * email, both as JSON and as a Markdown table. invokeAction parses "assignees" and converts the
 * ids to the user entity's primary-key type through conversionIds. It then loads the users with
 * BusinessDataServiceHelper and builds one map per user, which feeds both outputs. An empty or
 * failed conversion throws KDBizException; if nothing loads, params is returned without result
 * keys.
 */
package kd.ai.gai.core.engine.sys.action.wf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 获取流程审核人信息
 */
public class WorkFlowAssigneeInfoAction implements IGPTAction {

    private static Log logger = LogFactory.getLog(WorkFlowAssigneeInfoAction.class);

    /**
     * 审核人ID参数名称
     */
    private static final String PARAM_ASSIGNEE_IDS = "assignees";


    /**
     * 输出参数：审核人信息
     * 格式：JSON
     */
    private static final String RESULT_ASSIGNEE_INFO = "assigneeInfos";

    /**
     * 输出参数：审核人信息（Markdown表格）
     */
    private static final String RESULT_ASSIGNEE_MD = "assigneeInfoMD";

    /**
     * 用户对象实体编码名称
     */
    private static final String ENTITY_NUMBER = "bos_user";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        if (params == null) {
            logger.warn("【WorkFlowAssigneeInfoAction】Input parameters are null");
            return Collections.emptyMap();
        }

        // A JSON array of user ids given as strings.
        String idstr = params.get(PARAM_ASSIGNEE_IDS);

        TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {};
        List<String> idList = JSON.parseObject(idstr, typeRef);
        // Throws when the parsed list is null or empty, so an absent parameter ends the action
        // here.
        Object[] ids = conversionIds(idList, ENTITY_NUMBER);

        // The load uses this metadata; conversionIds reads the same entity from
        // EntityMetadataCache on its own.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ENTITY_NUMBER);
        DynamicObject[] assigeeInfos = BusinessDataServiceHelper.load(ids, (DynamicObjectType) dataEntityType);
        // When no users load, the params map is returned with no result keys added.
        if (assigeeInfos != null && assigeeInfos.length > 0) {
            List<Map<String,Object>> userInfos = new ArrayList<>(assigeeInfos.length);
            for (DynamicObject assigeeInfo : assigeeInfos) {
                Map<String,Object> userInfo = new HashMap<>(4);
                Object name = assigeeInfo.get("name");
                Object number = assigeeInfo.get("number");
                Object phone = assigeeInfo.get("phone");
                Object email = assigeeInfo.get("email");
                userInfo.put("name",name);
                userInfo.put("number",number);
                userInfo.put("phone",phone);
                userInfo.put("email",email);
                userInfos.add(userInfo);
            }
            // The same list of maps becomes both outputs, so the JSON and the table always list
            // the same users in the same order.
            params.put(RESULT_ASSIGNEE_INFO, JSON.toJSONString(userInfos));
            // The markdown is stored as the raw table text.
            params.put(RESULT_ASSIGNEE_MD,toMd(userInfos));
        }
        return params;
    }

    private String toMd(List<Map<String,Object>> userInfos){
        // invokeAction only calls this with a non-empty list; the check makes an empty input
        // return "".
        if (userInfos == null || userInfos.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The localized header has four columns, in the same order as the cells appended below.
        sb.append(ResManager.loadKDString("|姓名|工号|手机号|邮箱|","WorkFlowAssigneeInfoAction_0","ai-gai-core"));
        sb.append("\n");
        sb.append("|---|---|---|---|\n");

        for (Map<String,Object> userInfo : userInfos) {
            // StringBuilder.append(Object) writes "null" for a missing field, so an empty phone or
            // email shows as the text null.
            sb.append("|").append(userInfo.get("name")).append("|");
            sb.append(userInfo.get("number")).append("|");
            sb.append(userInfo.get("phone")).append("|");
            sb.append(userInfo.get("email")).append("|\n");
        }
        return sb.toString();
    }


    /**
     * bizBill is the entity code whose primary-key type decides how each string id is converted.
     */
    private static Object[] conversionIds(List<String> idList,String bizBill){

        if (idList == null || idList.isEmpty()) {
            throw new KDBizException(Errors.billOperateError(ResManager.loadKDString("业务单据ID不能为空","WorkFlowAssigneeInfoAction_1","ai-gai-core")));
        }
        BillEntityType dataEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(bizBill);
        // 2. 获取主键属性
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();

        try{
            // 3. 根据主键类型进行转换
            if (primaryKey instanceof LongProp) {
                // 主键是Long类型
                return idList.stream().map(Long::parseLong).toArray();
            } else if (primaryKey instanceof VarcharProp) {
                // 主键是Varchar类型
                return idList.stream().map(String::valueOf).toArray();
            } else {
                // 其他类型
                return null;
            }
        }catch (Exception ex) {
            // The error message carries the id list as JSON and the cause's message; it is logged
            // with the stack trace and then rethrown as a business exception.
            ErrorCode errorCode = Errors.billIdConvertionError(ResManager.loadKDString("数据：%1$s,异常信息：%2$s","WorkFlowAssigneeInfoAction_2","ai-gai-core",JsonUtil.toJson(idList),ex.getMessage()));
            logger.error("bill operate conversion ids error :{}", JsonUtil.toJson(errorCode), ex);
            throw new KDBizException(errorCode);
        }

    }
}
