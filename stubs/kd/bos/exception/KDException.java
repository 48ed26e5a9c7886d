// Stand-in for the platform's exception: carries its error code and the code's message formatted
// with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final BosErrorCode errorCode;

    public KDException(BosErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public BosErrorCode getErrorCode() {
        return errorCode;
    }
}
