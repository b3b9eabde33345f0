/*
 * Turns a date into a localized relative label (just now, minutes, hours or days ago) and falls
 * back to a calendar date for anything older than seven days. A null date gives an empty string.
 */
package kd.ai.gai.core.util;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 日期工具
 */
public class DateUtils {

    private static final long ONE_MINUTE = 60000L;
    private static final long ONE_HOUR = 3600000L;
    private static final long ONE_DAY = 86400000L;

    public static String formatShow(Date date) {
        if (date == null) {
            return "";
        }
        String cTime;
        // 距当前时间的差值
        long diff = KDDateUtils.now().getTime() - date.getTime();
        // Elapsed seconds, truncated; a date in the future gives a negative value and so shows as
        // just now. For example, 5400 s is over an hour and under a day, so integer division shows
        // 1小时前; exactly 3600 s still shows 60分钟前.
        long rdnc = (diff / 1000);
        if (rdnc <= 60) {            //1分钟
            return ResManager.loadKDString("刚刚", "DateUtils_0", "ai-gai-core");
        }
        if (rdnc > 60 && rdnc <= 60 * 60) {        //1小时
            return ResManager.loadKDString("%1$s分钟前", "DateUtils_1", "ai-gai-core", rdnc / 60);
        }
        if (rdnc > 60 * 60 && rdnc <= 24 * 60 * 60) {        //1天
            return ResManager.loadKDString("%1$s小时前", "DateUtils_2", "ai-gai-core", rdnc / (60 * 60));
        }
        if (rdnc > 24 * 60 * 60 && rdnc <= 7 * 24 * 60 * 60) {
            return ResManager.loadKDString("%1$s天前", "DateUtils_3", "ai-gai-core", (rdnc / (24 * 60 * 60)));
        }
        // For dates older than seven days, a date in the same calendar year shows month and day
        // through a localizable pattern. Any other year shows year, date and time.
        if (StringUtils.equalsIgnoreCase(DateFormatUtils.format(KDDateUtils.now(), "yyyy"), DateFormatUtils.format(date, "yyyy"))) {
            cTime =DateFormatUtils.format(date, ResManager.loadKDString("MM月dd日", "DateUtils_4", "ai-gai-core"));
        } else {
            cTime =DateFormatUtils.format(date, "yyyy-MM-dd HH:mm");
        }
        return cTime;
    }
}
