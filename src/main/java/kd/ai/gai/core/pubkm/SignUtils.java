/*
 * Computes and checks HMAC-SHA256 request signatures. sign concatenates the timestamp, the nonce
 * and the parameter values, and verify recomputes that value after a freshness check on the
 * timestamp.
 */
package kd.ai.gai.core.pubkm;

import java.nio.charset.StandardCharsets;
import java.util.SortedMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * SignUtils
 *
 * 验证签名工具
 */
public class SignUtils {

    /**
     * 用appSecret生成HmacSHA256签名
     *
     * @param appSecret  签名密钥
     * @param timestamp  时间戳
     * @param nonce 随机字符串
     * @param params   参与签名的参数，每个值最多取前100字节
     * @return Base64编码的签名
     */
    public static String sign(String appSecret, String timestamp, String nonce, SortedMap<String, String> params) {
        StringBuilder sber = new StringBuilder();
        // Keys never enter the signed text, and values follow the map's sorted key order, so
        // {a:"x", b:"y"} with timestamp "1" and nonce "n" signs "1nxy".
        sber.append(timestamp).append(nonce);
        if(MapUtils.isNotEmpty(params)) {
            params.forEach((k,v)->{
                if(StringUtils.isNotEmpty(v)){
                    byte[] bytes = org.apache.commons.codec.binary.StringUtils.getBytesUtf8(v);
                    // Cutting at byte 100 can split a multi-byte character, which then decodes as
                    // a replacement character in the signed text.
                    sber.append(new String(bytes, 0, Math.min(bytes.length, 100), StandardCharsets.UTF_8));
                }
            });
        }
        // The key and the message are both taken as UTF-8 bytes, and the 32-byte MAC is returned
        // as standard Base64.
        return Base64.encodeBase64String(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, org.apache.commons.codec.binary.StringUtils.getBytesUtf8(appSecret)).hmac(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(sber.toString())));
    }

    public static boolean verify(String receivedSign, String appSecret, String timestamp, String nonce, SortedMap<String,String> params){
        if (verifyTime(timestamp)) {
            String calculatedSign = sign(appSecret, timestamp, nonce, params);
            return calculatedSign.equals(receivedSign);
        }else
            return false;
    }

    // 时间戳超过5分钟视为过期
    private static boolean verifyTime(String timestamp){
        try {
            long time = Long.parseLong(timestamp);
            long currentTimeMillis = System.currentTimeMillis();
            if(currentTimeMillis - time > 300000L){
                return false;
            }
            return true;
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

}
