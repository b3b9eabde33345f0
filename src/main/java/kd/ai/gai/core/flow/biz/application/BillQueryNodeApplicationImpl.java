/*
 * Runs a bill query node in a flow and writes what it finds to the execution's output.
 * onApplicationInvoke asks buildQueryMessage to turn the node's input parameter definitions and
 * current values into QFilter conditions. It then adds the user's data-permission filter and loads
 * up to 1000 records of the configured bill, with the fields listed in the action's JSON metadata.
 * Loaded rows are serialized to plain maps, and forMap/forList collapse their multilingual values
 * to one string. getPropValue, parseFormatedDate and the patterns list are static helpers for
 * typed values and dates, as are convert and the two serialize methods.
 */
package kd.ai.gai.core.flow.biz.application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.flow.BillQueryAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.message.BillQueryMessage;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.flow.flow.core.Execution;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Uses the context, gaiFlow and action passed to the superclass constructor; onApplicationInvoke
 * is the entry point that reads them.
 */
public class BillQueryNodeApplicationImpl extends AbstractNodeApplication<BillQueryAction> {

    private final static Log log = LogFactory.getLog(BillQueryNodeApplicationImpl.class);

    /**
     * parseFormatedDate tries these in array order and returns the first that parses. Three
     * entries come from ResManager.loadKDString, so the pattern applied is whatever that lookup
     * returns.
     */
    public final static String[] patterns = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss",
            ResManager.loadKDString("yyyy年MM月dd日 HH:mm:ss", "BillQueryNodeApplicationImpl_15096317", "ai-gai-core"),
            ResManager.loadKDString("yyyy年MM月dd日 HH时mm分ss秒", "BillQueryNodeApplicationImpl_15096318", "ai-gai-core"),
            "yyyy-MM-dd",
            "yyyyMMdd",
            "yyyy/MM/dd",
            ResManager.loadKDString("yyyy年MM月dd日", "BillQueryNodeApplicationImpl_15096316", "ai-gai-core")
    };

    public BillQueryNodeApplicationImpl(Context context, Flow gaiFlow, BillQueryAction action) {
        super(context, gaiFlow, action);
    }

    /**
     * Fills a message with the session, flow and node ids plus one filter per usable input
     * parameter. Each parameter's operation text is read from its custom properties under its own
     * name and picks the QFilter form.
     */
    public BillQueryMessage buildQueryMessage(Context context, Flow flow, BillQueryAction billQueryAction, Execution execution) {
        BillQueryMessage message = new BillQueryMessage();
        message.setChatSessionId(context.getChatSessionId());
        message.setFlowId(flow.getId());
        message.setNodeId(billQueryAction.getId());
        //输入参数
        //聚合所有参数
        Map<String, Object> inputParamMap = getInputParamMap(execution);
        // Null inputs are dropped here, so a parameter whose value is null counts as having no
        // value below. Every kept value is stringified, e.g. the number 5 becomes "5".
        Map<String, String> params = new HashMap<>();
        inputParamMap.entrySet().stream().forEach(paramEntry -> {
            if (paramEntry.getValue() != null) {
                params.put(paramEntry.getKey(), String.valueOf(paramEntry.getValue()));
            }
        });
        ArrayList<QFilter> filters = new ArrayList<>(16);
        for (ParamDefinition param : billQueryAction.getInputParams()) {
            // 获取筛选项
            String operation = param.getCustomProperties().get(param.getName());
            // 是否参数是否参与查询
            int flag = 0;
            // flag 1 means the operation compares against a value; "is null" and "is not null"
            // leave it 0 because they need none.
            if (!operation.equalsIgnoreCase("is null") && !operation.equalsIgnoreCase("is not null")) {
                flag = 1;
            }
            // 判断参数是否有值
            if (params.get(param.getName()) == null && flag == 1) {
                continue;
            }
            // 判断参数是否需要校验格式
            String value = String.valueOf(params.get(param.getName()));
            ParamDefinition.NarrowOptions narrowOptions = new ParamDefinition.NarrowOptions();
            narrowOptions.setAfterConvertDate(Date::new);
            // Starting from "" lets the null-check operations pass the non-null test below without
            // calling narrow.
            Object converted = "";
            if (flag != 0) {
                converted = param.narrow(value, narrowOptions);
            }
            // When narrow returns null the parameter adds no filter and the loop moves on.
            if (converted != null) {
                if (operation.equalsIgnoreCase("like")) {
                    // like and not like use the raw string value rather than the narrowed one.
                    filters.add(QFilter.like(param.getName(), String.valueOf(params.get(param.getName()))));
                    continue;
                }
                if (operation.equalsIgnoreCase("not like")) {
                    filters.add(QFilter.notLike(param.getName(), String.valueOf(params.get(param.getName()))));
                    continue;
                }
                if (operation.equalsIgnoreCase("is null")) {
                    filters.add(QFilter.isNull(param.getName()));
                    continue;
                }
                if (operation.equalsIgnoreCase("is not null")) {
                    filters.add(QFilter.isNotNull(param.getName()));
                    continue;
                }
                if (operation.equalsIgnoreCase("in")) {
                    // The narrowed value's text is split on commas without trimming, so "A,B"
                    // gives ["A","B"] but "A, B" gives ["A"," B"].
                    filters.add(new QFilter(param.getName(), "in", String.valueOf(converted).split(",")));
                    continue;
                }
                if (operation.equalsIgnoreCase("not in")) {
                    filters.add(new QFilter(param.getName(), "not in", String.valueOf(converted).split(",")));
                    continue;
                }

                // 日期类型查询特殊处理 日期字段只精确到秒 以便查询到所有数据
                if (param.getType().getDesc().equalsIgnoreCase("Date")) {
                    if (operation.equalsIgnoreCase("=")) {
                        filters.add(buildDateFilter((Date) converted, param.getName()));
                      continue;
                    }else {
                        filters.add(new QFilter(param.getName(), operation, converted));
                    }
                }else {
                    filters.add(new QFilter(param.getName(), operation, converted));
                }
            }
        }

        message.setqFilter(filters.toArray(new QFilter[filters.size()]));
        message.setInputParams(params);
        return message;
    }


    /**
     * Turns equality into a one-second window: name >= start AND name < start plus one second. For
     * a start of 10:15:30 the end is 10:15:31, so any stored time from 10:15:30.000 to
     * 10:15:30.999 matches.
     */
    public QFilter buildDateFilter(Date startDate, String name) {
        Calendar cal = Calendar.getInstance();

        cal.setTime(startDate);
        cal.add(Calendar.SECOND,1);
        Date endDate = cal.getTime();


        // 创建大于等于开始日期的条件
        QFilter startFilter = new QFilter(name, ">=", startDate);
        // 创建小于结束日期的条件
        QFilter endFilter = new QFilter(name, "<", endDate);

        return startFilter.and(endFilter);
    }
    /**
     * Null or empty value gives null, as does an unknown type; type must be non-null once value is
     * non-empty. Numeric and Boolean branches strip commas first, so ",," becomes empty and yields
     * the zero default. An Integer that overflows falls back to Long, e.g. "3,000,000,000" returns
     * 3000000000L. Boolean.valueOf does not throw: any text other than "true", ignoring case,
     * gives false.
     */
    public static Object getPropValue(String type, String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        /*decimal Integer Long String dateTime date*/
        if (type.equalsIgnoreCase("decimal")) {
            value = value.replaceAll(",", "");
            try {
                return new BigDecimal(StringUtils.isEmpty(value) ? "0.00" : value);
            } catch (Exception e) {
               log.error("BigDecimal类型转换异常,返回常量字符串",e);
                return new BigDecimal("0.00");
            }
        } else if (type.equalsIgnoreCase("Integer")) {
            value = value.replaceAll(",", "");
            try {
                return Integer.valueOf(StringUtils.isEmpty(value) ? "0" : value);
            } catch (Exception e) {
                log.error("int类型转换异常,返回常量字符串，尝试转换为Long类型",e);
                try {
                    return Long.valueOf(StringUtils.isEmpty(value) ? "0" : value);
                }catch (Exception exe){
                    log.error("转int类型失败后，尝试转换为Long类型");
                    return Integer.valueOf("0");
                }
            }
        } else if (type.equalsIgnoreCase("Long")) {
            value = value.replaceAll(",", "");
            try {
                return Long.valueOf(StringUtils.isEmpty(value) ? "0" : value);
            } catch (Exception e) {
                log.error("Long类型转换异常,返回常量字符串",e);
                return Long.valueOf("0");
            }
        } else if (type.equalsIgnoreCase("Boolean")) {
            value = value.replaceAll(",", "");
            try {
                return Boolean.valueOf(StringUtils.isEmpty(value) ? "1" : value);
            } catch (Exception e) {
                log.error("Long类型转换异常,返回常量字符串",e);
                return Boolean.valueOf("1");
            }
        } else if (type.equalsIgnoreCase("String")) {
            return value;
        } else if (type.equalsIgnoreCase("dateTime") || type.equalsIgnoreCase("date")) {
            return parseFormatedDate(value);
        }
        return null;
    }


    /**
     * A new SimpleDateFormat is built on each call, so no formatter state is shared between
     * callers. Non-lenient parsing makes out-of-range fields such as month 13 fail that pattern.
     * Returns null when no pattern matches.
     */
    public static Date parseFormatedDate(String inputDate) {
        SimpleDateFormat df = new SimpleDateFormat();
        for (String pattern : patterns) {
            df.applyPattern(pattern);
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            // Parsing with a ParsePosition allows trailing text, so "yyyy-MM-dd" would also match a
            // date-time string and drop its time part. Longer patterns are therefore listed before
            // their prefixes so the time is kept.
            Date date = df.parse(inputDate, pos);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * Each list is joined with ", ", e.g. [1, "a"] becomes "1, a". A null list becomes the text
     * "null" and a null map gives an empty map. toMap therefore never receives a null value, and
     * keys stay unique because they come from a map.
     */
    public static Map<String, String> convert(Map<String, List<Object>> originalMap) {
        // 防御性检查
        if (originalMap == null) {
            return new HashMap<>();
        }
        // 使用Stream API进行转换
        return originalMap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey, // key直接复制
                        entry -> {
                            // value转换：List<T> -> String
                            List<Object> list = entry.getValue();
                            if (list == null) {
                                return "null"; // 处理null值
                            }
                            return list.stream()
                                    .map(String::valueOf) // 转换每个元素为字符串
                                    .collect(Collectors.joining(", ")); // 用分隔符连接
                        }));
    }


    /**
     * 判断单据是否可执行接口查询
     *
     * @param keyAppId
     * @param entityNum
     * @return
     */
    private boolean validQueryApiPermission(String keyAppId, String entityNum) {
        // The check runs for the current request user against the bill's app and entity, using the
        // fixed permission item id passed last.
        log.info("接口查询权限验证,appId:{} ,entityNum:{}", keyAppId, entityNum);
        long currUserId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(currUserId, keyAppId, entityNum, "47150e89000000ac");
    }

    @Override
    protected void onApplicationInvoke(Execution execution) {
        log.info("BillQueryHandler process");
        BillQueryMessage message = buildQueryMessage(context, gaiFlow, action, execution);
        List<String> filters = new ArrayList<>(16);
        // The keys of fieldesInfo become the property list passed to load, and "id" is always one
        // of them.
        Map<String, String> fieldesInfo = new HashMap<>(16);
        filters.add("id");
        fieldesInfo.put("id", "id");
        // The metadata is expected to hold fieldInfoList, whose entries each carry a
        // plainFieldList of objects with fieldId, entryName, subEntryName and mul. A null root
        // leaves only id to be loaded.
        JSONObject root = JSONObject.parseObject(action.getMetaData());
        // 获取实体元数据，验证分录
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(action.getBillId());

        if (root != null) {
            JSONArray fieldInfoList = root.getJSONArray("fieldInfoList");
            for (int i = 0; i < fieldInfoList.size(); i++) {
                JSONObject fieldInfo = fieldInfoList.getJSONObject(i);
                JSONArray plainFieldList = fieldInfo.getJSONArray("plainFieldList");
                Iterator<Object> iterator = plainFieldList.iterator();
                while (iterator.hasNext()) {
                    JSONObject plainField = (JSONObject) iterator.next();
                    String fieldId = plainField.getString("fieldId");
                    String subEntryName = plainField.getString("subEntryName");
                    String entryName = plainField.getString("entryName");
                    String mul = plainField.getString("mul");
                    if (fieldId == null) {
                        continue;
                    }
                    if (!fieldId.equalsIgnoreCase("id")) {
                        filters.add(fieldId);
                    }
                    // A sub-entry field other than its own id or seq is keyed by the part after
                    // "subEntryName.", e.g. "entry.subentry.qty" with subEntryName "subentry" is
                    // keyed "qty". Multi-valued entry fields strip the entry prefix the same way;
                    // all other fields keep the full path.
                    if (StringUtils.isNotEmpty(subEntryName) && !fieldId.contains(subEntryName + ".id") && !fieldId.contains(subEntryName + ".seq")) {
                        String subFieldId = fieldId.substring(fieldId.indexOf(subEntryName) + subEntryName.length() + 1);
                        fieldesInfo.put(subFieldId, fieldId);
                    } else if (StringUtils.isNotEmpty(mul) && StringUtils.isNotEmpty(entryName)) {
                        String subFieldId = fieldId.substring(fieldId.indexOf(entryName) + entryName.length() + 1);
                        fieldesInfo.put(subFieldId, fieldId);
                    } else {
                        fieldesInfo.put(fieldId, fieldId);
                    }

                    // 拼接比较特殊的场景，在子分录中存在一个辅助资料选择具体分录资料的场景，辅助资料以眼其它属性存在
                    String[] parts = fieldId.split("\\.");
                    if (parts.length >= 3) {
                        String parentEntity = "";
                        for (int j = 0; j < parts.length - 1; j++) {
                            if (!mainEntityType.getAllEntities().containsKey(parts[j])) {
                                String entityFieldId = parentEntity.isEmpty() ? parts[j] : String.join(".", parentEntity, parts[j]);
                                fieldesInfo.put(entityFieldId, entityFieldId);
                                break;
                            }
                            parentEntity = parts[j];
                        }
                    }

                }
            }
        }
        Map<String, Object> extProperties = new HashMap<>();
        try {
            long userId = RequestContext.get().getCurrUserId();
            MainEntityType met = MetadataServiceHelper.getDataEntityType(action.getBillId());
            String appId = met.getAppId();
            // A null flag counts as "true"; any other text turns off both the API permission check
            // and the data-permission filter. The check at the next line still runs either way.
            String isPermission = (action.isPermission() == null) ? "true" : action.isPermission();
            Boolean hasPermission = validQueryApiPermission(met.getAppId(), action.getBillId());
            // This path returns before any load, with count as the int 0. The node name is not
            // changed and no input log is written.
            if ("true".equals(isPermission) && !hasPermission) {
                extProperties.put("status", false);
                extProperties.put("message", ResManager.loadKDString("权限验证失败，请检查是否有单据查询权限", "BillQueryNodeApplicationImpl_15095609", "ai-gai-core"));
                extProperties.put("count", 0);
                extProperties.put("metaData", action.getMetaData());
                setOutputParams(execution, extProperties);
                return;
            }
            // The permission filter goes in as one more entry at the end of the message's filter
            // array.
            QFilter permissionFilter = PermissionServiceHelper.getDataPermission(userId, appId, action.getBillId());
            if ("true".equals(isPermission) && permissionFilter != null) {
                QFilter[] qFilters = message.getqFilter();
                QFilter[] newQFilters = Arrays.copyOf(qFilters, qFilters.length + 1);
                newQFilters[newQFilters.length - 1] = permissionFilter;
                message.setqFilter(newQFilters);
            }
            String properties = String.join(",", filters);
            // Only the fieldesInfo keys are selected, in HashMap iteration order.
            properties = fieldesInfo.keySet().stream().collect(Collectors.joining(","));
            // Loads at most 1000 rows with no ordering.
            DynamicObject [] objs = BusinessDataServiceHelper.load(action.getBillId(), properties, message.getqFilter(), null,1000);
            int count = objs == null ? 0 : objs.length;
            // With no rows the node takes the flow definition's title here as well as at the end.
            if (count == 0) {
                 action.setName(execution.getDefine().getTitle());
            }
            // On this path count is stored as text, unlike the int 0 of the permission-failure
            // output.
            extProperties.put("count", String.valueOf(count));
            extProperties.put("status", true);
            extProperties.put("metaData", action.getMetaData());
            StringBuilder sb = new StringBuilder();
            if (message.getqFilter() != null) {
                for (QFilter qFilter : message.getqFilter()) {
                    sb.append(qFilter.toString());
                    sb.append(",");
                }
            }
            // Drops the trailing comma after the last filter's text.
            if (sb.length() > 1) {
                extProperties.put("filter", sb.substring(0, sb.length() - 1));
            } else {
                extProperties.put("filter", sb.toString());
            }


          // 查询结果转化为map
            String data = SerializationUtils.toJsonString(objs);
            List<Map> list = JSON.parseArray(data, Map.class);
            List<Map> lists = new ArrayList<>(16);
            for (int i = 0; i < list.size(); i++) {
                forMap(list.get(i));
                lists.add(list.get(i));
            }
            extProperties.put("message",null);
            //将结果作为扩展字段
            setOutputParams(execution, extProperties);
            Map<String, Object> result = new HashMap<>();
            result.put("result", lists);
            setOutputParams(execution, result);
        } catch (Exception ex) {

            // Any failure inside the block reports status false with a generic message, logs the
            // exception and rethrows it as a KDBizException carrying the action name. The early
            // permission return is inside the try but throws nothing.
            extProperties.put("status", false);
            extProperties.put("message", ResManager.loadKDString("查询失败,生成查询条件失败", "BillQueryNodeApplicationImpl_15096315", "ai-gai-core"));
            setOutputParams(execution, extProperties);
            log.error("query message failed:{}" + ex.getMessage(), ex);
            throw new KDBizException(Errors.codeExecuteError(action.getName(), ex.getMessage()));
        }
        // Reached only on success, and it logs the message with its final filter array, including
        // any permission filter.
        getLog(execution).logInput("message", message);
        // 执行节点成功后自动将流程名称替换执行节点的名称
        action.setName(execution.getDefine().getTitle());
    }

    /**
     * Rewrites the map in place as it recurses. Putting on an existing key only replaces that
     * entry's value, so the iteration itself adds no keys. OrmLocaleValue objects and maps that
     * look multilingual become the current-language string; other maps and lists are descended
     * into.
     */
    public void forMap(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object val = entry.getValue();
            if (val instanceof OrmLocaleValue) {
                map.put(entry.getKey(), ((OrmLocaleValue) val).getLocaleValue());
            } else if (val instanceof Map) {
                Map<String, Object> valueMap = (Map<String, Object>) val;
                if (isLocaleMap(valueMap)) {
                    map.put(entry.getKey(), getLocaleValue(valueMap));
                }
                else {
                    forMap(valueMap);
                }
            } else if (val instanceof List) {
                forList((List<Object>)val);
            }
        }
    }

    /**
     * List elements are never replaced, only descended into. A multilingual map held directly in a
     * list is therefore walked as an ordinary map, and its string values stay as they are.
     */
    public void forList(List<Object> list){
        for(int i=0; i < list.size(); i++){
            Object item = list.get(i);
            if (item instanceof Map) forMap((Map<String, Object>)item);
            else if (item instanceof List)
                forList((List<Object>)item);
        }
    }
    // 判断是否为多语言Map
    private boolean isLocaleMap(Map<String, Object> map) {
        // Any map with a "GLang" key or a key equal to the default, zh_CN, zh_TW or request
        // language name counts as multilingual. An ordinary object with such a key would be
        // collapsed as well.
        return map.containsKey("GLang") || map.containsKey(Lang.defaultLang().name()) ||
                map.containsKey(Lang.zh_CN.name()) || map.containsKey(Lang.zh_TW.name()) ||
                map.containsKey(RequestContext.get().getLang().name());
    }
    // 获取当前语言值
    private String getLocaleValue(Map<String, Object> localeMap) {
        // LocaleString resolves the text for the current language from the map's language entries.
        return LocaleString.fromMap(localeMap).getLocaleValue();
    }

    /**
     * 多语言字段显示值处理
     * @param result
     * @param dt
     * @return
     */
    public static String serialize(Object [] result,DynamicObjectType dt) {

        // Non-database properties are included. Each object becomes its own JSON string, so the
        // result is a JSON array of strings rather than of objects.
        DynamicObjectSerializationBinder binder=new DynamicObjectSerializationBinder(dt);
        binder.setOnlyDbProperty(false);
        DcJsonSerializer serializer=new DcJsonSerializer(binder);
        serializer.setIsLocaleValueFull(false);//多语言只返回当前语言值
        String[] serialized=new String[result.length];
        for(int i=0;i<serialized.length;i++){
            serialized[i]=serializer.serializeToString(result[i],null);
        }
        return JSON.toJSONString(serialized);
    }


    /**
     * 多语言字段详情值处理
     * @param result
     * @param dt
     * @return
     */

    public static List<Map> serializeToMapQuery(Object[] result,DynamicObjectType dt,Map<String,String> hashMap) {

        // Uses the same binder setup as serialize, but full multilingual values are kept and each
        // object becomes a map instead of a string.
        DynamicObjectSerializationBinder binder=new DynamicObjectSerializationBinder(dt);
        binder.setOnlyDbProperty(false);
        DcJsonSerializer serializer=new DcJsonSerializer(binder);
        serializer.setIsLocaleValueFull(true);//多语言返回详情
        List<Map> maps = new ArrayList<>(result.length);
        for(int i=0;i<result.length;i++){
            Map<String, Object> map = serializer.serializeToMap(result[i], null);
            maps.add(map);
        }
        return maps;
    }


}
