/*
 * Both public methods derive the key through key(secret), so text encrypted with one secret
 * decrypts only with the same secret. encryptGCM writes the IV in front of the cipher output, and
 * decryptGCM reads it back from there.
 */
package kd.ai.gai.core.pubkm;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM for the knowledge gateway settings, keyed by a secret string: the key is the first
 * 32 bytes of the SHA-512 of the secret (as in util.Encrypt). The cipher text is Base64 of the
 * 16-byte IV followed by the encrypted bytes and the 16-byte tag; a fresh IV is drawn for every
 * encryption.
 */
public class GCMUtils {

    private static final String AES_ALGORITHM = "AES/GCM/NoPadding";
    private static final int KEY_LENGTH_BYTE = 32;
    private static final int IV_LENGTH_BYTE = 16;
    /**
     * 128 bits is the 16-byte tag that doFinal appends on encryption and checks on decryption.
     */
    private static final int TAG_LENGTH_BIT = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private GCMUtils() {
    }

    public static String encryptGCM(String secret, String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH_BYTE];
        // A new IV on every call means encrypting the same text twice gives different output.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key(secret), new GCMParameterSpec(TAG_LENGTH_BIT, iv));
        byte[] ct = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        // Example: a 5-byte UTF-8 text gives 21 cipher bytes (5 data plus 16 tag), 37 bytes with
        // the IV, and 52 Base64 characters.
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Throws when the text was not made with this secret or was altered (the tag check fails).
     */
    public static String decryptGCM(String secret, String cipherText) throws Exception {
        // Surrounding whitespace is trimmed before decoding; input that is not Base64 makes the
        // decoder throw IllegalArgumentException.
        byte[] data = Base64.getDecoder().decode(cipherText.trim());
        if (data.length <= IV_LENGTH_BYTE) {
            throw new IllegalArgumentException("cipher text is too short");
        }
        byte[] iv = new byte[IV_LENGTH_BYTE];
        System.arraycopy(data, 0, iv, 0, IV_LENGTH_BYTE);
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key(secret), new GCMParameterSpec(TAG_LENGTH_BIT, iv));
        // Decrypts everything after the IV in one call; the tag is checked here, before any plain
        // text is returned.
        byte[] plain = cipher.doFinal(data, IV_LENGTH_BYTE, data.length - IV_LENGTH_BYTE);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String secret) {
        // A null or empty secret is refused before hashing.
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("secret is empty");
        }
        byte[] hash = Hashing.sha512().hashString(secret, StandardCharsets.UTF_8).asBytes();
        byte[] raw = new byte[KEY_LENGTH_BYTE];
        System.arraycopy(hash, 0, raw, 0, raw.length);
        return new SecretKeySpec(raw, "AES");
    }
}
