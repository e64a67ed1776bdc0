// Stand-in for the host platform: unchecked business error.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(null, errorCode, args);
    }
}
