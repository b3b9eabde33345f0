/*
 * Encrypts a Prompt's text with AES-GCM under a key derived from the prompt's id and creation
 * time, so the same id and timestamp always produce the same key. The public encrypt validates the
 * fields, derives the key, encrypts the UTF-8 text, then hex-encodes the IV plus ciphertext and
 * passes it through Encrypters.encode. Invalid input is reported with ERR_CODE; any cipher failure
 * is logged and rethrown as KDBizException with ERR_CODE2.
 */
package kd.ai.gai.core.util;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HexUtils;

public class Encrypt {
    private static final Log log = LogFactory.getLog(Encrypt.class);
    private final static String ERR_CODE = "gai.encrypt.000001";
    private final static String ERR_CODE2 = "gai.encrypt.000002";


    private Encrypt(){}

    public static String encrypt(Prompt prompt){
        checkParameter(prompt);
        Key key = genKey(prompt);
        byte[] encryptedBytes;

        try {
            encryptedBytes = encrypt(key, prompt.getPrompt().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(new ErrorCode(ERR_CODE2, e.getMessage()), new Object[0]);
        }

        return Encrypters.encode(HexUtils.toHex(encryptedBytes));
    }

    private static void checkParameter(Prompt prompt) {
        if (prompt == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt parameter is null"), new Object[0]);
        }
        // An id of 0 is rejected as unset.
        if (prompt.getId() == 0L) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt.id parameter is null"), new Object[0]);
        }
        if (prompt.getCreateTime() == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt.createTime parameter is null"), new Object[0]);
        }
        if (prompt.getPrompt() == null) {
            throw new KDBizException(new ErrorCode(ERR_CODE, "prompt.Prompt parameter is null"), new Object[0]);
        }
    }

    private static Key genKey(Prompt prompt) {
        // Formatting to whole seconds means milliseconds of createTime do not affect the key; id
        // 42 gives a key source of "42-" followed by a 14-digit timestamp.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String createTimeStr = prompt.getCreateTime() == null ? "null" : simpleDateFormat.format(prompt.getCreateTime());
        String keySource = String.format("%s-%s", prompt.getId(), createTimeStr);
        byte[] hash = Hashing.sha512().hashString(keySource, StandardCharsets.UTF_8).asBytes();
        // The first 32 bytes of the 64-byte SHA-512 digest become a 256-bit AES key.
        byte[] aesKeyBytes = new byte[256 / 8];
        System.arraycopy(hash, 0, aesKeyBytes, 0, aesKeyBytes.length);
        return new SecretKeySpec(aesKeyBytes, "AES");
    }

    /**
     * 结果为随机生成的IV与加密数据
     */
    private static byte[] encrypt(Key key, byte[] message)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {
        SecureRandom sr = SecureRandom.getInstanceStrong();
        // A fresh random IV on every call means the same prompt encrypts to different output each
        // time.
        final byte[] iv = sr.generateSeed(16); //128-bit iv
        // 128 is the GCM tag length in bits; doFinal returns the ciphertext with that 16-byte tag
        // appended.
        GCMParameterSpec ivParameterSpec = new GCMParameterSpec(128, iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
        byte[] data = cipher.doFinal(message);
        // Output layout is IV first, then ciphertext and tag, so decryption must split off the
        // first 16 bytes; a 5-byte message gives 16 + 5 + 16 = 37 bytes.
        byte[] r = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, r, 0, iv.length);
        System.arraycopy(data, 0, r, iv.length, data.length);
        return r;
    }

}
