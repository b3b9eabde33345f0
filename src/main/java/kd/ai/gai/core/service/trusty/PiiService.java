/*
 * Reads the enabled PII types from the masking settings and returns them as a de-duplicated list.
 * Each call queries the store anew, and a read failure comes back as an empty list, never as an
 * exception.
 */
package kd.ai.gai.core.service.trusty;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.constant.Constant_EntityName;
import kd.ai.gai.core.trust.model.EntityType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 个人信息（PII）脱敏设置（gai_piisetting）：每行一种个人信息类型 piitype（EntityType 名称）与启用标志 enable（"1"）。
 */
public final class PiiService {

    private static final Log log = LogFactory.getLog(PiiService.class);

    private PiiService() {
    }

    /**
     * The enabled PII types, each once, in setting order. An empty list (also when the settings
     * cannot be read) turns masking off.
     */
    public static List<EntityType> getDesensitizationPiiTypes() {
        List<EntityType> types = new ArrayList<>();
        DynamicObject[] rows;
        try {
            // Only enabled rows are loaded, sorted by id, which gives the setting order.
            rows = BusinessDataServiceHelper.load(Constant_EntityName.GAI_PIISETTING, "id,piitype,enable",
                    new QFilter[]{new QFilter("enable", "=", "1")}, "id");
        } catch (RuntimeException e) {
            log.error("load pii settings failed", e);
            return types;
        }
        if (rows == null) {
            return types;
        }
        for (DynamicObject row : rows) {
            // Rows for which parse yields null are skipped; the contains check keeps only the
            // first row of a repeated type.
            EntityType type = EntityType.parse(row.getString("piitype"));
            if (type != null && !types.contains(type)) {
                types.add(type);
            }
        }
        return types;
    }
}
