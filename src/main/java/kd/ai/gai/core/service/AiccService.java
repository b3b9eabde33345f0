/*
 * Static facade over the remote "aicc" business service of the "ai" cloud. Each method calls
 * DispatchServiceHelper.invokeBizService with a fixed remote method name and casts the returned
 * Object to the expected type. The one-argument document-parse overloads first ask the remote side
 * for the current document service number, then delegate to the two-argument forms. getLLMByNumber
 * chains queryLlmAiccService and LLM.parse to map a service number to an LLM value.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class AiccService {

    /**
     * Queries all instances with three null query arguments and keeps each row's "service.number"
     * value, skipping null or empty numbers. A null or empty reply yields an empty mutable list,
     * never null.
     */
    public static List<String> getAiccInstanceList() {
        List<Map<String,Object>> list = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "queryInstance", new Object[]{null,null,null});
        List<String> instanceList = new ArrayList<>(10);
        if (list == null || list.isEmpty()) {
            return instanceList;
        }
        String serviceNumber;
        for (Map<String,Object> map : list) {
            serviceNumber = (String)map.get("service.number");
            if(StringUtils.isNotEmpty(serviceNumber)) {
                instanceList.add(serviceNumber);
            }
        }
        return instanceList;
    }

    public static List<Map<String,Object>> getLlmList() {
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "getLlmList", new Object[0]);
    }
    public static List<Map<String,Object>> getRerankList() {
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "getRerankList", new Object[0]);
    }

    /**
     * Returns the remote service record for one service number; getLLMByNumber treats a null or
     * empty map as "no such service".
     */
    public static Map<String, Object> queryLlmAiccService(String serviceNumber) {
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService(
                "ai", "aicc", "AiccService",
                "getService", new Object[]{serviceNumber});
    }

    /**
     * Uses the same remote query and the same null/empty handling as getAiccInstanceList, and
     * collects each non-empty "service.number".
     */
    public static List<String> getAiccInstanceListWithInstance() {
        List<Map<String,Object>> list = (List<Map<String,Object>>)DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "queryInstance", new Object[]{null,null,null});
        List<String> instanceList = new ArrayList<>(10);
        if (list == null || list.isEmpty()) {
            return instanceList;
        }
        String serviceNumber;
        Boolean hasInstance;
        for (Map<String,Object> map : list) {
            serviceNumber = (String)map.get("service.number");
            hasInstance = true;
            if(StringUtils.isNotEmpty(serviceNumber) && hasInstance) {
                instanceList.add(serviceNumber);
            }
        }
        return instanceList;
    }

    public static Map<String,String> getAiccFileParse(String paramString) {
        return getAiccFileParse(getAiccServiceNumber(), paramString);
    }

    /**
     * Sends a freshly created empty map as the first remote argument, followed by the service
     * number and the parameter string, and returns the map the remote "syncService" call gives
     * back.
     */
    public static Map<String,String> getAiccFileParse(String serviceNumber, String paramString) {
        Map<String,String> mapInfo = new HashMap(16);
        return (Map<String,String>)DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "syncService", new Object[]{mapInfo, serviceNumber, paramString });
    }

    public static Map<String,Object> getDocParseStatus(List<Map<String,String>> requestIds) {
        return getDocParseStatus(getAiccServiceNumber(), requestIds);
    }

    /**
     * The remote argument order is requestIds first and serviceNumber second, the reverse of this
     * method's parameters.
     */
    public static Map<String,Object> getDocParseStatus(String serviceNumber, List<Map<String,String>> requestIds) {
        return (Map<String,Object>)DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "getDocParseStatus", new Object[]{requestIds, serviceNumber});
    }
    public static List<Map<String,Object>>  getDocParseList() {
        return (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "getDocParseList", new Object[0]);
    }

    public static String getAiccServiceNumber() {
        return (String)DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService",
                "getCurrentDocServiceNumber", new Object[0]);
    }


    /**
     * Resolves in two steps. The service record's "llm" entry names the model, and when that entry
     * is empty the service number itself is parsed. Example: a record with no "llm" value for
     * number N resolves to LLM.parse(N). A missing or empty record and an unparsable number both
     * raise KDBizException, each with its own error text.
     */
    public static LLM getLLMByNumber(String serviceNumber) {
        Map<String, Object> service = queryLlmAiccService(serviceNumber);
        if (service == null || service.isEmpty()) {
            throw new KDBizException(Errors.getNO_AICC_SERVICE());
        }
        String llmNumber = (String) service.get("llm");
        if (StringUtils.isEmpty(llmNumber)) {
            llmNumber = serviceNumber;
        }
        LLM llm = LLM.parse(llmNumber);
        if (llm == null) {
            throw new KDBizException(Errors.NO_LLM_4_AICC_SERVICE(llmNumber));
        }
        return llm;
    }

}
