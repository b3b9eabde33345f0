/*
 * Reads and writes source-code records in the gai_sourcecode entity, keyed by a business type and
 * a numeric business id, and also stores unmarked code strings in a separate entity. The single
 * and batch lookups copy fields from loaded DynamicObjects into SourceCodeInfo DTOs, and the batch
 * lookup groups ids by type so that each type needs only one load. saveSourceCode calls
 * getSourceCodeInfo first and refuses to insert a second record for the same type and id.
 * saveSourceCodeNoMark deduplicates on the code string and only logs repeats. Every method is
 * static, and the methods share only the logger and the entity-name constants.
 */
package kd.ai.gai.core.dao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.SourceCodeInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @ClassName: SourceCodeDao
 */
public class SourceCodeDao {
    private static final String entityName = "gai_sourcecode";
    /**
     * Separate entity for unmarked code strings, used only by saveSourceCodeNoMark.
     */
    private static final String nomarkEntityName = "gai_sourcecode_nomark";
    private static Log logger = LogFactory.getLog(SourceCodeDao.class);
    /**
     * Whitelist for the batch lookup; entries whose type is not exactly one of these upper-case
     * values are dropped before any query.
     */
    private static final String[] TYPES = {"PROCESS", "AGENT"};


    /**
     * @Description 根据业务类型和业务ID查询源码记录，不存在时返回null
     */
    public static SourceCodeInfo getSourceCodeInfo(String bizType, String bizId) {
        // Blank input yields null rather than an exception, so callers must treat null as both
        // "bad input" and "not found".
        if (StringUtils.isEmpty(bizType) || StringUtils.isEmpty(bizId)) {
            logger.warn("bizType or bizId is empty");
            return null;
        }
        // 查询过滤条件
        QFilter bizTypeFilter = new QFilter("biztype", "=", bizType);
        // bizId must parse as a long; a non-numeric id such as "abc" throws NumberFormatException
        // here.
        QFilter bizIdFilter = new QFilter("businessid", "=", Long.valueOf(bizId));
        QFilter andFilter = bizTypeFilter.and(bizIdFilter);

        // 查询DB
        DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper
                .load(entityName, "id,name,businessid,biztype,scene,assistantjumpurl", new QFilter[]{andFilter});

        // If several rows match, only the first is used; bizType and businessId come from the
        // arguments, not from the row.
        if (dynamicObjectArray.length > 0) {
            SourceCodeInfo sourceCodeInfo = new SourceCodeInfo();
            DynamicObject codeDynamicObject = dynamicObjectArray[0];

            sourceCodeInfo.setBizType(bizType);
            sourceCodeInfo.setBusinessId(bizId);
            sourceCodeInfo.setName(codeDynamicObject.getString("name"));
            sourceCodeInfo.setScene(codeDynamicObject.getString("scene"));
            sourceCodeInfo.setAssistantJumpUrl(codeDynamicObject.getString("assistantjumpurl"));

            return sourceCodeInfo;
        }

        return null;
    }

    /**
     * @Description 批量查询源码记录，按业务ID返回
     */
    public static Map<Long, SourceCodeInfo> getSourceCodeInfos(Map<Long, String> skillIdMap) {
        // Null or empty input returns null, not an empty map, unlike a query that finds nothing.
        if (skillIdMap == null || skillIdMap.isEmpty()) {
            logger.warn("bizType or bizId is empty");
            return null;
        }

        Map<Long, SourceCodeInfo> data = new HashMap<>();

        // 按对应biztype分组批量查询业务ID
        List<String> typeList = Arrays.asList(TYPES);
        // Example: {1→"PROCESS", 2→"AGENT", 3→"PROCESS", 4→"other"} groups into {"PROCESS"→[1,3],
        // "AGENT"→[2]}, and id 4 is ignored.
        Map<String, List<Long>> collect = skillIdMap.entrySet().stream()
                .filter(v -> {
                    String value = v.getValue();
                    return value != null && typeList.contains(value);
                })
                .collect(Collectors.groupingBy(Map.Entry::getValue,
                        Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

        // At most one database load per whitelisted type, so at most two loads per call.
        for (Map.Entry<String, List<Long>> listEntry : collect.entrySet()) {
            String bizType = listEntry.getKey();
            List<Long> bizIdList = listEntry.getValue();

            // 查询DB
            QFilter bizTypeFilter = new QFilter("biztype", "=", bizType);
            QFilter bizIdFilter = new QFilter("businessid", "in", bizIdList);
            QFilter andFilter = bizTypeFilter.and(bizIdFilter);

            DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper
                    .load(entityName, "id,name,businessid,biztype,scene,assistantjumpurl", new QFilter[]{andFilter});
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                SourceCodeInfo sourceCodeInfo = new SourceCodeInfo();
                sourceCodeInfo.setBizType(bizType);
                sourceCodeInfo.setBusinessId(dynamicObject.getString("businessid"));
                sourceCodeInfo.setName(dynamicObject.getString("name"));
                sourceCodeInfo.setScene(dynamicObject.getString("scene"));
                sourceCodeInfo.setAssistantJumpUrl(dynamicObject.getString("assistantjumpurl"));

                // Keyed by the businessid read from the row; ids with no record are simply absent
                // from the map, and a businessid present under both types ends up with whichever
                // group was iterated last.
                data.put(dynamicObject.getLong("businessid"), sourceCodeInfo);
            }
        }

        return data;
    }


    /**
     * @Description 根据业务类型和业务ID，保存源码记录
     */
    public static void saveSourceCode(String sourceCode, String bizType, String bizId, String desc) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);

        if (StringUtils.isEmpty(bizType) || StringUtils.isEmpty(bizId)) {
            throw new KDBizException("bizType or bizId is empty");
        }
        // 判断是否已经存在业务类型和业务id数据
        SourceCodeInfo sourceCodeInfo = getSourceCodeInfo(bizType, bizId);
        if (sourceCodeInfo != null) {
            throw new KDBizException(
                    ResManager.loadKDString("该类型的业务id数据已存在，请勿重复创建！", "SourceCodeDao_1",
                            "ai-gai-core"));
        }
        // 数据赋值
        dynamicObject.set("name", sourceCode);
        dynamicObject.set("businessid", bizId);
        dynamicObject.set("biztype", bizType);
        dynamicObject.set("desc", desc);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * @Description 保存未标记的源码记录，已存在时只记录日志
     */
    public static void saveSourceCodeNoMark(String sourceCodeStr, String stackTrace) {
        // A null or empty code string is ignored silently: nothing is saved or logged.
        if (StringUtils.isNotEmpty(sourceCodeStr)) {
            // 查询过滤条件
            QFilter keyFilter = new QFilter("codestr", "=", sourceCodeStr);

            // 查询DB
            DynamicObject existObj = BusinessDataServiceHelper.loadSingle(nomarkEntityName, new QFilter[]{keyFilter});

            // Deduplicates on an exact codestr match; a repeat only produces a warning.
            if (existObj == null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(nomarkEntityName);
                dynamicObject.set("codestr", sourceCodeStr);
                dynamicObject.set("stacktrace_tag", stackTrace);

                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } else {
                logger.warn("saveSourceCodeNoMark existed,key:{}", sourceCodeStr);
            }

        }
    }


}
