/*
 * Finds card-number candidates. The constructor registers the entity type, the languages "en" and
 * "zh", localized context words plus "bank", and nine regex patterns, each scored 0.4. The
 * patterns match digit groups split by optional hyphens or spaces. invalidateResult then drops any
 * match that sits next to a digit or next to a character that isInvalidPunctuationSymbol rejects.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.Arrays;

import kd.ai.gai.core.trust.model.EntityType;
import kd.bos.dataentity.resource.ResManager;

/**
 * 信用卡识别
 */
public class CreditCardRecognizer extends NumberRecognizer {


    public CreditCardRecognizer(String patternRecognizerName) {
        super(patternRecognizerName, EntityType.CREDIT_CARD
                , Arrays.asList("en","zh")
                , Arrays.asList(ResManager.loadKDString("信用卡","CreditCardRecognizer_15096383","ai-gai-core")
                ,ResManager.loadKDString("银行卡号","CreditCardRecognizer_15096382","ai-gai-core")
                ,"bank"
                ,ResManager.loadKDString("银行","CreditCardRecognizer_15096381","ai-gai-core")));

        // These patterns cover numbers starting with 36 or 37; for example "3612 3456 7890 12"
        // fits the first pattern as 4-4-4-2 digits.
        addPattern("(?:(36\\d{2}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{2}))", 0.4f);
        addPattern("(?:(36\\d{4}[- ]\\d{8}))", 0.4f);
        addPattern("(?:(37\\d{2}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{3}))", 0.4f);
        addPattern("(?:(37\\d{2}[- ]\\d{6}[- ]?\\d{5}))", 0.4f);
        addPattern("(?:(37\\d{4}[- ]\\d{9}))", 0.4f);

        addPattern("(?:(1\\d{3}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{2,3}))", 0.4f);
        addPattern("(?:(1\\d{5}[- ]\\d{10}[- ]?\\d{2,3}))", 0.4f);

        addPattern("(?:([345689]\\d{3}[- ]?\\d{4}[- ]?\\d{4}[- ]?\\d{4}([- ]?\\d{1,3})?))", 0.4f);
        addPattern("(?:([345689]\\d{5}[- ]\\d{10}([- ]?\\d{1,3})?))", 0.4f);

    }

    @Override
    protected boolean invalidateResult(String text, String match, int start, int end) {
        boolean bInvalid=false;
        // Each side is checked only when it exists, so a match at index 0, or one ending at
        // text.length(), is judged by its other neighbour alone.
        if(start>0){
            char previousChar=text.charAt(start-1);
            bInvalid=isInvalidPunctuationSymbol(previousChar)||isNumber(previousChar);
        }
        if(end<text.length()){
            char nextChar=text.charAt(end);
            bInvalid=bInvalid||isInvalidPunctuationSymbol(nextChar)||isNumber(nextChar);
        }
        return bInvalid;
    }

}
