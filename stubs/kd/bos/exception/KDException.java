// Stand-in of the host platform: its unchecked exception, with an optional error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final String code;

    public KDException(String message) {
        this(null, null, message);
    }

    public KDException(Throwable cause, String code, String message) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
