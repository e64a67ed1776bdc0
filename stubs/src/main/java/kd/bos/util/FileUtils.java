// Stand-in for the host platform: file path helpers.
package kd.bos.util;

public class FileUtils {
    /** The path text without NUL characters. */
    public static String cleanString(String s) {
        return s == null ? null : s.replace("\0", "");
    }
}
