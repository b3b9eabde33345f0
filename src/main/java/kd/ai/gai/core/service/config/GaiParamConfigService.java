/*
 * Reads, saves and deletes named parameter records in the GAI_N2A_PARAM_CONFIG form. All lookups
 * go through getConfigDo, which picks the newest record for a name. getConfigValue returns
 * value_tag when it is set and falls back to value. save writes the caller's value into value_tag
 * and clears value, so a later read returns what was saved. The two typed getters at the end parse
 * particular parameters on top of getConfigValue.
 */
package kd.ai.gai.core.service.config;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 参数配置数据
 **/
public class GaiParamConfigService {

    /**
     * Column keys shared by the load field list, the set calls and the delete filter.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DESC = "desc";
    public static final String KEY_VALUE = "value";
    public static final String KEY_VALUE_TAG = "value_tag";

    /**
     * 查询参数配置
     */
    private static DynamicObject getConfigDo(String name){
        QFilter qFilter = new QFilter(KEY_NAME, "=", name);
        // Loads at most one row, sorted by id descending, so when several records share a name the
        // one with the highest id wins.
        DynamicObject[] configDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_N2A_PARAM_CONFIG.getId(), "name,type,desc,value,value_tag,creator", new QFilter[]{qFilter}, "id desc", 1);
        if (configDoArr.length > 0) {
            return configDoArr[0];
        }
        return null;
    }

    /**
     * 参数配置- 默认取value值
     * 有值，则以 value_tag标签为准，value 作为默认值无效备用
     */
    public static String getConfigValue(String name){
        // An empty string stands for "not configured", so callers such as forceShowXKIcon must
        // handle "" rather than null.
        return getConfigValue(name, "");
    }   

    /**
     * 参数配置- 有值，则以 value_tag标签为准，value 作为默认值无效备用
     */
    public static String getConfigValue(String name, String defaultValue){
        DynamicObject configDo = getConfigDo(name);
        if (configDo != null) {
            String value = configDo.getString(KEY_VALUE);
            String valueTag = configDo.getString(KEY_VALUE_TAG);            
            // value_tag wins whenever it is non-empty. For example, value "a" with value_tag "b"
            // gives "b", and value "a" with value_tag "" gives "a".
            return StringUtils.isNotEmpty(valueTag)? valueTag : value;
        }
        return defaultValue;
    }

    /**
     * 保存参数配置
     */
    public static DynamicObject save(String name, String value,String desc) {
        DynamicObject configDo = getConfigDo(name);
        // With no existing record for the name, a new form object is created and save inserts it
        // instead of updating.
        if(configDo == null){
            configDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_N2A_PARAM_CONFIG.getId());
        }
        configDo.set(KEY_NAME, name);
        // value is cleared and the payload goes to value_tag, which getConfigValue reads first.
        configDo.set(KEY_VALUE, "");
        configDo.set(KEY_VALUE_TAG, value);// 保存标签
        configDo.set(KEY_DESC, desc);
        configDo.set(KEY_TYPE, "String");
        // The creator is overwritten with the current user on every save, including updates to an
        // existing record.
        configDo.set("creator", RequestContext.get().getCurrUserId());
        Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{configDo});
        // Returns the first saved object, or null if the helper returned nothing.
        return (saveObjs != null && saveObjs.length > 0) ? (DynamicObject) saveObjs[0] : null;
    }

    /**
     * 删除参数配置
     */
    public static int delete(String name) {
        // Removes every record whose name matches, not just the newest one, and returns the
        // helper's int result.
        return DeleteServiceHelper.delete(GaiFormIdEnum.GAI_N2A_PARAM_CONFIG.getId(), new QFilter(GaiParamConfigService.KEY_NAME, "=", name).toArray());
    }

    public static boolean forceShowXKIcon(){
        String value = getConfigValue("forceShowXKIcon");
        // Only the exact lowercase "true" enables the flag; a missing record ("") or "TRUE" gives
        // false.
        return "true".equals(value);
    }

    public static long getFlowAwaitCallbackTimeout() {
        // 10 * 60 * 1000 = 600000 ms, i.e. ten minutes, used both as the missing-record default
        // and the fallback.
        long defaultTimeout = 10 * 60 * 1000L;
        String configVal = getConfigValue(ParamConfigEnum.FLOW_AWAIT_CALLBACK_TIMEOUT.getId(), String.valueOf(defaultTimeout));
        // Surrounding whitespace is tolerated, but non-numeric text makes parseLong throw
        // NumberFormatException.
        long timeout = Long.parseLong(configVal.trim());
        // Zero or negative configured values fall back to 600000 ms, so the result is always
        // positive.
        return timeout > 0 ? timeout : defaultTimeout;
    }

}
