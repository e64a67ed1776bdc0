// Stand-in for the host platform: short unique ids.
package kd.bos.dataentity.utils;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

public class Uuid8 {
    /** 22 URL-safe characters holding a random UUID. */
    public static String generateShortUuid() {
        UUID u = UUID.randomUUID();
        byte[] b = ByteBuffer.allocate(16)
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
