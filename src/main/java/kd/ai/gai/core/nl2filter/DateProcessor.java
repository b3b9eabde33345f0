/*
 * Turns string values in date and date-time filter conditions into Date objects, so the query
 * built later compares dates instead of text. It loads the entity's metadata once. For each
 * condition whose field is a DateProp or DateTimeProp and whose value is still a String, it
 * replaces that value in place with the parsed date. Parsing tries a full date-time pattern first
 * and then a date-only pattern, and it raises a KDBizException when neither pattern matches.
 */
package kd.ai.gai.core.nl2filter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 日期型前置处理器
 */
public class DateProcessor implements IFilterPostProcessor {
    private static final Log log = LogFactory.getLog(NL2FilterService.class);
    public static final ErrorCode PARSE_DATE_ERROR = new ErrorCode("gai.parse_date_error",
            ResManager.loadKDString("解析日期失败", "DateProcessor_0", "ai-gai-core"));

    @Override
    public Filter postProcess(String entityNumber, Filter filter) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        for (FilterCondition condition : filter.getConditions()) {
            // An unknown property name gives null here, which matches neither instanceof test, so
            // such a condition passes through unchanged.
            DynamicProperty fieldProperty = mainEntityType.getProperty(condition.getProperty());

            if (fieldProperty instanceof DateProp) {
                if (condition.getValue() instanceof String) {
                    // Values that are not strings, such as an existing Date, are left as they are,
                    // so running the processor twice on the same filter does no harm.
                    condition.setValue(parseDate((String) condition.getValue()));
                }
            } else if (fieldProperty instanceof DateTimeProp) {
                if (condition.getValue() instanceof String) {
                    condition.setValue(parseDate((String) condition.getValue()));
                }
            }
        }
        return filter;
    }

    private Date parseDate(String dateStr) {
        // Both formatters are created on every call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
           // The longer pattern has to go first because SimpleDateFormat.parse ignores trailing
           // text. The date-only pattern would accept a date-time string and silently drop its
           // time. A value with only a day part fails this pattern and falls through to the
           // date-only one.
           return dateTimeFormat.parse(dateStr);

        } catch (ParseException e) {
            try {
                return dateFormat.parse(dateStr);
            } catch (ParseException e1) {
                // Only when both patterns fail is the raw text logged and the request aborted with
                // the gai.parse_datetime_error code.
                log.error("解析日期时间{}失败", dateStr);
                throw new KDBizException(
                        new ErrorCode("gai.parse_datetime_error", String.format(ResManager.loadKDString("解析日期时间失败", "DateProcessor_1", "ai-gai-core"), dateStr)));
            }
        }
    }
}
