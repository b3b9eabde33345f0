/*
 * Encrypts a text with AES in CBC mode under a caller-given 32-byte key. It returns the random IV
 * and the cipher text joined into one Base64 string.
 */
package kd.ai.gai.core.audio;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 语音连接配置的加密：AES-256（CBC，PKCS#5 填充），32 字节密钥。输出为 Base64 文本，内容为 16 字节随机初始向量
 * 加密文；客户端取前 16 字节作初始向量，用同一密钥解密。
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtils() {
    }

    /**
     * Encrypts plain (UTF-8) with the 32-byte key; Base64 of IV followed by the cipher text.
     */
    public static String encrypt(String plain, byte[] key) throws Exception {
        // A null key and a key of any other length are both rejected before any cipher is created.
        if (key == null || key.length != KEY_LENGTH) {
            throw new IllegalArgumentException("an AES-256 key of " + KEY_LENGTH + " bytes is needed");
        }
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV is drawn on each call, so the same text under the same key gives a different
        // output each time.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Null is encrypted as the empty text. Padding always adds 1 to 16 bytes, so 5 bytes of
        // text give 16 cipher bytes, 32 bytes with the IV and 44 Base64 characters.
        byte[] encrypted = cipher.doFinal((plain == null ? "" : plain).getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
