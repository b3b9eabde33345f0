/*
 * Decrypts a prompt stored in encrypted form, in place. decrypt first clears the encrypt flag and
 * leaves null or plain prompt text untouched; otherwise it validates the prompt, unwraps the
 * Encrypters encoding into hex and then bytes, derives an AES key from the prompt's id and
 * creation time, and runs AES-GCM over the bytes. On success the plaintext replaces the prompt
 * text and the flag is set to true, so the flag tells callers whether decryption took place.
 */
package kd.ai.gai.core.engine.handler;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Errors;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HexUtils;

/**
 * 提示词解密
 */
public class Decrypt {
    private static final Log log = LogFactory.getLog(Decrypt.class);
    private static final String ERR_CODE = "gai.decrypt.000001";
    private static final String ERR_CODE2 = "gai.decrypt.000002";

    private Decrypt() {
    }

    /**
     * 信息解密
     *
     * @param prompt
     */
    public static void decrypt(Prompt prompt) {
        // 1.初始化
        prompt.setEncrypt(false);

        // 2.参数校验
        if (prompt.getPrompt() == null || !Encrypters.isEncrypted(prompt.getPrompt())) {
            return;
        }
        // Validation runs only for encrypted text, because the id and creation time are needed to
        // rebuild the key.
        checkParameter(prompt);

        // 3.认证解密
        byte[] decryptData = HexUtils.fromHex(Encrypters.decode(prompt.getPrompt()));
        Key key = genKey(prompt);
        byte[] decryptData1;
        // Any failure here, such as a wrong key, a failed GCM tag check or input shorter than 16
        // bytes, is logged and turned into the DECRYPT_PROMPT_ERR business error.
        try {
            decryptData1 = doDecrypt(key, decryptData);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(Errors.getDECRYPT_PROMPT_ERR());
        }

        // 4.赋值
        prompt.setPrompt(new String(decryptData1, StandardCharsets.UTF_8));
        // Set only after the plaintext is in place, so a thrown error leaves the flag false.
        prompt.setEncrypt(true);
    }

    /**
     * 参数校验
     *
     * @param prompt
     */
    private static void checkParameter(Prompt prompt) {
        // 1.参数异常
        if (prompt == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt parameter is null"));
        }

        // 2.参数异常
        if (prompt.getId() == 0) {
            // An id of 0 counts as absent, since the key material depends on it.
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt.id parameter is null"));
        }

        // 3.参数异常
        if (prompt.getCreateTime() == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt.createTime parameter is null"));
        }

        // 4.参数异常
        if (prompt.getPrompt() == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt.Prompt parameter is null"));
        }
    }

    /**
     * 生成密钥
     *
     * @param prompt
     * @return
     */
    private static Key genKey(Prompt prompt) {
        // 1.获取含时间的数据
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Formats the time to 14 digits to the second in the JVM default time zone; id 42 yields
        // key text "42-" followed by that timestamp, and the same id and time must have been used
        // when encrypting.
        String s2 = prompt.getCreateTime() == null ?
                "null" :
                simpleDateFormat.format(prompt.getCreateTime());
        String k = String.format("%s-%s", prompt.getId(), s2);

        // 2.获取密钥
        byte[] k2 = Hashing.sha512().hashString(k, StandardCharsets.UTF_8).asBytes();
        byte[] k3 = new byte[32];
        System.arraycopy(k2, 0, k3, 0, k3.length);
        return new SecretKeySpec(k3, "AES");
    }

    /**
     * 解密
     *
     * @param key
     * @param encrypted
     * @return
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    private static byte[] doDecrypt(Key key, byte[] encrypted) throws
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            IllegalBlockSizeException,
            BadPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException {
        // 1.分割
        byte[] iv = new byte[16];
        // Layout is a 16-byte IV followed by ciphertext with its GCM tag; 60 input bytes give a
        // 16-byte IV and 44 data bytes, whose last 16 are the 128-bit tag, leaving 28 plaintext
        // bytes.
        byte[] data = new byte[encrypted.length - 16];
        System.arraycopy(encrypted, 0, iv, 0, 16);
        System.arraycopy(encrypted, 16, data, 0, data.length);

        // 2.生成
        GCMParameterSpec ivParameterSpec = new GCMParameterSpec(128, iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        //解密
        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
        return cipher.doFinal(data);
    }
}
