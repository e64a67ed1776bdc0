// Stand-in for the host platform: resource texts (no translations kept).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.Arrays;

public class ResManager {
    /** The given text, formatted with the args when there are any. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    /** The resource key (and the args when any): the texts are not kept here. */
    public static String getKDString(String resId, String project, Object... args) {
        return args == null || args.length == 0 ? resId : resId + Arrays.toString(args);
    }
}
