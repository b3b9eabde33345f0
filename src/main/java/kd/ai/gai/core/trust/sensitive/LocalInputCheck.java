/*
 * Checks text against locally stored sensitive-word stocks from SensitiveCheckService. textCheck
 * gathers every non-empty word of all stocks, registers them with the UserWordDictionary
 * singleton, segments the text with Jieba and intersects the tokens with the words. When no token
 * matches, it falls back to plain substring search. The first stock in list order that holds the
 * found word supplies the error code and message, both taken from its inputanswer; otherwise the
 * empty result means the text passed. initServerConfig takes no configuration here.
 */
package kd.ai.gai.core.trust.sensitive;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.domain.dto.SensitiveWordStock;
import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.service.trusty.SensitiveCheckService;
import kd.ai.gai.core.trust.analyzer.UserWordDictionary;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;

/**
 * @Description 本地方法进行敏感词检查
 */
public class LocalInputCheck implements ISensitiveCheck {

    @Override
    public void initServerConfig(DynamicObject serviceConfig){

    }

    /**
    * @Description 文本检测
    */
    @Override
    public TrustLayerResult textCheck(String text) {
        TrustLayerResult result = new TrustLayerResult();
        // Empty or null text yields a result with no error set, the same as a pass.
        if(StringUtils.isEmpty(text)){
            return result;
        }
        //load all input stocks
        List<SensitiveWordStock> sensitiveWords = SensitiveCheckService.getSensitiveWords();

        if(sensitiveWords.isEmpty()) {
            return result;
        }
        Set<String> allWords = new HashSet<>();
        for(SensitiveWordStock sensitiveWordStock : sensitiveWords){
            if(sensitiveWordStock.getWords() == null){
                continue;
            }
            for(String word : sensitiveWordStock.getWords()){
                if(!StringUtils.isEmpty(word)){
                    allWords.add(word);
                }
            }
        }
        if(allWords.isEmpty()){
            return result;
        }
        // Runs on every call before tokenizing, with the full current word set.
        UserWordDictionary.getInstance().addWords(allWords);

        Set<String> tokenize = new HashSet<>(tokenize(text));
        tokenize.retainAll(allWords);

        // Segmentation can split a sensitive word across tokens, so when no token hits, every
        // stock word is still searched as a substring, with stocks taken in list order.
        if(tokenize.isEmpty()) {
            for (SensitiveWordStock sensitiveWordStock : sensitiveWords) {
                if(sensitiveWordStock.getWords() == null){
                    continue;
                }
                for (String word : sensitiveWordStock.getWords()) {
                    if (!StringUtils.isEmpty(word) && text.contains(word)) {
                        result.setErrorCode(Errors.containSensitiveWord(sensitiveWordStock.getInputanswer()));
                        result.setContainSensitiveWord(true);
                        result.setErrorMsg(sensitiveWordStock.getInputanswer());
                        return result;
                    }
                }
            }
            return result;
        } else {
            // HashSet order is unspecified, so when several words match, which one selects the
            // stock is arbitrary; the chosen stock is the first in list order whose words include
            // that word.
            String containWord = tokenize.iterator().next();
            if(StringUtils.isEmpty(containWord)){
                return result;
            }
            for (SensitiveWordStock sensitiveWordStock : sensitiveWords) {
                if(sensitiveWordStock.getWords() == null){
                    continue;
                }
                if(Arrays.asList(sensitiveWordStock.getWords()).contains(containWord)){
                    result.setErrorCode(Errors.containSensitiveWord(sensitiveWordStock.getInputanswer()));
                    result.setContainSensitiveWord(true);
                    result.setErrorMsg(sensitiveWordStock.getInputanswer());
                    return result;
                }
            }
            return result;
        }
    }

    /**
     * Builds the same error code that textCheck builds inline, available to subclasses.
     */
    protected ErrorCode getErrorcode(SensitiveWordStock sensitiveWordStock){
        return Errors.containSensitiveWord(sensitiveWordStock.getInputanswer());
    }

    protected String getErrorMsg(SensitiveWordStock sensitiveWordStock){
        return sensitiveWordStock.getInputanswer();
    }

    private List<String> tokenize(String text){
        // Creates a new segmenter per call. INDEX mode also emits the shorter words inside long
        // ones, which gives more chances to hit a stock word exactly.
        JiebaSegmenter jieba = new JiebaSegmenter();
        List<SegToken> segTokenList = jieba.process(text, JiebaSegmenter.SegMode.INDEX);
        List<String> rtn = new ArrayList<>(segTokenList.size());
        for(SegToken segToken: segTokenList){
            if(StringUtils.isEmpty(segToken.word)) {
                continue;
            }
            rtn.add(segToken.word);
        }
        return rtn;
    }

}
