package kd.bos.ksql.formater;

/**
 * A parsed statement that cannot be written for the target database.
 */
public class FormaterException extends Exception {

    public FormaterException(String message) {
        super(message);
    }
}
