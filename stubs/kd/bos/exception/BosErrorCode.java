// Stand-in for the platform's error codes: a code and its message pattern.
package kd.bos.exception;

public class BosErrorCode {
    public static final BosErrorCode nullError = new BosErrorCode("nullError", "%s");

    private final String code;
    private final String message;

    public BosErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
