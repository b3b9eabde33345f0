/*
 * Screens text for sensitive content and masks personal data in large-model requests, then
 * restores it in responses. check joins the prompt, user input, referenced variables and retrieved
 * chunks into one string for checkInput, which runs the local check and, only if that passes, the
 * third-party check. Masking state lives in a per-thread context: startMasking must run first on
 * the calling thread, masking and the reflective field walkers read it, and endMasking removes and
 * returns it so deMasking can use it later. The walkers recurse through annotated fields, arrays,
 * sets, lists, maps and nested objects, updating a parallel JSON tree when one is given.
 */
package kd.ai.gai.core.service.trusty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.dto.OpenAIChatParams;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.TrustLayerContext;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trust.analyzer.RecognizerEngine;
import kd.ai.gai.core.trust.annotation.MaskingField;
import kd.ai.gai.core.trust.masking.MaskingEngine;
import kd.ai.gai.core.trust.model.EntityType;
import kd.ai.gai.core.trust.model.MaskingInfo;
import kd.ai.gai.core.trust.model.MaskingResult;
import kd.ai.gai.core.trust.model.RecognizerResult;
import kd.ai.gai.core.trust.sensitive.ISensitiveCheck;
import kd.ai.gai.core.trust.sensitive.SensitiveCheckFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 *  @description 隐私保护工具调用
 */
public class TrustLayerService {

    private static Log logger = LogFactory.getLog(TrustLayerService.class);

    /**
     * Per-thread masking context; masking() passes text through unchanged on a thread where
     * startMasking has not set it or endMasking has removed it.
     */
    private static final ThreadLocal<TrustLayerContext> maskingCtx = new ThreadLocal<>();

    /**
     * Caches, per class, the annotated fields found across its superclass chain so the reflection
     * scan runs once per class; an empty result is cached too.
     */
    private static final Map<Class<?>, List<Field>> mapMaskingFieldCache = new ConcurrentHashMap<>(10);

    /**
     * 敏感词检测（本地+三方）
     * @param prompt 角色（提示词）
     * @param variableMap 变量
     * @param history 上下文，不参与检测
     * @param userInput 用户提问
     * @param chunkList 数据集段落
     * @return 检测结果
     */
    public static TrustLayerResult check(Prompt prompt,
                                         Map<String, String> variableMap,
                                         List<UserHistoryMessage> history,
                                         String userInput,
                                         List<Chunk> chunkList) {
        //角色（提示词）
        String promptTemplate = StringUtils.isEmpty(prompt.getPrompt()) ? " " : prompt.getPrompt();
        StringBuilder needCheckStr = new StringBuilder();
        needCheckStr.append(promptTemplate);
        needCheckStr.append("\n");
        needCheckStr.append(userInput);
        //变量
        if (variableMap != null) {
            for (Map.Entry<String, String> entry : variableMap.entrySet()) {
                // Only variables whose {{key}} placeholder appears in the prompt are checked; e.g.
                // with prompt "Hi {{name}}" and a map holding name and city, only the name value
                // is appended.
                if (promptTemplate.contains("{{" + entry.getKey() + "}}")) {
                    needCheckStr.append("\n").append(entry.getValue());
                }
            }
        }
        //数据集检索出来的段落
        for (Chunk chunk : chunkList) {
            // chunkList must not be null, since it is iterated without a check; each chunk's text
            // goes on its own line.
            needCheckStr.append("\n").append(chunk.getChunk());
        }
        return checkInput(needCheckStr.toString());
    }

    public static TrustLayerResult checkInput(String sText) {
        //空串
        if (StringUtils.isEmpty(sText)) {
            // Empty input runs no checks and returns a fresh result with no error code.
            return new TrustLayerResult();
        }
        //本地检测
        TrustLayerResult result = SensitiveCheckFactory.getLocalInputCheck().textCheck(sText);
        //合格就走第三方检测
        if (result.getErrorCode() == null) {
            // The third-party checker runs only when the local check set no error code and a
            // checker is available; its result then replaces the local one.
            ISensitiveCheck thirdcheck = SensitiveCheckFactory.getThirdCheck();
            if (thirdcheck != null) {
                result = SensitiveCheckFactory.getThirdCheck().textCheck(sText);
            }
        }
        return result;
    }

    /**
     * Same flow as checkInput but begins with the local output checker; the third-party checker is
     * the same one used for input.
     */
    public static TrustLayerResult checkOutput(String sText) {
        //空串
        if (StringUtils.isEmpty(sText)) {
            return new TrustLayerResult();
        }
        //本地检测
        TrustLayerResult result = SensitiveCheckFactory.getLocalOutputCheck().textCheck(sText);
        //合格就走第三方检测
        if (result.getErrorCode() == null) {
            ISensitiveCheck thirdcheck = SensitiveCheckFactory.getThirdCheck();
            if (thirdcheck != null) {
                result = SensitiveCheckFactory.getThirdCheck().textCheck(sText);
            }
        }
        return result;
    }

    /**
     * 开启脱敏
     * 在调用大模型前开启脱敏
     */
    public static void startMasking() {
        List<EntityType> entityTypeList = PiiService.getDesensitizationPiiTypes();
        TrustLayerContext context = new TrustLayerContext();
        // Starts an empty set that every masking() call on this thread hands to the masking engine
        // and that deMasking later hands back, so it is shared by all masking between start and
        // end.
        context.setMaskingInfoList(new HashSet<>());
        context.setEntityTypeList(entityTypeList);
        context.setEnableMasking(!entityTypeList.isEmpty()); // 如果脱敏列表为空，则不开启脱敏
        // set thread local
        maskingCtx.set(context);
    }

    /**
     * 结束脱敏
     * 在调用大模型后，同步或异步结束脱敏，配套startMasking
     * @return TrustLayerContext
     */
    public static TrustLayerContext endMasking() {
        // startMasking must have run on this thread, since the context is used without a null
        // check; removing it stops later code on the thread from masking with it, while the caller
        // keeps the returned context for deMasking.
        TrustLayerContext context = maskingCtx.get();
        maskingCtx.remove();

        Set<MaskingInfo> maskingInfoList = context.getMaskingInfoList();
        for (MaskingInfo maskingInfo: maskingInfoList) {
            logger.debug("MaskingInfo:" + JSON.toJSONString(maskingInfo));
        }
        return context;
    }

    /**
     * 文本脱敏
     * 在调用大模型之前，通过这个函数进行脱敏
     * @param text 希望做脱敏的文本
     * @return 脱敏文本
     */
    public static String masking(String text) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        // Without a context, or with masking disabled, the text comes back unchanged, so callers
        // can invoke this unconditionally.
        TrustLayerContext tlCtx = maskingCtx.get();
        if (tlCtx == null) {
            return text;
        }
        if (!tlCtx.isEnableMasking()) {
            return text;
        }
        // 1. 调用点睛脱敏识别函数，对文本进行识别
        RecognizerEngine recognizerEngine = new RecognizerEngine();
        MaskingEngine maskingEngine = new MaskingEngine();
        // Recognition starts at offset 0 and is limited to the entity types chosen when masking
        // was started.
        List<RecognizerResult> analyzeResult = recognizerEngine.analyze(text, 0, tlCtx.getEntityTypeList());
        if (analyzeResult.isEmpty()) {
            return text;
        }
        // 2. 识别到的脱敏实体结果进行结果归一
        List<RecognizerResult> removeConflictsResult = recognizerEngine.removeConflicts(analyzeResult);
        // 3. 使用脱敏实体进行脱敏
        MaskingResult maskingResult = maskingEngine.masking(text, removeConflictsResult, tlCtx.getMaskingInfoList());

        // When entities were found, the returned text is the engine's masked version, built from
        // the conflict-free results and the context's shared set.
        return maskingResult.getMaskingText();
    }

    /**
     * 把占位符替换回业务数据
     * 这个函数输入大模型返回的结果，把占位符转换回业务数据
     * @param llmResp 大模型返回的数据，包含占位符
     * @param tlCtx 脱敏上下文
     * @return 返回转换后的数据
     */
    public static String deMasking(String llmResp, TrustLayerContext tlCtx) {
        logger.debug("demasking-begin");
        logger.debug("TrustLayerContext=" + JSON.toJSONString(tlCtx));
        logger.debug("beforeDeMasking=" + llmResp);
        // Returns the response untouched when there is nothing to restore: null text, no context,
        // masking disabled, or no recorded masking entries.
        if (llmResp == null
                || tlCtx == null
                || !tlCtx.isEnableMasking()
                || tlCtx.getMaskingInfoList() == null
                || tlCtx.getMaskingInfoList().isEmpty()) {
            return llmResp;
        }
        // 1. 调用点睛脱敏识别函数，对文本进行【脱敏的结果】进行识别
        RecognizerEngine recognizerEngine = new RecognizerEngine();
        // The response is analyzed again with the same entity types, and only the spans found here
        // are passed, with the recorded entries, to the engine for restoring.
        List<RecognizerResult> maskingAnalyzeResult = recognizerEngine.analyze(llmResp, 0, tlCtx.getEntityTypeList());
        if (maskingAnalyzeResult.isEmpty()) {
            return llmResp;
        }
        // 2. 识别到的脱敏实体结果进行结果归一
        List<RecognizerResult> removeConflictsMaskingResult = recognizerEngine.removeConflicts(maskingAnalyzeResult);
        // 3. 使用脱敏实体进行反脱敏
        MaskingEngine maskingEngine = new MaskingEngine();
        String afterDeMasking = maskingEngine.deMasking(llmResp, removeConflictsMaskingResult, tlCtx.getMaskingInfoList());
        logger.debug("AfterDeMasking=" + afterDeMasking);
        return afterDeMasking;
    }

    /**
     * 对LlmParam对象中所有被注解的字段进行masking
     * @param llmParam
     */
    public static void maskingLLMParam(LlmParam llmParam) {
        // The parameters are logged at debug level before masking and at info level after, so info
        // logs carry only masked content.
        logger.debug(String.format("%s before masking:%s",
                llmParam.getClass().getName(),
                JSON.toJSONString(llmParam)));
        // No JSON is passed, so only the object's own fields are rewritten.
        maskingObjectFields(llmParam, null);
        logger.info(String.format("%s after masking:%s",
                llmParam.getClass().getName(),
                JSON.toJSONString(llmParam)));
    }

    /**
     * SSE counterpart of maskingLLMParam: same reflective masking and the same logging, applied to
     * chat parameters.
     */
    public static void maskingSSELLMParam(OpenAIChatParams llmParam) {
        logger.debug(String.format("%s before sse masking:%s",
                llmParam.getClass().getName(),
                JSON.toJSONString(llmParam)));
        maskingObjectFields(llmParam, null);
        logger.info(String.format("%s after sse  masking:%s",
                llmParam.getClass().getName(),
                JSON.toJSONString(llmParam)));
    }

    /**
     * 对JSONObject对象中注解的字段进行masking
     */
    public static JSONObject maskingLLMParam(JSONObject llmParamJson, LlmService llmService) {
        // The service turns the JSON into a typed parameter object so annotated fields can be
        // found; masked values are written into that object and into the same JSON instance, which
        // is returned.
        LlmParam llmParam = llmService.parseLLMParam(llmParamJson);
        maskingObjectFields(llmParam, llmParamJson);
        return llmParamJson;
    }

    /**
     * masking对象中含有注解的字段
     * @param objValue 字段所属对象
     */
    private static void maskingObjectFields(Object objValue, JSONObject jsonObjValue) {
        Class clazz = objValue.getClass();
        List<Field> fields = getAllMaskingFields(clazz);
        // The class must declare or inherit at least one annotated field or an error is raised;
        // this also holds for every nested object reached by recursion.
        if (fields.isEmpty()) {
            GaiExceptionUtil.throwFormatGaiException(
                    GaiErrorCode.TRUSTY_ERROR_NO_MASKING_FIELD,
                    clazz.getName());
        }
        for (Field field : fields) {
            Object fieldValue = getFieldValue(field, objValue);
            maskingField(field, fieldValue, objValue, jsonObjValue);
        }
    }

    /**
     * masking字段的值
     * @param field 字段
     * @param fieldValue 字段值
     * @param objValue 字段所属对象
     * @param jsonObjValue 字段所属JSON，一起被更新
     */
    private static void maskingField(Field field, Object fieldValue, Object objValue, JSONObject jsonObjValue) {
        Class<?> fieldType = field.getType();
        // String fields are masked and written back; any other field type is recursed into, with
        // the matching JSON node looked up by the field name.
        if (String.class.isAssignableFrom(fieldType)) {
            maskingStringField(field, fieldValue, objValue, jsonObjValue);
        } else {
            maskingObject(fieldValue,
                    jsonObjValue==null ? null : jsonObjValue.get(field.getName()));
        }
    }

    /**
     * masking field can be List/Map/Array/Object
     * @param fieldValue
     * @param jsonValue
     */
    private static void maskingObject (Object fieldValue, Object jsonValue) {
        if (fieldValue == null) {
            return;
        }
        // Dispatch uses the runtime class, not the declared field type; sets are tested before
        // lists, and booleans, characters, numbers, Void and primitives are left alone.
        Class<?> fieldType = fieldValue.getClass();

        if (fieldType.isArray()) {
            maskingArray(fieldValue, jsonValue == null ? null : (JSONArray) jsonValue);
        } else if (Set.class.isAssignableFrom(fieldType)) {
            maskingSet(fieldValue, jsonValue == null ? null : (JSONArray) jsonValue);
        } else if (List.class.isAssignableFrom(fieldType)) {
            maskingList(fieldValue, jsonValue == null ? null : (JSONArray) jsonValue);
        } else if (Map.class.isAssignableFrom(fieldType)) {
            maskingMap(fieldValue, jsonValue == null ? null : (JSONObject) jsonValue);
        } else if (!isPrimitive(fieldType)) {
            maskingObjectFields(fieldValue, jsonValue == null ? null : (JSONObject) jsonValue);
        }
    }

    /**
     * field is Map
     * @param fieldValue
     */
    private static void maskingMap (Object fieldValue, JSONObject jsonFieldValue) {
        Map<?, ?> mapValue = (Map) fieldValue;
        if (mapValue == null || mapValue.isEmpty()) {
            return;
        }
        for (Map.Entry<?, ?> entry : mapValue.entrySet()) {
            // Keys are stringified only to locate the JSON entry and are never masked.
            String key = entry.getKey().toString();
            Object item = (Object) entry.getValue();
            if (item == null) {
                continue;
            }
            Class<?> itemType = item.getClass();
            if (String.class.isAssignableFrom(itemType)) {
                item = maskingString(item); // 免校验
                // 更新Map
                Map.Entry<?, String> entryNew = (Map.Entry<?, String>) entry;
                // Writing through the entry replaces the value in place, so the map is not
                // structurally changed while it is being iterated.
                entryNew.setValue(item.toString());
                // 更新Json
                if (jsonFieldValue != null) {
                    jsonFieldValue.put(key, item.toString());
                }
            } else if (!isPrimitive(itemType)) {
                // Non-string, non-leaf values recurse, with the JSON value under the same key as
                // their counterpart.
                maskingObject(item, jsonFieldValue == null ? null : jsonFieldValue.get(key));
            }
        }
    }

    /**
     * field is Set, same to Array
     * @param fieldValue
     */
    private static void maskingSet (Object fieldValue, JSONArray jsonArrayFieldValue) {
        Set<Object> items = (Set) fieldValue;
        if (items == null || items.isEmpty()) {
            return;
        }
        // Set elements cannot be replaced in place, so they are copied out, masked, then cleared
        // and re-added. Masked values that become equal collapse into one element. The JSON array
        // is masked separately in its own order.
        List<Object> itemList = new ArrayList<>(items);
        maskingList(itemList, null);
        if (jsonArrayFieldValue != null) {
            maskingList(jsonArrayFieldValue, null);
        }
        // 新值回填
        items.clear(); // 先清空
        for (int i=0; i<itemList.size(); i++) {
            items.add(itemList.get(i)); // 再回填
        }
    }

    /**
     * field is List
     * @param fieldValue
     */
    private static void maskingList (Object fieldValue, JSONArray jsonArrayFieldValue) {
        List<Object> items = (List) fieldValue;
        if (items == null || items.isEmpty()) {
            return;
        }
        // A ListIterator lets strings be replaced in place with set(), and index tracks the same
        // position in the JSON array, so both must hold items in the same order.
        ListIterator<Object> listIterator = items.listIterator();
        int index = 0;
        while (listIterator.hasNext()) {
            Object item = listIterator.next();
            if (item != null) {
                Class<?> itemType = item.getClass();
                if (String.class.isAssignableFrom(itemType)) {
                    // Strings are written back only when masking changed them; e.g. with masking
                    // disabled masking() returns the same text, so neither the list nor the JSON
                    // is touched.
                    String sMaskResult = masking(item.toString());
                    if (!item.toString().equals(sMaskResult)) {
                        // 更新List
                        listIterator.set(sMaskResult);
                        // 更新Json
                        if (jsonArrayFieldValue != null) {
                            jsonArrayFieldValue.set(index, sMaskResult);
                        }
                    }
                } else if (!isPrimitive(itemType)) {
                    maskingObject(item, jsonArrayFieldValue == null ? null : jsonArrayFieldValue.get(index));
                }
            }
            // index also advances past null items, keeping it aligned with JSON positions.
            index = index + 1;
        }
    }

    /**
     * field is Array
     * @param fieldValue
     */
    private static void maskingArray (Object fieldValue, JSONArray jsonArrayFieldValue) {
        Object[] items = (Object[]) fieldValue;
        if (items == null || items.length == 0) {
            return;
        }
        // 数组 to List
        List<Object> itemList = Arrays.asList(items);
        // Arrays.asList returns a fixed-size list backed by the array, so set() inside maskingList
        // already writes into the array; the copy-back loop then assigns the same values.
        maskingList(itemList, jsonArrayFieldValue);
        // 新值回填
        for (int i=0; i<items.length; i++){
            items[i] = itemList.get(i);
        }
    }

    /**
     * 字段为STRING类型，执行masking并回填
     * @param field 字段
     * @param fieldValue 字段值
     * @param objValue 字段所属对象
     * @param jsonObjValue 字段所属JSON，一起被更新
     */
    private static void maskingStringField(Field field, Object fieldValue, Object objValue, JSONObject jsonObjValue) {
        // Null or empty values are skipped, leaving both the field and the JSON as they were.
        if (fieldValue != null && StringUtils.isNotEmpty(fieldValue.toString())) {
            String maskingResult = masking(fieldValue.toString());
            // MaskingResult回填到对象中
            setFieldValue(objValue, field, maskingResult);
            // MaskingResult回填到JSON中
            if (jsonObjValue != null) {
                // The JSON key is the Java field name, so it must match the serialized property
                // name for the right entry to be updated.
                jsonObjValue.put(field.getName(), maskingResult);
            }
        }
    }

    /**
     * Returns null or empty input as given; otherwise returns the masked text.
     */
    private static Object maskingString(Object objValue) {
        if (objValue != null && StringUtils.isNotEmpty(objValue.toString())) {
            objValue = masking(objValue.toString());
        }
        return objValue;
    }

    /**
     * 获取字段的值，字段不可访问时使用Get函数
     * @param field 字段
     * @param objValue 字段所属对象
     * @return 字段的值
     */
    private static Object getFieldValue(Field field, Object objValue) {
        Object fieldValue = null; // 为null就不会做脱敏
        try {
            if (field.isAccessible()) { // private声明的字段AccessibleObject.setAccessible可以变成true
                fieldValue = field.get(objValue);
            } else {
                // 使用字段的Get函数取值
                PropertyDescriptor propertyDescriptor = new PropertyDescriptor(field.getName(), objValue.getClass());
                // Inaccessible fields are read through their bean getter; PropertyDescriptor needs
                // a matching getter and setter for the field name, and otherwise throws, which is
                // rethrown as a field-value error.
                Method getter = propertyDescriptor.getReadMethod();
                fieldValue = getter.invoke(objValue);
            }
        } catch (IllegalAccessException | InvocationTargetException | IntrospectionException ex) {
            GaiExceptionUtil.throwFormatGaiException(ex,
                    GaiErrorCode.TRUSTY_ERROR_GET_FIELD_VALUE,
                    objValue.getClass(), field.getName());
        }
        return fieldValue;
    }

    /**
     * 设置字段的值，直接写入字段
     * @param objValue 字段所属对象
     * @param field 字段
     * @param fieldValue 字段的值
     */
    private static void setFieldValue(Object objValue, Field field, Object fieldValue) {
        try {
            // Writes straight to the field with forced access, bypassing any setter; the field is
            // found again by name on the object's class hierarchy.
            FieldUtils.writeField(objValue, field.getName() , fieldValue, true);
        } catch (IllegalAccessException e) {
            GaiExceptionUtil.throwFormatGaiException(e,
                    GaiErrorCode.TRUSTY_ERROR_GET_FIELD_VALUE,
                    objValue.getClass(), field.getName());
        }
    }

    private static List<Field> getAllMaskingFields(Class<?> type) {
        List<Field> fields = mapMaskingFieldCache.get(type);
        if (fields != null) {
            return fields;
        }

        fields = new ArrayList<>();

        // Walks from the class through every superclass, so inherited annotated fields are
        // included, subclass fields first.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Field[] fs = c.getDeclaredFields();

            for (Field f : fs) {
                if (f.isAnnotationPresent(MaskingField.class)) {
                    fields.add(f);
                }
            }
        }
        mapMaskingFieldCache.put(type, fields);
        return fields;
    }

    /**
     * Treats wrapper types, any Number subclass such as BigDecimal, Void and true primitives as
     * leaves that are never masked or recursed into.
     */
    private static boolean isPrimitive(Class<?> clazz) {
        //boolean
        if (clazz.equals(Boolean.class)){
            return true;
        }
        //char
        if (clazz.equals(Character.class)){
            return true;
        }
        //integer, float, double, short, long
        if (Number.class.isAssignableFrom(clazz)){
            return true;
        }

        //void
        if (clazz.equals(Void.class)) {
            return true;
        }

        //基本类型
        return  clazz.isPrimitive();
    }
}
