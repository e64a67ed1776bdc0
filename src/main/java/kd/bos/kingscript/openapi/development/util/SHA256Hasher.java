/*
 * Hashes a string to the 64 lower-case hex characters of its SHA-256 digest over UTF-8 bytes. Null
 * content throws, and a missing algorithm becomes an IllegalStateException.
 */
package kd.bos.kingscript.openapi.development.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Lower-case hex SHA-256 of a text's UTF-8 bytes.
 */
public class SHA256Hasher {

    public static String hash(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
