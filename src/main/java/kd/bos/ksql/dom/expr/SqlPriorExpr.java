package kd.bos.ksql.dom.expr;

/**
 * PRIOR expr in a CONNECT BY condition.
 */
public class SqlPriorExpr extends SqlExpr {

    public SqlExpr expr;

    public SqlPriorExpr(SqlExpr expr) {
        this.expr = expr;
    }
}
