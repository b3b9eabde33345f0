/*
 * Sends text to a remote moderation service and turns its verdict into a TrustLayerResult.
 * initServerConfig must run first, because it fills the credential, business id and two endpoint
 * URL fields that every request reads. textCheck cuts the text into chunks of at most 10000
 * characters; it posts a single chunk to the single-check URL and several chunks to the batch URL,
 * and genSignature signs each request body. buildCheckResult and buildBatchCheckResult map a
 * non-200 code to a third-party error and otherwise let createResult decide from the suggestion.
 * Any exception becomes an error result instead of propagating.
 */
package kd.ai.gai.core.trust.sensitive.yidun;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.TrustLayerResult;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.trust.sensitive.ISensitiveCheck;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

/**
 * @Description 易盾
 */
public class YiDunCheck implements ISensitiveCheck {
    private static Log logger = LogFactory.getLog(YiDunCheck.class);
    /**
     * These fields stay empty until initServerConfig runs, so a request sent before that carries
     * empty credentials and an empty URL.
     */
    private String SECRET_ID = "";
    private String SECRET_KEY = "";
    private String TEXT_BUSINESSID = "";
    private String TEXT_CHECK_URL = "";
    private String TEXT_BATCH_CHECK_URL = "";

    @Override
    public void initServerConfig(DynamicObject serviceConfig){
        SECRET_ID = serviceConfig.getString("appid");
        SECRET_KEY = serviceConfig.getString("appkey");
        boolean isEncrypted = Encrypters.isEncrypted(SECRET_KEY);
        // The key may be stored encrypted or plain; only an encrypted value is decoded, so
        // SECRET_KEY ends up holding the plain key used for signing.
        if(isEncrypted) { // appkey 密钥需要解码
            SECRET_KEY = Encrypters.decode(SECRET_KEY);
        }
        TEXT_BUSINESSID = serviceConfig.getString("businessid");

        String protocol = serviceConfig.getString("protocol");
        String server = serviceConfig.getString("server");
        String port = serviceConfig.getString("port");

        if(server.endsWith("/")){
            server = server.substring(0,server.length()-1);
        }
        // An empty port leaves the server as given, without a colon.
        if(StringUtils.isNotEmpty(port)){
            server = String.format("%s:%s",server,port);
        }
        TEXT_CHECK_URL = String.format("%s://%s%s",protocol,server,"/v5/text/check");
        TEXT_BATCH_CHECK_URL = String.format("%s://%s%s",protocol,server,"/v5/text/batch-check");
    }

    /**
    * @Description 文本检测
    */
    @Override
    public TrustLayerResult textCheck(String sText) {
        if(StringUtils.isEmpty(sText)){
            return new TrustLayerResult();
        }
        List<String> contentList = new ArrayList<>(1);
        // splitText adds at least one chunk; only text longer than 10000 characters yields more
        // than one.
        splitText(sText,contentList);
        if(contentList.size()>1){
            return callBacthCheck(contentList);
        }
        return callCheck(sText);
    }

    private TrustLayerResult callCheck(String content){
        try {
            Map<String, String> mapHeader = new HashMap<>();
            Map<String, Object> mapBody = new HashMap<>();
            mapBody.put("secretId", SECRET_ID);//secretId
            mapBody.put("businessId", TEXT_BUSINESSID);//businessId
            mapBody.put("version", "v5.3");//版本号, v5.3
            mapBody.put("timestamp", String.valueOf(System.currentTimeMillis()));// 当前时间戳, 毫秒
            // A fresh nonce and millisecond timestamp go into every signed body.
            mapBody.put("nonce", String.valueOf(new SecureRandom().nextInt()));// 随机数
            mapBody.put("signatureMethod","SHA256");
            String sTraceId = RequestContext.get().getTraceId();
            mapBody.put("dataId", sTraceId);//数据ID
            mapBody.put("content",content);

            // The signature must be computed after all other fields are set and before it is added
            // itself, because genSignature hashes every entry present in the map.
            String signature = genSignature(SECRET_KEY, mapBody);//使用密钥生成签名
            mapBody.put("signature", signature);//设置签名

            String response = HttpClientUtils.post(TEXT_CHECK_URL,mapHeader,mapBody);
            logger.info("YiDunCheck-response: "+response);
            return buildCheckResult(response);
        } catch (IOException ex){
            return builErrCheckResult(ex);
        } catch (Exception ex){
            return builErrCheckResult(ex);
        }
    }

    private TrustLayerResult callBacthCheck(List<String> contentList){
        try {
            Map<String, String> mapHeader = new HashMap<>();
            Map<String, Object> mapBody = new HashMap<>();
            mapBody.put("secretId", SECRET_ID);//secretId
            mapBody.put("businessId", TEXT_BUSINESSID);//businessId
            mapBody.put("version", "v5.3");//版本号, v5.3
            mapBody.put("timestamp", String.valueOf(System.currentTimeMillis()));// 当前时间戳, 毫秒
            mapBody.put("nonce", String.valueOf(new SecureRandom().nextInt()));// 随机数
            mapBody.put("signatureMethod","SHA256");
            String sTraceId = RequestContext.get().getTraceId();
            List<Map<String,String>> contentMapList = new ArrayList<>(contentList.size());
            for(int i=0;i<contentList.size();i++){
                String content = contentList.get(i);
                Map<String,String> mapContent = new HashMap<>(2);
                // Each chunk gets the trace id plus its position, such as "T_0" and "T_1", which
                // makes each dataId distinct within the request.
                mapContent.put("dataId", String.format("%s_%s",sTraceId,i));//数据ID
                mapContent.put("content",content);
                contentMapList.add(mapContent);
            }
            // texts is stored as a JSON string before signing, so genSignature appends it as that
            // string.
            mapBody.put("texts", JSON.toJSONString(contentMapList));
            String signature = genSignature(SECRET_KEY, mapBody);//使用密钥生成签名
            mapBody.put("signature", signature);//设置签名
            String sBody = JSON.toJSONString(mapBody);
            while (StringUtils.isNotEmpty(sBody)){
                String sLog = "";
                if(sBody.length()>5000){
                    sLog = sBody.substring(0,5000);
                    sBody = sBody.substring(5000);
                } else {
                    sLog = sBody;
                    sBody = "";
                }
            }
            String response = HttpClientUtils.post(TEXT_BATCH_CHECK_URL,mapHeader,mapBody);
            logger.info("YiDunCheck-response: "+response);
            return buildBatchCheckResult(response);
        } catch (IOException ex){
            return builErrCheckResult(ex);
        } catch (Exception ex){
            return builErrCheckResult(ex);
        }
    }

    private void splitText(String sContent,List<String> splitContentList){
        // Scans back from index 9999 for the last break point. A break point is a full-width
        // comma, period, question mark, exclamation mark, colon or semicolon, a newline, or an
        // English , . ? ! followed by a space. The cut falls before that character, so the
        // character starts the next chunk; with no break point, lastIndex stays 9999. A
        // 25000-character text without breaks therefore becomes chunks of 9999, 9999 and 5002
        // characters.
        if(sContent.length()>10000){
            int maxLen = 10000;
            int lastIndex = maxLen-1;
            // i stops at 1, so the left chunk is never empty.
            for(int i=maxLen-1;i>0;i--){
                char ch = sContent.charAt(i);
                if(ch=='，'||ch=='。'||ch=='？'||ch=='！'||ch=='：'||ch=='；'//中文标点处可直接切分
                        ||ch=='\n'||((ch==','||ch=='.'||ch=='?'||ch=='!')&&i<maxLen-1&&sContent.charAt(i+1)==' ')){ // 英文标点需后跟空格才切分
                    lastIndex = i;
                    break;
                }
            }
            String sSplitTextLeft = sContent.substring(0,lastIndex);
            String sSplitTextRight = sContent.substring(lastIndex);
            splitContentList.add(sSplitTextLeft);
            // Recursion continues until the remainder fits in 10000 characters, and each level
            // adds one chunk in order.
            splitText(sSplitTextRight,splitContentList);
        } else {
            splitContentList.add(sContent);
        }
    }

    private TrustLayerResult builErrCheckResult(Exception ex){
        logger.error(ex);
        String sMessage = "";
        sMessage = ex.getMessage();
        // Some exceptions have no message, so toString, which at least names the exception class,
        // is used instead.
        if(StringUtils.isEmpty(sMessage)){
            sMessage = ex.toString();
        }
        TrustLayerResult result = new TrustLayerResult();
        result.setErrorCode(Errors.getTRUSTY_THIRD_CHECK_ERROR());
        // The message carries the current trace id, the same value the requests use for dataId.
        result.setErrorMsg(String.format("%s。traceId：%s", Errors.builErrorCode(Errors.getTRUSTY_THIRD_CHECK_ERROR(),sMessage).getMessage(),RequestContext.get().getTraceId()));
        return result;
    }

    /**
     * @Description 生成易盾签名
     */
    private String genSignature(String secretKey, Map<String, Object> params) {
        // Keys are sorted so the concatenation does not depend on HashMap order. For example,
        // params a=1 and b=2 with key k hash the string "a1b2k" with SHA-256, returned as hex.
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            sb.append(key).append(params.get(key));
        }
        sb.append(secretKey);
        return Hashing.sha256().hashString(sb.toString(), StandardCharsets.UTF_8).toString();
    }

    private TrustLayerResult buildBatchCheckResult(String response){
        TrustLayerResult checkResult = new TrustLayerResult();
        JSONObject jsonResponse = JSON.parseObject(response);
        // getInteger returns a boxed value, so a missing code makes the unboxing throw; the
        // calling method's catch turns that into an error result.
        int code = jsonResponse.getInteger("code");
        if (code != 200) {
            String msg = jsonResponse.getString("msg");
            checkResult.setErrorCode(Errors.getTRUSTY_THIRD_CHECK_ERROR());
            checkResult.setErrorMsg(String.format("%s。traceId：%s", Errors.builErrorCode(Errors.getTRUSTY_THIRD_CHECK_ERROR(),msg).getMessage(),RequestContext.get().getTraceId()));
            return checkResult;
        }

        //返回结果
        JSONArray jsonArrayResult = jsonResponse.getJSONArray("result");
        // The first chunk whose result carries an error code decides the outcome; if none does,
        // the empty result means all chunks passed.
        for(int i=0; i<jsonArrayResult.size();i++){
            JSONObject jsonAntispam = jsonArrayResult.getJSONObject(i).getJSONObject("antispam");
            TrustLayerResult curCheckResult = createResult(jsonAntispam);
            if(curCheckResult.getErrorCode() != null){
                checkResult = curCheckResult;
                break;
            }
        }
        return checkResult;
    }

    private TrustLayerResult buildCheckResult(String response){
        TrustLayerResult checkResult = new TrustLayerResult();
        JSONObject jsonResponse = JSON.parseObject(response);
        int code = jsonResponse.getInteger("code");
        if (code != 200) {
            String msg = jsonResponse.getString("msg");
            checkResult.setErrorCode(Errors.getTRUSTY_THIRD_CHECK_ERROR());
            checkResult.setErrorMsg(String.format("%s。traceId：%s", Errors.builErrorCode(Errors.getTRUSTY_THIRD_CHECK_ERROR(),msg).getMessage(),RequestContext.get().getTraceId()));
            return checkResult;
        }

        //返回结果
        JSONObject jsonResult = jsonResponse.getJSONObject("result");
        // A single check returns one result object, unlike the array in the batch response.
        JSONObject jsonAntispam = jsonResult.getJSONObject("antispam");
        checkResult = createResult(jsonAntispam);
        return checkResult;
    }

    private TrustLayerResult createResult(JSONObject jsonAntispam){
        int intSuggestion = jsonAntispam.getInteger("suggestion");
        int intLabel = jsonAntispam.getInteger("label");

        TrustLayerResult checkResult = new TrustLayerResult();

        // When Suggestion.parse returns null, no case runs and the result stays empty.
        Suggestion suggestion = Suggestion.parse(intSuggestion);
        if(suggestion != null){
            switch (suggestion){
                case POSSIBLE:// 疑似
                    // A suspected text fails only when customAction is present and equals the
                    // NOT_PASS value; otherwise it passes.
                    if(jsonAntispam.containsKey("customAction")){ // 自定义风控结果
                        int intCustomAction = jsonAntispam.getInteger("customAction");
                        if(intCustomAction == Suggestion.NOT_PASS.getValue()){
                            checkResult.setErrorCode(Errors.getTRUSTY_THIRD_CHECK_NOT_PASS());
                            checkResult.setErrorMsg(Errors.getTRUSTY_THIRD_CHECK_NOT_PASS().getMessage());
                        }
                    }
                    break;
                case NOT_PASS://不通过
                    checkResult.setErrorCode(Errors.getTRUSTY_THIRD_CHECK_NOT_PASS());
                    checkResult.setErrorMsg(Errors.getTRUSTY_THIRD_CHECK_NOT_PASS().getMessage());
                    break;
                // Any other suggestion sets no error code, so the text passes.
                default:
                    break;
            }
        }
        return checkResult;
    }
}
