/*
 * Encrypts and decrypts strings with AES-256 in GCM mode, using a key derived from two class
 * constants, and can read a classpath text resource into one string. encrypt builds the key with
 * genKey, prepends a fresh random IV to the GCM output, hex-encodes the bytes and passes the hex
 * through Encrypters.encode. decrypt reverses those steps and splits the IV back off before
 * decrypting. Because genKey yields the same key on every call, any value encrypted here can be
 * decrypted later while the key constants stay unchanged. Cipher failures are logged and rethrown
 * as KDBizException with the ENCRYPT_ERROR code.
 */
package kd.ai.gai.core.rag.parser;

import com.google.common.hash.Hashing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HexUtils;

public class AsposeLic {

    /**
     * Holds only static members; the private constructor prevents instances.
     */
    private AsposeLic() {

    }

    private static Log logger = LogFactory.getLog(AsposeLic.class);

    /**
     * Classpath location of the licence resource. readResource resolves such a path through this
     * class's getResourceAsStream, where a leading slash means the classpath root.
     */
    public final static String KEY_ASPOSE_WORDS_LIC_PATH = "/dict/aspose.lic";

    /**
     * AES加密/GCM不需要填充,直接写NoPadding即可
     */
    public static String encrypt(String str) {
        // 空值则抛出异常
        if (StringUtils.isEmpty(str)) {
            // Null or empty input is rejected up front, so an empty string can never be encrypted.
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ENCRYPT_ERROR));
        }
        // 生成密钥
        Key key = genKey();
        byte[] encryptByte;
        // Any cipher failure, checked or runtime, is logged and mapped to the same ENCRYPT_ERROR,
        // so callers do not see the specific cause.
        try {
            encryptByte = encrypt(key, str.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ENCRYPT_ERROR));
        }
        // For a 5-byte UTF-8 input, 16 IV bytes plus 5 ciphertext bytes plus a 16-byte GCM tag
        // give 37 bytes, which become 74 hex characters before Encrypters.encode.
        return Encrypters.encode(HexUtils.toHex(encryptByte));
    }

    private static byte[] encrypt(Key key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {
        // 随机生成IV
        SecureRandom secureRandom = SecureRandom.getInstanceStrong();
        // A new 16-byte IV on each call means the same text encrypts to different outputs each
        // time; GCM needs a fresh IV per encryption under a key that never changes.
        byte[] iv = secureRandom.generateSeed(AES_KEY_IV_LENGTH_BYTE);
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(AES_KEY_GCM_TAG_LENGTH, iv);
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key, gcmParameterSpec);
        // doFinal appends the 128-bit authentication tag, so ct is the input length plus 16 bytes.
        byte[] ct = cipher.doFinal(data);
        // IV 在前，密文在后
        byte[] cipherIvByte = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, cipherIvByte, 0, iv.length);
        System.arraycopy(ct, 0, cipherIvByte, iv.length, ct.length);
        return cipherIvByte;
    }

    public static String decrypt(String str) {
        // 空值则抛出异常
        if (StringUtils.isEmpty(str)) {
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ENCRYPT_ERROR));
        }
        // Undoes encrypt's last two steps in reverse order. This runs outside the try, so its
        // failures are not mapped to ENCRYPT_ERROR.
        byte[] encryptByte = HexUtils.fromHex(Encrypters.decode(str));
        // 生成密钥
        Key key = genKey();
        byte[] decryptByte;
        try {
            // Tampered data or a different key fails GCM tag verification in doFinal, and input
            // shorter than 16 bytes fails when the ciphertext array is sized. Both are caught and
            // reported as ENCRYPT_ERROR.
            decryptByte = doDecrypt(key, encryptByte);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.ENCRYPT_ERROR));
        }
        return new String(decryptByte, StandardCharsets.UTF_8);
    }

    /**
     * Delegates straight to decrypt with no extra handling.
     */
    public static String decodeDefault(String str){
        return decrypt(str);
    }

    /**
     * Together with SALT this forms the text hashed by genKey. Changing either value changes the
     * key, and strings encrypted earlier can then no longer be decrypted.
     */
    private static final String MASTER_CHECK = "<MASTER_CHECK>";

    private static final String SALT = "<SALT>";

    // 指定加密算法为AES
    private static final String AES_ALGORITHM = "AES/GCM/NoPadding";
    private static final String AES_KEY_ALGORITHM = "AES";
    // 128, 192, 256
    private static final int AES_KEY_LENGTH = 256;
    /**
     * 256 >> 3 = 32 bytes of key material.
     */
    private static final int AES_KEY_LENGTH_BYTE = AES_KEY_LENGTH >> 3;
    private static final int AES_KEY_IV_LENGTH_BYTE = 16;
    /**
     * Tag length in bits, as GCMParameterSpec expects. encrypt and doDecrypt must agree on this
     * and on the 16-byte IV length.
     */
    private static final int AES_KEY_GCM_TAG_LENGTH = 128;

    private static Key genKey() {
        // sha-512
        String ciphertext = String.format("%s-%s", SALT, MASTER_CHECK);
        // SHA-512 of the "SALT-MASTER_CHECK" text gives 64 bytes. The first 32 become the AES-256
        // key and the rest are dropped.
        byte[] masterCheckSha512bytes = Hashing.sha512().hashString(ciphertext, StandardCharsets.UTF_8).asBytes();
        byte[] rawKey = new byte[AES_KEY_LENGTH_BYTE];
        System.arraycopy(masterCheckSha512bytes, 0, rawKey, 0, rawKey.length);
        return new SecretKeySpec(rawKey, AES_KEY_ALGORITHM);
    }

    private static byte[] doDecrypt(Key key, byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // 分离 IV 和 密文
        byte[] iv = new byte[AES_KEY_IV_LENGTH_BYTE];
        // Relies on the layout written by encrypt: the first 16 bytes are the IV and the remainder
        // is ciphertext plus tag.
        byte[] cipherText = new byte[data.length - AES_KEY_IV_LENGTH_BYTE];
        System.arraycopy(data, 0, iv, 0, iv.length);
        System.arraycopy(data, iv.length, cipherText, 0, cipherText.length);
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(AES_KEY_GCM_TAG_LENGTH, iv);
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
        return cipher.doFinal(cipherText);
    }

    /**
     * Joins the resource's lines with no separator, so line breaks are lost. A missing resource
     * gives a null stream, which makes the InputStreamReader constructor throw. That error, like
     * any read error, is logged and rethrown as a KDBizException about doc/docx processing.
     */
    private static String readResource(final String path) {
        try (InputStreamReader inputStreamReader = new InputStreamReader(AsposeLic.class.getResourceAsStream(path));
             BufferedReader br = new BufferedReader(inputStreamReader)) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error("aspose 许可加载异常", e);
            throw new KDBizException(ResManager.loadKDString("doc、docx文档处理出错，请联系管理员处理。", "AsposeLic_1",
                    "ai-gai-core"));
        }
    }

}
