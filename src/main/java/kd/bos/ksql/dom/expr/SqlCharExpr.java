package kd.bos.ksql.dom.expr;

/**
 * A string literal; text is what stands between the quotes, with doubled quotes kept.
 */
public class SqlCharExpr extends SqlExpr {

    public String text;

    public SqlCharExpr(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
