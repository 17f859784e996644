package kd.ssc.exception;

import kd.bos.exception.KDException;

/**
 * Creates the task module's exceptions, each carrying its error code.
 */
public class TaskKDExcetptionUtil {

    public static KDException createKDException(String code, String message, Object... args) {
        return createKDException(null, code, message, args);
    }

    public static KDException createKDException(Throwable cause, String code, String message, Object... args) {
        return new KDException(cause, code, message);
    }
}
