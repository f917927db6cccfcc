package kd.bos.ksql.dom.expr;

/**
 * A column, table or other name, as written.
 */
public class SqlIdentifierExpr extends SqlExpr {

    public String value;

    public SqlIdentifierExpr() {
    }

    public SqlIdentifierExpr(String value) {
        this.value = value;
    }
}
