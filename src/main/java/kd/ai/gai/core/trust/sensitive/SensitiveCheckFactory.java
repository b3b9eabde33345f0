/*
 * Hands out the sensitive-content checks. The two local checks are single instances shared by all
 * callers. The third-party check is created anew on each call from the enabled service record read
 * through SensitiveCheckService. LocalOutputCheck reuses the input check's word matching and only
 * swaps the answer of a blocked result for the matching word stock's output answer.
 */
package kd.ai.gai.core.trust.sensitive;

import java.util.List;

import kd.ai.gai.core.domain.dto.SensitiveWordStock;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.service.trusty.SensitiveCheckService;
import kd.ai.gai.core.trust.sensitive.yidun.YiDunCheck;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 敏感内容检测器的来源：本地输入检测、本地输出检测（命中时回复词库的输出话术），
 * 以及第三方审核服务（启用了第三方审核服务时才有）。
 */
public final class SensitiveCheckFactory {

    private static final Log log = LogFactory.getLog(SensitiveCheckFactory.class);

    /**
     * Service type number of the NetEase Yidun moderation service.
     */
    public static final String THIRD_CHECK_YIDUN = "YIDUN";

    private static final ISensitiveCheck LOCAL_INPUT_CHECK = new LocalInputCheck();

    private static final ISensitiveCheck LOCAL_OUTPUT_CHECK = new LocalOutputCheck();

    private SensitiveCheckFactory() {
    }

    public static ISensitiveCheck getLocalInputCheck() {
        return LOCAL_INPUT_CHECK;
    }

    public static ISensitiveCheck getLocalOutputCheck() {
        return LOCAL_OUTPUT_CHECK;
    }

    /**
     * The check of the enabled third-party moderation service, initialised with its record; null
     * when no service is enabled or its type is not supported.
     */
    public static ISensitiveCheck getThirdCheck() {
        DynamicObject serviceConfig = SensitiveCheckService.getThirdCheckService();
        if (serviceConfig == null) {
            return null;
        }
        String type = SensitiveCheckService.getThirdCheckType(serviceConfig);
        ISensitiveCheck check;
        // An empty type is taken as Yidun, so a record without a type still gets a check.
        if (StringUtils.isEmpty(type) || THIRD_CHECK_YIDUN.equalsIgnoreCase(type)) {
            // A fresh check is created on each call, because initServerConfig sets it up from this
            // call's record.
            check = new YiDunCheck();
        } else {
            log.warn("unsupported third-party check service type: " + type);
            return null;
        }
        check.initServerConfig(serviceConfig);
        return check;
    }

    /**
     * The local check of model output: the same word stocks as the input check, but a hit is
     * answered with the stock's output answer (the input answer when no output answer is set).
     */
    static final class LocalOutputCheck extends LocalInputCheck {

        @Override
        public TrustLayerResult textCheck(String text) {
            TrustLayerResult result = super.textCheck(text);
            // No error code means the input check let the text pass, and the result is returned
            // unchanged.
            if (result.getErrorCode() == null) {
                return result;
            }
            // The input result's error message is used as the input answer to find the stock
            // again.
            SensitiveWordStock stock = findHitStock(text, result.getErrorMsg());
            // When no stock matches, the result keeps the input check's code and message.
            if (stock != null) {
                String answer = getErrorMsg(stock);
                // The code is rebuilt from the new answer so that code and message agree.
                result.setErrorCode(Errors.containSensitiveWord(answer));
                result.setErrorMsg(answer);
            }
            return result;
        }

        @Override
        protected String getErrorMsg(SensitiveWordStock sensitiveWordStock) {
            String output = sensitiveWordStock.getOutputanswer();
            // A stock whose output answer is empty and whose input answer is X gives X.
            return StringUtils.isNotEmpty(output) ? output : sensitiveWordStock.getInputanswer();
        }

        /**
         * The first stock holding a word found in text whose input answer is the one the input
         * check reported.
         */
        private static SensitiveWordStock findHitStock(String text, String inputAnswer) {
            List<SensitiveWordStock> stocks = SensitiveCheckService.getSensitiveWords();
            // Stocks are tried in list order, and the first with the same input answer and a word
            // contained in the text wins. Stocks with no word list, and empty words, are skipped.
            for (SensitiveWordStock stock : stocks) {
                if (stock.getWords() == null || !StringUtils.equals(stock.getInputanswer(), inputAnswer)) {
                    continue;
                }
                for (String word : stock.getWords()) {
                    if (StringUtils.isNotEmpty(word) && text.contains(word)) {
                        return stock;
                    }
                }
            }
            return null;
        }
    }
}
