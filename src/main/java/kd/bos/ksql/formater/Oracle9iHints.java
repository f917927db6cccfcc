package kd.bos.ksql.formater;

/**
 * Hint writer for Oracle 9i and later.
 */
public class Oracle9iHints extends OracleHints {

    private static final Oracle9iHints INSTANCE = new Oracle9iHints();

    private Oracle9iHints() {
    }

    public static Oracle9iHints getInstance() {
        return INSTANCE;
    }
}
