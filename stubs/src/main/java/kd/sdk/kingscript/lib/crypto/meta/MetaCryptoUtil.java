// Stand-in for the host platform: reversible byte cipher for deploy packages (built on CryptoUtil).
package kd.sdk.kingscript.lib.crypto.meta;

import java.nio.charset.StandardCharsets;

import kd.sdk.kingscript.lib.crypto.CryptoUtil;

public class MetaCryptoUtil {
    private static final String KEY = "meta";

    // Bytes map 1:1 to ISO-8859-1 chars, so any content round-trips; the result is Base64 text bytes.
    public static byte[] encrypt(byte[] content) {
        return CryptoUtil.encrypt(KEY, new String(content, StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    // Throws (unchecked) on content that encrypt did not produce.
    public static byte[] decrypt(byte[] content) {
        return CryptoUtil.decrypt(KEY, new String(content, StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.ISO_8859_1);
    }
}
