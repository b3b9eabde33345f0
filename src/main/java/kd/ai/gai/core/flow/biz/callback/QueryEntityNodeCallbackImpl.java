/*
 * Turns a model reply into a bill query result for a flow node. The reply is parsed into a filter
 * for the entity named in the callback message, and the current user's query permission on that
 * entity is checked. Matching records are then loaded, serialized into maps with multilingual
 * values reduced to the current language, and written as node outputs. Failure paths write status,
 * count, message and metaData outputs; an exception is rethrown as a KDBizException after those
 * outputs are set.
 */
package kd.ai.gai.core.flow.biz.callback;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.QueryEntityCallbackMessage;
import kd.ai.gai.core.nl2filter.Filter;
import kd.ai.gai.core.nl2filter.NL2FilterService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description 单据查询
 */
public final class QueryEntityNodeCallbackImpl extends AbstractNodeCallBack<BillNLQueryAction> {

    private static final Log log = LogFactory.getLog(QueryEntityNodeCallbackImpl.class);

    public QueryEntityNodeCallbackImpl(Context context, Flow gaiFlow, BillNLQueryAction action) {
        super(context, gaiFlow, action);
    }

    @Override
    public boolean onInject(Execution e, Object params) {
        log.info("QueryEntityNodeHandler callback");
        // Any other params type fails with ClassCastException. True is returned whenever
        // setOutputParams returns; the query outcome is carried in the outputs, not in the return
        // value.
        QueryEntityCallbackMessage callbackMessage = (QueryEntityCallbackMessage) params;
        setOutputParams(e,callbackMessage);
        return true;
    }

    private boolean validQueryApiPermission(String keyAppId,String entityNum){
        log.info("接口查询权限验证,appId:{} ,entityNum:{}",keyAppId,entityNum);
        // The user bound to the current request is checked against the app and entity with a fixed
        // permission item id. The caller passes the appId read from the entity's own metadata.
        long currUserId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(currUserId,keyAppId,entityNum,"47150e89000000ac");
    }

    /**
     * 设置节点输出变量
     *
     * @param e               执行上下文
     * @param callbackMessage 回调消息
     */
    public void setOutputParams(Execution e,QueryEntityCallbackMessage callbackMessage) {
        String allMsg = callbackMessage.getAllMsg();
        Map<String, Object> extProperties = new HashMap<>(10);
        try {
            NL2FilterService nl2FilterService = new NL2FilterService();
            // The filter is parsed from the raw reply, before the code-fence markers are stripped
            // on the next step; the cleaned text is used only in the messages written below.
            Filter filter = nl2FilterService.parseFilter(callbackMessage.getEntityNumber(), allMsg);
            //格式处理
            allMsg = allMsg.replaceAll("```json|```","").trim();
            MainEntityType met = MetadataServiceHelper.getDataEntityType(callbackMessage.getEntityNumber());
            Boolean hasPermission = this.validQueryApiPermission(met.getAppId(),callbackMessage.getEntityNumber());
            // A missing setting counts as "true", and the same string is also passed on to
            // queryData.
            String isPermission = action.isPermission() == null ? "true" : action.isPermission();
            // Only when the check is enabled does a denied permission stop the node here, before
            // any query runs. With any other setting the query proceeds regardless of
            // hasPermission.
            if ("true".equals(isPermission) && !hasPermission) {
                extProperties.put("status", false);
                extProperties.put("message", ResManager.loadKDString("权限验证失败，请检查是否有单据查询权限%1$s", "QueryEntityNodeCallbackImpl_0", "ai-gai-core", new Object[] {allMsg}));
                extProperties.put("count", 0);
                extProperties.put("metaData", action.getMetaData());
                setOutputParams(e, extProperties);
                return;
            }
            if (filter != null && filter.getConditions().size() > 0) {
                DynamicObject[] dataObjs =   nl2FilterService.queryData(callbackMessage.getEntityNumber(), callbackMessage.getSelectProperties(), filter, isPermission);
                // A null result counts as zero rows. Count is written as a String here, whereas
                // the failure branches write the int 0.
                int count = dataObjs == null ? 0 : dataObjs.length;

                extProperties.put("count", String.valueOf(count));
                extProperties.put("status", true);
                extProperties.put("message", allMsg);
                extProperties.put("metaData",action.getMetaData());
                extProperties.put("filter",filter.getConditions().toString());
                setOutputParams(e, extProperties);

                // Serialization uses the metadata of the action's bill id, while the query above
                // used the entity number from the callback message.
                MainEntityType mainEntityType= EntityMetadataCache.getDataEntityType(action.getBillId());
                List<Map> list = serializeToMap(dataObjs,mainEntityType);
                List<Map> lists = new ArrayList<>(16);
                for (int i = 0; i < list.size(); i++) {
                    dataProcess((HashMap<String, Object>) list.get(i));
                    lists.add((HashMap<String, Object>)list.get(i));
                }

                Map<String,Object> result = new HashMap<>();
                result.put("result",lists);
                setOutputParams(e,result);
            } else {
                extProperties.put("status", false);
                extProperties.put("count", 0);
                extProperties.put("metaData",action.getMetaData());
                extProperties.put("message", ResManager.loadKDString("查询失败,生成查询条件失败%1$s", "QueryEntityNodeCallbackImpl_1", "ai-gai-core", new Object[] {allMsg}));
                setOutputParams(e, extProperties);
            }


        } catch (Exception ex) {
            extProperties.put("message", ResManager.loadKDString("查询异常", "QueryEntityNodeCallbackImpl_2", "ai-gai-core", new Object[] {}));
            extProperties.put("status", false);
            extProperties.put("count", 0);
            extProperties.put("metaData",action.getMetaData());

            // Outputs are set before rethrowing, so the node still exposes status false and count
            // 0. The error text appends allMsg, which is raw or cleaned depending on where the
            // failure happened.
            setOutputParams(e,extProperties);
            log.error("query message failed:{}" + ex.getMessage(), ex);
            throw new KDBizException(Errors.codeExecuteError(action.getName(), ex.getMessage() + allMsg), new Object[0]);
        }
    }

    @Override
    public String toString() {
        return "";
    }


    /**
     * Json格式的数据处理：多语言值替换为当前语言的值
     * @param map 数据
     */
    public void dataProcess(HashMap<String, Object> map) {
        // Replaces each OrmLocaleValue by its current-locale value and recurses into nested Maps;
        // lists and other values are left as they are. For example, {name: OrmLocaleValue, org:
        // {name: OrmLocaleValue}} ends with plain strings at both levels.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof OrmLocaleValue) {
                map.put(entry.getKey(), ((OrmLocaleValue) entry.getValue()).getLocaleValue());
            } else if (entry.getValue() instanceof Map) {
                dataProcess((HashMap<String, Object>) entry.getValue());
            }
        }
    }

    public static String serialize(Object[] result, DynamicObjectType dt) {
        // Each object becomes its own JSON string with non-database properties included, and the
        // array of strings is then encoded again, giving a JSON array of JSON strings.
        DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dt);
        b.setOnlyDbProperty(false);
        DcJsonSerializer jsr = new DcJsonSerializer(b);
        jsr.setIsLocaleValueFull(false);
        String[] r = new String[result.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = jsr.serializeToString(result[i], null);
        }
        return JSON.toJSONString(r);
    }

    public static List<Map> serializeToMap(Object[] result, DynamicObjectType dt) {
        DynamicObjectSerializationBinder b = new DynamicObjectSerializationBinder(dt);
        b.setOnlyDbProperty(false);
        DcJsonSerializer jsr = new DcJsonSerializer(b);
        jsr.setIsLocaleValueFull(false);
        // Same serializer settings as serialize, but each object becomes a map, one per input
        // element in input order.
        List<Map> r = new ArrayList<Map>(result.length);
        for (int i = 0; i < result.length; i++) {

            Map<String, Object> map = jsr.serializeToMap(result[i], null);
            r.add(map);
        }
        return r;
    }
}
