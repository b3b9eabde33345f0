/*
 * Stores named parameter records in the "gai_n2a_param_config" entity. Each record is found by its
 * "name" field and keeps its payload as a string in "value_tag". The JSON readers parse that
 * string, optionally Base64-decoding it first, and return an empty JSONObject when no record
 * matches or the value is blank. getAppConfig hands back the raw string instead, and save creates
 * or updates the record for a name. All methods run the same single-record lookup by name, so a
 * name is expected to match at most one record.
 */
package kd.ai.gai.core.n2aparam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *    参数信息存储类：包括VIP知识问答信息等按名称保存的参数信息
 */
public class N2aParamConfig {
    private static final String GAI_N2A_PARAM_CONFIG = "gai_n2a_param_config";

    /**
     * Column list passed to every lookup here, so loaded records are requested with value_tag
     * only.
     */
    public static final String SELECT_PROPERTIES =  "value_tag";

    private static final Log log = LogFactory.getLog(N2aParamConfig.class);

    /**
     * Reads the "vip_knowledge_config" record and treats its value as Base64-encoded JSON.
     */
    public static JSONObject getAppConfigInfo() {
        return getAppConfigInfo("vip_knowledge_config", true);
    }

    /**
     * With encode true, value_tag is Base64-decoded, turned into a String with the platform
     * default charset, and then parsed; with false it is parsed directly. Any exception, including
     * bad Base64 or bad JSON, is logged and swallowed, so the caller gets an empty object and
     * never an error.
     */
    public static JSONObject getAppConfigInfo(String name, boolean encode) {
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                    GAI_N2A_PARAM_CONFIG,
                    N2aParamConfig.SELECT_PROPERTIES,
                    new QFilter[]{new QFilter("name", "=", name)});
            if(dynamicObject == null) {
                return new JSONObject();
            }
            String config = dynamicObject.getString("value_tag");
            if (StringUtils.isBlank(config)) {
                return new JSONObject();
            } else {
                if (encode) {
                    return JSON.parseObject(new String(Base64.getDecoder().decode(config)));
                } else {
                    return JSON.parseObject(config);
                }
            }
        } catch (Exception e) {
            log.error(e);
            return new JSONObject();
        }
    }

    /**
     * Same lookup as the two-argument overload with encode false, but with no try/catch, so load
     * or JSON parse failures propagate to the caller.
     */
    public static JSONObject getAppConfigInfo(String name) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                GAI_N2A_PARAM_CONFIG,
                N2aParamConfig.SELECT_PROPERTIES,
                new QFilter[]{new QFilter("name", "=", name)});
        if(dynamicObject == null) {
            return new JSONObject();
        }
        String config = dynamicObject.getString("value_tag");
        return (StringUtils.isBlank(config))
                ? new JSONObject()
                : JSON.parseObject(config);
    }

    /**
     * Works as an upsert keyed by name: an existing record has only its value_tag replaced, and
     * otherwise a new record is created with this name. data is stored as given with no Base64
     * step, so a value later read with encode=true must already be encoded by the caller. The
     * result is true when the save returns a non-empty array.
     */
    public static boolean save(String name, String data) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                GAI_N2A_PARAM_CONFIG,
                N2aParamConfig.SELECT_PROPERTIES,
                new QFilter[]{new QFilter("name", "=", name)});
        if(dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(GAI_N2A_PARAM_CONFIG);
            dynamicObject.set("name", name);
        }
        dynamicObject.set("value_tag", data);
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return (save != null && save.length > 0);
    }

    /**
     * Returns the stored string unparsed, and null rather than an empty object when no record
     * matches the name.
     */
    public static String getAppConfig(String name) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                GAI_N2A_PARAM_CONFIG,
                N2aParamConfig.SELECT_PROPERTIES,
                new QFilter[]{new QFilter("name", "=", name)});
        if(dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("value_tag");
    }
}
