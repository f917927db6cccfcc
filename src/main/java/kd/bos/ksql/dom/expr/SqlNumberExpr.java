package kd.bos.ksql.dom.expr;

/**
 * A numeric literal, kept as written.
 */
public class SqlNumberExpr extends SqlExpr {

    public String text;

    public SqlNumberExpr(String text) {
        this.text = text;
    }
}
