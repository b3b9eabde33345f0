/*
 * Builds the ComboItem option lists that form fields use to pick language models, rerank and
 * document-parse services, embedding models, parameter types and variable or output field types.
 * It also holds helpers that choose a default service number. Service lists come from AiccService
 * as maps read by keys such as number, name, active and limit. Embedding lists instead walk the
 * LLM enum and check each number against AiccService's configured-instance list.
 * createLlmComboItem also writes the fetched LLM list as JSON into a per-tenant AppCache entry,
 * which getServicesCache reads back, so that read only sees data after such a write for the same
 * tenant.
 */
package kd.ai.gai.core.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.field.type.FieldType;
import kd.ai.gai.core.enuz.field.type.OutFieldType;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.service.AiccService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;

public class GaiFieldTypeInitUtils {

    /**
     * Passes onlyActive as false, so services without a configured instance are still listed, with
     * the not-configured suffix.
     */
    public static List<ComboItem> createLlmComboItem(String type,String id) {
        return createLlmComboItem(type,id,false);
    }
    /**
     * Lists LLM services as items valued by their number. When type is process, prompt or agent
     * and a service has limit set, the service is kept only if id appears in its comma-separated
     * processIdsTag, promptIdsTag or agentIdsTag. A null type or any other type string keeps every
     * service. Example: a limited service with promptIdsTag "p1,p2" is listed for ("prompt","p2")
     * and skipped for ("prompt","p3").
     */
    public static List<ComboItem> createLlmComboItem(String type,String id, boolean onlyActive) {
        List<Map<String, Object>> serviceList = AiccService.getLlmList();
        // The cache is refreshed with the full fetched list before filtering, so it holds every
        // service, not only the ones shown here.
        updateCache(serviceList);
        List<ComboItem> list = new ArrayList<>(serviceList.size());
        for (Map<String, Object> service : serviceList) {
            // The unboxing cast needs a non-null Boolean under limit on every service map; a
            // missing value throws NullPointerException.
            boolean isLimit = (boolean) service.get("limit");
            // 根据type判断是否有限制
            if(type!=null&&isLimit){
                List<String> processIds;
                List<String> promptIds;
                List<String> agentIds;
                switch (type){
                    case "process":
                        String processId = service.get("processIdsTag").toString();
                        // split keeps surrounding spaces, so a tag list stored as "a, b" yields "
                        // b" and does not match id "b".
                        processIds = Arrays.asList(processId.split (","));
                        if(!processIds.contains(id)){
                            continue;
                        }
                        break;
                    case "prompt":
                        String promptId = service.get("promptIdsTag").toString();
                        promptIds = Arrays.asList(promptId.split (","));
                        if(!promptIds.contains(id)){
                            continue;
                        }
                        break;
                    case "agent":
                        String agentId = service.get("agentIdsTag").toString();
                        agentIds = Arrays.asList(agentId.split (","));
                        if(!agentIds.contains(id)){
                            continue;
                        }
                        break;
                }
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setValue((String) service.get("number"));
            // Boolean.TRUE.equals makes a missing or null active value count as inactive.
            if (Boolean.TRUE.equals(service.get("active"))) {
                String instanceMsg = ResManager.loadKDString("（实例已配置）","GaiFieldTypeInitUtils_0", "ai-gai-core");
                // For any request language other than zh-CN, the resource text is replaced by the
                // fixed English suffix.
                if (!RequestContext.get().getLang().getLangTag().equals("zh-CN")){
                    instanceMsg = "(instance configured)";
                }
                comboItem.setCaption(new LocaleString(service.get("name") + instanceMsg));
                list.add(comboItem);
            } else if (!onlyActive) {
                String instanceMsg =  ResManager.loadKDString("（实例未配置）","GaiFieldTypeInitUtils_1", "ai-gai-core");
                if (!RequestContext.get().getLang().getLangTag().equals("zh-CN")){
                    instanceMsg = "(instance not configured)";
                }
                comboItem.setCaption(new LocaleString(service.get("name") + instanceMsg));
                list.add(comboItem);
            }
        }
        return list;
    }

    /**
     * Stores the list as a JSON string under the serivceList key of an AppCache named from the
     * current tenant id and code. A null or empty list returns before writing, so a previously
     * cached list stays in place.
     */
    public static void updateCache(List<Map<String,Object>> serviceList){
        // 设置appCache
        String servicesKey = "serivceList";
        IAppCache cache =  AppCache.get("gai-"+ RequestContext.get().getTenantId()  + "_" + RequestContext.get().getTenantCode());
        if(serviceList == null || serviceList.isEmpty()){
            return;
        }
        cache.put(servicesKey, JSON.toJSONString(serviceList));
    }

    /**
     * Parses the JSON written by updateCache for the same tenant into raw Map elements.
     */
    public static List<Map> getServicesCache(){
        // 读取appCache
        String servicesKey = "serivceList";
        IAppCache cache =  AppCache.get("gai-"+ RequestContext.get().getTenantId()  + "_" + RequestContext.get().getTenantCode());
        String strs = cache.get(servicesKey,String.class);
        return JSON.parseArray(strs,Map.class);
    }

    /**
     * Lists every rerank service, active or not, valued by number, with the name filled into the
     * %1$s placeholder of a configured or not-configured caption.
     */
    public static List<ComboItem> createRerankComboItem(){
        List<Map<String, Object>> serviceList = AiccService.getRerankList();
        List<ComboItem> list = new ArrayList<>(serviceList.size());
        for (Map<String, Object> service : serviceList) {
            ComboItem comboItem = new ComboItem();
            if(Boolean.TRUE.equals(service.get("active"))){
                comboItem.setCaption(new LocaleString(ResManager.loadKDString("%1$s（实例已配置）","GaiFieldTypeInitUtils_2", "ai-gai-core",service.get("name"))));
            }else{
                comboItem.setCaption(new LocaleString(ResManager.loadKDString("%1$s（实例未配置）","GaiFieldTypeInitUtils_3", "ai-gai-core",service.get("name"))));
            }
            comboItem.setValue((String) service.get("number"));
            list.add(comboItem);
        }
        return list;
    }

    /**
     * Keeps active EMBEDDING constants other than EMBEDDING_OPENAI and EMBEDDING_HUAWEI_TEI,
     * captioned by whether AiccService reports a configured instance for their number.
     */
    public static List<ComboItem> createEmbeddingComboItem(){
        LLM[] llms = LLM.values();
        // The error is thrown only when the enum has no constants; constants with no matching
        // embedding model give an empty list instead.
        if (llms.length > 0) {
            List<String> instanceList = AiccService.getAiccInstanceListWithInstance();
            List<ComboItem> list = new ArrayList<>(llms.length);
            for (LLM llm : llms) {
                if (llm.isActive() && llm.getModelType() == LLM.ModelType.EMBEDDING && !llm.getNumber().equals(LLM.EMBEDDING_OPENAI.getNumber()) && !llm.getNumber().equals(LLM.EMBEDDING_HUAWEI_TEI.getNumber())) {
                    ComboItem comboItem = new ComboItem();
                    if (instanceList.contains(llm.getNumber())) {
                        comboItem.setCaption(new LocaleString(ResManager.loadKDString("%1$s（实例已配置）","GaiFieldTypeInitUtils_2", "ai-gai-core",llm.getName())));
                    } else {
                        comboItem.setCaption(new LocaleString(ResManager.loadKDString("%1$s（实例未配置）","GaiFieldTypeInitUtils_3", "ai-gai-core",llm.getName())));
                    }
                    comboItem.setValue(llm.getNumber());
                    list.add(comboItem);
                }
            }

            return list;
        }
        ErrorCode errorCode = new ErrorCode(GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getCode(), GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getMsg());
        throw new KDBizException(errorCode);
    }
    // 已配置实例向量化模型
    public static List<ComboItem> createRepoEmbeddingComboItem(){
        // Uses the same filter as createEmbeddingComboItem, but leaves out models without a
        // configured instance instead of marking them not configured.
        LLM[] llms = LLM.values();
        if (llms.length > 0) {
            List<String> instanceList = AiccService.getAiccInstanceListWithInstance();
            List<ComboItem> list = new ArrayList<>(llms.length);
            for (LLM llm : llms) {
                if (llm.isActive() && llm.getModelType() == LLM.ModelType.EMBEDDING && !llm.getNumber().equals(LLM.EMBEDDING_OPENAI.getNumber()) && !llm.getNumber().equals(LLM.EMBEDDING_HUAWEI_TEI.getNumber())) {
                    ComboItem comboItem = new ComboItem();
                    if (instanceList.contains(llm.getNumber())){
                        comboItem.setCaption(new LocaleString(ResManager.loadKDString("%1$s（实例已配置）","GaiFieldTypeInitUtils_2", "ai-gai-core",llm.getName())));
                        comboItem.setValue(llm.getNumber());
                        list.add(comboItem);
                    }
                }
            }
            return list;
        }
        ErrorCode errorCode = new ErrorCode(GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getCode(), GaiErrorCode.LANGUAGE_MODEL_INIT_ERROR.getMsg());
        throw new KDBizException(errorCode);
    }

    /**
     * Returns the number of the first active EMBEDDING constant, in enum declaration order, that
     * has a configured instance, or null if none qualifies. Unlike the combo builders, it does not
     * exclude EMBEDDING_OPENAI or EMBEDDING_HUAWEI_TEI.
     */
    public static String getFirstEnableEmbedding(){
        LLM[] llms = LLM.values();
        if (llms.length > 0) {
            List<String> instanceList = AiccService.getAiccInstanceListWithInstance();
            for(LLM llm : llms){
                if(llm.isActive()&&llm.getModelType() == LLM.ModelType.EMBEDDING&&instanceList.contains(llm.getNumber())){
                    return llm.getNumber();
                }
            }
        }
        return null;
    }

    /**
     * Adds one item per non-ARRAY type, using its description as both caption and value. If ARRAY
     * is present, a second pass appends the array form of each non-ARRAY type. ARRAY never appears
     * as an item of its own. Example: STRING, ARRAY, INTEGER give the STRING and INTEGER items,
     * followed by their two array forms in the same order.
     */
    public static List<ComboItem> createParamTypeComboItem(ParamType[] types){
        if (Objects.nonNull(types) && types.length > 0) {
            List<ComboItem> list = new ArrayList<>(types.length);
            boolean hasArrayType = false;
            for (ParamType type : types) {
                if (type == ParamType.ARRAY) {
                    hasArrayType = true;
                }else {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(type.getDesc()));
                    comboItem.setValue(type.getDesc());
                    list.add(comboItem);
                }
            }

            if(hasArrayType){
                for (ParamType type : types) {
                    if (type != ParamType.ARRAY) {
                        String comboValue = buildDisplayedArrayType(type);
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(new LocaleString(comboValue));
                        comboItem.setValue(comboValue);
                        list.add(comboItem);
                    }
                }
            }
            return list;
        }
        ErrorCode errorCode = new ErrorCode(GaiErrorCode.PARAM_TYPE_INIT_ERROR.getCode(), GaiErrorCode.PARAM_TYPE_INIT_ERROR.getMsg());
        throw new KDBizException(errorCode);
    }

    public static List<ComboItem> createParamTypeComboItem(){
        return createParamTypeComboItem(ParamType.VALUES);
    }

    /**
     * Places the item type's description in angle brackets after ARRAY's description; this text
     * serves as both caption and value of array options.
     */
    public static String buildDisplayedArrayType(ParamType itemType){
        return ParamType.ARRAY.getDesc() + "<" + itemType.getDesc() + ">";
    }

    public static List<ComboItem> createVarTypeComboItem(){
        return createVarTypeComboItem(VarFieldType.values());
    }

    /**
     * Prompt output offers only the STRING variable type.
     */
    public static List<ComboItem> createVarTypeComboItemForPromptOutput(){
        return createVarTypeComboItem(new VarFieldType[]{VarFieldType.STRING});
    }

    /**
     * Captions each option with the type's name and uses its type code as the value. A null or
     * empty array throws VAR_FIELD_TYPE_INIT_ERROR.
     */
    public static List<ComboItem> createVarTypeComboItem(VarFieldType[] types){
        if(Objects.nonNull(types)&&types.length>0){
            List<ComboItem> list = new ArrayList<>(types.length);
            for (FieldType type:types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getName()));
                comboItem.setValue(type.getType());
                list.add(comboItem);
            }
            return list;
        }
        ErrorCode errorCode = new ErrorCode(GaiErrorCode.VAR_FIELD_TYPE_INIT_ERROR.getCode(), GaiErrorCode.VAR_FIELD_TYPE_INIT_ERROR.getMsg());
        throw new KDBizException(errorCode);
    }

    /**
     * Builds items the same way over all OutFieldType constants.
     */
    public static List<ComboItem> createOutTypeComboItem(){
        OutFieldType[] types = OutFieldType.values();
        if(Objects.nonNull(types)&&types.length>0){
            List<ComboItem> list = new ArrayList<>(types.length);
            for (FieldType type:types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getName()));
                comboItem.setValue(type.getType());
                list.add(comboItem);
            }
            return list;
        }
        ErrorCode errorCode = new ErrorCode(GaiErrorCode.OUT_FIELD_TYPE_INIT_ERROR.getCode(), GaiErrorCode.OUT_FIELD_TYPE_INIT_ERROR.getMsg());
        throw new KDBizException(errorCode);
    }

    /**
     * Keeps serviceNumber when no services are returned, when none is active, or when it names an
     * active service. Otherwise it falls back to the first active number. Example: with active [a,
     * b], input c gives a and input b gives b.
     */
    public static String getDefaultLLMService(String serviceNumber){
        List<Map<String, Object>> serviceList = AiccService.getLlmList();
        if(serviceList.isEmpty()){
            return serviceNumber;
        }
        List<String> enbaleLLMList = serviceList.stream().filter(serviceMap -> Boolean.TRUE.equals(serviceMap.get("active")))
                .map(serviceMap -> (String) serviceMap.get("number")).collect(Collectors.toList());
        if(!enbaleLLMList.isEmpty()&&!enbaleLLMList.contains(serviceNumber)){
            return enbaleLLMList.get(0);
        }

        return serviceNumber;
    }

    /**
     * Unlike getDefaultLLMService, this returns null instead of the given number when no rerank
     * service is listed or none is active.
     */
    public static String getDefaultRerankService(String serviceNumber){
        List<Map<String, Object>> serviceList = AiccService.getRerankList();

        if(serviceList.isEmpty()){
            return null;
        }
        // 当前配置值是否可用
        List<String> enableServiceList = new ArrayList<>(serviceList.size());
        for (Map<String, Object> service : serviceList) {
            // 如果serviceNumber可用，则直接返回
            if (service.get("number").equals(serviceNumber) && Boolean.TRUE.equals(service.get("active"))) {
                return serviceNumber;
            }
            // 如果可用，则添加到enableServiceList
            if (Boolean.TRUE.equals(service.get("active"))) {
                enableServiceList.add((String) service.get("number"));
            }
        }
        // 如果enableServiceList为空，则返回null
        if (enableServiceList.isEmpty()) {
            return null;
        }
        //如果enableServiceList不为空，则返回第一个元素
        return enableServiceList.get(0);
    }

    /**
     * Lists only active document-parse services, captioned by name and valued by number. A null or
     * empty service list gives an empty list.
     */
    public static List<ComboItem> createDocParseComboItem(){
        List<Map<String, Object>> serviceList = AiccService.getDocParseList();
        if(serviceList==null || serviceList.isEmpty()){
            return new ArrayList<>(0);
        }
        List<ComboItem> comboItems = new ArrayList<>(serviceList.size());
        for (Map<String, Object> service : serviceList) {
            // Unboxing needs a Boolean active value on each service; a missing one throws
            // NullPointerException rather than being skipped.
            boolean active = (boolean) service.get("active");
            if(!active){
                continue;
            }
            String serviceName = (String) service.get("name");
            String serviceNumber = (String) service.get("number");
            comboItems.add(new ComboItem(new LocaleString(serviceName), serviceNumber));
        }
        return comboItems;
    }
}
