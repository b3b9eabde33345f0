// Stand-in for the host platform class kd.bos.gptas.webapi.WebApiDataConvertService: builds a bill
// (new, or the stored one with this primary key) from API data: each key sets the field of that
// name; a list of maps fills the entry of that name (rows replaced); a map with "id" gives a
// base-data reference; text of date fields is read as a date. Unknown fields and bills are errors.
// Called by a business app's IGPTService as convertData through invokeGptAction.
package kd.bos.gptas.webapi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class WebApiDataConvertService {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /** A new bill of the form from the data. */
    public ConversionResult convertData(String formId, String appId, Map<String, Object> data) {
        ConversionResult result = new ConversionResult();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(formId);
        fill(formId, bill, data, result);
        result.setData(bill);
        return result;
    }

    /** The stored bill with this primary key, changed by the data. */
    public ConversionResult convertData(String formId, String appId, String pkId, Map<String, Object> data) {
        ConversionResult result = new ConversionResult();
        DynamicObject bill = null;
        try {
            bill = BusinessDataServiceHelper.loadSingle(toPk(pkId), formId);
        } catch (RuntimeException e) {
            result.addError(0, "No " + formId + " bill with id " + pkId + ": " + e.getMessage());
        }
        if (bill == null) {
            if (result.getErrors().isEmpty()) {
                result.addError(0, "No " + formId + " bill with id " + pkId);
            }
            return result;
        }
        fill(formId, bill, data, result);
        result.setData(bill);
        return result;
    }

    private void fill(String formId, DynamicObject target, Map<String, Object> data, ConversionResult result) {
        if (data == null) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            if ("id".equals(key)) {
                continue;
            }
            if (!target.getDataEntityType().getProperties().containsKey(key)) {
                result.addError(0, "Field " + key + " does not exist in " + formId);
                continue;
            }
            Object value = e.getValue();
            if (value instanceof List) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (Object row : (List<?>) value) {
                    if (!(row instanceof Map)) {
                        result.addError(0, "Entry " + key + " needs rows of fields");
                        continue;
                    }
                    DynamicObject r = rows.addNew();
                    for (Map.Entry<?, ?> c : ((Map<?, ?>) row).entrySet()) {
                        String name = String.valueOf(c.getKey());
                        if ("id".equals(name)) {
                            continue;
                        }
                        if (r.getDynamicObjectType().getProperties().containsKey(name)) {
                            r.set(name, plain(c.getValue(), null));
                        } else {
                            result.addError(0, "Field " + key + "." + name + " does not exist in " + formId);
                        }
                    }
                }
            } else {
                target.set(key, plain(value, type == null ? null : type.getProperty(key)));
            }
        }
    }

    private static Object plain(Object value, Object property) {
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("id")) {
            return ((Map<?, ?>) value).get("id");
        }
        if (value instanceof String && (property instanceof DateProp || property instanceof DateTimeProp)) {
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                sdf.setLenient(false);
                try {
                    return sdf.parse((String) value);
                } catch (ParseException ignored) {
                    // try the next pattern
                }
            }
        }
        return value;
    }

    private static Object toPk(String pkId) {
        try {
            return Long.valueOf(pkId);
        } catch (NumberFormatException e) {
            return pkId;
        }
    }
}
