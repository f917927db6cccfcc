package kd.bos.ksql.exception;

/**
 * KSQL that cannot be parsed or formatted for the target database.
 */
public class SqlTranslateException extends Exception {

    public SqlTranslateException(String message) {
        super(message);
    }

    public SqlTranslateException(String message, Throwable cause) {
        super(message, cause);
    }
}
