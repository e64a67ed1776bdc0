// Stand-in for the host platform: unchecked platform error.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(text(errorCode, args), cause);
    }

    private static String text(ErrorCode errorCode, Object... args) {
        String msg = errorCode.message;
        return args == null || args.length == 0 ? msg : MessageFormat.format(msg, args);
    }
}
