/*
 * Reads the sensitive-word stocks and the third-party moderation service from the settings,
 * querying the store on every call with no caching. getSensitiveWords turns each enabled row into
 * a SensitiveWordStock whose words are split and de-duplicated. isNeedCheck folds both sources
 * into one switch, and getThirdCheckType tells which moderation type a service record uses. Read
 * failures are logged and treated as no configuration, so a store that cannot be read turns
 * checking off instead of failing the caller.
 */
package kd.ai.gai.core.service.trusty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.constant.Constant_EntityName;
import kd.ai.gai.core.domain.dto.SensitiveWordStock;
import kd.ai.gai.core.trust.sensitive.SensitiveCheckFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 敏感词与第三方审核服务的配置读取。
 * <p>
 * 敏感词库（gai_sensitivewords）：编码 number、名称 name、敏感词 words（以换行、逗号、分号或顿号分隔）、
 * 输入命中话术 inputanswer、输出命中话术 outputanswer、启用 enable（"1"）。
 * 第三方审核服务（gai_thirdcheck_service）：启用 enable（"1"）、服务类型 checktype（基础资料 gai_thirdcheck_type，
 * 取其编码），以及服务地址与凭据 protocol、server、port、appid、appkey、businessid。
 */
public final class SensitiveCheckService {

    private static final Log log = LogFactory.getLog(SensitiveCheckService.class);

    /**
     * Value of the enable field for an active row, used by both queries.
     */
    private static final String ENABLE = "1";

    private static final String WORD_FIELDS = "id,number,name,words,inputanswer,outputanswer,enable";

    private static final String THIRD_CHECK_FIELDS =
            "id,number,name,enable,checktype,protocol,server,port,appid,appkey,businessid";

    /**
     * Separators between the words of a stock.
     */
    private static final String WORD_SEPARATORS = "[\\r\\n,，;；、]+";

    private SensitiveCheckService() {
    }

    /**
     * The enabled word stocks in number order; an empty list when there is none or the store
     * cannot be read.
     */
    public static List<SensitiveWordStock> getSensitiveWords() {
        DynamicObject[] rows;
        try {
            // Loads enabled stocks only, ordered by number.
            rows = BusinessDataServiceHelper.load(Constant_EntityName.GAI_SENSITIVEWORDS, WORD_FIELDS,
                    new QFilter[]{new QFilter("enable", "=", ENABLE)}, "number");
        } catch (RuntimeException e) {
            log.error("load sensitive word stocks failed", e);
            return Collections.emptyList();
        }
        // An empty result is the shared immutable empty list, so callers must not add to it.
        if (rows == null || rows.length == 0) {
            return Collections.emptyList();
        }
        List<SensitiveWordStock> stocks = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            SensitiveWordStock stock = new SensitiveWordStock();
            stock.setId(row.getLong("id"));
            stock.setNumber(row.getString("number"));
            stock.setName(row.getString("name"));
            // For "a,b；a\nc", splitWords gives [a, b, c]: runs of separators split the text,
            // pieces are trimmed, and blank pieces and repeats are dropped.
            stock.setWords(splitWords(row.getString("words")));
            stock.setInputanswer(row.getString("inputanswer"));
            stock.setOutputanswer(row.getString("outputanswer"));
            stocks.add(stock);
        }
        return stocks;
    }

    /**
     * Whether outputs need a sensitive-content check: some word stock is enabled, or a third-party
     * moderation service is.
     */
    public static boolean isNeedCheck() {
        // A stock counts only if it has at least one word, so an enabled stock with no words does
        // not turn checking on; the third-party query runs only when no stock qualifies.
        for (SensitiveWordStock stock : getSensitiveWords()) {
            if (stock.getWords() != null && stock.getWords().length > 0) {
                return true;
            }
        }
        return getThirdCheckService() != null;
    }

    /**
     * The first enabled third-party moderation service record; null when none is enabled.
     */
    public static DynamicObject getThirdCheckService() {
        try {
            DynamicObject[] rows = BusinessDataServiceHelper.load(Constant_EntityName.GAI_THIRDCHECK_SERVICE,
                    THIRD_CHECK_FIELDS, new QFilter[]{new QFilter("enable", "=", ENABLE)}, "number", 1);
            return rows == null || rows.length == 0 ? null : rows[0];
        } catch (RuntimeException e) {
            log.error("load third-party check service failed", e);
            return null;
        }
    }

    /**
     * The type number of a third-party service record (its checktype base data number, or the
     * value itself when it is plain text); the Yidun type when none is set.
     */
    public static String getThirdCheckType(DynamicObject serviceConfig) {
        // A null record, or one without a checktype property, gets the default type.
        if (serviceConfig == null || !serviceConfig.containsProperty("checktype")) {
            return SensitiveCheckFactory.THIRD_CHECK_YIDUN;
        }
        Object type = serviceConfig.get("checktype");
        // A base data reference yields its number; any other non-empty value is used as its text.
        if (type instanceof DynamicObject) {
            return ((DynamicObject) type).getString("number");
        }
        return type == null || StringUtils.isEmpty(type.toString()) ? SensitiveCheckFactory.THIRD_CHECK_YIDUN : type.toString();
    }

    private static String[] splitWords(String words) {
        // Null or empty input yields an empty array, never null.
        if (StringUtils.isEmpty(words)) {
            return new String[0];
        }
        // LinkedHashSet drops repeated words and keeps them in first-seen order.
        Set<String> result = new LinkedHashSet<>();
        for (String word : words.split(WORD_SEPARATORS)) {
            String w = word.trim();
            if (!w.isEmpty()) {
                result.add(w);
            }
        }
        return result.toArray(new String[0]);
    }
}
