/*
 * Finds Chinese phone numbers. The constructor registers "zh", English and localized context
 * words, and six patterns for mobile numbers, area-code landlines, parenthesized +86/0086 numbers
 * and 400 service numbers. invalidateResult rejects a match preceded by any digit run other than a
 * country code, or followed by a digit or by a rejected punctuation character.
 */
package kd.ai.gai.core.trust.analyzer;

import java.util.Arrays;
import java.util.Collections;

import kd.ai.gai.core.trust.model.EntityType;
import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 电话号码识别
 */
public class PhoneRecognizer extends NumberRecognizer {

    public PhoneRecognizer(String patternRecognizerName){
        super(patternRecognizerName, EntityType.PHONE_NUMBER
                , Collections.singletonList("zh")
                , Arrays.asList("phone", "number", "telephone", "cell", "cellphone", "mobile", "call", "tel"
                ,ResManager.loadKDString("电话","PhoneRecognizer_15096388","ai-gai-core")
                ,ResManager.loadKDString("号码","PhoneRecognizer_15096387","ai-gai-core")
                ,ResManager.loadKDString("手机","PhoneRecognizer_15096386","ai-gai-core")
                ,ResManager.loadKDString("座机","PhoneRecognizer_15096385","ai-gai-core")
                ,ResManager.loadKDString("总机","PhoneRecognizer_15096384","ai-gai-core")));
        // Eleven unbroken digits such as "13812345678" score 0.45, above the 0.4 of the separated
        // form on the next line.
        addPattern("(13[0-9]|14[5-9]|15[0-3,5-9]|16[6]|17[0-8]|18[0-9]|19[8,9])\\d{4}\\d{4}", 0.45f);
        addPattern("(13[0-9]|14[5-9]|15[0-3,5-9]|16[6]|17[0-8]|18[0-9]|19[8,9])[- ]\\d{4}[- ]\\d{4}", 0.4f);
        addPattern("((010|02\\d)[- ][1-9]\\d{2,3}[- ]?\\d{4}([- ][0-9]{1,4})?)|(0[1-9]\\d{2}[- ][1-9]\\d{2,3}[- ]?\\d{4}([- ][0-9]{1,4})?)", 0.4f);
        // Matches forms such as "(+86 10)1234-5678"; full-width parentheses are also allowed.
        addPattern("([\\(（](?:\\+?|00)86 \\d{2,4}[\\)）]\\d{4}[- ]\\d{4})", 0.4f);
        addPattern("(400[016789][- ]?\\d{3}[- ]?\\d{3})", 0.4f);
        addPattern("(400[- ]?[016789]\\d{2}[- ]?\\d{4})", 0.4f);

    }

    private boolean isAllNumber(String text){
        char[] chars=text.toCharArray();
        for(char ch:chars){
            if(!isNumber(ch)){
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean invalidateResult(String text, String match, int start, int end) {
        boolean bInvalid = false;
        if (start > 0) {
            if (!match.startsWith("(") && !match.startsWith("（")) {// 以 ( 或 （ 开头的号码不检查前缀数字
                // Counts the digits directly before the match. In "8613812345678" with the match
                // at index 2, prefix is 2 and prefixNumber is "86", so the match stays valid; a
                // prefix such as "7" invalidates it.
                int prefix = 0;
                while (start - prefix - 1 >= 0) {
                    char previousChar = text.charAt(start - prefix - 1);
                    if (!isNumber(previousChar)) {
                        break;
                    }
                    prefix++;
                }
                if (prefix > 0) {
                    String prefixNumber = text.substring(start - prefix, start);
                    //前缀为国家代码 86 或 0086 时仍按号码处理，其他数字前缀视为无效
                    bInvalid = !"86".equals(prefixNumber) && !"0086".equals(prefixNumber);
                }
            }
        }
        // Punctuation before the match is checked even for parenthesized numbers, which skipped
        // the digit-prefix test.
        if(start > 0){
            char previousChar = text.charAt(start - 1);
            bInvalid = bInvalid || isInvalidPunctuationSymbol(previousChar);
        }
        // A trailing digit always invalidates the match, unlike a leading "86" or "0086".
        if(end < text.length()){
            char nextChar = text.charAt(end);
            bInvalid = bInvalid || isInvalidPunctuationSymbol(nextChar)||isNumber(nextChar);
        }
        return bInvalid;
    }
}
