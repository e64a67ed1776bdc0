// Stand-in for the host platform: reversible text cipher (AES/GCM, key derived from a constant and the key name).
package kd.sdk.kingscript.lib.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private static final String SEED = "kingscript-stand-in:";
    private static final SecureRandom RANDOM = new SecureRandom();

    // Base64 of a 12-byte random IV followed by the AES/GCM cipher text.
    public static String encrypt(String key, String text) {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] out = run(Cipher.ENCRYPT_MODE, key, iv, text.getBytes(StandardCharsets.UTF_8), 0);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + out.length).put(iv).put(out).array());
    }

    // Fails (unchecked) on text that encrypt did not produce with the same key.
    public static String decrypt(String key, String text) {
        byte[] data = Base64.getDecoder().decode(text);
        if (data.length < 28) {
            throw new IllegalArgumentException("Not encrypted content");
        }
        return new String(run(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 12), data, 12), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, String key, byte[] iv, byte[] data, int offset) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((SEED + key).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
