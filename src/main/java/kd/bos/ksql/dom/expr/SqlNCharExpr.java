package kd.bos.ksql.dom.expr;

/**
 * A national string literal N'...'; text is what stands between the quotes.
 */
public class SqlNCharExpr extends SqlExpr {

    public String text;

    public SqlNCharExpr(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
