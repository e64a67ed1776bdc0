// Stand-in for the host platform: reversible session text encoding (URL-safe Base64).
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncreptSessionUtils {
    public static String encryptSession(String text) {
        return text == null ? null
                : Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decryptSession(String text) {
        return text == null ? null : new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
